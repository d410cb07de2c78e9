/*
 * Checks the build's expiry on each timer run and moves the check onto the UI thread of the
 * activity in front.
 */
package com.lanviza.sdk;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Runs every second on the recorder timer. With a checker from the collector and an activity in
 * front, it has the activity's UI thread run closeExpiredSession.
 */
class ExpirationCheckTask extends TimerTask {

	final LanviZa fairy;

	ExpirationCheckTask(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void run() {
		// The activity is read once and captured, so the posted runnable uses that same activity
		// even if another one comes to the front in the meantime.
		final Activity activity = fairy.getCurrentActivity();
		if (fairy.expiryChecker != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fairy.closeExpiredSession(activity);
				}
			});
		}
	}

}
