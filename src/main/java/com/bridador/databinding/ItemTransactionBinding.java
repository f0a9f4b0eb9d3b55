/*
 * Binds one transaction card: a MaterialCardView root with four required text views for amount,
 * date, description and type. Both inflate overloads produce the view tree and hand it to bind.
 * bind looks up the four ids in order, throws through createMissing on the first absent one, and
 * otherwise casts the root and stores everything in final fields. getRoot exposes the card for the
 * container that shows it.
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

import com.google.android.material.card.MaterialCardView;
import com.bridador.R;

/**
 * ViewBinding dành cho item_transaction.xml
 * (Layout root là MaterialCardView)
 */
public final class ItemTransactionBinding implements ViewBinding {

    /**
     * bind casts the bound view to MaterialCardView, so a layout whose root is another view type
     * fails with ClassCastException.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final TextView tvTransactionAmount;

    @NonNull
    public final TextView tvTransactionDate;

    @NonNull
    public final TextView tvTransactionDescription;

    @NonNull
    public final TextView tvTransactionType;

    /**
     * Private, so every instance comes from bind with all four text views already confirmed
     * present.
     */
    private ItemTransactionBinding(
            @NonNull MaterialCardView rootView,
            @NonNull TextView tvTransactionAmount,
            @NonNull TextView tvTransactionDate,
            @NonNull TextView tvTransactionDescription,
            @NonNull TextView tvTransactionType
    ) {
        this.rootView = rootView;
        this.tvTransactionAmount = tvTransactionAmount;
        this.tvTransactionDate = tvTransactionDate;
        this.tvTransactionDescription = tvTransactionDescription;
        this.tvTransactionType = tvTransactionType;
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTransactionBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating without a parent leaves the root's layout_* attributes without layout params
        // until the view is placed in a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTransactionBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is fixed at false so the result is the card root and not the parent. The
        // parent, when given, only shapes layout params, and attaching is done in the next step.
        View view = inflater.inflate(
                R.layout.item_transaction,
                parent,
                false
        );
        // Requires a non-null parent when attachToParent is true.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemTransactionBinding bind(@NonNull View rootView) {
        int id;

        // tv_transaction_amount
        id = R.id.tv_transaction_amount;
        // Amount is checked first, then date, description and type. If both the date and type
        // views are absent, the exception names only the date id, because bind returns at the
        // first failure.
        TextView tvTransactionAmount = ViewBindings.findChildViewById(rootView, id);
        if (tvTransactionAmount == null) {
            return createMissing(rootView, id);
        }

        // tv_transaction_date
        id = R.id.tv_transaction_date;
        TextView tvTransactionDate = ViewBindings.findChildViewById(rootView, id);
        if (tvTransactionDate == null) {
            return createMissing(rootView, id);
        }

        // tv_transaction_description
        id = R.id.tv_transaction_description;
        TextView tvTransactionDescription = ViewBindings.findChildViewById(rootView, id);
        if (tvTransactionDescription == null) {
            return createMissing(rootView, id);
        }

        // tv_transaction_type
        id = R.id.tv_transaction_type;
        TextView tvTransactionType = ViewBindings.findChildViewById(rootView, id);
        if (tvTransactionType == null) {
            return createMissing(rootView, id);
        }

        // Reached only when all four lookups succeeded.
        return new ItemTransactionBinding(
                (MaterialCardView) rootView,
                tvTransactionAmount,
                tvTransactionDate,
                tvTransactionDescription,
                tvTransactionType
        );
    }

    @NonNull
    private static ItemTransactionBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        // Resolves the numeric id to its resource name so the message points at the layout entry.
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Always throws. The return type only lets bind exit through return createMissing(...) at
        // each check.
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
