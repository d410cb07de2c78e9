/*
 * Answers a shake by showing a cancelable Yes/No feedback dialog on the current activity, with one
 * checkbox as its body and every listener taken from the shared fairy object. The dialog is kept
 * in fairy.shakeDialog, and further shakes do nothing while that field is non-null. If feedback is
 * already pending or the prompt is disabled for the activity, feedbackPending is set instead of
 * showing anything.
 */
package com.lanviza.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.lanviza.sdk.activities.ProvideFeedbackActivity;

class FeedbackPrompt implements ShakeListener {
	
	final LanviZa fairy;

	FeedbackPrompt(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void onShake() {

		if (fairy.session != null && fairy.shakeDialog == null && fairy.currentActivityRef != null) {

			if(ProvideFeedbackActivity.visible) {
				return;
			}

			Activity activity = fairy.getCurrentActivity();
			if (activity != null) {
				if (!fairy.feedbackPending && !fairy.isFeedbackPromptDisabled(activity)) {

					// Reset before the checkbox is built, so it starts unchecked and the flag the
					// button listeners read matches what the user sees.
					fairy.dontShowAgainChecked = false;

					FrameLayout frame = new FrameLayout(activity);

					CheckBox box = new CheckBox(activity);
					box.setText("Don't show this dialog again");
					box.setChecked(fairy.dontShowAgainChecked);
					box.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));

					box.setOnCheckedChangeListener(fairy.checkChangeListener);

					frame.addView(box);

					Log.d("TESTFAIRYSDK", Strings.feedbackLogMessage);

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(Strings.feedbackTitle);
					builder.setCancelable(true);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setOnCancelListener(fairy.cancelListener);
					builder.setPositiveButton("Yes", fairy.positiveClickListener);
					builder.setNegativeButton("No", fairy.negativeClickListener);

					builder.setView(frame);

					// store it
					fairy.shakeDialog = builder.create();

					fairy.shakeDialog.show();

					fairy.allowResume(fairy.shakeDialog);

				} else {
					fairy.feedbackPending = true;
				}
			}
		}
	}

}
