// Stand-in for the Vietmap map SDK: the callback of MapView.getMapAsync.
package vn.vietmap.vietmapsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(VietMapGL vietMapGL);
}
