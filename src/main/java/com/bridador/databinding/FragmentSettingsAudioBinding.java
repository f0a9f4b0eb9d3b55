/*
 * Binds the two controls of R.layout.fragment_settings_audio, a Material Slider and a Spinner, to
 * a ScrollView root. inflate creates the layout and delegates to bind, which requires both views
 * to exist and throws a NullPointerException naming the first absent one.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.bridador.R;

public final class FragmentSettingsAudioBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * A Material Components Slider, whose value is read and set as a float, not the int of a
   * platform SeekBar.
   */
  @NonNull
  public final Slider sliderVoiceVolume;

  @NonNull
  public final Spinner spinnerVoiceLanguage;

  private FragmentSettingsAudioBinding(@NonNull ScrollView rootView,
      @NonNull Slider sliderVoiceVolume, @NonNull Spinner spinnerVoiceLanguage) {
    this.rootView = rootView;
    this.sliderVoiceVolume = sliderVoiceVolume;
    this.spinnerVoiceLanguage = spinnerVoiceLanguage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; addView below performs any attachment, so bind
    // always gets the new ScrollView root.
    View root = inflater.inflate(R.layout.fragment_settings_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAudioBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // The slider is checked first, so if both views are absent the message names
      // slider_voice_volume.
      id = R.id.slider_voice_volume;
      Slider sliderVoiceVolume = ViewBindings.findChildViewById(rootView, id);
      if (sliderVoiceVolume == null) {
        break missingId;
      }

      id = R.id.spinner_voice_language;
      Spinner spinnerVoiceLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVoiceLanguage == null) {
        break missingId;
      }

      // Both lookups succeeded; the cast requires the root to be a ScrollView.
      return new FragmentSettingsAudioBinding((ScrollView) rootView, sliderVoiceVolume,
          spinnerVoiceLanguage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
