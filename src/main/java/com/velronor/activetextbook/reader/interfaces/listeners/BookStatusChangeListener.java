package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.model.library.BookStatus;

/**
 * Status changes of a book, keyed by its id.
 */
public interface BookStatusChangeListener{
	
	/**
	 * Method to handle events when status of book was changed
	 * 
	 * @param bookId
	 * @param bookStatus
	 */
	public void onBookStatusChanged(String bookId, BookStatus bookStatus);
}
