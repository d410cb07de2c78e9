package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * Reports that downloading a book was refused for lack of permission, together with the message to
 * show.
 */
public interface NoPermissionListener{
	
	/**
	 * Method to handle events when there were an error of no permission download
	 * 
	 * @param bookId
	 * @param message
	 */
	public void onNoPermissionDownload(String bookId, String message);
}
