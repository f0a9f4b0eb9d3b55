// Stand-in for the Vietmap map SDK: a layer property (name and value).
package vn.vietmap.vietmapsdk.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
