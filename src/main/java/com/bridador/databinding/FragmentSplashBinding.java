/*
 * Binds the splash layout, rooted in a ConstraintLayout, to a center container, a logo ImageView
 * and a ProgressBar. inflate creates the tree and bind resolves the three children in order,
 * building the binding only when all exist.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridador.R;

public final class FragmentSplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout centerContent;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final ProgressBar splashProgress;

  private FragmentSplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout centerContent, @NonNull ImageView splashLogo,
      @NonNull ProgressBar splashProgress) {
    this.rootView = rootView;
    this.centerContent = centerContent;
    this.splashLogo = splashLogo;
    this.splashProgress = splashProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout's ConstraintLayout; a
    // requested attach happens on the next lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On a null lookup the break skips the remaining searches and leaves id on the absent view; a
    // root lacking splash_logo stops at the second step even if splash_progress is present.
    missingId: {
      id = R.id.center_content;
      LinearLayout centerContent = ViewBindings.findChildViewById(rootView, id);
      if (centerContent == null) {
        break missingId;
      }

      id = R.id.splash_logo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      id = R.id.splash_progress;
      ProgressBar splashProgress = ViewBindings.findChildViewById(rootView, id);
      if (splashProgress == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout and throws ClassCastException if it
      // is not.
      return new FragmentSplashBinding((ConstraintLayout) rootView, centerContent, splashLogo,
          splashProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as a NullPointerException, not as a null return, so callers of bind
    // always receive a complete binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
