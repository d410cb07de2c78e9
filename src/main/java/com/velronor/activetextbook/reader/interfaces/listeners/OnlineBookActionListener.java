package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * Actions on one book, given by its id.
 */
public interface OnlineBookActionListener{
	
	/**
	 * Method to open book
	 * 
	 * @param bookId
	 */
	public void openLocalBook(String bookId);
	
	/**
	 * Method to download book
	 * 
	 * @param bookId
	 * @param isPreview
	 */
	public void downloadBook(String bookId, boolean isPreview);
	
}
