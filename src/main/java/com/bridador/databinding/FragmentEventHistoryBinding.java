/*
 * Binds the fragment_event_history layout, whose ConstraintLayout root contains a back button, a
 * ProgressBar, a RecyclerView and two TextViews. inflate builds the tree and hands the root to
 * bind, which resolves the five child ids one after another and constructs the binding only when
 * none is absent. Otherwise bind throws a NullPointerException carrying the resource name of the
 * first id that failed.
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

public final class FragmentEventHistoryBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ConstraintLayout; the other fields are views found under it by id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonBackEventHistory;

  @NonNull
  public final ProgressBar progressEventHistory;

  /**
   * Only the view is held; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recyclerEventHistory;

  @NonNull
  public final TextView textEmptyEventHistory;

  @NonNull
  public final TextView textEventHistoryTitle;

  private FragmentEventHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonBackEventHistory, @NonNull ProgressBar progressEventHistory,
      @NonNull RecyclerView recyclerEventHistory, @NonNull TextView textEmptyEventHistory,
      @NonNull TextView textEventHistoryTitle) {
    this.rootView = rootView;
    this.buttonBackEventHistory = buttonBackEventHistory;
    this.progressEventHistory = progressEventHistory;
    this.recyclerEventHistory = recyclerEventHistory;
    this.textEmptyEventHistory = textEmptyEventHistory;
    this.textEventHistoryTitle = textEventHistoryTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout root itself, which
    // bind requires; attaching, when requested, is done by the addView call instead.
    View root = inflater.inflate(R.layout.fragment_event_history, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventHistoryBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup leaves this block early, skipping the constructor call.
    missingId: {
      id = R.id.button_back_event_history;
      MaterialButton buttonBackEventHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackEventHistory == null) {
        break missingId;
      }

      id = R.id.progress_event_history;
      ProgressBar progressEventHistory = ViewBindings.findChildViewById(rootView, id);
      if (progressEventHistory == null) {
        break missingId;
      }

      id = R.id.recycler_event_history;
      RecyclerView recyclerEventHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerEventHistory == null) {
        break missingId;
      }

      id = R.id.text_empty_event_history;
      TextView textEmptyEventHistory = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyEventHistory == null) {
        break missingId;
      }

      id = R.id.text_event_history_title;
      TextView textEventHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (textEventHistoryTitle == null) {
        break missingId;
      }

      return new FragmentEventHistoryBinding((ConstraintLayout) rootView, buttonBackEventHistory,
          progressEventHistory, recyclerEventHistory, textEmptyEventHistory, textEventHistoryTitle);
    }
    // Example: with the back button and progress bar found but recycler_event_history absent, the
    // third check breaks out with id equal to R.id.recycler_event_history, and getResourceName
    // turns that into the text appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
