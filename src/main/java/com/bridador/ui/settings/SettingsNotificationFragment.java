/*
 * Notification preferences screen with two toggles stored in the shared "bridador_settings" file.
 * A switch shows as on only when the app may post notifications and its stored flag (default true)
 * is set; otherwise the permission hint is shown. While permission is missing, taps go to the
 * system notification page. onResume re-reads everything, so changes made there show up on return.
 */
package com.bridador.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.bridador.util.NotificationHelper;

public class SettingsNotificationFragment extends Fragment {

    private static final String PREFS_NAME           = "bridador_settings";
    private static final String KEY_NOTIF_PREMIUM    = "pref_notif_premium";
    private static final String KEY_NOTIF_EVENTS     = "pref_notif_events";

    private SwitchMaterial switchPremium;
    private SwitchMaterial switchEvents;
    private TextView       tvPermissionHint;
    private SharedPreferences prefs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_notification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs            = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        switchPremium    = view.findViewById(R.id.switch_notif_premium);
        switchEvents     = view.findViewById(R.id.switch_notif_events);
        tvPermissionHint = view.findViewById(R.id.tv_notif_permission_hint);

        // Clicks are taken on the whole row; the switch only displays the state computed in
        // refresh.
        view.findViewById(R.id.row_notif_premium).setOnClickListener(v -> {
            onRowTapped(KEY_NOTIF_PREMIUM, switchPremium);
        });
        view.findViewById(R.id.row_notif_events).setOnClickListener(v -> {
            onRowTapped(KEY_NOTIF_EVENTS, switchEvents);
        });
        tvPermissionHint.setOnClickListener(v -> openNotificationSettings());

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void onRowTapped(String prefKey, SwitchMaterial sw) {
        if (!NotificationHelper.canPostNotifications(requireContext())) {
            openNotificationSettings();
            return;
        }
        // A flag that was never written reads as true, so the first tap stores false. The stored
        // flag is kept even if permission is later revoked, and it shows again once permission is
        // granted.
        boolean newVal = !prefs.getBoolean(prefKey, true);
        prefs.edit().putBoolean(prefKey, newVal).apply();
        refresh();
    }

    private void openNotificationSettings() {
        // Opens the system notification page for this app's package.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        startActivity(intent);
    }

    private void refresh() {
        // Returns early if the views have not been looked up yet.
        if (switchPremium == null) return;

        boolean canNotify = NotificationHelper.canPostNotifications(requireContext());

        switchPremium.setChecked(canNotify && prefs.getBoolean(KEY_NOTIF_PREMIUM, true));
        switchEvents.setChecked(canNotify && prefs.getBoolean(KEY_NOTIF_EVENTS, true));
        // The hint can be tapped and leads to the same system page as a tap on a blocked row.
        tvPermissionHint.setVisibility(canNotify ? View.GONE : View.VISIBLE);
    }
}
