/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

public final class StringUtils {
    private StringUtils() {}

    /** The text without one pair of surrounding double quotes. */
    public static String removeQuotes(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
            return text.substring(1, text.length() - 1);
        return text;
    }
}
