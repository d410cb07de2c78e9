/*
 * Limits screenshots to the capture interval from the options by comparing the current time with
 * lastSnapshot.
 */
package com.lanviza.sdk;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Every 500 ms: while capture is on and the capture interval has passed since the last
 * screenshot, has the current activity's UI thread take one (ViewCaptureTask).
 */
class ScreenshotScheduleTask extends TimerTask {

	final LanviZa fairy;

	ScreenshotScheduleTask(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void run() {
		Activity activity = fairy.getCurrentActivity();
		if (activity == null || !fairy.captureActive) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - fairy.lastSnapshot < fairy.options.getCaptureIntervalMs()) {
			return;
		}
		// Stamped before posting: with a 1000 ms interval and a run every 500 ms, every second run
		// posts a capture.
		fairy.lastSnapshot = now;
		activity.runOnUiThread(fairy.idleTask);
	}
}
