// Stand-in for the Vietmap navigation SDK: told of the progress along the route at each fix.
package vn.vietmap.services.android.navigation.v5.routeprogress;

import android.location.Location;

public interface ProgressChangeListener {
    void onProgressChange(Location location, RouteProgress routeProgress);
}
