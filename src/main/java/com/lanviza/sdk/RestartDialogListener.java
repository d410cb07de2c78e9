package com.lanviza.sdk;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanviza.sdk.util.Closer;

class RestartDialogListener implements DialogInterface.OnClickListener {

	final LanviZa fairy;

	RestartDialogListener(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Close and clear the dialog so a later shake can show a new one.
		Closer.close(fairy.shakeDialog);
		fairy.shakeDialog = null;
		// FeedbackPrompt resets dontShowAgainChecked to false before showing the dialog. Only when it is
		// true here is feedback marked pending and the overlay hidden.
		if (fairy.dontShowAgainChecked) {
			fairy.feedbackPending = true;
			Activity activity = fairy.getCurrentActivity();
			if (activity != null) {
				fairy.hideOverlay(activity, fairy.feedbackPending);
			}
		}
	}

}
