/*
 * Finishes ProvideFeedbackActivity whenever the dialog it is attached to is dismissed, whatever
 * the reason.
 */
package com.lanviza.sdk.activities;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {

	private final ProvideFeedbackActivity activity;

	DismissListener(ProvideFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.finish();
	}

}
