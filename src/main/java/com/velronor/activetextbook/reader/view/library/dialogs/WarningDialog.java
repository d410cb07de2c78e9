package com.velronor.activetextbook.reader.view.library.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.interfaces.listeners.DialogDismissListener;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;

import java.lang.ref.WeakReference;

/**
 * Warning pop-up with a title, a message and one OK button. On dismiss it tells the host
 * activity, which must implement DialogDismissListener.
 */
public class WarningDialog extends BaseDialog {

	protected transient WeakReference<DialogDismissListener> mDismissListener;

	/**
	 * Create a new WarningDialog (pop-up type)
	 * 
	 * @param title
	 * @param message
	 */
	public static WarningDialog newInstance(String title, String message) {
		WarningDialog dialog = new WarningDialog();
		Bundle argments = new Bundle(2);
		argments.putString(DIALOG_title_string_KEY, title);
		argments.putString(DIALOG_message_string_KEY, message);
		dialog.setArguments(argments);
		return dialog;
	}

	/**
	 * Create a new WarningDialog (pop-up type) from string resource ids; 0 means no text.
	 * 
	 * @param titleResId
	 * @param messageResId
	 */
	public static WarningDialog newInstance(int titleResId, int messageResId) {
		String title = null;
		if (titleResId != 0) {
			title = ReaderManager.getResString(titleResId);
		}

		String message = null;
		if (messageResId != 0) {
			message = ReaderManager.getResString(messageResId);
		}
		return newInstance(title, message);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			DialogDismissListener listener = (DialogDismissListener) activity;
			mDismissListener = new WeakReference<DialogDismissListener>(listener);
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement DialogDismissListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (mTitle != null) {
			builder.setTitle(mTitle);
		}

		builder.setMessage(mMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("WarningDialog", "onDismiss()");
		super.onDismiss(dialog);
		// Notify the activity that the dialog has dismissed
		if (mDismissListener != null) {
			DialogDismissListener listener = mDismissListener.get();
			mDismissListener.clear();
			if (listener != null) {
				listener.onDialogDismiss(WarningDialog.this);
			}
		}
	}
}
