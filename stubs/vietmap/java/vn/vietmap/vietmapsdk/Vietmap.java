// Stand-in for the Vietmap map SDK: the SDK entry point. It holds no state; the app only calls
// getInstance before inflating the map view.
package vn.vietmap.vietmapsdk;

import android.content.Context;

public final class Vietmap {

    private static final Vietmap INSTANCE = new Vietmap();

    private Vietmap() {}

    public static Vietmap getInstance(Context context) {
        return INSTANCE;
    }
}
