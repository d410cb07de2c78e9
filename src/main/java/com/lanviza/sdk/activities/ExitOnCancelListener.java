/*
 * Cancelling the dialog, for example with the back key, ends the entire process through
 * System.exit(0).
 */
package com.lanviza.sdk.activities;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener {

	private final WelcomeActivity activity;

	ExitOnCancelListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		 System.exit(0);
	}

}
