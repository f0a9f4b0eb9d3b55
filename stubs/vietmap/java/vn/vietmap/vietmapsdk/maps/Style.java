// Stand-in for the Vietmap map SDK: a loaded map style. No style document is fetched, so the
// style has no layers.
package vn.vietmap.vietmapsdk.maps;

import java.util.Collections;
import java.util.List;

import vn.vietmap.vietmapsdk.style.layers.Layer;

public final class Style {

    Style() {}

    /** The stand-in style has no layers. */
    public List<Layer> getLayers() {
        return Collections.emptyList();
    }

    /** Returns null: the stand-in style has no layers. */
    public Layer getLayer(String layerId) {
        return null;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static final class Builder {

        /** The style document is not fetched, so the URI is not kept. */
        public Builder fromUri(String uri) {
            return this;
        }

        Style build() {
            return new Style();
        }
    }
}
