/*
 * Binds one place-result row: a LinearLayout root with name and address text views, both required.
 * Each inflate overload ends in bind, which looks up the address view first, then the name view,
 * and stops at the first absent id by throwing through createMissing. Otherwise the row is cast
 * and wrapped in an immutable holder.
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

import com.bridador.R;

/**
 * ViewBinding dành cho item_place_result.xml
 * (Layout root là LinearLayout)
 */
public final class ItemPlaceResultBinding implements ViewBinding {

    /**
     * bind casts the bound view to LinearLayout, so a root of another type throws
     * ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvPlaceAddress;

    @NonNull
    public final TextView tvPlaceName;

    private ItemPlaceResultBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView tvPlaceAddress,
            @NonNull TextView tvPlaceName
    ) {
        this.rootView = rootView;
        this.tvPlaceAddress = tvPlaceAddress;
        this.tvPlaceName = tvPlaceName;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPlaceResultBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPlaceResultBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false keeps the return value as the row root rather than the parent. The parent,
        // if any, only contributes layout params, and attaching happens just after when requested.
        View view = inflater.inflate(
                R.layout.item_place_result,
                parent,
                false
        );
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemPlaceResultBinding bind(@NonNull View rootView) {
        int id;

        // tvPlaceAddress
        id = R.id.tvPlaceAddress;
        // The address is resolved before the name. A layout lacking both reports only the address
        // id.
        TextView tvPlaceAddress = ViewBindings.findChildViewById(rootView, id);
        if (tvPlaceAddress == null) {
            return createMissing(rootView, id);
        }

        // tvPlaceName
        id = R.id.tvPlaceName;
        TextView tvPlaceName = ViewBindings.findChildViewById(rootView, id);
        if (tvPlaceName == null) {
            return createMissing(rootView, id);
        }

        return new ItemPlaceResultBinding(
                (LinearLayout) rootView,
                tvPlaceAddress,
                tvPlaceName
        );
    }

    @NonNull
    private static ItemPlaceResultBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Always throws. The message uses getResourceName so that the missing entry is identified
        // by name rather than by its int id.
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
