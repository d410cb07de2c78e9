/*
 * Dialog button handler that closes the dialog through Closer and then finishes WelcomeActivity.
 */
package com.lanviza.sdk.activities;

import android.content.DialogInterface;

import com.lanviza.sdk.util.Closer;

class FinishClickListener implements DialogInterface.OnClickListener {

	private final WelcomeActivity activity;

	FinishClickListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Closer.dismiss(dialog);
		activity.finish();
	}

}
