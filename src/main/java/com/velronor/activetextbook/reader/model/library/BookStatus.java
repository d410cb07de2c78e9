package com.velronor.activetextbook.reader.model.library;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;

/**
 * this class will be keeping status of the processing downloading book in the library
 *
 */
public enum BookStatus {
	NOT_START,
	/* 
	 * This status will set when the User has successful request book file but the book is still on the processing on the Web Service Server. 
	 * */
	SERVER_PROCESS,
	/*
	 * This status will set when the User has successful request book file and after the book was processed on the Web Service Server. 
	 * So the book's Url is ready for download(downloading url).
	 */
	START_DOWNLOADING,
	DOWNLOADING,
	/* Indicate that App is downloading Media files */
	DOWNLOADING_MEDIA,
	/*
	 * This status indicate that App is processing the downloaded book.
	 */
	PROCESSING,
	/*
	 * This status indicates that this book was done.
	 */
	DONE,
	PAUSED,
	FAILED,
	INQUEUE,
	/*
	 * Indicate that Book has new version on the Server. (Need to delete old version if App have)
	 */
	DELETE_OLD;
	
	/**
	 * Returns null, not NOT_START, for null or unmatched input. Matching uses the constant name,
	 * not toString's display text, which statuses share and the app's language changes.
	 */
	public static BookStatus parse(String val) {
		if (val != null) {
			for (BookStatus m : values()) {
				if (m.name().equalsIgnoreCase(val)) {
					return m;
				}
			}
			return null;
		}
		return null;
	}
	
	// Obtain the Book Status for the specified ordinal, NOT_START if none matches
	//
	public static BookStatus parse(int val) {
		// An ordinal that matches no constant, e.g. 42, falls back to NOT_START. Reordering the
		// constants changes what each integer maps to.
		BookStatus st = NOT_START;
		for (BookStatus type : values()) {
			if (type.ordinal() == val) {
				st = type;
				break;
			}
		}
		return st;
	}
	
	// add string representation for specified book status
	//
	public static String toString(BookStatus type) {
		String value = null;
		switch (type) {
			// NOT_START and INQUEUE share the queued text. START_DOWNLOADING and DOWNLOADING share
			// the downloading text, so the display text alone cannot tell them apart.
			case NOT_START:
			case INQUEUE:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_in_queue);
				break;
			case SERVER_PROCESS:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_server_processing);
				break;
			case START_DOWNLOADING:
			case DOWNLOADING:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_downloading);
				break;
			case DOWNLOADING_MEDIA:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_downloading_media);
				break;
			case PROCESSING:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_processing);
				break;
			case DONE:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_completed);
				break;
			case PAUSED:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_paused);
				break;
			case FAILED:
				value = ReaderManager.getInstance().getStringRes(R.string.download_status_failed);
				break;
			case DELETE_OLD:
				String delstr = ReaderManager.getInstance().getStringRes(R.string.download_status_server_processing);
			default:
				value = "";
				break;
		}
		
		return value;
	}
	
	@Override
	public String toString() {
		String str = toString(this);
		
		// Only a null resource lookup reaches the constant name. DELETE_OLD yields an empty string
		// instead.
		if (str == null) {
			return super.toString();
		}
		else {
			return str;
		}
	}
	
}
