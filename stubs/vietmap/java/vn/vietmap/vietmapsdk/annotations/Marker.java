// Stand-in for the Vietmap map SDK: a marker on the map. It copies its options when added and
// keeps identity equality (the app uses markers as map keys).
package vn.vietmap.vietmapsdk.annotations;

import vn.vietmap.vietmapsdk.geometry.LatLng;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
