package com.velronor.activetextbook.reader.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.interfaces.listeners.DialogDismissListener;

import java.lang.ref.WeakReference;

/**
 * Dialog use for AlertDialog of Android (use for WebView)
 * In XWalkJSAlert, we use other dialog.
 *
 */
public class WebViewJSAlert extends BaseDialog {
	
	/**
	 * Transient fields are not carried over. After recreation, onAttach rebuilds the dismiss
	 * listener, but mResult stays null until setJSResult is called again.
	 */
	protected transient WeakReference<DialogDismissListener> mDismissListener; 

	protected transient WeakReference<JsResult> mResult = null;
	
	/**
	 * Create a new WarningDialog (pop-up type)
	 * 
	 * @param title
	 * @param message
	 */
	public static WebViewJSAlert newInstance(String title, String message) {
		WebViewJSAlert dialog = new WebViewJSAlert();
		Bundle argments = new Bundle(2);
		argments.putString(DIALOG_title_string_KEY, title);
		argments.putString(DIALOG_message_string_KEY, message);
		dialog.setArguments(argments);
		return dialog;
	}

	/**
	 * Create a new dialog (pop-up type) from string resource ids
	 * 
	 * @param titleResId
	 * @param messageResId
	 */
	public static WebViewJSAlert newInstance(int titleResId, int messageResId) {
		// An id of 0 means no string. A null title makes onCreateDialog skip setTitle.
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
			// The host activity must implement DialogDismissListener. A failed cast is rethrown
			// with a clearer message.
			DialogDismissListener listener = (DialogDismissListener) activity;
			mDismissListener = new WeakReference<DialogDismissListener>(listener);
		} catch (final ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement DialogDismissListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// set title
		if (mTitle != null) {
			builder.setTitle(mTitle);
		}

		builder.setMessage(mMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// user hit OK or Cancel
		Log.d("WarningDialog", "onDismiss()");
		super.onDismiss(dialog);
		// Notify the activity that the dialog has dismissed
		DialogDismissListener listener = mDismissListener.get();
		if (mDismissListener != null) {
			mDismissListener.clear();
			// The JS result is confirmed on every dismissal, whether by OK, back or an outside
			// touch, so the page's alert call returns.
			if(mResult != null && mResult.get() != null) {
	        	mResult.get().confirm();
	        }
	        if (listener != null) {
	            listener.onDialogDismiss(WebViewJSAlert.this);
	        }
		}
	}
	
	/**
	 * Held weakly, so the dialog does not keep the result alive.
	 */
	public void setJSResult(JsResult jsResult) {
		this.mResult= new WeakReference<JsResult>(jsResult);
	}

}
