/* Stand-in for the content server's client library: not the real product. */
package com.brimeria.general;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class HttpHelper {
    /** The HTTP date forms: RFC 1123, RFC 850 and asctime. */
    private static final String[] DATE_FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
    };

    private HttpHelper() {}

    /** The time in milliseconds of an HTTP date, or -1 when the text is none of its forms. */
    public static long parseDate(String text) {
        if (text == null)
            return -1;
        for (String pattern : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(text.trim()).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return -1;
    }

    /** Reads as many bytes as expected holds and tells whether they are those bytes. */
    public static boolean testStreamMatches(InputStream in, byte[] expected) throws IOException {
        for (int i = 0; i < expected.length; i++)
            if (in.read() != (expected[i] & 0xff))
                return false;
        return true;
    }
}
