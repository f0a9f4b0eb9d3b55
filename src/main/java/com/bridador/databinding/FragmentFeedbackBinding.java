/*
 * Wraps the fragment_feedback layout: a ScrollView root over nine bound children. These are two
 * MaterialButtons, a MaterialCardView, a MaterialCheckBox, a TextInputLayout, a TextInputEditText,
 * a ProgressBar and two TextViews. The inflate overloads create the tree and delegate to bind,
 * which checks each id in turn and builds the binding only when all nine are present. A missing id
 * ends bind with a NullPointerException that names it, so every public field of a returned binding
 * is non-null.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bridador.R;

public final class FragmentFeedbackBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as ScrollView, matching the cast in bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSubmitFeedback;

  @NonNull
  public final MaterialButton buttonBackFeedback;

  @NonNull
  public final MaterialCardView cardMessage;

  @NonNull
  public final MaterialCheckBox cbAnonymous;

  /**
   * Bound separately from tilFeedbackMessage: bind looks up each id on its own, so both must exist
   * in the layout.
   */
  @NonNull
  public final TextInputEditText etFeedbackMessage;

  @NonNull
  public final ProgressBar progressFeedback;

  @NonNull
  public final TextView textFeedbackSubtitle;

  @NonNull
  public final TextView textFeedbackTitle;

  @NonNull
  public final TextInputLayout tilFeedbackMessage;

  private FragmentFeedbackBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnSubmitFeedback, @NonNull MaterialButton buttonBackFeedback,
      @NonNull MaterialCardView cardMessage, @NonNull MaterialCheckBox cbAnonymous,
      @NonNull TextInputEditText etFeedbackMessage, @NonNull ProgressBar progressFeedback,
      @NonNull TextView textFeedbackSubtitle, @NonNull TextView textFeedbackTitle,
      @NonNull TextInputLayout tilFeedbackMessage) {
    this.rootView = rootView;
    this.btnSubmitFeedback = btnSubmitFeedback;
    this.buttonBackFeedback = buttonBackFeedback;
    this.cardMessage = cardMessage;
    this.cbAnonymous = cbAnonymous;
    this.etFeedbackMessage = etFeedbackMessage;
    this.progressFeedback = progressFeedback;
    this.textFeedbackSubtitle = textFeedbackSubtitle;
    this.textFeedbackTitle = textFeedbackTitle;
    this.tilFeedbackMessage = tilFeedbackMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params; attachToRoot stays false so the call returns the
    // ScrollView root that bind expects.
    View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedbackBinding bind(@NonNull View rootView) {
    // Holds whichever id is being looked up, so the error path can report it.
    int id;
    // The lookups run in a fixed order, and the first null one breaks to the code after this
    // block.
    missingId: {
      id = R.id.btn_submit_feedback;
      MaterialButton btnSubmitFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitFeedback == null) {
        break missingId;
      }

      id = R.id.button_back_feedback;
      MaterialButton buttonBackFeedback = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackFeedback == null) {
        break missingId;
      }

      id = R.id.card_message;
      MaterialCardView cardMessage = ViewBindings.findChildViewById(rootView, id);
      if (cardMessage == null) {
        break missingId;
      }

      id = R.id.cb_anonymous;
      MaterialCheckBox cbAnonymous = ViewBindings.findChildViewById(rootView, id);
      if (cbAnonymous == null) {
        break missingId;
      }

      id = R.id.et_feedback_message;
      TextInputEditText etFeedbackMessage = ViewBindings.findChildViewById(rootView, id);
      if (etFeedbackMessage == null) {
        break missingId;
      }

      id = R.id.progress_feedback;
      ProgressBar progressFeedback = ViewBindings.findChildViewById(rootView, id);
      if (progressFeedback == null) {
        break missingId;
      }

      id = R.id.text_feedback_subtitle;
      TextView textFeedbackSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textFeedbackSubtitle == null) {
        break missingId;
      }

      id = R.id.text_feedback_title;
      TextView textFeedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (textFeedbackTitle == null) {
        break missingId;
      }

      id = R.id.til_feedback_message;
      TextInputLayout tilFeedbackMessage = ViewBindings.findChildViewById(rootView, id);
      if (tilFeedbackMessage == null) {
        break missingId;
      }

      // All nine lookups returned views; casting rootView to ScrollView throws ClassCastException
      // if bind was given a different root type.
      return new FragmentFeedbackBinding((ScrollView) rootView, btnSubmitFeedback,
          buttonBackFeedback, cardMessage, cbAnonymous, etFeedbackMessage, progressFeedback,
          textFeedbackSubtitle, textFeedbackTitle, tilFeedbackMessage);
    }
    // Example: if btn_submit_feedback and button_back_feedback are found but card_message is
    // missing, id equals R.id.card_message here and the exception message ends with that id's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
