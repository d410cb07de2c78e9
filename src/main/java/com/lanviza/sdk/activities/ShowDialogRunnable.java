/*
 * Shows a prepared dialog when run; unlike ShowDialogIfActiveRunnable, it does not check whether
 * the activity is finishing.
 */
package com.lanviza.sdk.activities;

import android.app.AlertDialog;

class ShowDialogRunnable implements Runnable {

	private final WelcomeActivity activity;
	private final AlertDialog dialog;

	ShowDialogRunnable(WelcomeActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.show();
	}

}
