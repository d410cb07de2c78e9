package com.velronor.activetextbook.reader.model.library;

/**
 * This class store Book Information: book's title and book's size
 */
public class BookDataInfo {
	/**
	 * Plain holder; mTitle starts null and mSize starts at 0.
	 */
	public String mTitle;
	public long mSize;
}
