/*
 * Tracks a feedback send request for ProvideFeedbackActivity. onStart turns on the window's
 * progress indicator, and onFailure records that the request failed. onFinish turns the indicator
 * off and closes the activity's progress dialog. On success it then shows a "Sent!" dialog, which
 * SentDismissTask closes after 2500 ms before finishing the activity.
 */
package com.lanviza.sdk.activities;

import android.app.AlertDialog;
import android.view.Window;

import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.http.ResponseCallback;
import com.lanviza.sdk.util.Closer;

import java.util.Timer;

class FeedbackSentCallback extends ResponseCallback {

	/**
	 * Package-visible so that SentDismissTask can finish the activity.
	 */
	final ProvideFeedbackActivity activity;

	private boolean failed;

	FeedbackSentCallback(ProvideFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset at every start, so the flag describes only the current request.
		failed = false;
		activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
	}

	@Override
	public void onSuccess(String response) {
		super.onSuccess(response);
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		failed = true;
	}

	@Override
	public void onFinish() {
		super.onFinish();
		activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
		// Acts only while progressDialog is still set; it is nulled here, so a second onFinish
		// does nothing.
		if (activity.progressDialog != null) {
			Closer.dismiss(activity.progressDialog);
			activity.progressDialog = null;
			if (failed) {
				// On failure the dialog is closed, but the activity stays open with the typed
				// text.
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("\u2713 Sent!");
			AlertDialog dialog = builder.create();
			if (!activity.isFinishing()) {
				dialog.show();
			}
			LanviZa.onShow(dialog);
			Timer timer = new Timer();
			timer.schedule(new SentDismissTask(this, dialog), 2500);
		}
	}

}
