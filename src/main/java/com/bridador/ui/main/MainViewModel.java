/*
 * Keeps the Activity's overlay navigation state: the screen on top is exposed as LiveData for
 * MainActivity to render, and the screens beneath it sit on a stack. showOverlay pushes the
 * current screen before replacing it, goBack pops one level, and clearOverlay drops everything.
 */
package com.bridador.ui.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayDeque;
import java.util.Deque;

public class MainViewModel extends ViewModel {

    public enum OverlayScreen {
        PROFILE,
        EDIT_PROFILE,
        SETTINGS,
        SUBSCRIPTION,
        TOP_UP,
        FEEDBACK,
        EVENT_HISTORY,
        ROUTE_HISTORY,
        DRIVING_STATS,
        PAYMENT_HISTORY
    }

    private final MutableLiveData<OverlayScreen> currentOverlay = new MutableLiveData<>(null);
    /**
     * Holds only the screens under the current one, newest first; the current screen is not on it.
     */
    private final Deque<OverlayScreen> overlayStack = new ArrayDeque<>();

    public LiveData<OverlayScreen> getCurrentOverlay() {
        return currentOverlay;
    }

    /**
     * The current screen is pushed even when it equals the new one, so showing PROFILE twice takes
     * two back presses to close.
     */
    public void showOverlay(OverlayScreen screen) {
        OverlayScreen current = currentOverlay.getValue();
        if (current != null) {
            overlayStack.push(current);
        }
        currentOverlay.setValue(screen);
    }

    /**
     * Example: after PROFILE then SETTINGS, goBack shows PROFILE, and a second goBack sets null,
     * which hides the overlay.
     */
    public void goBack() {
        if (!overlayStack.isEmpty()) {
            currentOverlay.setValue(overlayStack.pop());
        } else {
            currentOverlay.setValue(null);
        }
    }

    public void clearOverlay() {
        overlayStack.clear();
        currentOverlay.setValue(null);
    }

    /**
     * Reads the current screen synchronously, for callers that need it without observing.
     */
    public OverlayScreen getOverlayValue() {
        return currentOverlay.getValue();
    }
}
