/*
 * Holds the details of one online book in public fields, plus an optional key/value map parsed
 * from the metadata JSON. The price, page count and publisher accessors prefer values from that
 * map. When the map or the key is missing, they fall back to a default or to the plain fields.
 */
package com.velronor.activetextbook.reader.view.library.dialogs;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.OnlineBookData;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;

import java.util.Map;

public class OnlineBookDetailData {
	public String mBookId, mServerUrl, mCoverUrl, mBookTitle, mAuthorName,
			mUserId, mCreatDate, mExpiresAt, mPublisher;
	public ActivityType mType;
	public BookStatus mBookDataStatus, mBookStatus;
	public long mSize, mBookSize, mBookPreviewSize;
	public int mPages;
	public boolean mIsExpired, mIsPurchased, mCanAccess, mCanAccessPreview;
	public AtbConfiguration.SERVER_TYPE mServerType;
	
	/** Book Meta data from server stored in map structure.<Key, Value>*/
	public Map<String, String> mBookMetaData;

	/**
	 * A null or empty string clears the map, so later lookups fall back to the plain fields;
	 * otherwise the map is whatever GsonUtil.readJsonToMap returns for the JSON.
	 */
	public void loadOriginalBookMetaDataString(String bookMetaDataString) {
		if (bookMetaDataString != null && !bookMetaDataString.isEmpty()) {
			mBookMetaData = GsonUtil.readJsonToMap(bookMetaDataString);
		} else {
			mBookMetaData = null;
		}
	}

	/**
	 * Returns the metadata price string as stored, or "0" when there is no map, the map is empty
	 * or the price key is absent.
	 */
	public String getPrice() {
		if (mBookMetaData != null && !mBookMetaData.isEmpty()
				&& mBookMetaData.containsKey(OnlineBookData.metaPrice)) {
			return mBookMetaData.get(OnlineBookData.metaPrice);
		}

		return "0";
	}

	/**
	 * A non-empty metadata value overrides mPages: "320" gives 320, while a value that is not a
	 * whole number makes Integer.parseInt throw NumberFormatException.
	 */
	public int getPages() {
		int pageNum = mPages;
		if (mBookMetaData != null 
				&& mBookMetaData.containsKey(OnlineBookData.metaPages)) {
			String pageStr = mBookMetaData.get(OnlineBookData.metaPages);
			if (pageStr != null && !pageStr.isEmpty()) {
				pageNum = Integer.parseInt(pageStr);
			}
		}
		
		return pageNum;
	}
	
	/**
	 * A null or empty metadata value keeps mPublisher instead of blanking it.
	 */
	public String getPublisher() {
		String publisher = mPublisher;
		if (mBookMetaData != null 
				&& mBookMetaData.containsKey(OnlineBookData.metaPublisher)) {
			String publisherName = mBookMetaData.get(OnlineBookData.metaPublisher);
			if (publisherName != null && !publisherName.isEmpty()) {
				publisher = publisherName;
			}
		}
		
		return publisher;
	}
}
