package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.model.library.BookStatus;

/**
 * Status changes here are keyed by groupId, not by the bookId that BookDownloadChangeListener
 * uses.
 */
public interface BookStatusChangeListener{
	
	/**
	 * Method to handle events when status of book was changed
	 * 
	 * @param groupId
	 * @param bookStatus
	 */
	public void onBookStatusChanged(String groupId, BookStatus bookStatus);
}
