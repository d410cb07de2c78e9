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
	 * @param errCode
	 *            errCode
	 */
	public void onLocalLibraryItemUpdated(User user, int errCode);
	
	/**
	 * Method to check type of online library item have been updated
	 * 
	 * @param user
	 * @param errCode
	 * @param errMsg
	 * @param listType
	 * @param isLoadFromDB
	 */
	public void onOnlineLibraryItemUpdated(User user, int errCode, String errMsg,
			User.BookListType listType, boolean isLoadFromDB);
	
}
