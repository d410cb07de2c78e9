/*
 * Holds what is needed to open one book: fixed user, book and server identifiers, plus a
 * changeable status, name, path, type and flags that start encrypted, with mIsEncryptedAV off and
 * not preview.
 */
package com.velronor.activetextbook.reader.model.library;

public class ReadBookData {

	public final String mUserId;
	public final String mBookId;
	
	public final String mServerUrl;

	public BookStatus mBookStatus;
	
	public String mBookName;
	public String mRootPath;
	
	public String mDocType;
	
	public boolean mIsEncrypted = true;
	
	public boolean mIsEncryptedAV = false;
	
	public boolean mIsPreview = false;
	
	public ReadBookData(String overallServerUrl, String userId, String bookId) {
		mServerUrl = overallServerUrl;
		mUserId = userId;
		mBookId = bookId;
	}
	
}
