/*
 * Groups a book's download status with its total size and its current size.
 */
package com.velronor.activetextbook.reader.model.library;

public class BookItemStatusInfo {
	public BookStatus mStatus;
	public long mSize;
	public long mCurrentSize;
}
