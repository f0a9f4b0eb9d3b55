/*
 * Binds the settings menu layout, rooted in a ScrollView, to six LinearLayout fields. Either
 * inflate overload builds the view tree and passes its root to bind. bind looks up each required
 * child in turn and hands all of them to the private constructor, or throws if any is absent.
 * Callers then use the fields and getRoot instead of repeated lookups.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridador.R;

public final class FragmentSettingsMenuBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout itemAudio;

  @NonNull
  public final LinearLayout itemGeneral;

  @NonNull
  public final LinearLayout itemNotifications;

  @NonNull
  public final LinearLayout itemOverlay;

  @NonNull
  public final LinearLayout itemPrivacy;

  @NonNull
  public final LinearLayout itemWarning;

  /**
   * Private, so bind is the only path to an instance; since bind rejects every null lookup, each
   * public field is non-null.
   */
  private FragmentSettingsMenuBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout itemAudio, @NonNull LinearLayout itemGeneral,
      @NonNull LinearLayout itemNotifications, @NonNull LinearLayout itemOverlay,
      @NonNull LinearLayout itemPrivacy, @NonNull LinearLayout itemWarning) {
    this.rootView = rootView;
    this.itemAudio = itemAudio;
    this.itemGeneral = itemGeneral;
    this.itemNotifications = itemNotifications;
    this.itemOverlay = itemOverlay;
    this.itemPrivacy = itemPrivacy;
    this.itemWarning = itemWarning;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching; parent only lends layout parameters,
    // and adding the view afterwards keeps root pointing at the layout's own root for bind.
    View root = inflater.inflate(R.layout.fragment_settings_menu, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first absent view.
    // For example, if the audio and general rows exist but the notifications row does not, the
    // later lookups are skipped and the message names item_notifications.
    missingId: {
      id = R.id.item_audio;
      LinearLayout itemAudio = ViewBindings.findChildViewById(rootView, id);
      if (itemAudio == null) {
        break missingId;
      }

      id = R.id.item_general;
      LinearLayout itemGeneral = ViewBindings.findChildViewById(rootView, id);
      if (itemGeneral == null) {
        break missingId;
      }

      id = R.id.item_notifications;
      LinearLayout itemNotifications = ViewBindings.findChildViewById(rootView, id);
      if (itemNotifications == null) {
        break missingId;
      }

      id = R.id.item_overlay;
      LinearLayout itemOverlay = ViewBindings.findChildViewById(rootView, id);
      if (itemOverlay == null) {
        break missingId;
      }

      id = R.id.item_privacy;
      LinearLayout itemPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (itemPrivacy == null) {
        break missingId;
      }

      id = R.id.item_warning;
      LinearLayout itemWarning = ViewBindings.findChildViewById(rootView, id);
      if (itemWarning == null) {
        break missingId;
      }

      return new FragmentSettingsMenuBinding((ScrollView) rootView, itemAudio, itemGeneral,
          itemNotifications, itemOverlay, itemPrivacy, itemWarning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
