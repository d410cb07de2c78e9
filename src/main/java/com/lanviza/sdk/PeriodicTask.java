/*
 * Flushes LanviZa's event queue on each timer run, but only while a session records.
 */
package com.lanviza.sdk;

import java.util.TimerTask;

/**
 * Sends the events held in memory while a session records, without waiting for a full batch.
 */
class PeriodicTask extends TimerTask {

	final LanviZa fairy;

	PeriodicTask(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void run() {
		if (fairy.isRecording()) {
			fairy.eventQueue.flush();
		}
	}
}
