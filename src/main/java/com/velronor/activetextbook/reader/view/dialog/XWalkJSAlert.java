package com.velronor.activetextbook.reader.view.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.velronor.activetextbook.reader.ReaderManager;

import java.lang.ref.WeakReference;

import org.xwalk.core.internal.XWalkJavascriptResultInternal;

/**
 * Dialog use for XWalkJSAlert. Don't use when catch event from XWalkView 
 * (use onDismiss instead)
 * 
 *
 */
public class XWalkJSAlert extends WebViewJSAlert {
	/**
	 * Kept apart from the inherited mResult because the XWalk result has a different type. It is
	 * held weakly as well.
	 */
	protected WeakReference<XWalkJavascriptResultInternal> mXWalkJsResult = null;
	
	/**
	 * Create a new WarningDialog (pop-up type)
	 * @param titleResId
	 * @param messageResId
	 */
	public static WebViewJSAlert newInstance(int titleResId, int messageResId) {
		return newInstanceFromResIds(titleResId, messageResId);
	}

	public static WebViewJSAlert newInstance(String title, String message) {
		return newInstanceFromStrings(title, message);
	}

	public static XWalkJSAlert newInstanceFromStrings(String title, String message) {
		XWalkJSAlert dialog = new XWalkJSAlert();
		Bundle argments = new Bundle(2);
		argments.putString(DIALOG_title_string_KEY, title);
		argments.putString(DIALOG_message_string_KEY, message);
		dialog.setArguments(argments);
		return dialog;
	}
	
	/**
	 * Create a new WarningDialog (pop-up type)
	 * @param titleResId
	 * @param messageResId
	 */
	public static XWalkJSAlert newInstanceFromResIds(int titleResId, int messageResId) {
		String title = null;
		if (titleResId != 0) {
			title = ReaderManager.getResString(titleResId);
		}

		String message = null;
		if (messageResId != 0) {
			message = ReaderManager.getResString(messageResId);
		}
		return XWalkJSAlert.newInstanceFromStrings(title, message);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// user hit OK or Cancel
		Log.d("WarningDialog", "onDismiss()");
		// The XWalk result is confirmed before super.onDismiss, so the page resumes before the
		// activity is notified.
		if(mXWalkJsResult != null && mXWalkJsResult.get() != null) {
        	this.mXWalkJsResult.get().confirm();
        }
		// Notify the activity that the dialog has dismissed
        super.onDismiss(dialog);
	}
	
	/**
	 * This is an overload, not an override: passing a JsResult still reaches the parent's
	 * setJSResult.
	 */
	public void setJSResult(XWalkJavascriptResultInternal jsResult) {
		this.mXWalkJsResult = new WeakReference<XWalkJavascriptResultInternal>(jsResult);
	}

}
