/*
 * Gives typed access to the nav drawer header's avatar image and two text views. Both inflate
 * overloads build the view tree from the layout resource and pass it to bind, which either returns
 * a binding holding every view or throws naming the first id it could not find.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.bridador.R;

public final class LayoutNavDrawerHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivDrawerAvatar;

  @NonNull
  public final TextView tvDrawerDisplayName;

  @NonNull
  public final TextView tvDrawerEmail;

  private LayoutNavDrawerHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivDrawerAvatar, @NonNull TextView tvDrawerDisplayName,
      @NonNull TextView tvDrawerEmail) {
    this.rootView = rootView;
    this.ivDrawerAvatar = ivDrawerAvatar;
    this.tvDrawerDisplayName = tvDrawerDisplayName;
    this.tvDrawerEmail = tvDrawerEmail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNavDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNavDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed while attachToRoot is false so the inflater can build the root's layout
    // params from it. When attachToParent is true, parent must be non-null or addView below
    // throws.
    View root = inflater.inflate(R.layout.layout_nav_drawer_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNavDrawerHeaderBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order and the first null breaks out of this block, so only one
    // missing id is ever reported.
    missingId: {
      id = R.id.ivDrawerAvatar;
      ShapeableImageView ivDrawerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivDrawerAvatar == null) {
        break missingId;
      }

      id = R.id.tvDrawerDisplayName;
      TextView tvDrawerDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerDisplayName == null) {
        break missingId;
      }

      id = R.id.tvDrawerEmail;
      TextView tvDrawerEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerEmail == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when all three
      // children are found.
      return new LayoutNavDrawerHeaderBinding((LinearLayout) rootView, ivDrawerAvatar,
          tvDrawerDisplayName, tvDrawerEmail);
    }
    // getResourceName turns the numeric id into a package:type/entry name, for example
    // com.bridador:id/tvDrawerEmail when the last lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
