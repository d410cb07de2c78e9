/*
 * Both factories build a throwaway WebViewJSAlert only to take its arguments bundle, then set that
 * bundle on a new WarningDialog. The dialog shown has this class's type, while its title and
 * message are stored the way WebViewJSAlert stores them.
 */
package com.velronor.activetextbook.reader.view.library.dialogs;

import com.velronor.activetextbook.reader.view.dialog.WebViewJSAlert;

/**
 * Warning pop-up with a title, a message and one OK button: the alert dialog without a JS result.
 * On dismiss it tells the host activity, which must implement DialogDismissListener.
 */
public class WarningDialog extends WebViewJSAlert {

	/**
	 * Create a new WarningDialog (pop-up type)
	 */
	public static WarningDialog newInstance(String title, String message) {
		WarningDialog dialog = new WarningDialog();
		dialog.setArguments(WebViewJSAlert.newInstance(title, message).getArguments());
		return dialog;
	}

	/**
	 * Create a new WarningDialog (pop-up type) from string resource ids; 0 means no text.
	 */
	public static WarningDialog newInstance(int titleResId, int messageResId) {
		WarningDialog dialog = new WarningDialog();
		// The same copy as above, with resource ids in place of strings.
		dialog.setArguments(WebViewJSAlert.newInstance(titleResId, messageResId).getArguments());
		return dialog;
	}
}
