/*
 * Logs the frame count and the capture stage timings from LanviZa's shared counters, then sets
 * them back to zero.
 */
package com.lanviza.sdk;

import android.util.Log;

import java.util.TimerTask;

/**
 * Runs once a second: logs the frames drawn since the last run and the capture timings, then
 * starts both counts again.
 */
class FpsReportTask extends TimerTask {

	final LanviZa sdk;

	FpsReportTask(LanviZa sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		if (sdk.frameCount > 0) {
			TimingStats t = sdk.captureTimings;
			Log.v("LanviZaSDK", "fps=" + sdk.frameCount + " draw=" + t.drawTime + "ms screenshot=" + t.screenshotTime
					+ "ms compress=" + t.compressTime + "ms send=" + t.sendTime + "ms ui=" + t.uiCaptureTime + "ms");
		}
		// Both are reset even when no frame was drawn, so each report covers only the time since
		// the last run.
		sdk.frameCount = 0;
		sdk.resetTimings();
	}
}
