// Stand-in for the Vietmap map SDK: the map view. A plain View that draws nothing; it owns one
// VietMapGL and hands it out on the main looper, as the SDK does once the map is ready.
package vn.vietmap.vietmapsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VietMapGL vietMapGL = new VietMapGL();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Posts the callback to the main looper with this view's single VietMapGL. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(vietMapGL));
    }

    // Lifecycle: nothing is rendered, so these do nothing.
    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onDestroy() {}
}
