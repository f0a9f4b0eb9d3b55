/*
 * Binds the privacy settings layout, rooted in a LinearLayout, to a delete-history MaterialButton,
 * two rows and two SwitchMaterial toggles. inflate turns the layout resource into views and defers
 * to bind. bind checks all five children before calling the private constructor, so a binding
 * exists only when the whole set is present. Callers reach the tree through getRoot and the five
 * public fields.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridador.R;

public final class FragmentSettingsPrivacyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDeleteAllHistory;

  @NonNull
  public final LinearLayout rowAnonymousReporting;

  @NonNull
  public final LinearLayout rowSaveRouteHistory;

  @NonNull
  public final SwitchMaterial switchAnonymousReporting;

  @NonNull
  public final SwitchMaterial switchSaveRouteHistory;

  /**
   * Each argument is stored unchanged; the constructor does no checks of its own and relies on
   * bind having rejected nulls.
   */
  private FragmentSettingsPrivacyBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDeleteAllHistory,
      @NonNull LinearLayout rowAnonymousReporting, @NonNull LinearLayout rowSaveRouteHistory,
      @NonNull SwitchMaterial switchAnonymousReporting,
      @NonNull SwitchMaterial switchSaveRouteHistory) {
    this.rootView = rootView;
    this.btnDeleteAllHistory = btnDeleteAllHistory;
    this.rowAnonymousReporting = rowAnonymousReporting;
    this.rowSaveRouteHistory = rowSaveRouteHistory;
    this.switchAnonymousReporting = switchAnonymousReporting;
    this.switchSaveRouteHistory = switchSaveRouteHistory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with no parent, so the root gets no layout parameters
    // from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsPrivacyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run button first, then rows, then switches; the first null breaks out with id set to
    // that view, so a root missing both switches reports only switch_anonymous_reporting, the
    // earlier of the two.
    missingId: {
      id = R.id.btn_delete_all_history;
      MaterialButton btnDeleteAllHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAllHistory == null) {
        break missingId;
      }

      id = R.id.row_anonymous_reporting;
      LinearLayout rowAnonymousReporting = ViewBindings.findChildViewById(rootView, id);
      if (rowAnonymousReporting == null) {
        break missingId;
      }

      id = R.id.row_save_route_history;
      LinearLayout rowSaveRouteHistory = ViewBindings.findChildViewById(rootView, id);
      if (rowSaveRouteHistory == null) {
        break missingId;
      }

      id = R.id.switch_anonymous_reporting;
      SwitchMaterial switchAnonymousReporting = ViewBindings.findChildViewById(rootView, id);
      if (switchAnonymousReporting == null) {
        break missingId;
      }

      id = R.id.switch_save_route_history;
      SwitchMaterial switchSaveRouteHistory = ViewBindings.findChildViewById(rootView, id);
      if (switchSaveRouteHistory == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the cast requires a LinearLayout root and
      // throws ClassCastException otherwise.
      return new FragmentSettingsPrivacyBinding((LinearLayout) rootView, btnDeleteAllHistory,
          rowAnonymousReporting, rowSaveRouteHistory, switchAnonymousReporting,
          switchSaveRouteHistory);
    }
    // The failure is reported as a NullPointerException whose message carries the
    // package:type/name form of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
