/*
 * Reports a book, given by list index, as purchased or expired.
 */
package com.velronor.activetextbook.reader.interfaces.listeners;

public interface PurchaseBookListChangeListener{
	
	public void onPurchasedBook(int bookIndex);
	
	public void onExpiredBook(int bookIndex);
	
}
