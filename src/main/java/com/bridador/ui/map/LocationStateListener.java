package com.bridador.ui.map;

import android.location.Location;

/**
 * Callbacks reporting when location can start, each new fix, and errors.
 */
public interface LocationStateListener {
    /**
     * Gọi khi định vị sẵn sàng để kích hoạt.
     */
    void onLocationReadyToActivate();

    /**
     * Gọi khi có tọa độ mới.
     */
    void onLocationUpdated(Location location);

    /**
     * Gọi khi xảy ra lỗi định vị.
     */
    void onLocationError(String message);
}
