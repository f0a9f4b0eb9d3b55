// Stand-in for the Vietmap map SDK: what a new marker shows.
package vn.vietmap.vietmapsdk.annotations;

import vn.vietmap.vietmapsdk.geometry.LatLng;

public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    Icon icon;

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

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }
}
