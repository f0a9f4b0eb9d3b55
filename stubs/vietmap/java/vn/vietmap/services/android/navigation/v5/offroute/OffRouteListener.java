// Stand-in for the Vietmap navigation SDK: told when a fix is off the route.
package vn.vietmap.services.android.navigation.v5.offroute;

import android.location.Location;

public interface OffRouteListener {
    void userOffRoute(Location location);
}
