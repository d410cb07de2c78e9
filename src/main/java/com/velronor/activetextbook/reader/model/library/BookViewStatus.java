/*
 * Records the last viewed page and bookmark; the page starts at -1.
 */
package com.velronor.activetextbook.reader.model.library;

public class BookViewStatus {

	public int mLastViewedPage = -1;
	public String mLastViewedBookmark = null;
}
