package com.bridador.util;

import java.io.IOException;

/**
 * Turns a failed call into the text the screens expect. Screens compare against NETWORK_ERROR and
 * show their own localized "no connection" message for it.
 */
public final class NetworkErrorHelper {

    /** Marker for "the server could not be reached"; the screens test for this exact string. */
    private static final String NETWORK_ERROR = "__network_error__";

    private NetworkErrorHelper() {
    }

    /**
     * Any IOException (unknown host, refused connection, timeout, dropped socket, ...) means no
     * answer came back, so it becomes the marker. Anything else gives its own message, or its
     * class name when it has none.
     */
    public static String toErrorMessage(Throwable t) {
        if (t instanceof IOException) {
            return NETWORK_ERROR;
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }
}
