/*
 * Binds one route-history card: a MaterialCardView root with a delete button and four text views
 * for origin, destination, status and extra details, all required. Both inflate overloads end in
 * bind, which resolves the five ids in a fixed order. The first absent id throws through
 * createMissing; otherwise the card and its views are stored in final fields. getRoot returns the
 * card, typed as MaterialCardView.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.bridador.R;

/**
 * ViewBinding dành cho item_route_history.xml
 */
public final class ItemRouteHistoryBinding implements ViewBinding {

    /**
     * bind casts the bound view to MaterialCardView, so a card layout replaced by another root
     * type fails with ClassCastException.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageButton btnDeleteRoute;

    @NonNull
    public final TextView textRouteDest;

    @NonNull
    public final TextView textRouteMeta;

    @NonNull
    public final TextView textRouteOrigin;

    @NonNull
    public final TextView textRouteStatus;

    /**
     * Private, so each instance comes from bind with every argument already confirmed non-null.
     */
    private ItemRouteHistoryBinding(
            @NonNull MaterialCardView rootView,
            @NonNull ImageButton btnDeleteRoute,
            @NonNull TextView textRouteDest,
            @NonNull TextView textRouteMeta,
            @NonNull TextView textRouteOrigin,
            @NonNull TextView textRouteStatus
    ) {
        this.rootView = rootView;
        this.btnDeleteRoute = btnDeleteRoute;
        this.textRouteDest = textRouteDest;
        this.textRouteMeta = textRouteMeta;
        this.textRouteOrigin = textRouteOrigin;
        this.textRouteStatus = textRouteStatus;
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRouteHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRouteHistoryBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The inflater never attaches, so the returned view is the card itself. When a parent is
        // given, it only shapes the layout params until the manual add below.
        View view = inflater.inflate(
                R.layout.item_route_history,
                parent,
                false
        );
        // A true attachToParent requires a non-null parent.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemRouteHistoryBinding bind(@NonNull View rootView) {
        int id;

        // The delete button is checked first, then the destination, details, origin and status
        // views. The exception names only the first id in this order that is absent.
        id = R.id.btn_delete_route;
        ImageButton btnDeleteRoute = ViewBindings.findChildViewById(rootView, id);
        if (btnDeleteRoute == null) {
            return createMissing(rootView, id);
        }

        id = R.id.text_route_dest;
        TextView textRouteDest = ViewBindings.findChildViewById(rootView, id);
        if (textRouteDest == null) {
            return createMissing(rootView, id);
        }

        id = R.id.text_route_meta;
        TextView textRouteMeta = ViewBindings.findChildViewById(rootView, id);
        if (textRouteMeta == null) {
            return createMissing(rootView, id);
        }

        id = R.id.text_route_origin;
        TextView textRouteOrigin = ViewBindings.findChildViewById(rootView, id);
        if (textRouteOrigin == null) {
            return createMissing(rootView, id);
        }

        id = R.id.text_route_status;
        TextView textRouteStatus = ViewBindings.findChildViewById(rootView, id);
        if (textRouteStatus == null) {
            return createMissing(rootView, id);
        }

        // Reached only when all five lookups returned a view.
        return new ItemRouteHistoryBinding(
                (MaterialCardView) rootView,
                btnDeleteRoute,
                textRouteDest,
                textRouteMeta,
                textRouteOrigin,
                textRouteStatus
        );
    }

    @NonNull
    private static ItemRouteHistoryBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        // Resolves the int id to its package:id/entry name for the exception message.
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Never returns. The declared type lets each check in bind write return createMissing(...)
        // to leave at once.
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
