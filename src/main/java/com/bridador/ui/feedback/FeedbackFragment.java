/*
 * Shows a feedback form, checks that the trimmed message is not blank, and posts it with an
 * anonymous flag through the API taken from the application's AppContainer. The submit handler
 * disables the button and shows the progress view before the call is queued, and both Retrofit
 * callbacks undo that before showing a toast. A successful reply also calls goBack on the
 * activity-scoped MainViewModel, the same call the back button makes. A non-2xx reply or a
 * transport failure leaves the user on the form with the text kept for another try.
 */
package com.bridador.ui.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.api.BridaDorApi;
import com.bridador.data.model.feedback.CreateFeedbackRequest;
import com.bridador.data.model.feedback.FeedbackDto;
import com.bridador.di.AppContainer;
import com.bridador.ui.main.MainViewModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so this is the same MainViewModel instance that other fragments
        // of that activity obtain.
        MainViewModel mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        AppContainer appContainer = ((MyApplication) requireActivity().getApplication()).appContainer;
        BridaDorApi api = appContainer.getBridaDorApi();

        MaterialButton btnBack = view.findViewById(R.id.button_back_feedback);
        TextInputLayout tilMessage = view.findViewById(R.id.til_feedback_message);
        TextInputEditText etMessage = view.findViewById(R.id.et_feedback_message);
        MaterialCheckBox cbAnonymous = view.findViewById(R.id.cb_anonymous);
        MaterialButton btnSubmit = view.findViewById(R.id.btn_submit_feedback);
        View progress = view.findViewById(R.id.progress_feedback);

        btnBack.setOnClickListener(v -> mainViewModel.goBack());

        btnSubmit.setOnClickListener(v -> {
            // The null check covers getText returning null, and trimming makes input such as three
            // spaces count as empty, so whitespace-only text is rejected below.
            String message = etMessage.getText() != null ? etMessage.getText().toString().trim() : "";
            if (message.isEmpty()) {
                tilMessage.setError(getString(R.string.feedback_empty_error));
                return;
            }
            // Clears an error left from an earlier blank attempt once the text is valid.
            tilMessage.setError(null);

            boolean isAnonymous = cbAnonymous.isChecked();
            CreateFeedbackRequest body = new CreateFeedbackRequest(isAnonymous, message);

            // Disabling stops a second tap from queuing another request while this one is pending;
            // both callbacks re-enable it.
            btnSubmit.setEnabled(false);
            progress.setVisibility(View.VISIBLE);

            api.createFeedback(body).enqueue(new Callback<FeedbackDto>() {
                @Override
                public void onResponse(@NonNull Call<FeedbackDto> call,
                                       @NonNull Response<FeedbackDto> response) {
                    // The reply can arrive after the fragment has left its activity, where
                    // requireContext would throw IllegalStateException, so late results are
                    // ignored.
                    if (!isAdded()) return;
                    progress.setVisibility(View.GONE);
                    btnSubmit.setEnabled(true);
                    // isSuccessful is true only for HTTP 2xx codes, so a 4xx or 5xx reply is
                    // handled here and not in onFailure.
                    if (response.isSuccessful()) {
                        Toast.makeText(requireContext(), R.string.feedback_success,
                                Toast.LENGTH_SHORT).show();
                        mainViewModel.goBack();
                    } else {
                        Toast.makeText(requireContext(), R.string.feedback_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // Reached for I/O errors or cancellation, when there is no HTTP response, and
                // shows the same message as an error status.
                @Override
                public void onFailure(@NonNull Call<FeedbackDto> call, @NonNull Throwable t) {
                    if (!isAdded()) return;
                    progress.setVisibility(View.GONE);
                    btnSubmit.setEnabled(true);
                    Toast.makeText(requireContext(), R.string.feedback_error,
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
