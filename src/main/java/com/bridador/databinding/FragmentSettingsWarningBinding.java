/*
 * Binds the warning settings layout, rooted in a ScrollView, to a premium lock container, a
 * RadioGroup, two RadioButtons, a material Slider and a distance TextView. The inflate overloads
 * produce the view tree and route it through bind, which requires all six children and stops at
 * the first one it cannot find. An instance keeps references to those views only, not to any
 * values shown in them.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.bridador.R;

public final class FragmentSettingsWarningBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutPremiumLock;

  @NonNull
  public final RadioButton rbCar;

  @NonNull
  public final RadioButton rbMotorcycle;

  @NonNull
  public final RadioGroup rgVehicleMode;

  @NonNull
  public final Slider sliderWarningDistance;

  @NonNull
  public final TextView tvDistanceValue;

  /**
   * Only bind calls this, so the six view arguments are known non-null and the root is already
   * cast to ScrollView.
   */
  private FragmentSettingsWarningBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout layoutPremiumLock, @NonNull RadioButton rbCar,
      @NonNull RadioButton rbMotorcycle, @NonNull RadioGroup rgVehicleMode,
      @NonNull Slider sliderWarningDistance, @NonNull TextView tvDistanceValue) {
    this.rootView = rootView;
    this.layoutPremiumLock = layoutPremiumLock;
    this.rbCar = rbCar;
    this.rbMotorcycle = rbMotorcycle;
    this.rgVehicleMode = rgVehicleMode;
    this.sliderWarningDistance = sliderWarningDistance;
    this.tvDistanceValue = tvDistanceValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsWarningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsWarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attachment is done by addView below, so root stays the layout's
    // ScrollView rather than the parent.
    View root = inflater.inflate(R.layout.fragment_settings_warning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsWarningBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow a fixed order ending with the slider and the distance text, and id holds the
    // view being sought. So if only tv_distance_value is absent, the five earlier lookups succeed
    // and the message names tv_distance_value.
    missingId: {
      id = R.id.layout_premium_lock;
      LinearLayout layoutPremiumLock = ViewBindings.findChildViewById(rootView, id);
      if (layoutPremiumLock == null) {
        break missingId;
      }

      id = R.id.rb_car;
      RadioButton rbCar = ViewBindings.findChildViewById(rootView, id);
      if (rbCar == null) {
        break missingId;
      }

      id = R.id.rb_motorcycle;
      RadioButton rbMotorcycle = ViewBindings.findChildViewById(rootView, id);
      if (rbMotorcycle == null) {
        break missingId;
      }

      id = R.id.rg_vehicle_mode;
      RadioGroup rgVehicleMode = ViewBindings.findChildViewById(rootView, id);
      if (rgVehicleMode == null) {
        break missingId;
      }

      id = R.id.slider_warning_distance;
      Slider sliderWarningDistance = ViewBindings.findChildViewById(rootView, id);
      if (sliderWarningDistance == null) {
        break missingId;
      }

      id = R.id.tv_distance_value;
      TextView tvDistanceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceValue == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails this cast with ClassCastException even though every
      // child was found.
      return new FragmentSettingsWarningBinding((ScrollView) rootView, layoutPremiumLock, rbCar,
          rbMotorcycle, rgVehicleMode, sliderWarningDistance, tvDistanceValue);
    }
    // getResourceName expands the int id into its package:type/name form for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
