/*
 * Prompts for a user name and password in an alert dialog with only a positive button. When that
 * button is pressed and a listener is still held, the trimmed field texts are copied into fields
 * and the listener's positive callback runs. The caller therefore reads the credentials through
 * getUserString and getPassString inside that callback.
 */
package com.velronor.activetextbook.reader.view.library.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.view.dialog.TwoButtonBaseDialog;

public class WebAuthDialog extends TwoButtonBaseDialog {
	protected EditText mUserName = null, mPassword = null;
	protected String mNameStr = null, mPassStr = null;

	/**
	 * Stores the id and title in the fragment arguments, which are kept when the system re-creates
	 * the fragment.
	 */
	public static final WebAuthDialog newInstance(int id, String title) {
		WebAuthDialog dialog = new WebAuthDialog();

		Bundle bdl = new Bundle(2);
		bdl.putInt("dialog_id", id);
		bdl.putString("dialog_title_string", title);

		dialog.setArguments(bdl);
		return dialog;
	}

	/**
	 * Fixes the button set to a single positive button; onCreateDialog checks only
	 * mHasPositiveBtn.
	 */
	public WebAuthDialog() {
		mHasPositiveBtn = true;
		mHasNegativeBtn = false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.web_auth, null);

		// Pass null as the parent view because its going in the dialog layout
		builder.setView(root);

		mUserName = (EditText) root.findViewById(R.id.user_name);
		mPassword = (EditText) root.findViewById(R.id.password_box);

		builder.setTitle(mTitle);

		if (mHasPositiveBtn) {
			builder.setPositiveButton(mPositiveTextResId,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// User clicked positive button
							if (mListener != null && mListener.get() != null) {
								// Text is captured only here, so both getters return null until
								// the button has been pressed while a listener is held.
								mNameStr = mUserName.getText().toString().trim();
								mPassStr = mPassword.getText().toString().trim();
								
								((TwoButtonDialogListener) mListener.get()).onPositiveBtnClick(
										WebAuthDialog.this);
							}
						}
					});
		}

		return builder.create();
	}

	public String getUserString() {
		return mNameStr;
	}

	public String getPassString() {
		return mPassStr;
	}

}
