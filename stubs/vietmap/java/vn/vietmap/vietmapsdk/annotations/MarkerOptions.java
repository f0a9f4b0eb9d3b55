// Stand-in for the Vietmap map SDK: what a new marker shows.
package vn.vietmap.vietmapsdk.annotations;

import vn.vietmap.vietmapsdk.geometry.LatLng;

public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Nothing is drawn, so the icon is not kept. */
    public MarkerOptions icon(Icon icon) {
        return this;
    }
}
