/*
 * Logcat listener that prints each line's tag and message to standard output with an "XXX" marker
 * appended.
 */
package com.lanviza.sdk.tests;

import com.lanviza.sdk.logcat.LogcatListener;

class ConsoleLogListener implements LogcatListener {

	final ProcessUtilsActivity activity;
	
	ConsoleLogListener(ProcessUtilsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onLine(String level, String tag, String message) {
		// Lines already carrying the marker are skipped, so printed output that shows up in logcat
		// is not echoed again.
		if (message.indexOf("XXX") < 0) {
			System.out.println("TAG: " + tag + " TEXT: " + message + " XXX");
		}
	}

	@Override
	public void onEnd() {
	}

}
