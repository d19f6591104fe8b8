/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public final class Assert {
    private Assert() {}

    public static void argNotNull(Object arg, String message) {
        if (arg == null) throw new IllegalArgumentException(message);
    }
}
