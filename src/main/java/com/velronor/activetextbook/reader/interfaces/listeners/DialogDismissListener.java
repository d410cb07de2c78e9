package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.view.dialog.BaseDialog;

/**
 * Defines a base dialog interface.
 * 
 */
public interface DialogDismissListener{

	/**
	 * Executes when the dialog is dismissed.
	 * 
	 * @param sender
	 *            the sender
	 */
	public void onDialogDismiss(BaseDialog sender);
}
