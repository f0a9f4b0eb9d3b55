/*
 * Privacy settings screen with two stored toggles and a button that deletes all route history. A
 * delete goes from the button through a confirmation dialog to PrivacyViewModel. While it runs,
 * the deleting flag disables the button and swaps its label; the result string is then shown as a
 * toast and cleared. Toggle state is read straight from the "bridador_settings" file on each
 * refresh.
 */
package com.bridador.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.ViewModelFactory;

public class SettingsPrivacyFragment extends Fragment {

    private static final String PREFS_NAME               = "bridador_settings";
    private static final String KEY_ANONYMOUS_REPORTING  = "pref_anonymous_reporting";
    private static final String KEY_SAVE_ROUTE_HISTORY   = "pref_save_route_history";

    private MaterialButton btnDeleteAll;
    private SwitchMaterial switchAnonymous;
    private SwitchMaterial switchRouteHistory;
    private SharedPreferences prefs;
    private PrivacyViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_privacy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs             = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        switchAnonymous   = view.findViewById(R.id.switch_anonymous_reporting);
        switchRouteHistory = view.findViewById(R.id.switch_save_route_history);
        btnDeleteAll      = view.findViewById(R.id.btn_delete_all_history);

        AppContainer container = ((MyApplication) requireActivity().getApplication()).appContainer;
        // Scoped to this fragment rather than the activity, so the delete state survives view
        // recreation and configuration changes of this screen but is not shared with other
        // screens.
        viewModel = new ViewModelProvider(this, new ViewModelFactory(container))
                .get(PrivacyViewModel.class);

        // Anonymous reporting toggle
        view.findViewById(R.id.row_anonymous_reporting).setOnClickListener(v -> {
            // Anonymous reporting stays off until first tapped, because a missing flag reads
            // false.
            boolean newVal = !prefs.getBoolean(KEY_ANONYMOUS_REPORTING, false);
            prefs.edit().putBoolean(KEY_ANONYMOUS_REPORTING, newVal).apply();
            refresh();
        });

        // Save route history toggle
        view.findViewById(R.id.row_save_route_history).setOnClickListener(v -> {
            // Route history saving defaults to on, so the first tap stores false.
            boolean newVal = !prefs.getBoolean(KEY_SAVE_ROUTE_HISTORY, true);
            prefs.edit().putBoolean(KEY_SAVE_ROUTE_HISTORY, newVal).apply();
            refresh();
        });

        // Delete all button
        btnDeleteAll.setOnClickListener(v -> showDeleteConfirmation());

        // Observe deleting state
        viewModel.getDeleting().observe(getViewLifecycleOwner(), deleting -> {
            // Disabling the button while a delete runs keeps a second delete from being started
            // from it.
            btnDeleteAll.setEnabled(!deleting);
            btnDeleteAll.setText(deleting ? R.string.deleting : R.string.privacy_delete_all_data);
        });

        // Observe delete result
        viewModel.getDeleteResult().observe(getViewLifecycleOwner(), result -> {
            // Null arrives after clearDeleteResult resets the value, and returning here keeps that
            // reset from showing an empty toast.
            if (result == null) return;
            // "ok" is the success marker set by PrivacyViewModel. Any other string is an error
            // message and is shown as is, except the "__network_error__" marker, which becomes
            // the localized network message.
            if ("ok".equals(result)) {
                Toast.makeText(requireContext(),
                        R.string.privacy_delete_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), "__network_error__".equals(result)
                        ? getString(R.string.error_network) : result, Toast.LENGTH_SHORT).show();
            }
            // Clearing after the toast matters because LiveData hands its last value to a new
            // observer. Without it, recreating the view would show the same toast again.
            viewModel.clearDeleteResult();
        });

        refresh();
    }

    private void showDeleteConfirmation() {
        // The delete starts only from the positive button. Cancel has no listener and just closes
        // the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.privacy_delete_confirm_title)
                .setMessage(R.string.privacy_delete_confirm_msg)
                .setPositiveButton(R.string.delete_route, (d, w) ->
                        viewModel.deleteAllRouteHistory())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void refresh() {
        // Returns early if the switches are not yet looked up. The defaults here match the ones
        // used by the row taps above.
        if (switchAnonymous == null) return;
        switchAnonymous.setChecked(prefs.getBoolean(KEY_ANONYMOUS_REPORTING, false));
        switchRouteHistory.setChecked(prefs.getBoolean(KEY_SAVE_ROUTE_HISTORY, true));
    }
}
