/*
 * Binds the subscription layout, rooted in a ConstraintLayout, to a back MaterialButton, a balance
 * MaterialCardView, a ProgressBar, a RecyclerView of plans and two TextViews. Each inflate
 * overload yields the view tree and hands it to bind. bind finds the six children in a fixed order
 * and constructs the binding only when none is missing. The RecyclerView is only located here; no
 * adapter or layout manager is set on it in this class.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.bridador.R;

public final class FragmentSubscriptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonBackSubscription;

  @NonNull
  public final MaterialCardView cardBalance;

  @NonNull
  public final ProgressBar progressSubscription;

  @NonNull
  public final RecyclerView recyclerPlans;

  @NonNull
  public final TextView textBalanceSubscription;

  @NonNull
  public final TextView textSubscriptionTitle;

  /**
   * Private, so an instance can come only from bind, where each argument was already checked
   * against null.
   */
  private FragmentSubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonBackSubscription, @NonNull MaterialCardView cardBalance,
      @NonNull ProgressBar progressSubscription, @NonNull RecyclerView recyclerPlans,
      @NonNull TextView textBalanceSubscription, @NonNull TextView textSubscriptionTitle) {
    this.rootView = rootView;
    this.buttonBackSubscription = buttonBackSubscription;
    this.cardBalance = cardBalance;
    this.progressSubscription = progressSubscription;
    this.recyclerPlans = recyclerPlans;
    this.textBalanceSubscription = textBalanceSubscription;
    this.textSubscriptionTitle = textSubscriptionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so root is the ConstraintLayout itself; the manual
    // addView that follows needs a non-null parent or throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step writes id before searching, so a break reports the right view. If the button,
    // card and progress bar are found but recycler_plans is not, the last two text lookups never
    // run and the message names recycler_plans.
    missingId: {
      id = R.id.button_back_subscription;
      MaterialButton buttonBackSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackSubscription == null) {
        break missingId;
      }

      id = R.id.card_balance;
      MaterialCardView cardBalance = ViewBindings.findChildViewById(rootView, id);
      if (cardBalance == null) {
        break missingId;
      }

      id = R.id.progress_subscription;
      ProgressBar progressSubscription = ViewBindings.findChildViewById(rootView, id);
      if (progressSubscription == null) {
        break missingId;
      }

      id = R.id.recycler_plans;
      RecyclerView recyclerPlans = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPlans == null) {
        break missingId;
      }

      id = R.id.text_balance_subscription;
      TextView textBalanceSubscription = ViewBindings.findChildViewById(rootView, id);
      if (textBalanceSubscription == null) {
        break missingId;
      }

      id = R.id.text_subscription_title;
      TextView textSubscriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (textSubscriptionTitle == null) {
        break missingId;
      }

      // All six lookups have succeeded here; the cast throws ClassCastException if the root is not
      // a ConstraintLayout.
      return new FragmentSubscriptionBinding((ConstraintLayout) rootView, buttonBackSubscription,
          cardBalance, progressSubscription, recyclerPlans, textBalanceSubscription,
          textSubscriptionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
