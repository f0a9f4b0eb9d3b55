/*
 * Binds the views of the fragment_map layout to typed fields, so callers reach each child without
 * looking it up themselves. The usual path is inflate, which builds the view tree and hands its
 * root to bind; bind can also be called directly on a root that already exists. bind resolves each
 * required child id in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names that id. When all ids resolve, bind passes them with the root to
 * the private constructor. The root must be a DrawerLayout, and the resulting object only holds
 * final references into the one tree it was bound to.
 */
package com.bridador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.bridador.R;

import vn.vietmap.vietmapsdk.maps.MapView;

public final class FragmentMapBinding implements ViewBinding {
  /**
   * Root of the bound tree and the value getRoot returns; bind casts it to DrawerLayout, so a
   * layout with any other root type cannot be bound.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final LinearLayout bottomSheet;

  @NonNull
  public final ImageButton btnBackFromRoutePlanner;

  @NonNull
  public final ImageButton btnCloseSheet;

  @NonNull
  public final FloatingActionButton btnMyLocation;

  @NonNull
  public final FloatingActionButton btnOverview;

  @NonNull
  public final Button btnProximityConfirm;

  @NonNull
  public final Button btnProximityIncorrect;

  @NonNull
  public final FloatingActionButton btnRecenter;

  @NonNull
  public final FloatingActionButton btnReportEvent;

  @NonNull
  public final MaterialButton btnStartFromPlanner;

  @NonNull
  public final MaterialButton btnStopNavigation;

  @NonNull
  public final ImageButton btnSwapLocations;

  @NonNull
  public final MaterialButton btnViewRoute;

  @NonNull
  public final CardView cvEventProximity;

  @NonNull
  public final CardView cvWarningContainer;

  /**
   * Refers to the same object as rootView, because bind fills both from one cast of the root view;
   * it gives public access to the root rather than to a separate child.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ImageView ivProximityEventIcon;

  @NonNull
  public final ImageView ivSearchIcon;

  @NonNull
  public final ImageView ivTurnIcon;

  @NonNull
  public final ImageView ivWarningIcon;

  @NonNull
  public final LinearLayout mapControls;

  /**
   * Found by id like the other children, but typed as the map SDK's MapView, so the element with
   * this id in the layout must be that class or a subclass.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final CardView menuButton;

  @NonNull
  public final LinearLayout navControls;

  @NonNull
  public final NavigationView navDrawer;

  @NonNull
  public final CardView navInstructionCard;

  /**
   * Declared as a plain View, so callers get only the base View API for it, such as visibility,
   * unless they cast.
   */
  @NonNull
  public final View plannerDivider;

  @NonNull
  public final CardView routePlannerCard;

  @NonNull
  public final CardView searchCard;

  @NonNull
  public final FrameLayout speedDialContainer;

  @NonNull
  public final FrameLayout speedLimitBadge;

  @NonNull
  public final FrameLayout speedometerCard;

  @NonNull
  public final TextView tvDestinationAddress;

  @NonNull
  public final TextView tvDestinationInput;

  @NonNull
  public final TextView tvDestinationName;

  @NonNull
  public final TextView tvOriginInput;

  @NonNull
  public final TextView tvProximityEventDistance;

  @NonNull
  public final TextView tvProximityEventLabel;

  @NonNull
  public final TextView tvProximityEventTrust;

  @NonNull
  public final TextView tvProximityViewDetail;

  @NonNull
  public final TextView tvRouteInfo;

  @NonNull
  public final TextView tvRoutePlannerInfo;

  @NonNull
  public final TextView tvSearchTrigger;

  @NonNull
  public final TextView tvSpeedLimitNumber;

  @NonNull
  public final TextView tvSpeedNumber;

  @NonNull
  public final TextView tvSpeedUnit;

  @NonNull
  public final TextView tvTurnDistance;

  @NonNull
  public final TextView tvTurnInstruction;

  @NonNull
  public final TextView tvWarningDistance;

  @NonNull
  public final TextView tvWarningIconNumber;

  @NonNull
  public final TextView tvWarningText;

