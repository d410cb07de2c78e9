/*
 * Posted by AutoUpdateActivity.installApk to mark the installer step and dismiss the download
 * dialog; any exception, such as one from a null dialog, is only logged.
 */
package com.lanviza.sdk.activities;

import android.util.Log;

class InstallingStatusRunnable implements Runnable {

	private final AutoUpdateActivity activity;

	InstallingStatusRunnable(AutoUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			activity.progressDialog.setMessage("Running installer");
			activity.progressDialog.setIndeterminate(true);
			activity.progressDialog.dismiss();
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "Exception", e);
		}
	}

}
