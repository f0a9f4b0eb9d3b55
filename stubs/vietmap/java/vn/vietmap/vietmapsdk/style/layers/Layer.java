// Stand-in for the Vietmap map SDK: a style layer. The stand-in style has no layers, so nothing
// creates one; the type and the two members the app calls are kept so its code compiles.
package vn.vietmap.vietmapsdk.style.layers;

public abstract class Layer {

    private final String id;

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Nothing is drawn, so properties are not kept. */
    public void setProperties(PropertyValue<?>... properties) {}
}