  /**
   * Private, so instances come only from bind, which has already checked every child argument for
   * null; the constructor itself stores the references without checking them.
   */
  private FragmentMapBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout actionButtons,
      @NonNull LinearLayout bottomSheet, @NonNull ImageButton btnBackFromRoutePlanner,
      @NonNull ImageButton btnCloseSheet, @NonNull FloatingActionButton btnMyLocation,
      @NonNull FloatingActionButton btnOverview, @NonNull Button btnProximityConfirm,
      @NonNull Button btnProximityIncorrect, @NonNull FloatingActionButton btnRecenter,
      @NonNull FloatingActionButton btnReportEvent, @NonNull MaterialButton btnStartFromPlanner,
      @NonNull MaterialButton btnStopNavigation, @NonNull ImageButton btnSwapLocations,
      @NonNull MaterialButton btnViewRoute, @NonNull CardView cvEventProximity,
      @NonNull CardView cvWarningContainer, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageView ivProximityEventIcon, @NonNull ImageView ivSearchIcon,
      @NonNull ImageView ivTurnIcon, @NonNull ImageView ivWarningIcon,
      @NonNull LinearLayout mapControls, @NonNull MapView mapView, @NonNull CardView menuButton,
      @NonNull LinearLayout navControls, @NonNull NavigationView navDrawer,
      @NonNull CardView navInstructionCard, @NonNull View plannerDivider,
      @NonNull CardView routePlannerCard, @NonNull CardView searchCard,
      @NonNull FrameLayout speedDialContainer, @NonNull FrameLayout speedLimitBadge,
      @NonNull FrameLayout speedometerCard, @NonNull TextView tvDestinationAddress,
      @NonNull TextView tvDestinationInput, @NonNull TextView tvDestinationName,
      @NonNull TextView tvOriginInput, @NonNull TextView tvProximityEventDistance,
      @NonNull TextView tvProximityEventLabel, @NonNull TextView tvProximityEventTrust,
      @NonNull TextView tvProximityViewDetail, @NonNull TextView tvRouteInfo,
      @NonNull TextView tvRoutePlannerInfo, @NonNull TextView tvSearchTrigger,
      @NonNull TextView tvSpeedLimitNumber, @NonNull TextView tvSpeedNumber,
      @NonNull TextView tvSpeedUnit, @NonNull TextView tvTurnDistance,
      @NonNull TextView tvTurnInstruction, @NonNull TextView tvWarningDistance,
      @NonNull TextView tvWarningIconNumber, @NonNull TextView tvWarningText) {
    this.rootView = rootView;
    this.actionButtons = actionButtons;
    this.bottomSheet = bottomSheet;
    this.btnBackFromRoutePlanner = btnBackFromRoutePlanner;
    this.btnCloseSheet = btnCloseSheet;
    this.btnMyLocation = btnMyLocation;
    this.btnOverview = btnOverview;
    this.btnProximityConfirm = btnProximityConfirm;
    this.btnProximityIncorrect = btnProximityIncorrect;
    this.btnRecenter = btnRecenter;
    this.btnReportEvent = btnReportEvent;
    this.btnStartFromPlanner = btnStartFromPlanner;
    this.btnStopNavigation = btnStopNavigation;
    this.btnSwapLocations = btnSwapLocations;
    this.btnViewRoute = btnViewRoute;
    this.cvEventProximity = cvEventProximity;
    this.cvWarningContainer = cvWarningContainer;
    this.drawerLayout = drawerLayout;
    this.ivProximityEventIcon = ivProximityEventIcon;
    this.ivSearchIcon = ivSearchIcon;
    this.ivTurnIcon = ivTurnIcon;
    this.ivWarningIcon = ivWarningIcon;
    this.mapControls = mapControls;
    this.mapView = mapView;
    this.menuButton = menuButton;
    this.navControls = navControls;
    this.navDrawer = navDrawer;
    this.navInstructionCard = navInstructionCard;
    this.plannerDivider = plannerDivider;
    this.routePlannerCard = routePlannerCard;
    this.searchCard = searchCard;
    this.speedDialContainer = speedDialContainer;
    this.speedLimitBadge = speedLimitBadge;
    this.speedometerCard = speedometerCard;
    this.tvDestinationAddress = tvDestinationAddress;
    this.tvDestinationInput = tvDestinationInput;
    this.tvDestinationName = tvDestinationName;
    this.tvOriginInput = tvOriginInput;
    this.tvProximityEventDistance = tvProximityEventDistance;
    this.tvProximityEventLabel = tvProximityEventLabel;
    this.tvProximityEventTrust = tvProximityEventTrust;
    this.tvProximityViewDetail = tvProximityViewDetail;
    this.tvRouteInfo = tvRouteInfo;
    this.tvRoutePlannerInfo = tvRoutePlannerInfo;
    this.tvSearchTrigger = tvSearchTrigger;
    this.tvSpeedLimitNumber = tvSpeedLimitNumber;
    this.tvSpeedNumber = tvSpeedNumber;
    this.tvSpeedUnit = tvSpeedUnit;
    this.tvTurnDistance = tvTurnDistance;
    this.tvTurnInstruction = tvTurnInstruction;
    this.tvWarningDistance = tvWarningDistance;
    this.tvWarningIconNumber = tvWarningIconNumber;
    this.tvWarningText = tvWarningText;
  }

  /**
   * Satisfies ViewBinding and narrows the return type to DrawerLayout, so callers can use drawer
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with no container, the layout parameters declared
   * on the root element are not turned into LayoutParams, and the caller must add the root to a
   * hierarchy itself.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Requires a non-null parent whenever attachToParent is true: a null parent with true makes
   * parent.addView throw a NullPointerException after the tree has already been inflated.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attaching, so the inflater uses parent only
    // to build layout parameters and returns the layout's own root rather than parent; this keeps
    // the view handed to bind the layout root in both cases.
    View root = inflater.inflate(R.layout.fragment_map, parent, false);
    // Attaching is done here by hand, adding the root as the last child of parent with the layout
    // parameters the inflation above produced.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so a missing view throws only after the root has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Accepts any root view, not only one produced by inflate, for example a view a fragment already
   * holds; the root must be a DrawerLayout containing every id looked up below, or an exception is
   * thrown and nothing is returned.
   */
  @NonNull
  public static FragmentMapBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block used as the single exit for failures: each null lookup breaks to the code
    // after the block, where id still holds the id that failed, while full success returns from
    // inside. Example: if actionButtons and bottomSheet resolve but btnBackFromRoutePlanner does
    // not, id is R.id.btnBackFromRoutePlanner when the block is left, and no later id is checked.
    missingId: {
      id = R.id.actionButtons;
      // findChildViewById searches beneath rootView and returns null when the id is absent; the
      // result is cast to the declared type on assignment, so a view with the right id but an
      // unrelated class fails with a ClassCastException instead of the missing-view error.
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.bottomSheet;
      LinearLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.btnBackFromRoutePlanner;
      ImageButton btnBackFromRoutePlanner = ViewBindings.findChildViewById(rootView, id);
      if (btnBackFromRoutePlanner == null) {
        break missingId;
      }

      id = R.id.btnCloseSheet;
      ImageButton btnCloseSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSheet == null) {
        break missingId;
      }

      id = R.id.btnMyLocation;
      FloatingActionButton btnMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnMyLocation == null) {
        break missingId;
      }

      id = R.id.btnOverview;
      FloatingActionButton btnOverview = ViewBindings.findChildViewById(rootView, id);
      if (btnOverview == null) {
        break missingId;
      }

      id = R.id.btnProximityConfirm;
      Button btnProximityConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnProximityConfirm == null) {
        break missingId;
      }

      id = R.id.btnProximityIncorrect;
      Button btnProximityIncorrect = ViewBindings.findChildViewById(rootView, id);
      if (btnProximityIncorrect == null) {
        break missingId;
      }

      id = R.id.btnRecenter;
      FloatingActionButton btnRecenter = ViewBindings.findChildViewById(rootView, id);
      if (btnRecenter == null) {
        break missingId;
      }

      id = R.id.btnReportEvent;
      FloatingActionButton btnReportEvent = ViewBindings.findChildViewById(rootView, id);
      if (btnReportEvent == null) {
        break missingId;
      }

      id = R.id.btnStartFromPlanner;
      MaterialButton btnStartFromPlanner = ViewBindings.findChildViewById(rootView, id);
      if (btnStartFromPlanner == null) {
        break missingId;
      }

      id = R.id.btnStopNavigation;
      MaterialButton btnStopNavigation = ViewBindings.findChildViewById(rootView, id);
      if (btnStopNavigation == null) {
        break missingId;
      }

      id = R.id.btnSwapLocations;
      ImageButton btnSwapLocations = ViewBindings.findChildViewById(rootView, id);
      if (btnSwapLocations == null) {
        break missingId;
      }

      id = R.id.btnViewRoute;
      MaterialButton btnViewRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnViewRoute == null) {
        break missingId;
      }

      id = R.id.cvEventProximity;
      CardView cvEventProximity = ViewBindings.findChildViewById(rootView, id);
      if (cvEventProximity == null) {
        break missingId;
      }

      id = R.id.cvWarningContainer;
      CardView cvWarningContainer = ViewBindings.findChildViewById(rootView, id);
      if (cvWarningContainer == null) {
        break missingId;
      }

      // Not a lookup: the root itself is cast. If the root is not a DrawerLayout, a
      // ClassCastException is thrown here, and only once the sixteen lookups above have all
      // succeeded, rather than the named missing-view error.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.ivProximityEventIcon;
      ImageView ivProximityEventIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivProximityEventIcon == null) {
        break missingId;
      }

      id = R.id.ivSearchIcon;
      ImageView ivSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchIcon == null) {
        break missingId;
      }

      id = R.id.ivTurnIcon;
      ImageView ivTurnIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTurnIcon == null) {
        break missingId;
      }

      id = R.id.ivWarningIcon;
      ImageView ivWarningIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivWarningIcon == null) {
        break missingId;
      }

      id = R.id.mapControls;
      LinearLayout mapControls = ViewBindings.findChildViewById(rootView, id);
      if (mapControls == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.menuButton;
      CardView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.navControls;
      LinearLayout navControls = ViewBindings.findChildViewById(rootView, id);
      if (navControls == null) {
        break missingId;
      }

      // Like every lookup here, this one searches beneath the root, so this view must sit inside
      // the DrawerLayout root and cannot be the root itself.
      id = R.id.navDrawer;
      NavigationView navDrawer = ViewBindings.findChildViewById(rootView, id);
      if (navDrawer == null) {
        break missingId;
      }

      id = R.id.navInstructionCard;
      CardView navInstructionCard = ViewBindings.findChildViewById(rootView, id);
      if (navInstructionCard == null) {
        break missingId;
      }

      id = R.id.plannerDivider;
      View plannerDivider = ViewBindings.findChildViewById(rootView, id);
      if (plannerDivider == null) {
        break missingId;
      }

      id = R.id.routePlannerCard;
      CardView routePlannerCard = ViewBindings.findChildViewById(rootView, id);
      if (routePlannerCard == null) {
        break missingId;
      }

      id = R.id.searchCard;
      CardView searchCard = ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      id = R.id.speedDialContainer;
      FrameLayout speedDialContainer = ViewBindings.findChildViewById(rootView, id);
      if (speedDialContainer == null) {
        break missingId;
      }

      id = R.id.speedLimitBadge;
      FrameLayout speedLimitBadge = ViewBindings.findChildViewById(rootView, id);
      if (speedLimitBadge == null) {
        break missingId;
      }

      id = R.id.speedometerCard;
      FrameLayout speedometerCard = ViewBindings.findChildViewById(rootView, id);
      if (speedometerCard == null) {
        break missingId;
      }

      id = R.id.tvDestinationAddress;
      TextView tvDestinationAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvDestinationAddress == null) {
        break missingId;
      }

      id = R.id.tvDestinationInput;
      TextView tvDestinationInput = ViewBindings.findChildViewById(rootView, id);
      if (tvDestinationInput == null) {
        break missingId;
      }

      id = R.id.tvDestinationName;
      TextView tvDestinationName = ViewBindings.findChildViewById(rootView, id);
      if (tvDestinationName == null) {
        break missingId;
      }

      id = R.id.tvOriginInput;
      TextView tvOriginInput = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginInput == null) {
        break missingId;
      }

      id = R.id.tvProximityEventDistance;
      TextView tvProximityEventDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityEventDistance == null) {
        break missingId;
      }

      id = R.id.tvProximityEventLabel;
      TextView tvProximityEventLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityEventLabel == null) {
        break missingId;
      }

      id = R.id.tvProximityEventTrust;
      TextView tvProximityEventTrust = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityEventTrust == null) {
        break missingId;
      }

      id = R.id.tvProximityViewDetail;
      TextView tvProximityViewDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityViewDetail == null) {
        break missingId;
      }

      id = R.id.tvRouteInfo;
      TextView tvRouteInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteInfo == null) {
        break missingId;
      }

      id = R.id.tvRoutePlannerInfo;
      TextView tvRoutePlannerInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRoutePlannerInfo == null) {
        break missingId;
      }

      id = R.id.tvSearchTrigger;
      TextView tvSearchTrigger = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchTrigger == null) {
        break missingId;
      }

      id = R.id.tvSpeedLimitNumber;
      TextView tvSpeedLimitNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedLimitNumber == null) {
        break missingId;
      }

      id = R.id.tvSpeedNumber;
      TextView tvSpeedNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedNumber == null) {
        break missingId;
      }

      id = R.id.tvSpeedUnit;
      TextView tvSpeedUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedUnit == null) {
        break missingId;
      }

      id = R.id.tvTurnDistance;
      TextView tvTurnDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvTurnDistance == null) {
        break missingId;
      }

      id = R.id.tvTurnInstruction;
      TextView tvTurnInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvTurnInstruction == null) {
        break missingId;
      }

      id = R.id.tvWarningDistance;
      TextView tvWarningDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvWarningDistance == null) {
        break missingId;
      }

      id = R.id.tvWarningIconNumber;
      TextView tvWarningIconNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvWarningIconNumber == null) {
        break missingId;
      }

      // Last lookup; getting past it means every required id was found, and the block can only end
      // by returning.
      id = R.id.tvWarningText;
      TextView tvWarningText = ViewBindings.findChildViewById(rootView, id);
      if (tvWarningText == null) {
        break missingId;
      }

      // The cast root and drawerLayout are the same reference. The arguments must follow the
      // constructor's parameter order exactly, because many neighbouring parameters share a type,
      // such as the nineteen TextView ones, and a swap between them would still compile.
      return new FragmentMapBinding((DrawerLayout) rootView, actionButtons, bottomSheet,
          btnBackFromRoutePlanner, btnCloseSheet, btnMyLocation, btnOverview, btnProximityConfirm,
          btnProximityIncorrect, btnRecenter, btnReportEvent, btnStartFromPlanner,
          btnStopNavigation, btnSwapLocations, btnViewRoute, cvEventProximity, cvWarningContainer,
          drawerLayout, ivProximityEventIcon, ivSearchIcon, ivTurnIcon, ivWarningIcon, mapControls,
          mapView, menuButton, navControls, navDrawer, navInstructionCard, plannerDivider,
          routePlannerCard, searchCard, speedDialContainer, speedLimitBadge, speedometerCard,
          tvDestinationAddress, tvDestinationInput, tvDestinationName, tvOriginInput,
          tvProximityEventDistance, tvProximityEventLabel, tvProximityEventTrust,
          tvProximityViewDetail, tvRouteInfo, tvRoutePlannerInfo, tvSearchTrigger,
          tvSpeedLimitNumber, tvSpeedNumber, tvSpeedUnit, tvTurnDistance, tvTurnInstruction,
          tvWarningDistance, tvWarningIconNumber, tvWarningText);
    }
    // Reached only through a break, so id is the first id that was not found; getResourceName
    // turns it into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException, so a caller that wants to recover from a layout mismatch
    // must catch that type; the message is the only place the failing id appears.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
