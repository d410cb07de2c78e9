package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.view.dialog.BaseDialog;

/**
 * Defines a listener that either negative or the positive button on the dialog was clicked.
 * 
 */
public interface TwoButtonDialogListener extends DialogDismissListener{
	
	/**
	 * Executes the callback of the negative button.
	 * 
	 * @param sender
	 *            the sender
	 */
	public void onNegativeBtnClick(BaseDialog sender);
	
	/**
	 * Executes the callback of the positive button.
	 * 
	 * @param sender
	 *            the sender
	 */
	public void onPositiveBtnClick(BaseDialog sender);
	
}
