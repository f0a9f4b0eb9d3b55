// Stand-in for the Vietmap navigation SDK: draws route lines on the map. Nothing is drawn; the
// routes added are kept so tests can see what would be drawn. No line can be tapped, so the
// selection listener is never called.
package vn.vietmap.services.android.navigation.ui.v5.route;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.vietmap.services.android.navigation.v5.navigation.VietmapNavigation;
import vn.vietmap.vietmapsdk.maps.MapView;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

public class NavigationMapRoute {

    private final List<DirectionsRoute> routes = new ArrayList<>();

    public NavigationMapRoute(VietmapNavigation navigation, MapView mapView, VietMapGL vietMapGL) {}

    public void setOnRouteSelectionChangeListener(OnRouteSelectionChangeListener listener) {}

    /** Replaces the drawn routes; the first one is the primary route. */
    public void addRoutes(List<DirectionsRoute> directionsRoutes) {
        routes.clear();
        routes.addAll(directionsRoutes);
    }

    public void removeRoute() {
        routes.clear();
    }

    /** The routes that would be drawn (read-only). */
    public List<DirectionsRoute> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public void onStart() {}

    public void onStop() {}
}
