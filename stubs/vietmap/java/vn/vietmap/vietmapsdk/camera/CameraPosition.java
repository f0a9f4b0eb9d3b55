// Stand-in for the Vietmap map SDK: where the camera looks (target, zoom, tilt, bearing).
package vn.vietmap.vietmapsdk.camera;

import vn.vietmap.vietmapsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /** Builds a partial position: fields left unset keep the camera's current values. */
    public static final class Builder {

        private double tilt = Double.NaN;
        private double bearing = Double.NaN;

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(null, Double.NaN, tilt, bearing);
        }
    }
}
