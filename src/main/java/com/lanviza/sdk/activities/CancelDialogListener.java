/*
 * When the sending progress dialog is cancelled, this dismisses it and finishes the feedback
 * activity, so the reply is no longer awaited.
 */
package com.lanviza.sdk.activities;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnCancelListener {

	private final ProvideFeedbackActivity activity;

	CancelDialogListener(ProvideFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();
	}

}
