/*
 * Shows a full-screen feedback form, built in code, with a title, a text box and Cancel and Send
 * buttons. Its buttons and dialogs are wired to small listener classes that share this activity's
 * package-visible progressDialog and cancelDialogListener fields. SendClickListener creates the
 * progress dialog and posts the text, and FeedbackSentCallback closes it when the request ends.
 * The cancel listeners finish the activity. Lifecycle, touch and key events are reported to
 * LanviZa before the platform handles them.
 */
package com.lanviza.sdk.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.sdk.LanviZa;

public class ProvideFeedbackActivity extends Activity {

	/**
	 * Created once with the activity and reused for every click and dialog it serves.
	 */
	private View.OnClickListener cancelListener = new CancelClickListener(this);
	private DialogInterface.OnDismissListener dismissListener = new DismissListener(this);
	private View.OnClickListener sendListener = new SendClickListener(this);
	DialogInterface.OnCancelListener cancelDialogListener = new CancelDialogListener(this);
	/**
	 * Null until a send starts; FeedbackSentCallback clears it when the request finishes.
	 */
	ProgressDialog progressDialog;
	/**
	 * Static, so it tracks whether an instance of this activity is between onResume and onPause,
	 * not one particular instance.
	 */
	public static boolean visible = false;

	@Override
	public void onBackPressed() {
		LanviZa.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		// LanviZa is notified before super here, in onPause and in onCreate, and before dispatch
		// in the event overrides, so it sees each event first.
		LanviZa.onActivityResumed(this);
		super.onResume();
		visible = true;
	}

	@Override
	protected void onPause() {
		LanviZa.onActivityPaused(this);
		super.onPause();
		visible = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		LanviZa.onDispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LanviZa.onDispatchKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LanviZa.onActivityCreated(this);
		super.onCreate(savedInstanceState);

		progressDialog = null;

		// Window features must be requested before the setContentView call at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ADJUST_RESIZE shrinks the layout when the keyboard opens, so the button bar pinned to
		// the bottom stays visible above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.BLACK);
		layout.setPadding(4, 4, 4, 4);

		TextView textView = new TextView(this);

		// Ids 1000 and 1001 let the RelativeLayout rules below place the text box between the
		// title and the buttons.
		textView.setId(1000);
		textView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText("Submit Feedback Form");

		textView.setPadding(0, 0, 0, 4);
		textView.setTextColor(Color.WHITE);
		layout.addView(textView);

		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setId(1001);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button cancelButton = new Button(this);
		// Both buttons have a weight of 1, so they split the bar's width evenly.
		cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(cancelListener);
		buttonLayout.addView(cancelButton);

		Button sendButton = new Button(this);
		sendButton.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		sendButton.setText("Send");
		sendButton.setOnClickListener(sendListener);
		buttonLayout.addView(sendButton);

		layout.addView(buttonLayout);

		RelativeLayout.LayoutParams editTextLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// With both BELOW and ABOVE set, the box stretches to fill the whole gap between the title
		// and the button bar, despite WRAP_CONTENT.
		editTextLayoutParams.addRule(RelativeLayout.BELOW, textView.getId());
		editTextLayoutParams.addRule(RelativeLayout.ABOVE, buttonLayout.getId());

		EditText editText = new EditText(this);
		editText.setLayoutParams(editTextLayoutParams);
		editText.setTextSize(12);
		// Gravity.TOP keeps the typed text at the top of the stretched box instead of centred
		// vertically.
		editText.setGravity(Gravity.TOP);
		editText.setHint("Please provide feedback here..");
		editText.setPadding(16, 16, 16, 16);
		editText.setText("");
		// SendClickListener reads the feedback with findViewById(1002), so this id must stay in
		// step with it.
		editText.setId(1002);
		editText.setTextColor(Color.BLACK);
		editText.setBackgroundColor(Color.WHITE);
		layout.addView(editText);

		setContentView(layout);
	}
}
