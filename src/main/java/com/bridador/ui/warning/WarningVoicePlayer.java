package com.bridador.ui.warning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.bridador.R;
import com.bridador.data.local.entity.MapObjectEntity;
import com.bridador.data.local.entity.ObjectCategory;
import com.bridador.data.local.entity.SignType;

import java.util.Locale;

/**
 * Synthesises Text-to-Speech voice alerts when the ViewModel's {@code currentWarning}
 * LiveData changes (i.e. when a new warning appears in the warning zone).
 *
 * <h3>Voice rules</h3>
 * <ul>
 *   <li>Speaks ONLY when a <b>NEW</b> object appears (different originalId).</li>
 *   <li>Does NOT re-speak while the same warning stays active.</li>
 *   <li>Clears immediately (``lastSpokenWarningId = -1``) when the warning leaves the zone
 *       (event == null) so a new warning immediately following is spoken.</li>
 * </ul>
 */
public class WarningVoicePlayer {

    private static final String PREFS_NAME      = "bridador_settings";
    private static final String KEY_VOICE_LANG  = "pref_voice_lang";
    private static final String KEY_VOICE_VOLUME = "pref_voice_volume";

    private TextToSpeech tts;
    private final Context appContext;
    private final SharedPreferences prefs;

    private int lastSpokenWarningId = -1;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Context with the voice locale, used to load localised strings via getString().
     */
    private volatile Context voiceContext;

    /** TTS volume for the {@code Bundle.KEY_PARAM_VOLUME} parameter. Range 0.0 – 1.0. */
    private volatile float volume = 1.0f;

    /**
     * Creates and initialises the TTS engine.
     *
     * @param context any context
     */
    public WarningVoicePlayer(final Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs      = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults are Vietnamese and 100 percent volume, which becomes 1.0.
        String initLang = prefs.getString(KEY_VOICE_LANG, "vi");
        this.volume = clampVolume(prefs.getInt(KEY_VOICE_VOLUME, 100));
        final Locale tLocale = buildLocale(initLang);
        voiceContext = buildLocalizedContext(tLocale);

        // The init callback checks tts because destroy() may have nulled it before initialisation
        // finished.
        tts = new TextToSpeech(appContext, status -> {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                tts.setLanguage(tLocale);
            }
        });

        // A language change rebuilds voiceContext and the TTS language together, so the spoken
        // strings and the voice stay in the same language.
        prefListener = (sp, key) -> {
            if (KEY_VOICE_LANG.equals(key)) {
                String lang = sp.getString(KEY_VOICE_LANG, "vi");
                Locale newLocale = buildLocale(lang);
                voiceContext = buildLocalizedContext(newLocale);
                if (tts != null) {
                    tts.setLanguage(newLocale);
                }
            } else if (KEY_VOICE_VOLUME.equals(key)) {
                // Stored as a fraction: 75 becomes 0.75.
                volume = clampVolume(sp.getInt(KEY_VOICE_VOLUME, 100));
            }
        };
        // The listener lives in a field because SharedPreferences holds registered listeners
        // weakly. destroy() must unregister it.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Call when the {@code currentWarning} LiveData from the ViewModel changes.
     * Speaks only when an object with a new originalId appears.
     *
     * @param event ViewModel.WarningEvent or null
     */
    public void onWarningChanged(WarningViewModel.WarningEvent event) {
        if (event == null) {
            // Warning left the zone → clear the ID so the next warning is spoken.
            lastSpokenWarningId = -1;
            return;
        }

        // Warnings are compared only by originalId.
        int newId = event.entity.originalId;
        if (newId == lastSpokenWarningId) {
            // Same warning as the previous one → do not speak again.
            return;
        }

        // New warning → record the ID and speak.
        lastSpokenWarningId = newId;
        speak(event.entity);
    }

    /**
     * Speaks an arbitrary text. Uses QUEUE_FLUSH to interrupt any previous utterance.
     *
     * @param text string to speak
     */
    public void speakWarning(String text) {
        if (tts == null || text == null || text.isEmpty()) return;
        final Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "overlay_warning");
    }

    /** Speaks a voice string in the voice language, as {@link #speakWarning(String)} does. */
    public void speakWarning(int textRes) {
        speakWarning(voiceContext.getString(textRes));
    }

    /** Unregisters the preference listener and shuts down the TTS engine. */
    public void destroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private void speak(MapObjectEntity obj) {
        if (tts == null || voiceContext == null) return;

        String text;
        // Cameras and construction sites use fixed strings; every other category is resolved
        // through its sign type.
        if (obj.category == ObjectCategory.CAMERA) {
            text = voiceContext.getString(R.string.voice_warning_camera);
        } else if (obj.category == ObjectCategory.CONSTRUCTION_SITE) {
            text = voiceContext.getString(R.string.voice_warning_construction_site);
        } else {
            SignType type = SignType.fromId(obj.signType);
            // The id is already recorded, so an unknown sign type is not retried while that
            // warning stays active.
            if (type == null) return;
            // Sign types with a speed value pass maxSpeed as the format argument of their string.
            text = type.hasSpeedValue
                    ? voiceContext.getString(type.voiceStringRes, obj.maxSpeed)
                    : voiceContext.getString(type.voiceStringRes);
        }
        // QUEUE_ADD plays after anything currently being spoken.
        final Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        // QUEUE_ADD lets a new warning follow one still being spoken. speakWarning instead
        // interrupts with QUEUE_FLUSH.
        tts.speak(text, TextToSpeech.QUEUE_ADD, params, "warning_" + obj.originalId);
    }

    /** Builds a Context with the given locale for localised string loading. */
    private Context buildLocalizedContext(Locale locale) {
        Configuration config =
                new Configuration(
                        appContext.getResources().getConfiguration());
        config.setLocale(locale);
        return appContext.createConfigurationContext(config);
    }

    private static Locale buildLocale(String code) {
        switch (code) {
            case "en": return Locale.ENGLISH;
            case "zh": return Locale.SIMPLIFIED_CHINESE;
            // Any code other than "en" or "zh" falls back to Vietnamese.
            default:   return new Locale("vi", "VN");
        }
    }

    /** Converts percent 0-100 to float 0.0-1.0, clamped to that range. */
    private static float clampVolume(final int percent) {
        // Out-of-range percentages clamp: 150 gives 1.0 and -10 gives 0.0.
        return Math.max(0f, Math.min(1f, percent / 100f));
    }
}
