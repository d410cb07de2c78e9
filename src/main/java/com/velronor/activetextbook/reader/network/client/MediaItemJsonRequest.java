package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.user.User;

/**
 * Request data for a book's media item json.
 *
 * mServerUrl: 	server url
 * mUserId:		user id
 * mBookId:		book ID
 * mMediaPath:	local path of the media json inside the book folder
 */

public class MediaItemJsonRequest
{
	public String mServerUrl;
	public String mUserId;
	public String mMediaPath;
	public boolean mIsEncrypt;
	public String mBookId;

	public MediaItemJsonRequest(String serverUrl, String userId, String bookId, String mediaPath, boolean isEncrypt)
	{
		mServerUrl   = serverUrl;
		mUserId      = userId;
		mBookId = bookId;
		String bookFullFolder = User.getBookFullFolderById(serverUrl, userId, bookId);
		// mediaPath is relative to the book folder given by server, user and book id. The stored
		// mMediaPath is the resolved full local path.
		mMediaPath = FileUtil.constructPath(bookFullFolder, mediaPath);
		mIsEncrypt = isEncrypt;
	}
}
