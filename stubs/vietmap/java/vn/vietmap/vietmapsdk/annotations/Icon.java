// Stand-in for the Vietmap map SDK: a marker icon (its bitmap).
package vn.vietmap.vietmapsdk.annotations;

import android.graphics.Bitmap;

public final class Icon {

    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
