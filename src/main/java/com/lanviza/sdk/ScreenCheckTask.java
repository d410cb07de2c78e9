/*
 * Each run decides from the options, the wifi state and the recording state whether capture should
 * be on, and calls startCapture or stopCapture only when that differs from captureActive.
 */
package com.lanviza.sdk;

import com.lanviza.sdk.options.SdkOptions;

import java.util.TimerTask;

/**
 * Every 250 ms and on each activity resume: screenshots are taken while a session records with
 * video on and, in wifi-only mode, while wifi is up. Turns capture on or off when that changes;
 * in wifi-only mode also records the data network coming and going.
 */
class ScreenCheckTask extends TimerTask {

	final LanviZa fairy;

	ScreenCheckTask(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void run() {
		SdkOptions options = fairy.options;
		// With no options yet there is nothing to decide, and capture is left as it is.
		if (options == null) {
			return;
		}
		// Outside wifi-only mode, any network counts as allowed.
		boolean networkAllowed = true;
		if (options.isWifiOnly()) {
			networkAllowed = com.lanviza.sdk.net.ConnectivityUtil.isWifiConnected();
			if (networkAllowed) {
				// These calls are made on every run, not only when the wifi state changes.
				fairy.onDataNetworkAvailable();
			} else {
				fairy.onDataNetworkUnavailable();
			}
		}
		boolean capture = options.isVideoEnabled() && networkAllowed && fairy.isRecording();
		if (capture && !fairy.captureActive) {
			fairy.startCapture();
		} else if (!capture && fairy.captureActive) {
			fairy.stopCapture();
		}
	}
}
