/*
 * Binds the fragment_payment_history layout, whose root must be a ConstraintLayout, to four typed
 * child fields. inflate builds the tree and passes its root to bind. bind looks up the back
 * button, progress bar, recycler and empty-state text in that order and throws a
 * NullPointerException naming the first id it cannot find.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bridador.R;

public final class FragmentPaymentHistoryBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root to ConstraintLayout, so any other root type fails
   * with a ClassCastException, but only after all four lookups succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonBackPaymentHistory;

  @NonNull
  public final ProgressBar progressPaymentHistory;

  @NonNull
  public final RecyclerView recyclerPaymentHistory;

  @NonNull
  public final TextView textEmptyPaymentHistory;

  private FragmentPaymentHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonBackPaymentHistory,
      @NonNull ProgressBar progressPaymentHistory, @NonNull RecyclerView recyclerPaymentHistory,
      @NonNull TextView textEmptyPaymentHistory) {
    this.rootView = rootView;
    this.buttonBackPaymentHistory = buttonBackPaymentHistory;
    this.progressPaymentHistory = progressPaymentHistory;
    this.recyclerPaymentHistory = recyclerPaymentHistory;
    this.textEmptyPaymentHistory = textEmptyPaymentHistory;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaymentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaymentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so root is always the layout root; with
    // attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_payment_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaymentHistoryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A null lookup breaks out with id left at the failed id, for example
    // R.id.recycler_payment_history if only the first two resolve, and the code after the block
    // reports it.
    missingId: {
      id = R.id.button_back_payment_history;
      MaterialButton buttonBackPaymentHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackPaymentHistory == null) {
        break missingId;
      }

      id = R.id.progress_payment_history;
      ProgressBar progressPaymentHistory = ViewBindings.findChildViewById(rootView, id);
      if (progressPaymentHistory == null) {
        break missingId;
      }

      id = R.id.recycler_payment_history;
      RecyclerView recyclerPaymentHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPaymentHistory == null) {
        break missingId;
      }

      id = R.id.text_empty_payment_history;
      TextView textEmptyPaymentHistory = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyPaymentHistory == null) {
        break missingId;
      }

      return new FragmentPaymentHistoryBinding((ConstraintLayout) rootView,
          buttonBackPaymentHistory, progressPaymentHistory, recyclerPaymentHistory,
          textEmptyPaymentHistory);
    }
    // getResourceName gives the package:type/entry name of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
