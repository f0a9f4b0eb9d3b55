/*
 * Reports an event at the coordinate passed in through the arguments. The user picks one event
 * type from a grid built from every EventType value, can add photos taken with the camera, and can
 * type a description. Each successful capture adds a URI to selectedImageUris and rebuilds the
 * preview strip, and each remove button takes one out of the same list. The submit button uses the
 * photo path or the plain path of the activity-scoped EventViewModel depending on whether that
 * list is empty. The sheet watches isSubmitting to lock the button and eventSubmitResult to show a
 * toast and close itself. The camera launcher is registered in onCreate, which is before the
 * fragment starts, as the Activity Result API requires.
 */
package com.bridador.ui.report;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.model.event.EventType;
import com.bridador.ui.ViewModelFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet for reporting an event at a location.
 */
public class ReportEventBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Also used as the log tag in launchCamera.
     */
    public static final String TAG = "ReportEventSheet";

    /**
     * Keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_LAT = "lat";
    private static final String ARG_LNG = "lng";

    /**
     * Stay 0 when the fragment has no arguments, because onCreate reads them only from a present
     * Bundle, and getDouble's default of 0 covers a missing key.
     */
    private double lat, lng;
    private EventViewModel eventViewModel;
    /**
     * Null until a card is tapped; the submit listener refuses to submit while it is null.
     */
    private EventType selectedType = null;
    /**
     * Ordered photo URIs. The list is copied into a new ArrayList at submit, so later removals
     * here do not change what was handed to the view model.
     */
    private final List<Uri> selectedImageUris = new ArrayList<>();

    private ActivityResultLauncher<Uri> cameraLauncher;
    /**
     * URI of the capture in progress; it is set in launchCamera and cleared after every camera
     * result, so a later callback can never add a stale URI.
     */
    private Uri currentCameraUri = null;

    /**
     * The coordinates go into the arguments Bundle rather than a constructor, so the framework
     * restores them when it recreates the fragment.
     */
    public static ReportEventBottomSheetFragment newInstance(double lat, double lng) {
        Bundle args = new Bundle();
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LNG, lng);
        ReportEventBottomSheetFragment f = new ReportEventBottomSheetFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lat = getArguments().getDouble(ARG_LAT, 0);
            lng = getArguments().getDouble(ARG_LNG, 0);
        }

        // Initialize Camera Launcher
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                success -> {
                    // success is false when the capture is cancelled or fails; then nothing is
                    // added, but the URI is still cleared below.
                    if (success && currentCameraUri != null) {
                        selectedImageUris.add(currentCameraUri);
                        updatePhotoPreviews();
                    }
                    currentCameraUri = null;
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_event, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so this instance is shared with the activity's other screens and
        // outlives the sheet; the factory supplies the app container's dependencies.
        ViewModelFactory factory = new ViewModelFactory(((MyApplication) requireActivity().getApplication()).appContainer);
        eventViewModel = new ViewModelProvider(requireActivity(), factory).get(EventViewModel.class);

        GridLayout grid = view.findViewById(R.id.gridEventTypes);
        // Filled once per view creation, with one card per EventType constant.
        buildEventTypeGrid(grid);

        MaterialButton btnPickPhoto = view.findViewById(R.id.btnPickPhoto);
        btnPickPhoto.setOnClickListener(v -> launchCamera());

        MaterialButton btnSubmit = view.findViewById(R.id.btnSubmitReport);
        EditText etDesc          = view.findViewById(R.id.etDescription);
        ProgressBar progressUpload = view.findViewById(R.id.progressUpload);
        
        wireSubmitButton(btnSubmit, etDesc, progressUpload);

        // The result is one-shot. It is reset to null after the toast because the activity-scoped
        // LiveData would otherwise hand the old result to a sheet opened later, which would
        // dismiss it at once. A result posted while no sheet was open (a vote's) is dropped first.
        eventViewModel.eventSubmitResult.setValue(null);
        eventViewModel.eventSubmitResult.observe(getViewLifecycleOwner(), result -> {
            if (result != null) {
                // The marker string "__network_error__" becomes the localized network error text;
                // any other result string is shown exactly as received.
                String displayMsg = "__network_error__".equals(result) 
                    ? getString(R.string.error_network) : result;
                Toast.makeText(requireContext(), displayMsg, Toast.LENGTH_SHORT).show();
                eventViewModel.eventSubmitResult.setValue(null);
                // Every non-null result closes the sheet, whether it reports success or an error.
                dismiss();
            }
        });

        eventViewModel.isSubmitting.observe(getViewLifecycleOwner(), submitting -> {
            // Null counts as not submitting. The label takes the photo count at the moment the
            // flag changes, so with 3 photos it is uploading_photos formatted with 3.
            if (submitting != null && submitting) {
                progressUpload.setVisibility(View.VISIBLE);
                btnSubmit.setEnabled(false);
                btnSubmit.setText(getString(R.string.uploading_photos, selectedImageUris.size()));
            } else {
                progressUpload.setVisibility(View.GONE);
                btnSubmit.setEnabled(true);
                btnSubmit.setText(R.string.submit_report);
            }
        });
    }

    /**
     * Creates an empty jpg in a cache subfolder, exposes it through FileProvider under the
     * authority package name plus ".fileprovider", and lets the camera write into it. Any
     * exception, such as a failed file creation or an authority with no matching provider, is
     * logged and shown as a toast.
     */
    private void launchCamera() {
        try {
            File file = new File(requireContext().getCacheDir(), "camera_photos");
            if (!file.exists()) {
                // The result of mkdirs is not checked; if the folder still does not exist,
                // createTempFile throws an IOException, which the catch below handles.
                file.mkdirs();
            }
            // createTempFile inserts a generated part between the prefix and the suffix, so each
            // capture gets a new file name.
            File photoFile = File.createTempFile("camera_photo_", ".jpg", file);
            String authority = requireContext().getPackageName() + ".fileprovider";
            currentCameraUri = FileProvider.getUriForFile(requireContext(), authority, photoFile);
            cameraLauncher.launch(currentCameraUri);
        } catch (Exception e) {
            Log.e(TAG, "Error creating temp photo file", e);
            Toast.makeText(requireContext(), R.string.camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the whole strip from the list rather than adding one item. It is called after each
     * capture and each removal, and returns early when the view is already gone.
     */
    private void updatePhotoPreviews() {
        View view = getView();
        if (view == null) return;
        
        HorizontalScrollView hsvPreview = view.findViewById(R.id.hsvPhotoPreview);
        LinearLayout llContainer = view.findViewById(R.id.llPhotoContainer);
        
        // Cleared first so that rebuilding does not duplicate thumbnails.
        llContainer.removeAllViews();
        
        if (selectedImageUris.isEmpty()) {
            hsvPreview.setVisibility(View.GONE);
            return;
        }
        
        hsvPreview.setVisibility(View.VISIBLE);
        // Square 100dp thumbnails with an 8dp gap; at density 2.0 these come to 200px and 16px,
        // and the cast truncates any fraction.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        
        for (int i = 0; i < selectedImageUris.size(); i++) {
            // Each item captures its own uri, so its remove button deletes that photo;
            // List.remove(Object) drops the first equal element.
            final Uri uri = selectedImageUris.get(i);
            
            View previewItem = LayoutInflater.from(requireContext()).inflate(R.layout.item_photo_preview, llContainer, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);
            params.setMarginEnd(marginPx);
            previewItem.setLayoutParams(params);
            
            ImageView ivPhoto = previewItem.findViewById(R.id.ivPhoto);
            ivPhoto.setImageURI(uri);
            
            previewItem.findViewById(R.id.btnRemovePhoto).setOnClickListener(v -> {
                selectedImageUris.remove(uri);
                // Rebuilding after removal hides the strip once the last photo is gone.
                updatePhotoPreviews();
            });
            
            llContainer.addView(previewItem);
        }
    }

    /**
     * Cards are added in the enum's declaration order.
     */
    private void buildEventTypeGrid(GridLayout grid) {
        for (EventType type : EventType.values()) {
            View card = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_event_type, grid, false);

            // GridLayout items need columnSpec/rowSpec to be laid out correctly
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // A width of 0 with column weight 1 makes the columns share the grid's width equally
            // instead of sizing to their content.
            lp.width       = 0;
            lp.columnSpec  = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.rowSpec     = GridLayout.spec(GridLayout.UNDEFINED);
            card.setLayoutParams(lp);

            ImageView iv = card.findViewById(R.id.ivEventIcon);
            TextView  tv = card.findViewById(R.id.tvEventLabel);
            iv.setImageResource(type.iconRes);
            tv.setText(type.labelRes);

            // This cast requires the root of item_event_type to be a MaterialCardView, otherwise
            // it throws ClassCastException.
            MaterialCardView mcv = (MaterialCardView) card;
            mcv.setOnClickListener(v -> selectType(type, mcv, grid));
            grid.addView(card);
        }
    }

    /**
     * Restyles every child instead of only the old and the new card, so the previously selected
     * card never has to be remembered. The tapped card gets a white background, elevation 6 and
     * blue tint; all others get a transparent background, no elevation and gray tint. The cast
     * assumes the grid holds only the cards from buildEventTypeGrid.
     */
    private void selectType(EventType type, MaterialCardView selected, GridLayout grid) {
        selectedType = type;
        int selectedColor   = Color.parseColor("#3B82F6");
        int unselectedColor = Color.parseColor("#555555");
        int bgDefault       = requireContext().getColor(android.R.color.transparent);

        for (int i = 0; i < grid.getChildCount(); i++) {
            MaterialCardView card = (MaterialCardView) grid.getChildAt(i);
            boolean isSelected = card == selected;
            card.setCardBackgroundColor(isSelected ? Color.WHITE : bgDefault);
            card.setCardElevation(isSelected ? 6f : 0f);

            ImageView iv = card.findViewById(R.id.ivEventIcon);
            TextView  tv = card.findViewById(R.id.tvEventLabel);
            int color = isSelected ? selectedColor : unselectedColor;
            iv.setColorFilter(color);
            tv.setTextColor(color);
        }
    }

    private void wireSubmitButton(MaterialButton btn, EditText etDesc, ProgressBar progressBar) {
        btn.setOnClickListener(v -> {
            if (selectedType == null) {
                Toast.makeText(requireContext(), R.string.select_event_type,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // A blank description is sent as null; for example "  " trims to "" and becomes null.
            String desc = etDesc.getText() != null
                    ? etDesc.getText().toString().trim() : "";
            
            // The photo path also receives the ContentResolver, which can open the FileProvider
            // content URIs.
            if (!selectedImageUris.isEmpty()) {
                eventViewModel.submitEventWithPhotos(selectedType.value,
                        TextUtils.isEmpty(desc) ? null : desc,
                        new ArrayList<>(selectedImageUris),
                        requireContext().getContentResolver(),
                        lat, lng);
            } else {
                eventViewModel.submitEvent(selectedType.value,
                        TextUtils.isEmpty(desc) ? null : desc,
                        lat, lng);
            }
        });
    }
}
