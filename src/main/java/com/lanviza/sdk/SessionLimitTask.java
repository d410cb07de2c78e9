/*
 * Ends recording at the session's time limit by stopping capture, flushing the queue and then
 * pausing it.
 */
package com.lanviza.sdk;

import android.util.Log;

import java.util.TimerTask;

/**
 * Runs once, when the session's time limit is reached: sends the events still queued and stops
 * queueing new ones. isRecording turns false at the same time, which ends screenshots.
 */
class SessionLimitTask extends TimerTask {

	final LanviZa sdk;

	SessionLimitTask(LanviZa sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		Log.v("LanviZaSDK", "Session time limit reached, recording ends");
		sdk.stopCapture();
		// The queue is flushed before it is paused, so events already queued are sent and not held
		// back.
		sdk.eventQueue.flush();
		sdk.eventQueue.setPaused(true);
	}
}
