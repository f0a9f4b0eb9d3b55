/*
 * Bottom sheet that shows one map event and lets the user confirm it, mark it incorrect or flag
 * it. Every value arrives in the arguments bundle built by newInstance. onViewCreated reads the
 * bundle back to fill the type icon and label, the description, the vote counts, the localized
 * report time and a horizontal row of photos loaded with Picasso. Each action button calls the
 * matching method on the activity-scoped EventViewModel with the event id, shows a toast and
 * dismisses the sheet without waiting for a result.
 */
package com.bridador.ui.report;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.model.event.EventType;
import com.bridador.ui.ViewModelFactory;
import com.bridador.util.DateTimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EventDetailBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Tag under which callers can show and later find this sheet in the fragment manager.
     */
    public static final String TAG = "EventDetailSheet";

    /**
     * These keys are shared by newInstance, which writes them, and onViewCreated, which reads
     * them, so the two must stay in step.
     */
    private static final String ARG_EVENT_ID    = "event_id";
    private static final String ARG_EVENT_TYPE  = "event_type";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_CONFIRM     = "confirm_count";
    private static final String ARG_INCORRECT   = "incorrect_count";
    private static final String ARG_CREATED     = "created_at";
    private static final String ARG_PICTURE_URLS = "picture_urls";

    private EventViewModel eventViewModel;

    /**
     * Creates a new instance of EventDetailBottomSheetFragment with the given event data.
     *
     * @param eventId         The ID of the event.
     * @param eventType       The type of the event.
     * @param description     The description of the event.
     * @param confirmCount    The confirmation count of the event.
     * @param incorrectCount  The incorrect count of the event.
     * @param createdAt       The creation timestamp of the event.
     * @param pictureUrls     The list of picture URLs associated with the event.
     *
     * @return A new instance of EventDetailBottomSheetFragment.
     */
    public static EventDetailBottomSheetFragment newInstance(
            int eventId, int eventType, String description,
            int confirmCount, int incorrectCount, String createdAt,
            ArrayList<String> pictureUrls) {
        // Values go into arguments rather than fields, because the framework restores arguments
        // when it recreates the fragment through the no-argument constructor.
        Bundle args = new Bundle();
        args.putInt(ARG_EVENT_ID,    eventId);
        args.putInt(ARG_EVENT_TYPE,  eventType);
        args.putString(ARG_DESCRIPTION, description);
        args.putInt(ARG_CONFIRM,     confirmCount);
        args.putInt(ARG_INCORRECT,   incorrectCount);
        args.putString(ARG_CREATED,  createdAt);
        // A null list can be stored here. It reads back as null and is handled by the photo check
        // below.
        args.putStringArrayList(ARG_PICTURE_URLS, pictureUrls);
        EventDetailBottomSheetFragment f = new EventDetailBottomSheetFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Called to inflate the layout of the fragment.
     *
     * @param inflater The LayoutInflater object.
     * @param container The parent view group.
     * @param savedInstanceState The saved instance state.
     * @return The root view of the inflated layout.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_detail, container, false);
    }

    /**
     * Called after the view has been created.
     *
     * @param view               The root view of the fragment.
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyApplication app = (MyApplication) requireActivity().getApplication();
        ViewModelFactory factory = new ViewModelFactory(app.appContainer);
        // Activity scope lets the sheet share EventViewModel with other fragments of the same
        // activity, so votes go through the same instance.
        eventViewModel = new ViewModelProvider(requireActivity(), factory)
                .get(EventViewModel.class);

        Bundle args = getArguments();
        // Without arguments, for example when the sheet is created directly instead of through
        // newInstance, there is nothing to show. The sheet closes, and the return skips the rest
        // of the setup.
        if (args == null) { dismiss(); return; }

        // getInt without a default returns 0 for a missing key.
        int eventId         = args.getInt(ARG_EVENT_ID);
        int eventType       = args.getInt(ARG_EVENT_TYPE);
        String description  = args.getString(ARG_DESCRIPTION, "");
        int confirmCount    = args.getInt(ARG_CONFIRM, 0);
        int incorrectCount  = args.getInt(ARG_INCORRECT, 0);
        String createdAt    = args.getString(ARG_CREATED, "");
        ArrayList<String> pictureUrls = args.getStringArrayList(ARG_PICTURE_URLS);

        EventType type = EventType.fromValue(eventType);

        ImageView ivIcon                  = view.findViewById(R.id.ivEventTypeIcon);
        TextView tvLabel                  = view.findViewById(R.id.tvEventTypeLabel);
        TextView tvDesc                   = view.findViewById(R.id.tvEventDescription);
        TextView tvCreatedAt              = view.findViewById(R.id.tvCreatedAt);
        MaterialButton btnConfirm         = view.findViewById(R.id.btnConfirmEvent);
        MaterialButton btnMarkIncorrect   = view.findViewById(R.id.btnMarkIncorrect);
        MaterialButton btnFlag            = view.findViewById(R.id.btnFlagEvent);

        // The icon and label both come from the EventType resolved from the numeric type.
        ivIcon.setImageResource(type.iconRes);
        tvLabel.setText(type.labelRes);

        if (description != null && !description.isEmpty()) {
            tvDesc.setText(description);
            tvDesc.setVisibility(View.VISIBLE);
        } else {
            tvDesc.setVisibility(View.GONE);
        }

        // The counts are a snapshot taken when the sheet was opened. They are not updated after a
        // vote because every action dismisses the sheet.
        btnConfirm.setText(getString(R.string.confirm_count_format, confirmCount));
        btnMarkIncorrect.setText(getString(R.string.incorrect_count_format, incorrectCount));

        if (createdAt != null && !createdAt.isEmpty()) {
            // A non-null result supplies index 0 and index 1 to reported_at_datetime. If it
            // returns null, the timestamp is converted with toLocalDateTime and shown with the
            // single-value format.
            String[] parts = DateTimeUtils.toLocalDateTimeParts(createdAt);
            if (parts != null) {
                tvCreatedAt.setText(getString(R.string.reported_at_datetime, parts[0], parts[1]));
            } else {
                tvCreatedAt.setText(getString(R.string.reported_at_simple,
                        DateTimeUtils.toLocalDateTime(createdAt)));
            }
        } else {
            // Without a timestamp the line is hidden instead of showing an empty label.
            tvCreatedAt.setVisibility(View.GONE);
        }

        HorizontalScrollView hsvPhotos      = view.findViewById(R.id.hsvEventPhotos);
        LinearLayout llPhotosContainer      = view.findViewById(R.id.llEventPhotosContainer);

        if (pictureUrls != null && !pictureUrls.isEmpty()) {
            hsvPhotos.setVisibility(View.VISIBLE);
            // Sizes are given in dp and converted to pixels for this screen. At density 2.0, 320dp
            // becomes 640px, 180dp becomes 360px and 8dp becomes 16px. The cast drops any
            // fraction.
            int imgWidth  = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            int imgHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
            int margin    = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

            // One fixed-size ImageView is built per URL and appended in list order. The end margin
            // spaces each photo from the next.
            for (String url : pictureUrls) {
                ImageView iv = new ImageView(requireContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgWidth, imgHeight);
                lp.setMarginEnd(margin);
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundResource(R.drawable.rounded_bg);
                // Clipping to the outline makes the photo take the shape of the rounded
                // background, so its corners are cut.
                iv.setClipToOutline(true);

                // Picasso fetches asynchronously and fills the view once the image arrives. The
                // row is laid out before any photo has loaded.
                Picasso.get().load(url).into(iv);
                llPhotosContainer.addView(iv);
            }
        } else {
            hsvPhotos.setVisibility(View.GONE);
        }

        // The toast and dismiss follow the view-model call directly, so the sheet closes whatever
        // the call's later outcome.
        btnConfirm.setOnClickListener(v -> {
            eventViewModel.confirmEvent(eventId);
            Toast.makeText(requireContext(), R.string.event_confirmed, Toast.LENGTH_SHORT).show();
            dismiss();
        });

        btnMarkIncorrect.setOnClickListener(v -> {
            eventViewModel.markEventIncorrect(eventId);
            Toast.makeText(requireContext(), R.string.event_marked_incorrect, Toast.LENGTH_SHORT).show();
            dismiss();
        });

        btnFlag.setOnClickListener(v -> {
            eventViewModel.flagEvent(eventId);
            Toast.makeText(requireContext(), R.string.event_flagged, Toast.LENGTH_SHORT).show();
            dismiss();
        });
    }
}
