/*
 * Timer task scheduled by FeedbackSentCallback; when it runs, it logs the sent message, closes the
 * "Sent!" dialog and finishes the feedback activity that made the request.
 */
package com.lanviza.sdk.activities;

import android.app.AlertDialog;
import android.util.Log;

import com.lanviza.sdk.Strings;
import com.lanviza.sdk.util.Closer;

import java.util.TimerTask;

class SentDismissTask extends TimerTask {
	final AlertDialog dialog;
	final FeedbackSentCallback owner;

	SentDismissTask(FeedbackSentCallback owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		Log.d("TESTFAIRYSDK", Strings.FEEDBACK_SENT_MESSAGE);
		Closer.dismiss(dialog);
		owner.activity.finish();
	}
}
