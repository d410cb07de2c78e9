package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * Both actions take the book as a String, although the parameter is named index.
 */
public interface OnlineBookActionListener{
	
	/**
	 * Method to open book
	 * 
	 * @param index
	 */
	public void openLocalBook(String index);
	
	/**
	 * Method to download book
	 * 
	 * @param index
	 * @param isLogin
	 */
	public void downloadBook(String index, boolean isLogin);
	
}
