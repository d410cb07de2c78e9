package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.user.User;

/**
 * Per-item download events. Items are identified by itemObjectId together with itemType; playIndex
 * is reported on start and completion only.
 */
public interface ItemDownloadListener{
	/**
	 * Event that will be called at downloading an item
	 * 
	 * @param downloadItem
	 *            : is the item that being downloaded
	 * @param progress
	 *            : the progress of download
	 * @param reallySize
	 *            : really size of download
	 */
	public void onItemProgress(String downloadItem, int progress, long reallySize);
	
	/**
	 * Event that will be called at started to download
	 * 
	 * @param itemObjectId
	 *            : item is being downloaded
	 * @param playIndex
	 * @param itemType
	 */
	public void onItemStartDownload(String itemObjectId, int playIndex, int itemType);
	
	/**
	 * Event that will be called when download item completed
	 * 
	 * @param itemObjectId
	 *            : item is downloaded completed
	 * @param playIndex
	 * @param itemType
	 */
	public void onItemDownloaded(String itemObjectId, int playIndex, int itemType);
	
	/**
	 * Event that will be called when the status of an item was changed
	 * 
	 * @param itemObjectId
	 * @param itemType
	 * @param status
	 */
	public void onItemStatusChanged(String itemObjectId, int itemType, BookStatus status);
	
	/**
	 * Reports a changed item list for one book of the given user, with the new status data.
	 */
	public void onItemListChanged(User user, String bookId, BookStatusData bookStatusData);
}
