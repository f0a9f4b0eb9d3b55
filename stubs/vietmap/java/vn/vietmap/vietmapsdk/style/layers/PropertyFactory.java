// Stand-in for the Vietmap map SDK: factory of layer properties.
package vn.vietmap.vietmapsdk.style.layers;

public final class PropertyFactory {

    private PropertyFactory() {}

    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }
}
