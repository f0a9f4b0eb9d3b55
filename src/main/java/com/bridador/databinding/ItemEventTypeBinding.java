/*
 * Binds the event-type card, whose root view is itself the card, together with its icon and label.
 * Both inflate overloads end in bind, which casts the root first and then requires the two child
 * ids, throwing through createMissing on the first absent one. The same card object is stored as
 * both rootView and cardEventType.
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
 * ViewBinding dành cho item_event_type.xml
 * (Layout dạng Root là MaterialCardView nên dùng cardEventType làm root)
 */
public final class ItemEventTypeBinding implements ViewBinding {

    @NonNull
    private final MaterialCardView rootView;

    /**
     * Refers to the same object as rootView, since bind passes the cast root for both.
     */
    @NonNull
    public final MaterialCardView cardEventType;

    @NonNull
    public final ImageView ivEventIcon;

    @NonNull
    public final TextView tvEventLabel;

    private ItemEventTypeBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardEventType,
            @NonNull ImageView ivEventIcon,
            @NonNull TextView tvEventLabel
    ) {
        this.rootView = rootView;
        this.cardEventType = cardEventType;
        this.ivEventIcon = ivEventIcon;
        this.tvEventLabel = tvEventLabel;
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemEventTypeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemEventTypeBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View view = inflater.inflate(
                R.layout.item_event_type,
                parent,
                false
        );
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemEventTypeBinding bind(@NonNull View rootView) {
        // The cast happens before any lookup, so a root of the wrong type fails with
        // ClassCastException before a missing child can be reported.
        MaterialCardView cardEventType = (MaterialCardView) rootView;

        int id;

        // ivEventIcon
        id = R.id.ivEventIcon;
        ImageView ivEventIcon = ViewBindings.findChildViewById(rootView, id);
        if (ivEventIcon == null) {
            return createMissing(rootView, id);
        }

        // tvEventLabel
        id = R.id.tvEventLabel;
        TextView tvEventLabel = ViewBindings.findChildViewById(rootView, id);
        if (tvEventLabel == null) {
            return createMissing(rootView, id);
        }

        // The first two arguments are the same card instance.
        return new ItemEventTypeBinding(
                cardEventType,
                cardEventType,
                ivEventIcon,
                tvEventLabel
        );
    }

    @NonNull
    private static ItemEventTypeBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Always throws. The message carries the resource name resolved from missingId, not the
        // raw number.
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
