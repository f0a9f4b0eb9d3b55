// Stand-in for the Vietmap map SDK: layer property constants.
package vn.vietmap.vietmapsdk.style.layers;

public final class Property {

    public static final String NONE = "none";

    private Property() {}
}
