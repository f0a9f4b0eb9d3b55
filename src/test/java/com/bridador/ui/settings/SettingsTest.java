/*
 * Robolectric tests that drive the Settings screens the way a user does. Each test signs in, opens
 * Settings from the drawer, opens one menu row and changes a control. It then checks the value
 * stored in the "bridador_settings" preferences and what that choice changes elsewhere in the app:
 * the map, the voices, the overlay service, notifications or the stub server's data. The static
 * helpers hold no state, but they need an order: openSettings before openRow, and backToMap only
 * from a screen one level below the menu, since it presses Back twice. Server-side state is set
 * through Host.server() before the screen that reads it opens.
 */
package com.bridador.ui.settings;

import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.service.OverlayFloatingService;
import com.bridador.ui.main.MainActivity;
import com.bridador.ui.map.MapDriver;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.slider.Slider;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Signs in and opens Settings from the drawer. */
    static MainActivity openSettings() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        AppDriver.drawerItem(a, R.id.nav_settings);
        // item_privacy is the last entry of the row table below, so waiting for it shows the menu
        // has been built and is not just starting to appear.
        assertTrue("settings menu", Host.idleUntil(() -> AppDriver.shown(a, R.id.item_privacy), 5000));
        return a;
    }

    /** Opens one row of the settings menu and waits for a view of its screen. */
    static void openRow(MainActivity a, int row, int viewOfScreen) {
        AppDriver.click(a, row);
        // The message carries the row's resource entry name, so a failure names the row whose
        // screen never showed.
        assertTrue("screen of " + a.getResources().getResourceEntryName(row),
                Host.idleUntil(() -> AppDriver.shown(a, viewOfScreen), 5000));
    }

    static SharedPreferences prefs() {
        // Reads the settings store directly, so each test checks what was persisted and not only
        // what a switch displays.
        return Host.app().getSharedPreferences("bridador_settings", Context.MODE_PRIVATE);
    }

    /** Drags the slider's thumb to value, as a finger does. */
    static void drag(Slider s, float value) {
        // Maps the value onto the track in pixels. For example, with a range of 0 to 100, a
        // padding of 24 and a track 400 px wide, the value 40 gives x = 24 + 0.4 × 400 = 184.
        float x = s.getTrackSidePadding() + (value - s.getValueFrom()) / (s.getValueTo() - s.getValueFrom()) * s.getTrackWidth();
        float y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The gesture starts 60 px left of the target and moves onto it over 50 ms steps, so the
        // slider gets a down, move and up sequence with real movement that ends at x.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 60, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the slider's change listeners time to run, including any preference write, before
        // the caller asserts.
        Host.idleFor(50);
    }

    /** Picks the item at position from the spinner's list, as the user does. */
    static void pick(MainActivity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Spinner reports a new selection to its listener asynchronously, so the test idles before
        // it checks what the listener stored.
        Host.idleFor(100);
    }

    static boolean checked(MainActivity a, int id) {
        // CompoundButton covers both the switches and the radio buttons these tests read.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Back from a settings screen to the map: to the menu, then out of Settings. */
    static void backToMap(MainActivity a) {
        // The first Back goes from the screen to the menu. The short idle lets that finish, so the
        // second Back is handled by the menu and closes Settings.
        a.getOnBackPressedDispatcher().onBackPressed();
        Host.idleFor(50);
        a.getOnBackPressedDispatcher().onBackPressed();
        // Settings counts as closed once its container view no longer exists in the activity.
        assertTrue(Host.idleUntil(() -> a.findViewById(R.id.settings_container) == null, 3000));
    }

    /** The user leaves the app for a system settings page, changes something there, and comes back. */
    static void onSystemPage(MainActivity a, Runnable change) {
        // Takes the activity through pause and stop, then runs the change while it is stopped, so
        // the screen can only learn of it when it resumes.
        ActivityController<MainActivity> c = Host.controller(a);
        c.pause().stop();
        change.run();
        // Restart, start and resume is the order an activity follows when it returns from stopped.
        c.restart().start().resume();
        Host.idleFor(50);
    }

    static String title(MainActivity a) {
        return text(a, R.id.tv_settings_title);
    }

    @Test
    public void eachMenuRowOpensItsScreenAndBackReturnsToTheMenuThenTheMap() throws Exception {
        MainActivity a = openSettings();
        assertEquals(a.getString(R.string.settings_title), title(a));
        // Each entry holds the menu item, the title the screen should show, and a view found only
        // on that screen.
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
            // Seeing item_general again proves the menu is back, and the next check proves the
            // screen was removed rather than covered.
            assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.item_general), 3000));
            assertFalse(AppDriver.shown(a, rows[i][2]));
            assertEquals(a.getString(R.string.settings_title), title(a));
        }
        // One more Back from the menu leaves Settings for the map.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("map", Host.idleUntil(() -> a.findViewById(R.id.settings_container) == null, 3000));
        assertNull(AppDriver.overlay(a));
        assertTrue(AppDriver.shown(a, R.id.menuButton));
    }

    /** On a Vietnamese phone the user switches the app to English; the app comes back in English. */
    @Test
    @Config(qualifiers = "vi")
    public void choosingTheAppLanguageShowsTheAppInIt() throws Exception {
        MainActivity a = openSettings();
        openRow(a, R.id.item_general, R.id.spinner_ui_language);
        // The device runs with the "vi" qualifier, so the screen starts in Vietnamese and the
        // titles are checked as literal strings.
        assertEquals("Cài đặt chung", title(a));
        Spinner spinner = a.findViewById(R.id.spinner_ui_language);
        assertEquals("Tiếng Việt", spinner.getSelectedItem());
        // Position 1 is English, labelled in both English and Vietnamese.
        assertEquals("English (Tiếng Anh)", spinner.getItemAtPosition(1));

        pick(a, R.id.spinner_ui_language, 1);
        // Picking stores the choice as AppCompat's per-app locale list, read back here as the tag
        // "en".
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // Later steps use only the activity that applyAppLocales returns.
        MainActivity b = Host.applyAppLocales(a);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(b, R.id.spinner_ui_language), 3000));
        assertEquals("General", title(b));
        // The newly shown screen still has English, position 1, selected.
        assertEquals(1, ((Spinner) b.findViewById(R.id.spinner_ui_language)).getSelectedItemPosition());
        b.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Host.idleUntil(() -> AppDriver.shown(b, R.id.item_general), 3000));
        assertEquals("Settings", title(b));

        // Then 中文: the settings, the map and its menu come back in Chinese.
        openRow(b, R.id.item_general, R.id.spinner_ui_language);
        pick(b, R.id.spinner_ui_language, 2);
        MainActivity c = Host.applyAppLocales(b);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(c, R.id.spinner_ui_language), 3000));
        assertEquals("常规", title(c));
        c.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Host.idleUntil(() -> AppDriver.shown(c, R.id.item_general), 3000));
        assertEquals("设置", title(c));
        c.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(Host.idleUntil(() -> c.findViewById(R.id.settings_container) == null, 3000));
        // The map's search hint and the drawer's menu title are checked too, so the language
        // reaches views outside Settings.
        assertEquals("搜索地点", text(c, R.id.tvSearchTrigger));
        NavigationView drawer = c.findViewById(R.id.navDrawer);
        assertEquals("设置", drawer.getMenu().findItem(R.id.nav_settings).getTitle().toString());
    }

    /** Motorcycle mode is kept and the map follows it; without premium the distance slider stays locked. */
    @Test
    public void vehicleModeIsKeptAndFollowedButTheWarningDistanceIsLockedWithoutPremium() throws Exception {
        MainActivity a = openSettings();
        openRow(a, R.id.item_warning, R.id.rg_vehicle_mode);
        // Car is the vehicle mode selected by default.
        assertTrue(checked(a, R.id.rb_car));
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.layout_premium_lock), 3000));
        Slider slider = a.findViewById(R.id.slider_warning_distance);
        assertFalse(slider.isEnabled());
        // 300 m is the distance shown before any change.
        assertEquals("300 m", text(a, R.id.tv_distance_value));

        // Dragging the disabled slider to 600 leaves it at 300 and writes no value; the key ends
        // in the user's id, 1.
        drag(slider, 600);
        assertEquals(300f, slider.getValue(), 0f);
        assertFalse(prefs().contains("pref_warning_distance_1"));

        AppDriver.click(a, R.id.rb_motorcycle);
        // The mode is stored as the string "motorcycle".
        assertEquals("motorcycle", prefs().getString("pref_vehicle_mode", null));

        // On the map, on a road closed to motorcycles, the limit badge shows "!".
        backToMap(a);
        // Four fixes at one latitude, each 0.0008 degrees further east, give the map a track to
        // place on a road.
        for (int i = 0; i < 4; i++) Host.gps(21.01, 105.508 + i * 0.0008, 15f, 90f);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.speedLimitBadge), 3000));
        assertEquals("!", text(a, R.id.tvSpeedLimitNumber));
    }

    /** A premium user moves the warning distance; it is kept per user. */
    @Test
    public void premiumUserSetsTheWarningDistance() throws Exception {
        // User 1 is the account the "google" sign-in uses in these tests (its id matches the key
        // suffix). Premium is set before openSettings so that sign-in already sees it.
        Host.server().users.get(1).isPremium = true;
        Host.server().users.get(1).premiumEndDate = Instant.now().plus(Duration.ofDays(30)).toString();
        MainActivity a = openSettings();
        openRow(a, R.id.item_warning, R.id.rg_vehicle_mode);
        Slider slider = a.findViewById(R.id.slider_warning_distance);
        // The slider only becomes enabled once premium status is known, so the test waits instead
        // of checking at once.
        assertTrue(Host.idleUntil(slider::isEnabled, 3000));
        assertFalse(AppDriver.shown(a, R.id.layout_premium_lock));

        drag(slider, 600);
        assertEquals(600f, slider.getValue(), 0f);
        assertEquals("600 m", text(a, R.id.tv_distance_value));
        // The default of 0 makes a missing key fail the check.
        assertEquals(600, prefs().getInt("pref_warning_distance_1", 0));
    }

    /** The voice language and volume chosen here are what the warning voice and the navigation voice use. */
    @Test
    public void voiceLanguageAndVolumeReachTheVoices() throws Exception {
        MainActivity a = openSettings();
        openRow(a, R.id.item_audio, R.id.slider_voice_volume);
        Slider volume = a.findViewById(R.id.slider_voice_volume);
        // Full volume, 100, is the starting value.
        assertEquals(100f, volume.getValue(), 0f);
        pick(a, R.id.spinner_voice_language, 2);
        drag(volume, 40);
        // Position 2 of the voice language list is stored as "zh".
        assertEquals("zh", prefs().getString("pref_voice_lang", null));
        assertEquals(40, prefs().getInt("pref_voice_volume", 0));

        backToMap(a);
        // Reaches the warning engine by reflection along the named fields; renaming any of them
        // breaks this line.
        TextToSpeech warnings = (TextToSpeech) AppDriver.field(AppDriver.mapFragment(a), "warningUiController",
                "warningVoicePlayer", "tts");
        TextToSpeech navigation = MapDriver.voice(a);
        // Both voices turn the stored "zh" into Locale.SIMPLIFIED_CHINESE.
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(warnings).getCurrentLanguage());
        assertEquals(Locale.SIMPLIFIED_CHINESE, shadowOf(navigation).getCurrentLanguage());
        // Towards a minimum-speed sign, over the 90 km/h limit: the warning voice speaks Chinese at the chosen volume.
        AppDriver.drive(21.01, 105.5045, 21.01, 105.5066, 7, 30f);
        // containsAll lets the two phrases arrive in any order, along with any other speech.
        assertTrue(Host.idleUntil(() -> shadowOf(warnings).getSpokenTextList()
                .containsAll(List.of("最低限速每小时 60 公里", "您已超速")), 3000));
        // The stored volume 40 reaches the engine as 40 / 100 = 0.4, taken from the parameters of
        // the last speak call.
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
    }

    /** Enabling the overlay asks for the draw-over permission, turns on once granted, and the app then shows it in the background. */
    @Test
    public void overlayAsksForThePermissionAndTurnsOnOnceGranted() throws Exception {
        MainActivity a = openSettings();
        openRow(a, R.id.item_overlay, R.id.row_overlay_toggle);
        // Without the draw-over permission, the hint shows and the switch is off.
        assertTrue(AppDriver.shown(a, R.id.tv_permission_hint));
        assertFalse(checked(a, R.id.switch_overlay));

        // A tap does not turn the overlay on. It opens the system permission page for this package
        // through a "package:" URI and leaves the preference false.
        AppDriver.click(a, R.id.row_overlay_toggle);
        Intent ask = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + Host.app().getPackageName(), ask.getDataString());
        assertFalse(prefs().getBoolean("pref_overlay_enabled", false));

        // The user allows it on the system page and comes back.
        onSystemPage(a, () -> ShadowSettings.setCanDrawOverlays(true));
        // The overlay turns on by itself when the activity resumes with the permission granted,
        // with no second tap.
        assertTrue(checked(a, R.id.switch_overlay));
        assertFalse(AppDriver.shown(a, R.id.tv_permission_hint));
        assertTrue(prefs().getBoolean("pref_overlay_enabled", false));
        AppDriver.click(a, R.id.row_overlay_toggle);
        // Turning it off must clear both the switch and the preference; the default of true makes
        // a missing key fail.
        assertFalse(checked(a, R.id.switch_overlay) || prefs().getBoolean("pref_overlay_enabled", true));
        AppDriver.click(a, R.id.row_overlay_toggle);
        assertTrue(checked(a, R.id.switch_overlay));

        // With a fix, leaving the app starts the floating overlay.
        backToMap(a);
        // Three fixes give the app a position before it goes to the background.
        for (int i = 0; i < 3; i++) Host.gps(21.01, 105.508 + i * 0.0008, 10f, 90f);
        // Empties the queue of services already started, so the next one read must have been
        // started by the pause below.
        while (shadowOf(Host.app()).getNextStartedService() != null) { }
        Host.controller(a).pause();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(OverlayFloatingService.class.getName(), started.getComponent().getClassName());
        // The overlay service is started with a plain intent that has no action.
        assertNull(started.getAction());
    }

    /**
     * With notifications off, the switches show off and a tap leads to the system's notification
     * settings; once allowed, the premium-expiry switch decides whether the profile posts the reminder.
     */
    @Test
    public void notificationSwitchesLeadToTheSystemSettingsAndThePremiumReminderFollowsThem() throws Exception {
        StubServer.User u = Host.server().users.get(1);
        u.isPremium = true;
        // Premium ends a little over three days ahead, which matches the "ends in 3 days" case
        // checked at the end.
        u.premiumEndDate = Instant.now().plus(Duration.ofDays(3)).plus(Duration.ofHours(2)).toString();
        ShadowNotificationManager nm = shadowOf(Host.app().getSystemService(NotificationManager.class));
        // Notifications are blocked at system level before any screen reads their state.
        nm.setNotificationsEnabled(false);
        MainActivity a = openSettings();
        openRow(a, R.id.item_notifications, R.id.row_notif_events);
        // While the system blocks notifications, both switches show off, whatever their stored
        // values.
        assertFalse(checked(a, R.id.switch_notif_premium) || checked(a, R.id.switch_notif_events));
        assertTrue(AppDriver.shown(a, R.id.tv_notif_permission_hint));
        // The premium row and the hint each open the app's page in the system notification
        // settings, with this package as EXTRA_APP_PACKAGE.
        for (int id : new int[] {R.id.row_notif_premium, R.id.tv_notif_permission_hint}) {
            AppDriver.click(a, id);
            Intent open = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, open.getAction());
            assertEquals(Host.app().getPackageName(), open.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        }
        // Taps made while notifications are blocked store nothing.
        assertFalse(prefs().contains("pref_notif_premium"));

        // The user allows notifications there and comes back.
        onSystemPage(a, () -> nm.setNotificationsEnabled(true));
        // Once allowed, both switches show their default of on.
        assertTrue(checked(a, R.id.switch_notif_premium) && checked(a, R.id.switch_notif_events));
        assertFalse(AppDriver.shown(a, R.id.tv_notif_permission_hint));
        AppDriver.click(a, R.id.row_notif_events);
        assertFalse(checked(a, R.id.switch_notif_events));
        // The default of true makes a missing key fail, so the tap must have written false.
        assertFalse(prefs().getBoolean("pref_notif_events", true));
        AppDriver.click(a, R.id.row_notif_premium);
        assertFalse(checked(a, R.id.switch_notif_premium));
        assertFalse(prefs().getBoolean("pref_notif_premium", true));

        // Off: the profile of a user whose premium ends in 3 days posts no reminder; on again: it does.
        for (boolean on : new boolean[] {false, true}) {
            // On the second pass the premium switch is turned back on before returning to the map.
            if (on) {
                AppDriver.drawerItem(a, R.id.nav_settings);
                openRow(a, R.id.item_notifications, R.id.row_notif_premium);
                AppDriver.click(a, R.id.row_notif_premium);
                backToMap(a);
            } else {
                backToMap(a);
            }
            // Opening the profile is what posts the premium reminder, when it is enabled.
            AppDriver.drawerItem(a, R.id.nav_profile);
            assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.layout_premium_end_date), 5000));
            // Gives the profile time to post the reminder after its end-date row appears.
            Host.idleFor(200);
            // Counts every notification, so the check expects none on the off pass and exactly one
            // on the on pass.
            assertEquals(on ? 1 : 0, nm.getAllNotifications().size());
            // Back from the profile to the map, so each pass starts from the same place.
            a.getOnBackPressedDispatcher().onBackPressed();
            Host.idleFor(50);
        }
    }

    /** Navigates from where the car is to a point picked on the map, then stops. */
    static void navigateAndStop(MainActivity a) {
        // Long-pressing a point on the map offers a route to it.
        MapDriver.longPress(a, 21.002, 105.520);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnViewRoute), 5000));
        AppDriver.click(a, R.id.btnViewRoute);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnStartFromPlanner), 5000));
        // The short idles between taps let each screen finish loading before the next tap.
        Host.idleFor(300);
        AppDriver.click(a, R.id.btnStartFromPlanner);
        assertTrue("navigating", Host.idleUntil(() -> AppDriver.shown(a, R.id.btnStopNavigation), 5000));
        Host.idleFor(300);
        AppDriver.click(a, R.id.btnStopNavigation);
        Host.idleFor(300);
    }

    /** Route history off: a trip is no longer recorded. Anonymous reporting on: a report carries no reporter. */
    @Test
    public void tripsAndReportsFollowThePrivacySwitches() throws Exception {
        // Signs in directly instead of through openSettings, because a trip must be recorded
        // first.
        MainActivity a = AppDriver.signIn("google");
        // Three fixes place the car before the route is planned from its position.
        for (int i = 0; i < 3; i++) Host.gps(21.002, 105.510 + i * 0.0002, 10f, 90f);
        navigateAndStop(a);
        // With history on by default, the first trip reaches the server.
        assertEquals(1, Host.server().trips.size());

        AppDriver.drawerItem(a, R.id.nav_settings);
        openRow(a, R.id.item_privacy, R.id.btn_delete_all_history);
        // By default anonymous reporting is off and route history is on.
        assertFalse(checked(a, R.id.switch_anonymous_reporting));
        assertTrue(checked(a, R.id.switch_save_route_history));
        AppDriver.click(a, R.id.row_anonymous_reporting);
        AppDriver.click(a, R.id.row_save_route_history);
        assertTrue(checked(a, R.id.switch_anonymous_reporting));
        assertFalse(checked(a, R.id.switch_save_route_history));
        assertTrue(prefs().getBoolean("pref_anonymous_reporting", false));
        assertFalse(prefs().getBoolean("pref_save_route_history", true));
        backToMap(a);

        navigateAndStop(a);
        // The count stays at 1, so the trip made with history off was never sent.
        assertEquals(1, Host.server().trips.size());

        AppDriver.click(a, R.id.btnReportEvent);
        // The report sheet is looked up by its tag in the map fragment's child fragment manager.
        DialogFragment sheet = (DialogFragment) AppDriver.mapFragment(a).getChildFragmentManager().findFragmentByTag("ReportEventSheet");
        assertNotNull(sheet);
        Host.idleFor(100);
        ((ViewGroup) sheet.requireView().findViewById(R.id.gridEventTypes)).getChildAt(0).performClick();
        sheet.requireView().findViewById(R.id.btnSubmitReport).performClick();
        assertTrue(Host.idleUntil(() -> !Host.server().events.isEmpty(), 5000));
        StubServer.Event e = Host.server().events.values().iterator().next();
        // The event keeps user 1 as its owner, but its reporter id is 0.
        assertEquals(0, e.reporterId);
        assertEquals(1, e.ownerId);
    }

    /** Deleting all route history asks first; confirmed, it empties the user's history on the server, and says so. */
    @Test
    public void deleteAllRouteHistoryAsksThenEmptiesItOnTheServer() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Trips 101 and 102 belong to user 1 and trip 103 to user 2 (i = 3 is not less than
            // 3).
            StubServer.Trip t = new StubServer.Trip();
            t.id = 100 + i;
            t.userId = i < 3 ? 1 : 2;
            t.startedAt = Instant.now().toString();
            Host.server().trips.put(t.id, t);
        }
        MainActivity a = openSettings();
        openRow(a, R.id.item_privacy, R.id.btn_delete_all_history);
        AppDriver.click(a, R.id.btn_delete_all_history);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Cancelling the dialog deletes nothing, so all three trips remain.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleFor(300);
        assertEquals(3, Host.server().trips.size());

        AppDriver.click(a, R.id.btn_delete_all_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast appears once the server call returns.
        assertTrue(Host.idleUntil(() -> a.getString(R.string.privacy_delete_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Only the signed-in user's trips go; user 2's trip 103 remains.
        assertEquals(Set.of(103), Host.server().trips.keySet());
        // The button is enabled again after the delete finishes.
        assertTrue(a.findViewById(R.id.btn_delete_all_history).isEnabled());

        // With the server out of reach the user reads the network error, not the app's internal marker.
        Host.server().shutdown();
        AppDriver.click(a, R.id.btn_delete_all_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the latest toast differs from the success text, then requires it to be
        // exactly the network error message.
        assertTrue(Host.idleUntil(() -> !a.getString(R.string.privacy_delete_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(a.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }
}
