package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * Extends DownloadErrorListener, so implementers also receive onDownloadError. Item callbacks
 * carry lastItemModified, but the book-level pause callback does not. DownloadProgressListener
 * takes similar values in a different order (savefile before lastItemModified), so check positions
 * when adapting one to the other.
 */
public interface DownloadListener extends DownloadErrorListener{
	/**
	 * An item was completely downloaded.
	 * 
	 * @param bookId
	 * @param bookName
	 * @param storeBookTitleId
	 * @param lastItemModified
	 * @param savefilePath
	 * @param encryptVersion
	 */
	public void onOneItemDownloadCompleted(String bookId, String bookName, String storeBookTitleId, int lastItemModified,
			String savefilePath, long encryptVersion);
	
	/**
	 * Download progress.
	 * 
	 * @param bookId
	 * @param bookName
	 * @param storeBookTitleId
	 * @param lastItemModified
	 * @param byteCount
	 * @param savefile
	 * @param encryptVersion
	 */
	public void onDownloadProgress(String bookId, String bookName, String storeBookTitleId, int lastItemModified,
			long byteCount, String savefile, long encryptVersion);
	
	/**
	 * Start download item.
	 * 
	 * @param bookId
	 * @param bookName
	 * @param storeBookTitleId
	 * @param lastItemModified
	 * @param savefilePath
	 * @param encryptVersion
	 */
	public void onItemStartDownloading(String bookId, String bookName, String storeBookTitleId, int lastItemModified,
			String savefilePath, long encryptVersion);
	
	/**
	 * Pause download item.
	 * 
	 * @param bookId
	 * @param bookName
	 * @param storeBookTitleId
	 * @param lastItemModified
	 * @param savefilePath
	 * @param encryptVersion
	 */
	public void onPauseItemDownloading(String bookId, String bookName, String storeBookTitleId, int lastItemModified,
			String savefilePath, long encryptVersion);
	
	/**
	 * Pause download book.
	 * 
	 * @param bookId
	 * @param bookName
	 * @param storeBookTitleId
	 * @param savefilePath
	 * @param encryptVersion
	 */
	public void onPauseBookDownloading(String bookId, String bookName, String storeBookTitleId, String savefilePath,
			long encryptVersion);
}
