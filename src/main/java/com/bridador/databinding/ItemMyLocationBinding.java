/*
 * Wraps a LinearLayout root that has no child views bound. bind only null-checks and casts the
 * root, and both inflate overloads end there.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bridador.R;

/**
 * ViewBinding dành cho item_my_location.xml
 * (Layout root là LinearLayout)
 */
public final class ItemMyLocationBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Stores only the root, since no child ids are looked up for this layout.
     */
    private ItemMyLocationBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMyLocationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMyLocationBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View view = inflater.inflate(
                R.layout.item_my_location,
                parent,
                false
        );
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemMyLocationBinding bind(@NonNull View rootView) {
        // A null view throws NullPointerException with the message rootView, before the cast is
        // attempted.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a LinearLayout fails here with ClassCastException.
        return new ItemMyLocationBinding((LinearLayout) rootView);
    }
}
