/*
 * Wraps Android Base64 with DEFAULT flags, decoding text to bytes and encoding a byte stream's
 * contents to text.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

public abstract class Base64Utils {
    public static byte[] decodeBase64(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    public static String encodeBase64(ByteArrayOutputStream aos) { return Base64.encodeToString(aos.toByteArray(), Base64.DEFAULT); }

}
