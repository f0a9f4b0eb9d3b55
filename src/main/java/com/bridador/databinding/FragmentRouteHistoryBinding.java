/*
 * Binds the five child views of R.layout.fragment_route_history, a back button, a progress bar, a
 * RecyclerView and two TextViews, under a ConstraintLayout root. Creation runs from inflate to
 * bind to the private constructor. bind rejects any tree in which one of the five IDs has no view,
 * so holders of the binding can use every field without null checks.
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

public final class FragmentRouteHistoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonBackRouteHistory;

  @NonNull
  public final ProgressBar progressRouteHistory;

  /**
   * Only the view reference is stored; no adapter or layout manager is set here, so the caller
   * must supply them.
   */
  @NonNull
  public final RecyclerView recyclerRouteHistory;

  /**
   * This class never changes the visibility of this view, the progress bar or the list; choosing
   * which one shows is left to the caller.
   */
  @NonNull
  public final TextView textEmptyRouteHistory;

  @NonNull
  public final TextView textRouteHistoryTitle;

  /**
   * Called only from bind once all five lookups succeed.
   */
  private FragmentRouteHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonBackRouteHistory, @NonNull ProgressBar progressRouteHistory,
      @NonNull RecyclerView recyclerRouteHistory, @NonNull TextView textEmptyRouteHistory,
      @NonNull TextView textRouteHistoryTitle) {
    this.rootView = rootView;
    this.buttonBackRouteHistory = buttonBackRouteHistory;
    this.progressRouteHistory = progressRouteHistory;
    this.recyclerRouteHistory = recyclerRouteHistory;
    this.textEmptyRouteHistory = textEmptyRouteHistory;
    this.textRouteHistoryTitle = textRouteHistoryTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRouteHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRouteHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches afterwards, so root is always the layout's own
    // ConstraintLayout and the parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_route_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRouteHistoryBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // Lookup order sets which ID is reported: with both recycler_route_history and
      // text_route_history_title absent, the exception names recycler_route_history.
      id = R.id.button_back_route_history;
      MaterialButton buttonBackRouteHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackRouteHistory == null) {
        break missingId;
      }

      id = R.id.progress_route_history;
      ProgressBar progressRouteHistory = ViewBindings.findChildViewById(rootView, id);
      if (progressRouteHistory == null) {
        break missingId;
      }

      id = R.id.recycler_route_history;
      RecyclerView recyclerRouteHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerRouteHistory == null) {
        break missingId;
      }

      id = R.id.text_empty_route_history;
      TextView textEmptyRouteHistory = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyRouteHistory == null) {
        break missingId;
      }

      id = R.id.text_route_history_title;
      TextView textRouteHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (textRouteHistoryTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only here, after every required view has been found.
      return new FragmentRouteHistoryBinding((ConstraintLayout) rootView, buttonBackRouteHistory,
          progressRouteHistory, recyclerRouteHistory, textEmptyRouteHistory, textRouteHistoryTitle);
    }
    // id still holds the failed ID; getResourceName expands it into a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
