package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.user.User;

/**
 * The listener interface for receiving library update events.
 */
public interface LibraryUpdateListener{
	
	/**
	 * On local library item updated.
	 * 
	 * @param user
	 *            user
	 * @param position
	 *            position
	 */
	public void onLocalLibraryItemUpdated(User user, int position);
	
	/**
	 * Method to check type of online library item have been updated
	 * 
	 * @param user
	 * @param bookIndex
	 * @param bookGroupId
	 * @param bookListType
	 * @param isBookSupported
	 */
	public void onOnlineLibraryItemUpdated(User user, int bookIndex, String bookGroupId,
			User.BookListType bookListType, boolean isBookSupported);
	
}
