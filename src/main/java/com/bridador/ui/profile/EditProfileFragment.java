/*
 * Lets the user change their display name. The current user comes from a ProfileViewModel shared
 * at activity scope, and the name is trimmed and checked locally before it is handed to
 * updateDisplayName. The view model's updating flag drives the Save button. Its one-shot update
 * result is cleared before it is acted on. On success the screen returns to the previous one
 * through the shared MainViewModel. The email field is refilled from the user stream but is never
 * read on save.
 */
package com.bridador.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;

public class EditProfileFragment extends Fragment {

    private ProfileViewModel viewModel;
    private MainViewModel mainViewModel;
    private TextInputEditText etDisplayName;
    private TextInputLayout tilDisplayName;
    private TextInputEditText etEmail;
    private MaterialButton btnSave;
    private MaterialButton btnBack;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyApplication app = (MyApplication) requireActivity().getApplication();
        ViewModelFactory factory = new ViewModelFactory(app.appContainer);
        // Scoping to the activity rather than the fragment gives this screen and ProfileFragment
        // the same ProfileViewModel instance when both are hosted by one activity, so the user
        // stream and update state are shared.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(ProfileViewModel.class);
        // No factory is passed here, so MainViewModel must be constructible by the default factory
        // or already exist in the activity's store.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);

        etDisplayName = view.findViewById(R.id.et_display_name);
        tilDisplayName = view.findViewById(R.id.til_display_name);
        etEmail = view.findViewById(R.id.et_email);
        btnSave = view.findViewById(R.id.button_save_profile);
        btnBack = view.findViewById(R.id.button_back_edit);

        viewModel.getUser().observe(getViewLifecycleOwner(), user -> {
            if (user == null) return;
            // The name is prefilled only while the field is empty, so a later emission from the
            // user stream does not overwrite what the user is typing.
            if (TextUtils.isEmpty(etDisplayName.getText())) {
                etDisplayName.setText(user.getDisplayName());
            }
            etEmail.setText(user.getEmail());
        });

        viewModel.getUpdating().observe(getViewLifecycleOwner(), updating -> {
            // Disabling Save while a request is in flight stops a second updateDisplayName call
            // before the first callback posts false.
            btnSave.setEnabled(!updating);
            btnSave.setText(updating ? R.string.saving : R.string.save);
        });

        viewModel.getUpdateResult().observe(getViewLifecycleOwner(), result -> {
            if (result == null) return;
            // Clearing first makes the result one-shot. Because the view model outlives this view,
            // a recreated view would otherwise receive the old result again and toast or navigate
            // twice. The null this emits is skipped by the check above.
            viewModel.clearUpdateResult();
            // "ok" is the success marker set by ProfileViewModel.updateDisplayName. Any other
            // non-null value is an error message, shown as is except the network marker.
            if ("ok".equals(result)) {
                Toast.makeText(requireContext(), R.string.profile_updated, Toast.LENGTH_SHORT).show();
                mainViewModel.goBack();
            } else {
                Toast.makeText(requireContext(), "__network_error__".equals(result)
                        ? getString(R.string.error_network) : result, Toast.LENGTH_LONG).show();
            }
        });

        btnSave.setOnClickListener(v -> {
            // getText() may return null, so it falls back to an empty string. Trimming means a
            // name of only spaces counts as empty and is rejected.
            String newName = etDisplayName.getText() != null
                    ? etDisplayName.getText().toString().trim() : "";
            if (TextUtils.isEmpty(newName)) {
                tilDisplayName.setError(getString(R.string.display_name_required));
                return;
            }
            // Any earlier error is removed before submitting, so a corrected entry no longer shows
            // the required-name message.
            tilDisplayName.setError(null);
            viewModel.updateDisplayName(newName);
        });

        btnBack.setOnClickListener(v -> mainViewModel.goBack());
    }
}
