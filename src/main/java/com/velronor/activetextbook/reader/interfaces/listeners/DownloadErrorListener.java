package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * The error code is a long, and retryTime reports the retry count for this download.
 */
public interface DownloadErrorListener{
	
	/**
	 * Error when we try to download a book
	 * 
	 * @param bookId
	 * @param bookName
	 * @param savefilePath
	 * @param errorType
	 * @param errorDesc
	 * @param code
	 * @param retryTime
	 * @param server
	 */
	public void onDownloadError(String bookId, String bookName, String savefilePath, int errorType, String errorDesc,
			long code, int retryTime, String server);
}
