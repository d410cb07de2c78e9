package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * The Interface DownloadProgressListener.
 * 
 */
public interface DownloadProgressListener{
	
	/**
	 * Download progress.
	 * 
	 * @param bookId
	 * @param bookName
	 * @param savefile
	 * @param lastItemModified
	 * @param storeBookTitleId
	 * @param encryptVersion
	 */
	public void onDownloadProgress(String bookId, String bookName, String savefile, int lastItemModified,
			String storeBookTitleId, long encryptVersion);
	
	/**
	 * Start download book.
	 * 
	 * @param bookId
	 * @param bookName
	 * @param savefile
	 * @param lastItemModified
	 * @param storeBookTitleId
	 * @param encryptVersion
	 */
	public void onDownloadStart(String bookId, String bookName, String savefile, int lastItemModified,
			String storeBookTitleId, long encryptVersion);
	
}
