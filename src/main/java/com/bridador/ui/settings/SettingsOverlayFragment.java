/*
 * Toggle for drawing over other apps, stored as pref_overlay_enabled in the "bridador_settings"
 * file. The switch reads on only when the system overlay permission is granted and the flag
 * (default false) is set. Without permission, a tap opens the system permission screen and raises
 * waitingForPermission. onResume uses that flag to turn the setting on once the user returns with
 * permission granted.
 */
package com.bridador.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridador.R;

public class SettingsOverlayFragment extends Fragment {

    /**
     * Package-visible so other settings classes can read the same file and key.
     */
    static final String PREFS_NAME          = "bridador_settings";
    static final String KEY_OVERLAY_ENABLED = "pref_overlay_enabled";

    private SwitchMaterial    switchOverlay;
    private TextView          tvPermissionHint;
    private SharedPreferences prefs;
    private boolean           waitingForPermission = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs            = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        switchOverlay    = view.findViewById(R.id.switch_overlay);
        tvPermissionHint = view.findViewById(R.id.tv_permission_hint);

        view.findViewById(R.id.row_overlay_toggle).setOnClickListener(v -> onRowTapped());

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If permission is still missing, the flag stays raised, so a later resume with permission
        // granted enables the overlay then.
        if (waitingForPermission && Settings.canDrawOverlays(requireContext())) {
            waitingForPermission = false;
            prefs.edit().putBoolean(KEY_OVERLAY_ENABLED, true).apply();
        }
        refresh();
    }

    private void onRowTapped() {
        if (!Settings.canDrawOverlays(requireContext())) {
            waitingForPermission = true;
            startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + requireContext().getPackageName())
            ));
            return;
        }
        // Reached only with permission. A flag that was never written reads false, so the first
        // tap stores true.
        boolean newVal = !prefs.getBoolean(KEY_OVERLAY_ENABLED, false);
        prefs.edit().putBoolean(KEY_OVERLAY_ENABLED, newVal).apply();
        refresh();
    }

    private void refresh() {
        if (switchOverlay == null) return;
        boolean hasPermission = Settings.canDrawOverlays(requireContext());
        boolean enabled       = prefs.getBoolean(KEY_OVERLAY_ENABLED, false);
        // A stored true without permission still shows as off.
        switchOverlay.setChecked(hasPermission && enabled);
        tvPermissionHint.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
    }
}
