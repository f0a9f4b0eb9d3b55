/*
 * Typed access to settings kept in the SharedPreferences given to the constructor: warning
 * distance per user, voice language and volume, and vehicle mode. Each getter returns a fixed
 * default when nothing is stored. Each saver writes with apply, which updates the in-memory values
 * at once and writes to disk in the background. The current user comes from AuthRepository
 * unchanged.
 */
package com.bridador.ui.settings;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.local.entity.UserEntity;
import com.bridador.data.repository.AuthRepository;

public class SettingsViewModel extends ViewModel {

    public static final int    DEFAULT_DISTANCE = 300;

    // ── Vehicle mode ───────────────────────────────────────────────────────────
    public static final String KEY_VEHICLE_MODE       = "pref_vehicle_mode";
    public static final String VEHICLE_MODE_CAR        = "car";
    public static final String VEHICLE_MODE_MOTORCYCLE = "motorcycle";

    // ── Audio settings ────────────────────────────────────────────────────────
    public static final String KEY_VOICE_LANG   = "pref_voice_lang";
    public static final String KEY_VOICE_VOLUME = "pref_voice_volume";

    /** Base key prefix for per-user warning distance. Full key: BASE_WARNING_KEY + userId */
    private static final String BASE_WARNING_KEY = "pref_warning_distance_";

    public static final String PREFS_NAME = "bridador_settings";

    private final SharedPreferences prefs;
    private final AuthRepository authRepository;

    public SettingsViewModel(SharedPreferences prefs, AuthRepository authRepository) {
        this.prefs          = prefs;
        this.authRepository = authRepository;
    }

    /** Current logged-in user. */
    public LiveData<UserEntity> getUser() {
        return authRepository.getUser();
    }

    /**
     * Returns the saved warning distance for the given user.
     */
    public int getWarningDistance(int userId) {
        // Falls back to DEFAULT_DISTANCE (300) when this user has no stored value.
        return prefs.getInt(BASE_WARNING_KEY + userId, DEFAULT_DISTANCE);
    }

    public void saveWarningDistance(int userId, int distance) {
        prefs.edit().putInt(BASE_WARNING_KEY + userId, distance).apply();
    }

    /** Build the per-user preference key for external reads. */
    public static String warningDistanceKey(int userId) {
        return BASE_WARNING_KEY + userId;
    }

    // ── Audio getters/savers ──────────────────────────────────────────────────

    public String getVoiceLang() {
        // Defaults to "vi", the same fallback the UI language screen uses.
        return prefs.getString(KEY_VOICE_LANG, "vi");
    }

    public void saveVoiceLang(String langCode) {
        prefs.edit().putString(KEY_VOICE_LANG, langCode).apply();
    }

    public int getVoiceVolume() {
        return prefs.getInt(KEY_VOICE_VOLUME, 100);
    }

    public void saveVoiceVolume(int volume) {
        prefs.edit().putInt(KEY_VOICE_VOLUME, volume).apply();
    }

    public String getVehicleMode() {
        return prefs.getString(KEY_VEHICLE_MODE, VEHICLE_MODE_CAR);
    }

    public void saveVehicleMode(String mode) {
        prefs.edit().putString(KEY_VEHICLE_MODE, mode).apply();
    }

    public boolean isMotorcycleMode() {
        // Any stored value other than "motorcycle", including an unknown one, counts as not
        // motorcycle mode.
        return VEHICLE_MODE_MOTORCYCLE.equals(getVehicleMode());
    }
}
