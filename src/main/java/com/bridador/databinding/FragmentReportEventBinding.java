/*
 * Gives typed access to the seven views of R.layout.fragment_report_event, whose root is a
 * LinearLayout. inflate builds the tree and forwards it to bind. bind finds each view by ID and
 * throws, naming the first one it cannot find; otherwise it passes them all to the private
 * constructor, so a returned binding never holds a null field. getRoot yields the LinearLayout
 * itself.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bridador.R;

public final class FragmentReportEventBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPickPhoto;

  @NonNull
  public final MaterialButton btnSubmitReport;

  @NonNull
  public final EditText etDescription;

  @NonNull
  public final GridLayout gridEventTypes;

  @NonNull
  public final HorizontalScrollView hsvPhotoPreview;

  @NonNull
  public final LinearLayout llPhotoContainer;

  @NonNull
  public final ProgressBar progressUpload;

  /**
   * Stores the arguments unchanged; only bind calls it, after all seven views are found.
   */
  private FragmentReportEventBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPickPhoto, @NonNull MaterialButton btnSubmitReport,
      @NonNull EditText etDescription, @NonNull GridLayout gridEventTypes,
      @NonNull HorizontalScrollView hsvPhotoPreview, @NonNull LinearLayout llPhotoContainer,
      @NonNull ProgressBar progressUpload) {
    this.rootView = rootView;
    this.btnPickPhoto = btnPickPhoto;
    this.btnSubmitReport = btnSubmitReport;
    this.etDescription = etDescription;
    this.gridEventTypes = gridEventTypes;
    this.hsvPhotoPreview = hsvPhotoPreview;
    this.llPhotoContainer = llPhotoContainer;
    this.progressUpload = progressUpload;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReportEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReportEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done with the explicit addView below rather than attachToRoot true, because
    // LayoutInflater.inflate would then return the parent, and bind needs the inflated root
    // itself.
    View root = inflater.inflate(R.layout.fragment_report_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReportEventBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // Checks follow field order: if etDescription and progressUpload are both absent, the error
      // names etDescription.
      id = R.id.btnPickPhoto;
      MaterialButton btnPickPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnPickPhoto == null) {
        break missingId;
      }

      id = R.id.btnSubmitReport;
      MaterialButton btnSubmitReport = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitReport == null) {
        break missingId;
      }

      id = R.id.etDescription;
      EditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.gridEventTypes;
      GridLayout gridEventTypes = ViewBindings.findChildViewById(rootView, id);
      if (gridEventTypes == null) {
        break missingId;
      }

      id = R.id.hsvPhotoPreview;
      HorizontalScrollView hsvPhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (hsvPhotoPreview == null) {
        break missingId;
      }

      id = R.id.llPhotoContainer;
      LinearLayout llPhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (llPhotoContainer == null) {
        break missingId;
      }

      id = R.id.progressUpload;
      ProgressBar progressUpload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpload == null) {
        break missingId;
      }

      // All seven views were found; the root is cast to LinearLayout to match getRoot.
      return new FragmentReportEventBinding((LinearLayout) rootView, btnPickPhoto, btnSubmitReport,
          etDescription, gridEventTypes, hsvPhotoPreview, llPhotoContainer, progressUpload);
    }
    // Only reachable through a break, so id holds the first ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
