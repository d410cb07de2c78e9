/*
 * Wraps URLDecoder so that callers need not handle its exceptions.
 */
package com.lanviza.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtil {

    /**
     * URL-decodes as UTF-8, e.g. "a%20b" gives "a b". Text that is not validly encoded is returned
     * unchanged.
     */
    public static String decode(String text) {
        try {
            // This is form decoding, so '+' also becomes a space. A bad escape such as "%zz" or a
            // trailing "%" throws IllegalArgumentException, which is caught below.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
