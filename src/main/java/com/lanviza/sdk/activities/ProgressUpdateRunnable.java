/*
 * Applies one download progress callback to AutoUpdateActivity's dialog on the UI thread,
 * switching the bar out of indeterminate mode.
 */
package com.lanviza.sdk.activities;

import android.util.Log;

class ProgressUpdateRunnable implements Runnable {

	private final AutoUpdateActivity activity;
	private final int total;
	private final int current;

	ProgressUpdateRunnable(AutoUpdateActivity activity, int total, int current) {
		this.activity = activity;
		this.total = total;
		this.current = current;
	}

	@Override
	public void run() {
		try {
			activity.progressDialog.setIndeterminate(false);
			// Byte counts are shifted right by 10 to get whole kilobytes, matching the dialog's KB
			// format; for example, 2,500,000 bytes gives 2441.
			activity.progressDialog.setMax(total >> 10);
			activity.progressDialog.setProgress(current >> 10);
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "Exception", e);
		}
	}

}
