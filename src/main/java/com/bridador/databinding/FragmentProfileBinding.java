/*
 * Holds typed references to the views of R.layout.fragment_profile so that callers can reach them
 * without repeated ID lookups. An instance comes from inflate, which builds the layout and hands
 * the new tree to bind, or from bind applied to a tree that already exists. bind resolves all
 * sixteen child views by ID and only then calls the private constructor, so every public field of
 * a returned binding is non-null. getRoot returns the ScrollView at the top of the tree.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.bridador.R;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Top of the bound tree; kept private and reached through getRoot, whose return type is narrowed
   * to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final, assigned once in the constructor, and refers to a view that bind
   * found under rootView.
   */
  @NonNull
  public final MaterialButton buttonBack;

  @NonNull
  public final MaterialButton buttonEditProfile;

  @NonNull
  public final MaterialButton buttonLogoutProfile;

  @NonNull
  public final MaterialButton buttonMyEvents;

  @NonNull
  public final MaterialButton buttonPaymentHistory;

  @NonNull
  public final MaterialButton buttonRefreshBalance;

  @NonNull
  public final MaterialButton buttonSubscription;

  @NonNull
  public final MaterialCardView cardUserInfo;

  @NonNull
  public final ShapeableImageView imageProfile;

  @NonNull
  public final LinearLayout layoutPremiumEndDate;

  @NonNull
  public final TextView textDisplayNameProfile;

  @NonNull
  public final TextView textEmailProfile;

  @NonNull
  public final TextView textPointBalance;

  @NonNull
  public final TextView textPremiumEndDate;

  @NonNull
  public final TextView textPremiumStatus;

  @NonNull
  public final TextView textRoleProfile;

  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull MaterialButton buttonBack,
      @NonNull MaterialButton buttonEditProfile, @NonNull MaterialButton buttonLogoutProfile,
      @NonNull MaterialButton buttonMyEvents, @NonNull MaterialButton buttonPaymentHistory,
      @NonNull MaterialButton buttonRefreshBalance, @NonNull MaterialButton buttonSubscription,
      @NonNull MaterialCardView cardUserInfo, @NonNull ShapeableImageView imageProfile,
      @NonNull LinearLayout layoutPremiumEndDate, @NonNull TextView textDisplayNameProfile,
      @NonNull TextView textEmailProfile, @NonNull TextView textPointBalance,
      @NonNull TextView textPremiumEndDate, @NonNull TextView textPremiumStatus,
      @NonNull TextView textRoleProfile) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonEditProfile = buttonEditProfile;
    this.buttonLogoutProfile = buttonLogoutProfile;
    this.buttonMyEvents = buttonMyEvents;
    this.buttonPaymentHistory = buttonPaymentHistory;
    this.buttonRefreshBalance = buttonRefreshBalance;
    this.buttonSubscription = buttonSubscription;
    this.cardUserInfo = cardUserInfo;
    this.imageProfile = imageProfile;
    this.layoutPremiumEndDate = layoutPremiumEndDate;
    this.textDisplayNameProfile = textDisplayNameProfile;
    this.textEmailProfile = textEmailProfile;
    this.textPointBalance = textPointBalance;
    this.textPremiumEndDate = textPremiumEndDate;
    this.textPremiumStatus = textPremiumStatus;
    this.textRoleProfile = textRoleProfile;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when a parent is given, so the parent only builds layout
    // params for the root. Attaching is done by addView below so that inflate returns the new root
    // rather than the parent. attachToParent true requires a non-null parent, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any absent view shows up here as the NullPointerException thrown by bind.
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    // Java allows break from a labelled plain block; since the block ends in a return, control
    // reaches the code after it only through one of these breaks.
    missingId: {
      // Lookups run in field order, so when several views are absent only the first is reported;
      // for example, if image_profile and text_role_profile are both absent, the message names
      // image_profile.
      id = R.id.button_back;
      MaterialButton buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.button_edit_profile;
      MaterialButton buttonEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (buttonEditProfile == null) {
        break missingId;
      }

      id = R.id.button_logout_profile;
      MaterialButton buttonLogoutProfile = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogoutProfile == null) {
        break missingId;
      }

      id = R.id.button_my_events;
      MaterialButton buttonMyEvents = ViewBindings.findChildViewById(rootView, id);
      if (buttonMyEvents == null) {
        break missingId;
      }

      id = R.id.button_payment_history;
      MaterialButton buttonPaymentHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonPaymentHistory == null) {
        break missingId;
      }

      id = R.id.button_refresh_balance;
      MaterialButton buttonRefreshBalance = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefreshBalance == null) {
        break missingId;
      }

      id = R.id.button_subscription;
      MaterialButton buttonSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubscription == null) {
        break missingId;
      }

      id = R.id.card_user_info;
      MaterialCardView cardUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardUserInfo == null) {
        break missingId;
      }

      id = R.id.image_profile;
      ShapeableImageView imageProfile = ViewBindings.findChildViewById(rootView, id);
      if (imageProfile == null) {
        break missingId;
      }

      id = R.id.layout_premium_end_date;
      LinearLayout layoutPremiumEndDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutPremiumEndDate == null) {
        break missingId;
      }

      id = R.id.text_display_name_profile;
      TextView textDisplayNameProfile = ViewBindings.findChildViewById(rootView, id);
      if (textDisplayNameProfile == null) {
        break missingId;
      }

      id = R.id.text_email_profile;
      TextView textEmailProfile = ViewBindings.findChildViewById(rootView, id);
      if (textEmailProfile == null) {
        break missingId;
      }

      id = R.id.text_point_balance;
      TextView textPointBalance = ViewBindings.findChildViewById(rootView, id);
      if (textPointBalance == null) {
        break missingId;
      }

      id = R.id.text_premium_end_date;
      TextView textPremiumEndDate = ViewBindings.findChildViewById(rootView, id);
      if (textPremiumEndDate == null) {
        break missingId;
      }

      id = R.id.text_premium_status;
      TextView textPremiumStatus = ViewBindings.findChildViewById(rootView, id);
      if (textPremiumStatus == null) {
        break missingId;
      }

      id = R.id.text_role_profile;
      TextView textRoleProfile = ViewBindings.findChildViewById(rootView, id);
      if (textRoleProfile == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups found a view; the cast throws ClassCastException if
      // the root is some other view type.
      return new FragmentProfileBinding((ScrollView) rootView, buttonBack, buttonEditProfile,
          buttonLogoutProfile, buttonMyEvents, buttonPaymentHistory, buttonRefreshBalance,
          buttonSubscription, cardUserInfo, imageProfile, layoutPremiumEndDate,
          textDisplayNameProfile, textEmailProfile, textPointBalance, textPremiumEndDate,
          textPremiumStatus, textRoleProfile);
    }
    // Resources.getResourceName turns the numeric ID still held in id into its full name, of the
    // form package:id/entry, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller ever gets a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
