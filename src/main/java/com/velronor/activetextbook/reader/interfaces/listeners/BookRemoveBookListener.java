package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.user.User;

/**
 * Base of BookDownloadChangeListener, so a removal is also delivered to every download change
 * listener.
 */
public interface BookRemoveBookListener{
	
	/**
	 * Method to handle events when a book is deleted
	 * 
	 * @param user
	 * @param bookId
	 */
	public void onRemoveBook(User user, String bookId);
	
}
