/*
 * Helpers that turn captured pixels into bytes: an in-place red/blue swap for GL reads, and JPEG
 * compression into a byte array.
 */
package com.lanviza.sdk.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * The bitmap as JPEG at the given quality (0-100).
     */
    public static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * glReadPixels writes R, G, B, A bytes; read as little-endian ints they are 0xAABBGGRR. Swaps
     * red and blue in place to give the 0xAARRGGBB that Bitmap.setPixels takes.
     */
    public static void encodePixels(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // For example, 0x80112233 (A 80, B 11, G 22, R 33) becomes 0x80332211. The sign bits
            // that >> shifts in are masked off by 0xff.
            pixels[i] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0x000000ff);
        }
    }
}
