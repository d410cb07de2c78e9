/*
 * On each run, sends the queued events while a session records and does nothing otherwise.
 */
package com.lanviza.sdk;

import java.util.TimerTask;

/**
 * Runs every minute while recording and sends what the queue holds, so that events reach the
 * collector even when fewer than a batch are waiting.
 */
class HeartbeatTask extends TimerTask {

	final LanviZa sdk;

	HeartbeatTask(LanviZa sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		if (sdk.isRecording()) {
			// Outside recording, the queue is left untouched.
			sdk.eventQueue.flush();
		}
	}
}
