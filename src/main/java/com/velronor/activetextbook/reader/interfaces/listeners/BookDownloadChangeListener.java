package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.model.library.BookStatus;

/**
 * Extends BookRemoveBookListener, so every download listener must also handle onRemoveBook. Status,
 * progress and removal are keyed by bookId.
 */
public interface BookDownloadChangeListener extends BookRemoveBookListener{
	
	/**
	 * Method to handle events when status of book was changed
	 * 
	 * @param bookId
	 * @param bookStatus
	 */
	public void onBookStatusChanged(String bookId, BookStatus bookStatus);
	
	/**
	 * Method to handle events when download progress of a book was changed
	 * 
	 * @param bookId
	 * @param itemObjectId
	 * @param itemType
	 * @param downloadedSize
	 * @param totalSize
	 */
	public void onBookProgress(String bookId, String itemObjectId, int itemType, long downloadedSize, long totalSize);
	
	/**
	 * Method to add one book to download
	 * 
	 * @param bookId
	 */
	public void onAddOneBookToDownload(String bookId);
}
