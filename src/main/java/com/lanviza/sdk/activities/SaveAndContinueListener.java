/*
 * Records that the terms were accepted on WelcomeActivity, closes the dialog, and then lets the
 * activity check accounts and continue; the acceptance is saved before that next step runs.
 */
package com.lanviza.sdk.activities;

import android.content.DialogInterface;

import com.lanviza.sdk.util.Closer;

class SaveAndContinueListener implements DialogInterface.OnClickListener {

	private final WelcomeActivity activity;

	SaveAndContinueListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.markTosAccepted();
		Closer.dismiss(dialog);
		activity.checkAccountsAndStart();
	}

}
