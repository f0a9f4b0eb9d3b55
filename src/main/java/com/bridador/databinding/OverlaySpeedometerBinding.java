/*
 * Gives typed access to the views of the speedometer overlay layout: a speed dial and its number,
 * a speed-limit badge and its number, and two cards named for warnings and events. The root is
 * inflated from the layout resource and handed to bind, which resolves fifteen child views by id
 * in declaration order and stores them in final fields, or throws on the first id that is absent.
 * Callers read the public fields after construction; nothing here sets text, visibility or
 * listeners.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridador.R;

public final class OverlaySpeedometerBinding implements ViewBinding {
  /**
   * The root is kept private and exposed only through getRoot, which narrows the ViewBinding
   * return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is assigned once in the constructor and is never null, because bind
   * refuses to build the binding when any lookup returns null.
   */
  @NonNull
  public final CardView overlayEventCard;

  @NonNull
  public final Button overlayEventConfirm;

  @NonNull
  public final TextView overlayEventDistance;

  @NonNull
  public final ImageView overlayEventIcon;

  @NonNull
  public final Button overlayEventIncorrect;

  @NonNull
  public final TextView overlayEventLabel;

  @NonNull
  public final TextView overlayEventTrust;

  @NonNull
  public final FrameLayout overlaySpeedDial;

  @NonNull
  public final FrameLayout overlaySpeedLimitBadge;

  @NonNull
  public final TextView overlaySpeedLimitNumber;

  @NonNull
  public final TextView overlaySpeedNumber;

  @NonNull
  public final CardView overlayWarningCard;

  @NonNull
  public final TextView overlayWarningDistance;

  @NonNull
  public final ImageView overlayWarningIcon;

  @NonNull
  public final TextView overlayWarningText;

  /**
   * Only bind calls this private constructor, so every instance has passed all fifteen lookups.
   */
  private OverlaySpeedometerBinding(@NonNull LinearLayout rootView,
      @NonNull CardView overlayEventCard, @NonNull Button overlayEventConfirm,
      @NonNull TextView overlayEventDistance, @NonNull ImageView overlayEventIcon,
      @NonNull Button overlayEventIncorrect, @NonNull TextView overlayEventLabel,
      @NonNull TextView overlayEventTrust, @NonNull FrameLayout overlaySpeedDial,
      @NonNull FrameLayout overlaySpeedLimitBadge, @NonNull TextView overlaySpeedLimitNumber,
      @NonNull TextView overlaySpeedNumber, @NonNull CardView overlayWarningCard,
      @NonNull TextView overlayWarningDistance, @NonNull ImageView overlayWarningIcon,
      @NonNull TextView overlayWarningText) {
    this.rootView = rootView;
    this.overlayEventCard = overlayEventCard;
    this.overlayEventConfirm = overlayEventConfirm;
    this.overlayEventDistance = overlayEventDistance;
    this.overlayEventIcon = overlayEventIcon;
    this.overlayEventIncorrect = overlayEventIncorrect;
    this.overlayEventLabel = overlayEventLabel;
    this.overlayEventTrust = overlayEventTrust;
    this.overlaySpeedDial = overlaySpeedDial;
    this.overlaySpeedLimitBadge = overlaySpeedLimitBadge;
    this.overlaySpeedLimitNumber = overlaySpeedLimitNumber;
    this.overlaySpeedNumber = overlaySpeedNumber;
    this.overlayWarningCard = overlayWarningCard;
    this.overlayWarningDistance = overlayWarningDistance;
    this.overlayWarningIcon = overlayWarningIcon;
    this.overlayWarningText = overlayWarningText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlaySpeedometerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is built without a container's layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlaySpeedometerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards lets the parent supply
    // layout params while attachToParent alone decides whether to attach. Passing true with a null
    // parent makes addView throw.
    View root = inflater.inflate(R.layout.overlay_speedometer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths go through bind, so a layout missing any of the ids fails here rather
    // than later when a field is read.
    return bind(root);
  }

  @NonNull
  public static OverlaySpeedometerBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // Each lookup assigns id before searching, so when a break leaves this block, id still names
    // the view that was not found. For example, if the warning card is missing, id equals
    // R.id.overlay_warning_card and the eleven earlier lookups have succeeded.
    missingId: {
      id = R.id.overlay_event_card;
      // findChildViewById searches the root's descendants, so these views may sit at any depth
      // under the LinearLayout. Its generic result is assigned to the declared local type.
      CardView overlayEventCard = ViewBindings.findChildViewById(rootView, id);
      if (overlayEventCard == null) {
        break missingId;
      }

      id = R.id.overlay_event_confirm;
      Button overlayEventConfirm = ViewBindings.findChildViewById(rootView, id);
      if (overlayEventConfirm == null) {
        break missingId;
      }

      id = R.id.overlay_event_distance;
      TextView overlayEventDistance = ViewBindings.findChildViewById(rootView, id);
      if (overlayEventDistance == null) {
        break missingId;
      }

      id = R.id.overlay_event_icon;
      ImageView overlayEventIcon = ViewBindings.findChildViewById(rootView, id);
      if (overlayEventIcon == null) {
        break missingId;
      }

      id = R.id.overlay_event_incorrect;
      Button overlayEventIncorrect = ViewBindings.findChildViewById(rootView, id);
      if (overlayEventIncorrect == null) {
        break missingId;
      }

      id = R.id.overlay_event_label;
      TextView overlayEventLabel = ViewBindings.findChildViewById(rootView, id);
      if (overlayEventLabel == null) {
        break missingId;
      }

      id = R.id.overlay_event_trust;
      TextView overlayEventTrust = ViewBindings.findChildViewById(rootView, id);
      if (overlayEventTrust == null) {
        break missingId;
      }

      id = R.id.overlay_speed_dial;
      FrameLayout overlaySpeedDial = ViewBindings.findChildViewById(rootView, id);
      if (overlaySpeedDial == null) {
        break missingId;
      }

      id = R.id.overlay_speed_limit_badge;
      FrameLayout overlaySpeedLimitBadge = ViewBindings.findChildViewById(rootView, id);
      if (overlaySpeedLimitBadge == null) {
        break missingId;
      }

      id = R.id.overlay_speed_limit_number;
      TextView overlaySpeedLimitNumber = ViewBindings.findChildViewById(rootView, id);
      if (overlaySpeedLimitNumber == null) {
        break missingId;
      }

      id = R.id.overlay_speed_number;
      TextView overlaySpeedNumber = ViewBindings.findChildViewById(rootView, id);
      if (overlaySpeedNumber == null) {
        break missingId;
      }

      id = R.id.overlay_warning_card;
      CardView overlayWarningCard = ViewBindings.findChildViewById(rootView, id);
      if (overlayWarningCard == null) {
        break missingId;
      }

      id = R.id.overlay_warning_distance;
      TextView overlayWarningDistance = ViewBindings.findChildViewById(rootView, id);
      if (overlayWarningDistance == null) {
        break missingId;
      }

      id = R.id.overlay_warning_icon;
      ImageView overlayWarningIcon = ViewBindings.findChildViewById(rootView, id);
      if (overlayWarningIcon == null) {
        break missingId;
      }

      id = R.id.overlay_warning_text;
      TextView overlayWarningText = ViewBindings.findChildViewById(rootView, id);
      if (overlayWarningText == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null. The cast assumes the layout's
      // root is a LinearLayout and throws ClassCastException otherwise.
      return new OverlaySpeedometerBinding((LinearLayout) rootView, overlayEventCard,
          overlayEventConfirm, overlayEventDistance, overlayEventIcon, overlayEventIncorrect,
          overlayEventLabel, overlayEventTrust, overlaySpeedDial, overlaySpeedLimitBadge,
          overlaySpeedLimitNumber, overlaySpeedNumber, overlayWarningCard, overlayWarningDistance,
          overlayWarningIcon, overlayWarningText);
    }
    // Resolving the name needs the root's Resources. The message then reads like "Missing required
    // view with ID: com.bridador:id/overlay_warning_card".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled by throwing rather than returning null, which keeps the NonNull
    // contract on bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
