package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.user.User;

/**
 * Per-item download events. Items are identified by their book id together with their media id.
 */
public interface ItemDownloadListener{
	/**
	 * Event that will be called at downloading an item
	 * 
	 * @param bookId
	 * @param mediaId
	 * @param currentSize
	 *            : bytes downloaded so far
	 */
	public void onItemProgress(String bookId, int mediaId, long currentSize);
	
	/**
	 * Event that will be called at started to download
	 * 
	 * @param bookId
	 * @param mediaId
	 * @param totalSize
	 *            : size of the item in bytes
	 */
	public void onItemStartDownload(String bookId, int mediaId, int totalSize);
	
	/**
	 * Event that will be called when download item completed
	 * 
	 * @param bookId
	 * @param mediaId
	 * @param totalSize
	 *            : size of the item in bytes
	 */
	public void onItemDownloaded(String bookId, int mediaId, int totalSize);
	
	/**
	 * Event that will be called when the status of an item was changed
	 * 
	 * @param bookId
	 * @param mediaId
	 * @param status
	 */
	public void onItemStatusChanged(String bookId, int mediaId, BookStatus status);
	
	/**
	 * Reports a changed item list for one book of the given user, with the new status data.
	 */
	public void onItemListChanged(User user, String bookId, BookStatusData bookStatusData);
}
