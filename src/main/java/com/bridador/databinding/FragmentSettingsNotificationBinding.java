/*
 * Binds the notification settings layout, rooted in a LinearLayout, to two rows, two
 * SwitchMaterial toggles and a permission hint TextView. inflate builds the tree and defers to
 * bind, which resolves the five children in a fixed order and constructs the binding only when all
 * are found. The fields are final, so one instance describes one inflated tree; inflating again
 * yields a new binding with new views.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bridador.R;

public final class FragmentSettingsNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowNotifEvents;

  @NonNull
  public final LinearLayout rowNotifPremium;

  @NonNull
  public final SwitchMaterial switchNotifEvents;

  @NonNull
  public final SwitchMaterial switchNotifPremium;

  @NonNull
  public final TextView tvNotifPermissionHint;

  /**
   * Reached only from bind, after every argument has been checked against null.
   */
  private FragmentSettingsNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rowNotifEvents, @NonNull LinearLayout rowNotifPremium,
      @NonNull SwitchMaterial switchNotifEvents, @NonNull SwitchMaterial switchNotifPremium,
      @NonNull TextView tvNotifPermissionHint) {
    this.rootView = rootView;
    this.rowNotifEvents = rowNotifEvents;
    this.rowNotifPremium = rowNotifPremium;
    this.switchNotifEvents = switchNotifEvents;
    this.switchNotifPremium = switchNotifPremium;
    this.tvNotifPermissionHint = tvNotifPermissionHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is withheld from the inflater so the returned view is the layout root; when
    // attach is requested the root is added to parent just after, which requires parent to be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_settings_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsNotificationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with id still set;
    // a root holding both rows but no switch_notif_events child stops at the third lookup.
    missingId: {
      id = R.id.row_notif_events;
      LinearLayout rowNotifEvents = ViewBindings.findChildViewById(rootView, id);
      if (rowNotifEvents == null) {
        break missingId;
      }

      id = R.id.row_notif_premium;
      LinearLayout rowNotifPremium = ViewBindings.findChildViewById(rootView, id);
      if (rowNotifPremium == null) {
        break missingId;
      }

      id = R.id.switch_notif_events;
      SwitchMaterial switchNotifEvents = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifEvents == null) {
        break missingId;
      }

      id = R.id.switch_notif_premium;
      SwitchMaterial switchNotifPremium = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifPremium == null) {
        break missingId;
      }

      id = R.id.tv_notif_permission_hint;
      TextView tvNotifPermissionHint = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifPermissionHint == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type raises
      // ClassCastException rather than the missing-view error.
      return new FragmentSettingsNotificationBinding((LinearLayout) rootView, rowNotifEvents,
          rowNotifPremium, switchNotifEvents, switchNotifPremium, tvNotifPermissionHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
