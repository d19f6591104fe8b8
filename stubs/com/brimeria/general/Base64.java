/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

import java.nio.charset.StandardCharsets;

public final class Base64 {
    private Base64() {}

    /** Decodes base64 text; characters outside the alphabet are skipped. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    public static String encodeString(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
