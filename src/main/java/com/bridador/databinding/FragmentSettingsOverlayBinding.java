/*
 * Binds the overlay settings layout, rooted in a LinearLayout, to a toggle row, its SwitchMaterial
 * and a permission hint TextView. Both inflate overloads end in bind, which finds the three
 * children in order and either builds the binding or throws naming the first absent id.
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

public final class FragmentSettingsOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowOverlayToggle;

  @NonNull
  public final SwitchMaterial switchOverlay;

  @NonNull
  public final TextView tvPermissionHint;

  private FragmentSettingsOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rowOverlayToggle, @NonNull SwitchMaterial switchOverlay,
      @NonNull TextView tvPermissionHint) {
    this.rootView = rootView;
    this.rowOverlayToggle = rowOverlayToggle;
    this.switchOverlay = switchOverlay;
    this.tvPermissionHint = tvPermissionHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view manually keeps root as the inflated layout itself,
    // which is what bind and getRoot expect.
    View root = inflater.inflate(R.layout.fragment_settings_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsOverlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is written before each search, so after a break it holds the id whose lookup came back
    // null; if the row and switch exist but tv_permission_hint does not, the error names that
    // hint.
    missingId: {
      id = R.id.row_overlay_toggle;
      LinearLayout rowOverlayToggle = ViewBindings.findChildViewById(rootView, id);
      if (rowOverlayToggle == null) {
        break missingId;
      }

      id = R.id.switch_overlay;
      SwitchMaterial switchOverlay = ViewBindings.findChildViewById(rootView, id);
      if (switchOverlay == null) {
        break missingId;
      }

      id = R.id.tv_permission_hint;
      TextView tvPermissionHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionHint == null) {
        break missingId;
      }

      return new FragmentSettingsOverlayBinding((LinearLayout) rootView, rowOverlayToggle,
          switchOverlay, tvPermissionHint);
    }
    // getResourceName maps the numeric id to its package:type/name string so the message names the
    // layout id rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
