// Stand-in for Apache HttpCore's org.apache.http.util.EncodingUtils (part of Android's legacy
// Apache HTTP classes, which android-all does not carry): only getBytes, with the real behaviour.
package org.apache.http.util;

import java.io.UnsupportedEncodingException;

public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * The bytes of data in the named charset; a charset the platform does not know gives the
     * bytes in the default charset.
     */
    public static byte[] getBytes(final String data, final String charset) {
        if (data == null) {
            throw new IllegalArgumentException("data may not be null");
        }
        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }
}
