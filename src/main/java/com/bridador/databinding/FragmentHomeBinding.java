/*
 * Binds the fragment_home layout, a LinearLayout root with two MaterialButtons and a TextView:
 * inflate builds the tree, and bind finds the three children by id and constructs the binding, or
 * throws a NullPointerException naming the first id it could not find.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.bridador.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the root it receives to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonLogout;

  @NonNull
  public final MaterialButton buttonProfileIcon;

  @NonNull
  public final TextView textMessage;

  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonLogout,
      @NonNull MaterialButton buttonProfileIcon, @NonNull TextView textMessage) {
    this.rootView = rootView;
    this.buttonLogout = buttonLogout;
    this.buttonProfileIcon = buttonProfileIcon;
    this.textMessage = textMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the return value the inflated root; any attaching happens through
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Checks button_logout, then button_profile_icon, then text_message; the first null result
    // skips to the error path.
    missingId: {
      id = R.id.button_logout;
      MaterialButton buttonLogout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogout == null) {
        break missingId;
      }

      id = R.id.button_profile_icon;
      MaterialButton buttonProfileIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonProfileIcon == null) {
        break missingId;
      }

      id = R.id.text_message;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      return new FragmentHomeBinding((LinearLayout) rootView, buttonLogout, buttonProfileIcon,
          textMessage);
    }
    // Example: when only text_message is missing, id still holds R.id.text_message from the last
    // assignment, so the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
