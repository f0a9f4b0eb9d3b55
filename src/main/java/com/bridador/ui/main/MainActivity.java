/*
 * Hosts a map that stays in place and a single overlay slot above it, and shows whichever overlay
 * screen MainViewModel currently holds. Each change of the current overlay either replaces the
 * overlay fragment, keyed by one tag per screen, or removes it when the value is null. A back
 * callback is enabled only while an overlay is shown and passes back presses to MainViewModel,
 * which walks its stack of earlier screens. A logout event from SessionManager sends the user to
 * AuthActivity in a fresh task.
 */
package com.bridador.ui.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.bridador.R;
import com.bridador.ui.auth.AuthActivity;
import com.bridador.ui.feedback.FeedbackFragment;
import com.bridador.ui.history.DrivingStatsFragment;
import com.bridador.ui.history.EventHistoryFragment;
import com.bridador.ui.history.RouteHistoryFragment;
import com.bridador.ui.map.MapFragment;
import com.bridador.ui.profile.EditProfileFragment;
import com.bridador.ui.profile.ProfileFragment;
import com.bridador.ui.settings.SettingsFragment;
import com.bridador.ui.subscription.SubscriptionFragment;
import com.bridador.ui.topup.TopUpFragment;
import com.bridador.ui.wallet.PaymentHistoryFragment;
import com.bridador.util.SessionManager;

public class MainActivity extends AppCompatActivity {

    private MainViewModel mainViewModel;

    /**
     * Created disabled and switched on by renderOverlay only while an overlay is shown; while
     * disabled, back presses fall through to the Activity's default back handling.
     */
    private final OnBackPressedCallback overlayBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            mainViewModel.goBack();
        }
    };

    private static final String TAG_PERSISTENT_MAP = "persistent_map";
    private static final String TAG_PROFILE_OVERLAY = "profile_overlay";
    private static final String TAG_SUBSCRIPTION_OVERLAY = "subscription_overlay";
    private static final String TAG_TOPUP_OVERLAY = "topup_overlay";
    private static final String TAG_SETTINGS_OVERLAY = "settings_overlay";
    private static final String TAG_EDIT_PROFILE_OVERLAY = "edit_profile_overlay";
    private static final String TAG_FEEDBACK_OVERLAY = "feedback_overlay";
    private static final String TAG_EVENT_HISTORY_OVERLAY = "event_history_overlay";
    private static final String TAG_ROUTE_HISTORY_OVERLAY = "route_history_overlay";
    private static final String TAG_DRIVING_STATS_OVERLAY = "driving_stats_overlay";
    private static final String TAG_PAYMENT_HISTORY_OVERLAY = "payment_history_overlay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Scoped to this Activity; fragments that ask for MainViewModel from requireActivity() get
        // this same instance.
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Tied to this Activity's lifecycle, so the dispatcher drops the callback when the
        // Activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, overlayBackCallback);

        // Runs before the overlay observer is attached, so the map transaction is committed first.
        ensurePersistentMap();

        mainViewModel.getCurrentOverlay().observe(this, this::renderOverlay);

        // Observe session logout events — navigate to Auth directly
        SessionManager.getLogoutEvents().observe(this, loggedOut -> {
            // Null and false are ignored; on true the shared event is reset before leaving, and
            // navigation then finishes this Activity.
            if (loggedOut != null && loggedOut) {
                SessionManager.resetLogoutEvent();
                navigateToAuth();
            }
        });
    }

    private void ensurePersistentMap() {
        // After recreation the fragment manager restores the map under its tag, so this lookup
        // stops a second map from being added.
        Fragment mapFragment = getSupportFragmentManager().findFragmentByTag(TAG_PERSISTENT_MAP);
        if (mapFragment != null) {
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map_container, new MapFragment(), TAG_PERSISTENT_MAP)
                .commit();
    }

    private void renderOverlay(MainViewModel.OverlayScreen overlayScreen) {
        // Set before the null check so both branches update it; a null overlay turns back
        // interception off.
        overlayBackCallback.setEnabled(overlayScreen != null);

        if (overlayScreen == null) {
            clearOverlay();
            return;
        }

        switch (overlayScreen) {
            case PROFILE:
                showOverlayFragment(new ProfileFragment(), TAG_PROFILE_OVERLAY);
                break;
            case EDIT_PROFILE:
                showOverlayFragment(new EditProfileFragment(), TAG_EDIT_PROFILE_OVERLAY);
                break;
            case SETTINGS:
                showOverlayFragment(new SettingsFragment(), TAG_SETTINGS_OVERLAY);
                break;
            case SUBSCRIPTION:
                showOverlayFragment(new SubscriptionFragment(), TAG_SUBSCRIPTION_OVERLAY);
                break;
            case TOP_UP:
                showOverlayFragment(new TopUpFragment(), TAG_TOPUP_OVERLAY);
                break;
            case FEEDBACK:
                showOverlayFragment(new FeedbackFragment(), TAG_FEEDBACK_OVERLAY);
                break;
            case EVENT_HISTORY:
                showOverlayFragment(new EventHistoryFragment(), TAG_EVENT_HISTORY_OVERLAY);
                break;
            case ROUTE_HISTORY:
                showOverlayFragment(new RouteHistoryFragment(), TAG_ROUTE_HISTORY_OVERLAY);
                break;
            case DRIVING_STATS:
                showOverlayFragment(new DrivingStatsFragment(), TAG_DRIVING_STATS_OVERLAY);
                break;
            case PAYMENT_HISTORY:
                showOverlayFragment(new PaymentHistoryFragment(), TAG_PAYMENT_HISTORY_OVERLAY);
                break;
            default:
                break;
        }
    }

    private void showOverlayFragment(Fragment fragment, String tag) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.overlay_container);
        // Skips the transaction when the slot already holds this screen's tag, as happens when
        // LiveData redelivers the same value to the new observer after the Activity is recreated
        // and its fragments restored.
        if (current != null && tag.equals(current.getTag())) {
            return;
        }

        // replace removes whatever overlay was there, so only one overlay fragment exists at a
        // time. No back stack entry is added, so screen history lives only in MainViewModel.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.overlay_container, fragment, tag)
                .commit();
    }

    private void clearOverlay() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.overlay_container);
        if (current == null) {
            return;
        }

        // Before state is saved, commitNow removes the overlay synchronously.
        if (!fm.isStateSaved()) {
            fm.beginTransaction()
                    .remove(current)
                    .commitNow();
            return;
        }

        // After onSaveInstanceState a normal commit would throw, so the removal allows state loss
        // and is then run at once by executePendingTransactions; state saved earlier may still
        // include the overlay.
        fm.beginTransaction()
                .remove(current)
                .commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /** Navigate to AuthActivity and clear this task. */
    private void navigateToAuth() {
        Intent intent = new Intent(this, AuthActivity.class);
        // Clearing the task removes this Activity and anything under it, so back from the auth
        // screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
