/*
 * Turns the pixel buffer of the last GL frame into a bitmap, adds the time this took to the
 * screenshot timing, and passes the bitmap to the session callback.
 */
package com.lanviza.sdk;

import android.graphics.Bitmap;

import com.lanviza.sdk.util.BitmapUtil;

/**
 * Posted to the screenshot handler by handleEglSwap once the GL frame is read into pixels: turns
 * the pixels into a bitmap (GL rows run bottom-up) and hands it on as the screenshot. Clears the
 * capturing flag handleEglSwap set.
 */
class ScreenCaptureTask implements Runnable {

	final LanviZa fairy;

	ScreenCaptureTask(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void run() {
		try {
			int width = fairy.viewWidth;
			int height = fairy.viewHeight;
			int[] pixels = fairy.pixels;
			// Nothing is built until the view size and the buffer are set, but the finally block
			// still clears capturing.
			if (width > 0 && height > 0 && pixels != null) {
				long start = System.currentTimeMillis();
				BitmapUtil.encodePixels(pixels);
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// Starting at the last row with stride -width writes the rows in reverse; for a
				// 4x3 buffer, offset 8 goes to y 0, offset 4 to y 1 and offset 0 to y 2.
				bitmap.setPixels(pixels, width * (height - 1), -width, 0, 0, width, height);
				fairy.captureTimings.screenshotTime += System.currentTimeMillis() - start;
				fairy.lastCaptureTime = System.currentTimeMillis();
				fairy.sessionCallback.onScreenshot(bitmap);
			}
		} catch (Throwable t) {
			// e.g. out of memory: this frame is dropped
		} finally {
			// Cleared on every path, errors included, so a failed frame never leaves the flag set.
			fairy.capturing = false;
		}
	}
}
