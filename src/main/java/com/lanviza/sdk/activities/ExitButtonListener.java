/*
 * Dialog button handler that ends the whole process with System.exit(0), rather than only
 * finishing the activity.
 */
package com.lanviza.sdk.activities;

import android.content.DialogInterface;

class ExitButtonListener implements DialogInterface.OnClickListener {

	private final WelcomeActivity activity;

	ExitButtonListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.exit(0);
	}

}
