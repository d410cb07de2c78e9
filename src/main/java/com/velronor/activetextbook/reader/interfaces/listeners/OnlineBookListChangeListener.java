/*
 * Reports online books added to or removed from a list by index.
 */
package com.velronor.activetextbook.reader.interfaces.listeners;

public interface OnlineBookListChangeListener{
	
	public void onAddOnlineBook(int bookIndex);
	
	public void onRemoveOnlineBook(int bookIndex);
	
}
