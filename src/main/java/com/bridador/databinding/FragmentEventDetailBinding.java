/*
 * Gives typed access to the views of the fragment_event_detail layout, whose LinearLayout root
 * holds three MaterialButtons, an ImageView, three TextViews, a HorizontalScrollView and a second
 * LinearLayout. Both inflate overloads build the tree and pass its root to bind. bind looks up
 * each child id in a fixed order and calls the private constructor only after every lookup has
 * found a view; otherwise it throws a NullPointerException naming the missing id.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bridador.R;

public final class FragmentEventDetailBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, which narrows the declared type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConfirmEvent;

  @NonNull
  public final MaterialButton btnFlagEvent;

  @NonNull
  public final MaterialButton btnMarkIncorrect;

  @NonNull
  public final HorizontalScrollView hsvEventPhotos;

  @NonNull
  public final ImageView ivEventTypeIcon;

  @NonNull
  public final LinearLayout llEventPhotosContainer;

  @NonNull
  public final TextView tvCreatedAt;

  @NonNull
  public final TextView tvEventDescription;

  @NonNull
  public final TextView tvEventTypeLabel;

  private FragmentEventDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnConfirmEvent, @NonNull MaterialButton btnFlagEvent,
      @NonNull MaterialButton btnMarkIncorrect, @NonNull HorizontalScrollView hsvEventPhotos,
      @NonNull ImageView ivEventTypeIcon, @NonNull LinearLayout llEventPhotosContainer,
      @NonNull TextView tvCreatedAt, @NonNull TextView tvEventDescription,
      @NonNull TextView tvEventTypeLabel) {
    this.rootView = rootView;
    this.btnConfirmEvent = btnConfirmEvent;
    this.btnFlagEvent = btnFlagEvent;
    this.btnMarkIncorrect = btnMarkIncorrect;
    this.hsvEventPhotos = hsvEventPhotos;
    this.ivEventTypeIcon = ivEventTypeIcon;
    this.llEventPhotosContainer = llEventPhotosContainer;
    this.tvCreatedAt = tvCreatedAt;
    this.tvEventDescription = tvEventDescription;
    this.tvEventTypeLabel = tvEventTypeLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because with true LayoutInflater would return parent
    // instead of the inflated root, and bind needs the root; parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_event_detail, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventDetailBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it still holds the id that was not found.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path below, and only the
    // first missing id in this sequence is reported.
    missingId: {
      id = R.id.btnConfirmEvent;
      MaterialButton btnConfirmEvent = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmEvent == null) {
        break missingId;
      }

      id = R.id.btnFlagEvent;
      MaterialButton btnFlagEvent = ViewBindings.findChildViewById(rootView, id);
      if (btnFlagEvent == null) {
        break missingId;
      }

      id = R.id.btnMarkIncorrect;
      MaterialButton btnMarkIncorrect = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkIncorrect == null) {
        break missingId;
      }

      id = R.id.hsvEventPhotos;
      HorizontalScrollView hsvEventPhotos = ViewBindings.findChildViewById(rootView, id);
      if (hsvEventPhotos == null) {
        break missingId;
      }

      id = R.id.ivEventTypeIcon;
      ImageView ivEventTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivEventTypeIcon == null) {
        break missingId;
      }

      id = R.id.llEventPhotosContainer;
      LinearLayout llEventPhotosContainer = ViewBindings.findChildViewById(rootView, id);
      if (llEventPhotosContainer == null) {
        break missingId;
      }

      id = R.id.tvCreatedAt;
      TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvCreatedAt == null) {
        break missingId;
      }

      id = R.id.tvEventDescription;
      TextView tvEventDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvEventDescription == null) {
        break missingId;
      }

      id = R.id.tvEventTypeLabel;
      TextView tvEventTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvEventTypeLabel == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the cast requires rootView to be a
      // LinearLayout and throws ClassCastException otherwise.
      return new FragmentEventDetailBinding((LinearLayout) rootView, btnConfirmEvent, btnFlagEvent,
          btnMarkIncorrect, hsvEventPhotos, ivEventTypeIcon, llEventPhotosContainer, tvCreatedAt,
          tvEventDescription, tvEventTypeLabel);
    }
    // Example: if btnConfirmEvent and btnFlagEvent are found but btnMarkIncorrect is not, id holds
    // R.id.btnMarkIncorrect and the message ends with its resource name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
