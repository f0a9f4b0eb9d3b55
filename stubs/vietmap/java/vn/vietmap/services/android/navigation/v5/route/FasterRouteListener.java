// Stand-in for the Vietmap navigation SDK: told of a faster route. The stand-in never looks for one.
package vn.vietmap.services.android.navigation.v5.route;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

public interface FasterRouteListener {
    void fasterRouteFound(DirectionsRoute directionsRoute);
}
