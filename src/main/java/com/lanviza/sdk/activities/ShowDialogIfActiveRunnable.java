/*
 * Shows a prepared WelcomeActivity dialog when run, but skips it if the activity is already
 * finishing by then.
 */
package com.lanviza.sdk.activities;

import android.app.AlertDialog;

class ShowDialogIfActiveRunnable implements Runnable {

	private final WelcomeActivity activity;

	private final AlertDialog dialog;

	ShowDialogIfActiveRunnable(WelcomeActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (activity.isFinishing()) {
			return;
		}
		dialog.show();
	}
}
