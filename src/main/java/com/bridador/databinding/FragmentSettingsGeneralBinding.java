/*
 * Binds the single Spinner of R.layout.fragment_settings_general under a ScrollView root. inflate
 * creates the layout and passes it to bind. With only one required view, bind checks the lookup
 * directly instead of using a labelled block, and throws a NullPointerException naming the ID when
 * it is absent.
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

import com.bridador.R;

public final class FragmentSettingsGeneralBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Spinner spinnerUiLanguage;

  private FragmentSettingsGeneralBinding(@NonNull ScrollView rootView,
      @NonNull Spinner spinnerUiLanguage) {
    this.rootView = rootView;
    this.spinnerUiLanguage = spinnerUiLanguage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_general, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsGeneralBinding bind(@NonNull View rootView) {
    // The ID is kept in a local so the same value serves both the lookup and the error message.
    int id = R.id.spinner_ui_language;
    Spinner spinnerUiLanguage = ViewBindings.findChildViewById(rootView, id);
    if (spinnerUiLanguage == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The ScrollView cast follows the lookup, so an absent spinner is reported before any type
    // mismatch of the root.
    return new FragmentSettingsGeneralBinding((ScrollView) rootView, spinnerUiLanguage);
  }
}
