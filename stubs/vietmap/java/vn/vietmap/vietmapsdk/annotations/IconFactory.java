// Stand-in for the Vietmap map SDK: makes marker icons from bitmaps.
package vn.vietmap.vietmapsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {

    private static final IconFactory INSTANCE = new IconFactory();

    private IconFactory() {}

    public static IconFactory getInstance(Context context) {
        return INSTANCE;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon();
    }
}
