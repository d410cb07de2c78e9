/*
 * Keeps the headers and body of one upload so that a failure can turn them into the pending
 * screenshot, and adds the upload's duration to the send timing.
 */
package com.lanviza.sdk;

import com.lanviza.sdk.http.ResponseCallback;

import java.util.Map;

/**
 * Result of one screenshot upload. A failed upload is kept as the pending screenshot, which
 * ScreenshotUploader sends again before the next one; success clears it.
 */
public class ScreenshotCallback extends ResponseCallback {

	final LanviZa fairy;

	private final Map headers;

	private final byte[] body;

	/**
	 * Set when the callback is built, right as the upload call is made, so sendTime covers the
	 * whole request.
	 */
	private final long startTime = System.currentTimeMillis();

	public ScreenshotCallback(LanviZa fairy, Map headers, byte[] body) {
		this.fairy = fairy;
		this.headers = headers;
		this.body = body;
	}

	@Override
	public void onSuccess(String content) {
		super.onSuccess(content);
		RequestPayload pending = fairy.pendingScreenshot;
		// The pending screenshot is cleared only if it belongs to this upload, so one left there
		// by another callback's failure stays.
		if (pending != null && pending.attachment == this) {
			fairy.pendingScreenshot = null;
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		fairy.pendingScreenshot = new RequestPayload(headers, body, this);
	}

	@Override
	public void onFinish() {
		super.onFinish();
		fairy.captureTimings.sendTime += System.currentTimeMillis() - startTime;
	}
}
