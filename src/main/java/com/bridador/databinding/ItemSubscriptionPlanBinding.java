/*
 * Binds one subscription-plan card: a MaterialCardView root with a buy button and name, price and
 * duration text views, all required. Each inflate overload ends in bind, which checks the four ids
 * in turn and throws through createMissing on the first absent one. When all are present, the card
 * is cast and stored with the four views in final fields.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.bridador.R;

/**
 * ViewBinding dành cho item_subscription_plan.xml
 */
public final class ItemSubscriptionPlanBinding implements ViewBinding {

    /**
     * bind casts the bound view to MaterialCardView, so a root of another type throws
     * ClassCastException.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton buttonBuyPlan;

    @NonNull
    public final TextView textPlanDuration;

    @NonNull
    public final TextView textPlanName;

    @NonNull
    public final TextView textPlanPrice;

    /**
     * Private, so only bind builds instances, and only after each lookup succeeded.
     */
    private ItemSubscriptionPlanBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialButton buttonBuyPlan,
            @NonNull TextView textPlanDuration,
            @NonNull TextView textPlanName,
            @NonNull TextView textPlanPrice
    ) {
        this.rootView = rootView;
        this.buttonBuyPlan = buttonBuyPlan;
        this.textPlanDuration = textPlanDuration;
        this.textPlanName = textPlanName;
        this.textPlanPrice = textPlanPrice;
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSubscriptionPlanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSubscriptionPlanBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false so that bind gets the card root and not the parent. The parent
        // only supplies layout params until the manual add.
        View view = inflater.inflate(
                R.layout.item_subscription_plan,
                parent,
                false
        );
        // Adding to the parent requires it to be non-null whenever this flag is true.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemSubscriptionPlanBinding bind(@NonNull View rootView) {
        int id;

        // The order is button, duration, name, price. With several views absent, the exception
        // names only the first in this order.
        id = R.id.button_buy_plan;
        MaterialButton buttonBuyPlan = ViewBindings.findChildViewById(rootView, id);
        if (buttonBuyPlan == null) {
            return createMissing(rootView, id);
        }

        id = R.id.text_plan_duration;
        TextView textPlanDuration = ViewBindings.findChildViewById(rootView, id);
        if (textPlanDuration == null) {
            return createMissing(rootView, id);
        }

        id = R.id.text_plan_name;
        TextView textPlanName = ViewBindings.findChildViewById(rootView, id);
        if (textPlanName == null) {
            return createMissing(rootView, id);
        }

        id = R.id.text_plan_price;
        TextView textPlanPrice = ViewBindings.findChildViewById(rootView, id);
        if (textPlanPrice == null) {
            return createMissing(rootView, id);
        }

        // Reached only when all four views were found.
        return new ItemSubscriptionPlanBinding(
                (MaterialCardView) rootView,
                buttonBuyPlan,
                textPlanDuration,
                textPlanName,
                textPlanPrice
        );
    }

    @NonNull
    private static ItemSubscriptionPlanBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Always throws. The message names the entry through getResourceName, and the return type
        // only serves the return createMissing(...) call sites.
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
