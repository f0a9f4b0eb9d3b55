// Stand-in for the Vietmap map SDK: the map's UI settings. Nothing is drawn, so this keeps nothing.
package vn.vietmap.vietmapsdk.maps;

public final class UiSettings {

    UiSettings() {}

    public void setLogoEnabled(boolean enabled) {}
}
