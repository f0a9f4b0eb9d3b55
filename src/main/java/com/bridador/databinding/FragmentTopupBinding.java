/*
 * Gives typed access to the seven required child views of the top-up screen and to its ScrollView
 * root, so callers use fields instead of repeated id lookups. Both inflate overloads end in bind,
 * which looks up each id once and stops at the first absent one by throwing through createMissing.
 * When every lookup succeeds, bind casts the root and passes everything to the private
 * constructor. The fields never change after construction, and only bind creates instances.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.bridador.R;

/**
 * ViewBinding dành cho fragment_topup.xml
 */
public final class FragmentTopupBinding implements ViewBinding {

    /**
     * Typed root returned by getRoot. bind casts the inflated view to ScrollView, so a layout with
     * a different root type fails there with ClassCastException.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton buttonBackTopup;

    @NonNull
    public final MaterialCardView cardQr;

    @NonNull
    public final ImageView imageQrCode;

    @NonNull
    public final ProgressBar progressQr;

    @NonNull
    public final TextView textTopupInstruction;

    @NonNull
    public final TextView textTopupNote;

    @NonNull
    public final TextView textTopupTitle;

    /**
     * Private so that every instance comes from bind, which has already null-checked each
     * argument.
     */
    private FragmentTopupBinding(
            @NonNull ScrollView rootView,
            @NonNull MaterialButton buttonBackTopup,
            @NonNull MaterialCardView cardQr,
            @NonNull ImageView imageQrCode,
            @NonNull ProgressBar progressQr,
            @NonNull TextView textTopupInstruction,
            @NonNull TextView textTopupNote,
            @NonNull TextView textTopupTitle
    ) {
        this.rootView = rootView;
        this.buttonBackTopup = buttonBackTopup;
        this.cardQr = cardQr;
        this.imageQrCode = imageQrCode;
        this.progressQr = progressQr;
        this.textTopupInstruction = textTopupInstruction;
        this.textTopupNote = textTopupNote;
        this.textTopupTitle = textTopupTitle;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTopupBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root's layout_* attributes get no container to turn them into
        // layout params. Use the three-argument overload when the view will sit inside a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTopupBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is always false so that inflate returns the layout's own root rather than
        // the parent, which bind needs. A non-null parent is still used to build the root's layout
        // params, and attaching is done by hand below.
        View view = inflater.inflate(
                R.layout.fragment_topup,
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
    public static FragmentTopupBinding bind(@NonNull View rootView) {
        int id;

        // button_back_topup
        id = R.id.button_back_topup;
        // The first id that cannot be found ends bind, so later views are never looked up and the
        // exception names only that id.
        MaterialButton buttonBackTopup = ViewBindings.findChildViewById(rootView, id);
        if (buttonBackTopup == null) {
            return createMissing(rootView, id);
        }

        // card_qr
        id = R.id.card_qr;
        MaterialCardView cardQr = ViewBindings.findChildViewById(rootView, id);
        if (cardQr == null) {
            return createMissing(rootView, id);
        }

        // image_qr_code
        id = R.id.image_qr_code;
        ImageView imageQrCode = ViewBindings.findChildViewById(rootView, id);
        if (imageQrCode == null) {
            return createMissing(rootView, id);
        }

        // progress_qr
        id = R.id.progress_qr;
        ProgressBar progressQr = ViewBindings.findChildViewById(rootView, id);
        if (progressQr == null) {
            return createMissing(rootView, id);
        }

        // text_topup_instruction
        id = R.id.text_topup_instruction;
        TextView textTopupInstruction = ViewBindings.findChildViewById(rootView, id);
        if (textTopupInstruction == null) {
            return createMissing(rootView, id);
        }

        // text_topup_note
        id = R.id.text_topup_note;
        TextView textTopupNote = ViewBindings.findChildViewById(rootView, id);
        if (textTopupNote == null) {
            return createMissing(rootView, id);
        }

        // text_topup_title
        id = R.id.text_topup_title;
        TextView textTopupTitle = ViewBindings.findChildViewById(rootView, id);
        if (textTopupTitle == null) {
            return createMissing(rootView, id);
        }

        return new FragmentTopupBinding(
                (ScrollView) rootView,
                buttonBackTopup,
                cardQr,
                imageQrCode,
                progressQr,
                textTopupInstruction,
                textTopupNote,
                textTopupTitle
        );
    }

    @NonNull
    private static FragmentTopupBinding createMissing(
            @NonNull View rootView,
            int missingId
    ) {
        // Turns the numeric id into a name of the form package:id/entry, so the message shows
        // which view is absent.
        String resourceName =
                rootView.getResources().getResourceName(missingId);

        // Always throws, so the declared return type is never produced; it only lets call sites
        // write return createMissing(...) to leave bind.
        throw new NullPointerException(
                "Missing required view with ID: " + resourceName
        );
    }
}
