/*
 * Binds one event-history card: a MaterialCardView root holding an icon and five text views, all
 * required. inflate produces the view tree and delegates to bind, which resolves the six ids in a
 * fixed order and throws on the first that is absent. If none is absent, it builds an immutable
 * holder. getRoot hands back the card itself, typed as MaterialCardView, for whatever container
 * displays it.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.bridador.R;

/**
 * ViewBinding dành cho item_event_history.xml
 */
public final class ItemEventHistoryBinding implements ViewBinding {

    /**
     * bind casts the bound view to MaterialCardView, so a root of any other type fails there with
     * ClassCastException.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageView iconEventTypeHistory;

    @NonNull
    public final TextView textConfirmCountHistory;

    @NonNull
    public final TextView textEventDateHistory;

    @NonNull
    public final TextView textEventStatusHistory;

    @NonNull
    public final TextView textEventTypeHistory;

    @NonNull
    public final TextView textIncorrectCountHistory;

    private ItemEventHistoryBinding(
            @NonNull MaterialCardView rootView,
            @NonNull ImageView iconEventTypeHistory,
            @NonNull TextView textConfirmCountHistory,
            @NonNull TextView textEventDateHistory,
            @NonNull TextView textEventStatusHistory,
            @NonNull TextView textEventTypeHistory,
            @NonNull TextView textIncorrectCountHistory
    ) {
        this.rootView = rootView;
        this.iconEventTypeHistory = iconEventTypeHistory;
        this.textConfirmCountHistory = textConfirmCountHistory;
        this.textEventDateHistory = textEventDateHistory;
        this.textEventStatusHistory = textEventStatusHistory;
        this.textEventTypeHistory = textEventTypeHistory;
        this.textIncorrectCountHistory = textIncorrectCountHistory;
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemEventHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_* attributes produce no layout params until it is
        // added somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemEventHistoryBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The third argument stays false so that the returned view is the card root and not the
        // parent. The parent, when present, only supplies layout params, and attaching happens in
        // the next step.
        View view = inflater.inflate(
                R.layout.item_event_history,
                parent,
                false
        );
        // When attachToParent is true, parent must be non-null.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemEventHistoryBinding bind(@NonNull View rootView) {
        int id;

        // icon_event_type_history
        id = R.id.icon_event_type_history;
        // Lookups run in field order. If, say, the icon and the date view were both absent, only
        // the icon's id would be reported, because bind returns at the first failure.
        ImageView iconEventTypeHistory = ViewBindings.findChildViewById(rootView, id);
        if (iconEventTypeHistory == null) {
            return createMissing(rootView, id);
        }

        // text_confirm_count_history
        id = R.id.text_confirm_count_history;
        TextView textConfirmCountHistory = ViewBindings.findChildViewById(rootView, id);
        if (textConfirmCountHistory == null) {
            return createMissing(rootView, id);
        }

        // text_event_date_history
        id = R.id.text_event_date_history;
        TextView textEventDateHistory = ViewBindings.findChildViewById(rootView, id);
        if (textEventDateHistory == null) {
            return createMissing(rootView, id);
        }

        // text_event_status_history
        id = R.id.text_event_status_history;
        TextView textEventStatusHistory = ViewBindings.findChildViewById(rootView, id);
        if (textEventStatusHistory == null) {
            return createMissing(rootView, id);
        }

        // text_event_type_history
        id = R.id.text_event_type_history;
        TextView textEventTypeHistory = ViewBindings.findChildViewById(rootView, id);
        if (textEventTypeHistory == null) {
            return createMissing(rootView, id);
        }

        // text_incorrect_count_history
        id = R.id.text_incorrect_count_history;
        TextView textIncorrectCountHistory = ViewBindings.findChildViewById(rootView, id);
        if (textIncorrectCountHistory == null) {
            return createMissing(rootView, id);
        }

        // Reached only after all six views were found.
        return new ItemEventHistoryBinding(
                (MaterialCardView) rootView,
                iconEventTypeHistory,
                textConfirmCountHistory,
                textEventDateHistory,
                textEventStatusHistory,
                textEventTypeHistory,
                textIncorrectCountHistory
        );
    }

    @NonNull
    private static ItemEventHistoryBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        // Converts the int id back to its resource name so the exception message names the layout
        // entry rather than a raw number.
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Never returns normally. The return type exists so that bind can write return
        // createMissing(...) at each failure point.
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
