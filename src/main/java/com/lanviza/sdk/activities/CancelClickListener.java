/*
 * Handles the Cancel button of ProvideFeedbackActivity: it logs the cancellation message and
 * finishes the activity without sending anything.
 */
package com.lanviza.sdk.activities;

import android.util.Log;
import android.view.View;

import com.lanviza.sdk.Strings;

class CancelClickListener implements View.OnClickListener {

	private final ProvideFeedbackActivity activity;

	CancelClickListener(ProvideFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Log.d("TESTFAIRYSDK", Strings.FEEDBACK_CANCELLED_MESSAGE);
		activity.finish();
	}

}
