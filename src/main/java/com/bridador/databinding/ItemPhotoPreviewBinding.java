/*
 * Binds the photo-preview layout: a FrameLayout root holding the photo and a remove button.
 * inflate builds the tree and delegates to bind, which requires both ids, reports the first absent
 * one through createMissing, and otherwise returns an immutable holder.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridador.R;

/**
 * ViewBinding dành cho item_photo_preview.xml
 */
public final class ItemPhotoPreviewBinding implements ViewBinding {

    /**
     * bind casts the bound view to FrameLayout, so a layout with another root type fails with
     * ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageButton btnRemovePhoto;

    @NonNull
    public final ImageView ivPhoto;

    private ItemPhotoPreviewBinding(
            @NonNull FrameLayout rootView,
            @NonNull ImageButton btnRemovePhoto,
            @NonNull ImageView ivPhoto
    ) {
        this.rootView = rootView;
        this.btnRemovePhoto = btnRemovePhoto;
        this.ivPhoto = ivPhoto;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPhotoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoPreviewBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot stays false so that bind receives the FrameLayout root. A given parent is
        // used only for layout params, and adding the view to it is done manually.
        View view = inflater.inflate(
                R.layout.item_photo_preview,
                parent,
                false
        );
        // A true flag requires a non-null parent.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static ItemPhotoPreviewBinding bind(@NonNull View rootView) {
        int id;

        // btnRemovePhoto
        id = R.id.btnRemovePhoto;
        // The remove button is checked first. If both views are absent, only its id appears in the
        // exception, because bind returns at the first failure.
        ImageButton btnRemovePhoto = ViewBindings.findChildViewById(rootView, id);
        if (btnRemovePhoto == null) {
            return createMissing(rootView, id);
        }

        // ivPhoto
        id = R.id.ivPhoto;
        ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
        if (ivPhoto == null) {
            return createMissing(rootView, id);
        }

        return new ItemPhotoPreviewBinding(
                (FrameLayout) rootView,
                btnRemovePhoto,
                ivPhoto
        );
    }

    @NonNull
    private static ItemPhotoPreviewBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Always throws. The return type only lets bind leave with return createMissing(...).
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
