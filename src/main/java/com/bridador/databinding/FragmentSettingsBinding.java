/*
 * Binds the three views of R.layout.fragment_settings, a back button, a FrameLayout container and
 * a title TextView, under a LinearLayout root. inflate builds the tree and delegates to bind,
 * which resolves each ID in order. bind constructs the binding only when all three are present;
 * otherwise it throws a NullPointerException naming the first absent ID.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bridador.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonBackSettings;

  /**
   * Only the FrameLayout reference is kept; this class places nothing inside it.
   */
  @NonNull
  public final FrameLayout settingsContainer;

  @NonNull
  public final TextView tvSettingsTitle;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonBackSettings, @NonNull FrameLayout settingsContainer,
      @NonNull TextView tvSettingsTitle) {
    this.rootView = rootView;
    this.buttonBackSettings = buttonBackSettings;
    this.settingsContainer = settingsContainer;
    this.tvSettingsTitle = tvSettingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root equal to the inflated LinearLayout, which is
    // what bind expects. attachToParent true calls addView on parent, so parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // Order matters only for the message: with button_back_settings and tv_settings_title both
      // absent, the former is named.
      id = R.id.button_back_settings;
      MaterialButton buttonBackSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackSettings == null) {
        break missingId;
      }

      id = R.id.settings_container;
      FrameLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      id = R.id.tv_settings_title;
      TextView tvSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsTitle == null) {
        break missingId;
      }

      return new FragmentSettingsBinding((LinearLayout) rootView, buttonBackSettings,
          settingsContainer, tvSettingsTitle);
    }
    // id holds the ID of the lookup that broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
