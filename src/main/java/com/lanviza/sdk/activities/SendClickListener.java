/*
 * Sends the feedback text when Send is tapped. It hides the keyboard and shows a cancelable
 * progress dialog stored on the activity. It then posts the text, with the session token and
 * timestamp from the activity's launch extras, through ApiClient. FeedbackSentCallback later
 * closes the dialog and confirms, while cancelling the dialog finishes the activity.
 */
package com.lanviza.sdk.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanviza.sdk.Strings;
import com.lanviza.sdk.http.RequestParams;
import com.lanviza.sdk.network.ApiClient;
import com.lanviza.sdk.LanviZa;

class SendClickListener implements View.OnClickListener {

	private final ProvideFeedbackActivity activity;

	SendClickListener(ProvideFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		EditText editText;

		hideKeyboard();

		// Stored on the activity so that FeedbackSentCallback.onFinish can find and dismiss it.
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setIndeterminate(true);
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		activity.progressDialog.setTitle("Sending Feedback..");
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A null number format hides the numeric count beside the bar.
		activity.progressDialog.setProgressNumberFormat(null);
		activity.progressDialog.setOnCancelListener(activity.cancelDialogListener);
		activity.progressDialog.setCancelable(true);
		activity.progressDialog.show();
		LanviZa.onShow(activity.progressDialog);

		editText = (EditText) activity.findViewById(1002);
		String feedback = editText.getText().toString();

		// The extras must carry the session token and the timestamp; getExtras() is dereferenced
		// without a null check.
		Bundle extras = activity.getIntent().getExtras();

		RequestParams rp = new RequestParams();
		rp.put("sessionToken", extras.getString(Strings.SESSION_TOKEN_KEY));
		rp.put("text", feedback);
		// The timestamp is stored as a float and sent as its decimal string; for example, 12.5f
		// becomes "12.5".
		rp.put("timestamp", String.valueOf(extras.getFloat(Strings.TIMESTAMP_KEY)));

		ApiClient client = new ApiClient(LanviZa.getInstance().getSessionAsset().getServerEndpoint());
		client.sendFeedback(rp, new FeedbackSentCallback(activity));
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any failure is swallowed, so sending goes ahead even when the keyboard cannot be
			// hidden.
			imm.hideSoftInputFromWindow(activity.findViewById(1002).getWindowToken(), 0);
		} catch (Exception e) {
			// ignore
		}
	}

}
