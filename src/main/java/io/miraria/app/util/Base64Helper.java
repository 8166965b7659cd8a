/*
 * Converts bytes to and from the URL-safe Base64 alphabet; encoding drops the = padding, and the
 * decoder accepts text without it.
 */
package io.miraria.app.util;

import java.util.Base64;

public final class Base64Helper {

    private Base64Helper() {}

    public static String toBase64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] fromBase64Url(String s) {
        return Base64.getUrlDecoder().decode(s);
    }
}
