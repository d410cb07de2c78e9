package com.velronor.activetextbook.reader.interfaces.listeners;

import android.support.v4.app.DialogFragment;

/**
 * Passes the support DialogFragment rather than BaseDialog, unlike TwoButtonDialogListener.
 */
public interface WebViewDialogListener{
	
	/**
	 * Executes the callback of the negative button.
	 * 
	 * @param sender
	 *            the sender
	 */
	public void onWebViewNegativeBtnClick(DialogFragment sender);
	
	/**
	 * Executes the callback of the positive button.
	 * 
	 * @param sender
	 *            the sender
	 */
	public void onWebViewPositiveBtnClick(DialogFragment sender);
}
