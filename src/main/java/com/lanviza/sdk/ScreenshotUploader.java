/*
 * Takes the last screenshot and clears it together with the captured views, compresses it at
 * quality 60, and uploads it with headers for the session token, the time, the type and a running
 * sequence number.
 */
package com.lanviza.sdk;

import android.graphics.Bitmap;

import com.lanviza.sdk.net.ApiClient;
import com.lanviza.sdk.util.BitmapUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs on the screenshot handler thread after a capture (FrameCaptureListener): sends the
 * screenshot left in lastBitmap to the session's endpoint as a JPEG, type "0" (camera frames are
 * "1"). A screenshot whose upload failed goes again first.
 */
class ScreenshotUploader implements Runnable {

	final LanviZa fairy;

	ScreenshotUploader(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void run() {
		Bitmap bitmap = fairy.lastBitmap;
		// Cleared before the checks, so a bitmap left over while there is no session is dropped
		// and never sent later.
		fairy.lastBitmap = null;
		fairy.capturedViews = null;
		Session session = fairy.session;
		if (bitmap == null || session == null) {
			return;
		}

		if (fairy.pendingScreenshot != null) {
			// The failed upload is sent again first, so it goes out ahead of the newer screenshot.
			fairy.resendScreenshot(fairy.pendingScreenshot);
		}

		long compressStart = System.currentTimeMillis();
		byte[] body = BitmapUtil.compress(bitmap, 60);
		fairy.captureTimings.compressTime += System.currentTimeMillis() - compressStart;

		Map headers = new HashMap(8);
		headers.put("sessionToken", session.getToken());
		headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
		headers.put("type", String.valueOf(0));
		// Post-increment: this screenshot gets the current value, and the next one gets the value
		// plus one.
		headers.put("seq", String.valueOf(fairy.screenshotSeq++));

		ApiClient client = new ApiClient(session.getEndpoint());
		client.upload(headers, body, new ScreenshotCallback(fairy, headers, body));
	}
}
