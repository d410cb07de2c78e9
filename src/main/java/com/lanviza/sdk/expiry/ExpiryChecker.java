/*
 * check compares the clock with expiresAt and always ends by throwing; once the build has expired,
 * it first starts WelcomeActivity with this checker as a serializable extra. handle then shows a
 * dialog that cannot be cancelled and whose one button ends the process, and passes the dialog to
 * LanviZa.onShow.
 */
package com.lanviza.sdk.expiry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.activities.WelcomeActivity;

import java.io.Serializable;
import java.util.Date;

/**
 * The expiry date the collector gave for this build at session start. check never returns normally:
 * before the build expires it throws, and once it has expired it opens the expiry screen
 * (WelcomeActivity with this checker under "expire") over the app's screen in front and throws as
 * well, so LanviZa keeps checking and covers again any screen of the app that comes in front of it.
 */
public class ExpiryChecker implements Serializable {

	/**
	 * Needed because the checker travels inside an Intent extra.
	 */
	private static final long serialVersionUID = 1L;

	/** Expiry time in ms since the epoch. */
	private final long expiresAt;

	public ExpiryChecker(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public void check(Activity activity) {
		// A time exactly equal to expiresAt already counts as expired.
		if (System.currentTimeMillis() < expiresAt) {
			throw new IllegalStateException("Build valid until " + new Date(expiresAt));
		}
		Intent intent = new Intent(activity, WelcomeActivity.class);
		intent.putExtra("expire", this);
		activity.startActivity(intent);
		throw new IllegalStateException("Build expired on " + new Date(expiresAt));
	}

	/**
	 * Shows the expiry screen. Its only way out closes the app.
	 */
	public void handle(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Build expired");
		builder.setMessage("This build expired on " + new Date(expiresAt) + ". Please ask the developer for a new one.");
		// Back presses and taps outside the dialog do nothing, so Exit is the only way to dismiss
		// it.
		builder.setCancelable(false);
		builder.setPositiveButton("Exit", new ExitListener());
		AlertDialog dialog = builder.create();
		dialog.show();
		LanviZa.onShow(dialog);
	}

	private static class ExitListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Ends the whole process at once with status 0.
			System.exit(0);
		}
	}

}
