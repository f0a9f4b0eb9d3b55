// Stand-in for the Vietmap map SDK: camera updates. Nothing is rendered, so fitting bounds centres
// the camera on them without computing a zoom for the screen size.
package vn.vietmap.vietmapsdk.camera;

import vn.vietmap.vietmapsdk.geometry.LatLng;
import vn.vietmap.vietmapsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    /** Applies the position's set fields; unset ones (null or NaN) keep the current values. */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return current -> new CameraPosition(
                position.target != null ? position.target : current.target,
                Double.isNaN(position.zoom) ? current.zoom : position.zoom,
                Double.isNaN(position.tilt) ? current.tilt : position.tilt,
                Double.isNaN(position.bearing) ? current.bearing : position.bearing);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return current -> new CameraPosition(latLng, zoom, current.tilt, current.bearing);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds,
                                               int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return current -> new CameraPosition(bounds.getCenter(), current.zoom, current.tilt, current.bearing);
    }
}
