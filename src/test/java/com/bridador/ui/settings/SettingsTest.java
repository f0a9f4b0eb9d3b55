package com.bridador.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Signs in and opens Settings from the drawer. */
    static MainActivity openSettings() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        AppDriver.click(a, R.id.menuButton);
        ((NavigationView) a.findViewById(R.id.navDrawer)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertTrue("settings menu", Host.idleUntil(() -> AppDriver.shown(a, R.id.item_privacy), 5000));
        return a;
    }

    /** Opens one row of the settings menu and waits for a view of its screen. */
    static void openRow(MainActivity a, int row, int viewOfScreen) {
        AppDriver.click(a, row);
        assertTrue("screen of " + a.getResources().getResourceEntryName(row),
                Host.idleUntil(() -> AppDriver.shown(a, viewOfScreen), 5000));
    }

    static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tv_settings_title)).getText().toString();
    }

    @Test
    public void eachMenuRowOpensItsScreenAndBackReturnsToTheMenuThenTheMap() throws Exception {
        MainActivity a = openSettings();
        assertEquals(a.getString(R.string.settings_title), title(a));
        int[][] rows = {
                {R.id.item_general, R.string.settings_general, R.id.spinner_ui_language},
                {R.id.item_warning, R.string.settings_warning, R.id.rg_vehicle_mode},
                {R.id.item_audio, R.string.settings_audio, R.id.slider_voice_volume},
                {R.id.item_overlay, R.string.settings_overlay, R.id.row_overlay_toggle},
                {R.id.item_notifications, R.string.settings_notifications, R.id.row_notif_events},
                {R.id.item_privacy, R.string.settings_privacy, R.id.btn_delete_all_history}};
        for (int i = 0; i < rows.length; i++) {
            openRow(a, rows[i][0], rows[i][2]);
            assertEquals(a.getString(rows[i][1]), title(a));
            // The back button for the even rows, the system's Back for the odd ones.
            if (i % 2 == 0) AppDriver.click(a, R.id.button_back_settings);
            else a.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.item_general), 3000));
            assertFalse(AppDriver.shown(a, rows[i][2]));
            assertEquals(a.getString(R.string.settings_title), title(a));
        }
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("map", Host.idleUntil(() -> a.findViewById(R.id.settings_container) == null, 3000));
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.overlay_container));
        assertTrue(AppDriver.shown(a, R.id.menuButton));
    }
}
