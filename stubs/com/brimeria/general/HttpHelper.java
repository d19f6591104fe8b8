/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

import java.io.IOException;
import java.io.InputStream;

public final class HttpHelper {
    private HttpHelper() {}

    /** Reads as many bytes as expected holds and tells whether they are those bytes. */
    public static boolean testStreamMatches(InputStream in, byte[] expected) throws IOException {
        for (int i = 0; i < expected.length; i++)
            if (in.read() != (expected[i] & 0xff))
                return false;
        return true;
    }
}
