/*
 * Handles a choice in WelcomeActivity's account list dialog, then always dismisses that dialog.
 */
package com.lanviza.sdk.activities;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.sdk.util.Closer;

import java.util.List;

class EmailSelectListener implements DialogInterface.OnClickListener {

	private final WelcomeActivity activity;

	private final ArrayAdapter adapter;

	private final List emails;

	EmailSelectListener(WelcomeActivity activity, List emails, ArrayAdapter adapter) {
		this.activity = activity;
		this.emails = emails;
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any position at or past emails.size() counts as the add-account entry. For example, with
		// two emails, position 2 opens account settings, while 0 or 1 sends with that adapter
		// item.
		if (which >= emails.size()) {
			activity.openAddAccountSettings();
		} else {
			String email = (String) adapter.getItem(which);
			Log.v("TESTFAIRYSDK", "You have selected email " + email);
			activity.showProgressAndSend(email);
		}
		Closer.dismiss(dialog);
	}

}
