package com.velronor.activetextbook.reader.model.library;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.model.BookMediaItem;
import com.velronor.activetextbook.reader.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * This model is used to keep the Download status of the BookMediaItem.
 *
 */
public class BookMediaItemData {
	/* This variable will keep the MediaItem with their information */
	private BookMediaItem mMediaItem;
	/* Keep BookStatus for this file */
	private BookStatus mItemStatus = BookStatus.NOT_START;
	/* Keep the current download size */
	private long mCurrentSize = 0;
	/* Keep the information if this file is encrypted or not */
	private boolean mIsEncrypted = AtbConfiguration.IS_ENCRYPT_MEDIA_FILE;
	/* Keep the path where this file is saved */
	private String mDestPath = null;
	/**
	 * Like mDestPath, computed on the first getter call and cached after that.
	 */
	private String mThumbnailDestPath = null;

	/**
	 * Leaves the item null. Getters that read the media item then throw NullPointerException until
	 * setMediaItem is called.
	 */
	public BookMediaItemData() {
		setMediaItem(null);
	}
	
	public BookMediaItemData(BookMediaItem mediaItem) {
		setMediaItem(mediaItem);
	}
	
	// Getter and Setter
	public BookStatus getItemStatus() {
		return mItemStatus;
	}
	
	/**
	 * Set status for this Book Media Item
	 * @param newItemStatus the new ItemStatus
	 * @return return true if the value was changed, if not then return false
	 */
	public boolean setItemStatus(BookStatus newItemStatus) {
		// Enum constants compare by identity. Setting the current status again changes nothing and
		// returns false.
		if (mItemStatus == newItemStatus) {
			return false;
		} else {
			mItemStatus = newItemStatus;
			return true;
		}
	}
	
	public long getCurrentSize() {
		return mCurrentSize;
	}

	public void setCurrentSize(long currentSize) {
		mCurrentSize = currentSize;
	}

	public boolean isEncrypted() {
		return mIsEncrypted;
	}

	public void setEncrypted(boolean isEncrypted) {
		mIsEncrypted = isEncrypted;
	}

	/**
	 * Caches the first computed path. Later calls ignore their arguments, so another server, user
	 * or book still gets the old path until setDestPath replaces it.
	 */
	public String getDestPath(String serverUrl, String userId, String bookId) {
		if (mDestPath != null) {
			return mDestPath;
		} else {
			mDestPath = User.getMediaFileById(serverUrl, userId, bookId, getMediaItem().url);
			return mDestPath;
		}
	}

	public void setDestPath(String destPath) {
		mDestPath = destPath;
	}
	
	/**
	 * With no thumbnail URL it returns null without caching. Each call then checks the media item
	 * again.
	 */
	public String getThumbnailDestPath(String serverUrl, String userId, String bookId) {
		if (mThumbnailDestPath != null) {
			return mThumbnailDestPath;
		} else if (mMediaItem != null && mMediaItem.thumbnail_url != null) {
			mThumbnailDestPath = User.getMediaFileById(serverUrl, userId, bookId, getMediaItem().thumbnail_url);
			return mThumbnailDestPath;
		} else {
			return null;
		}
	}

	public void setThumbnailDestPath(String destPath) {
		mThumbnailDestPath = destPath;
	}
	
	public int getMediaId() {
		return getMediaItem().id;
	}
	
	public String getFileName() {
		return getMediaItem().file_name;
	}
	
	public String getFileMimeType() {
		return getMediaItem().file_mime_type;
	}

	/**
	 * Declared file size from the media item. Download progress is kept separately in
	 * mCurrentSize.
	 */
	public long getFileIntentSize() {
		return getMediaItem().file_size;
	}
	
	public String getUrl() {
		return getMediaItem().url;
	}

	public String[] getUrls() {
		return getMediaItem().urls;
	}
	
	public String getThumbnailUrl() {
		return getMediaItem().thumbnail_url;
	}
	
	public String getChecksum() {
		return getMediaItem().sha256_checksum;
	}
	
	public int[] getDocIds() {
		return getMediaItem().used_by_document_ids;
	}
	
	public String getDocIdsString() {
		return getMediaItem().getDocIdsString();
	}
	
	public BookMediaItem getMediaItem() {
		return mMediaItem;
	}

	// Factory (Static)
	/**
	 * Return the converted list of the input list. This function convert BookMediaItem list to BookMediaItemData list.  
	 * All properties are set to default value.
	 * @param inList list of the BookMediaItem
	 * @return BookMediaItemData list with default value. Return null if inList is null or empty.
	 */
	public static List<BookMediaItemData> creatListFromMediaItemList(List<BookMediaItem> inList) {
		// Empty input returns null rather than an empty list, so callers must check for null.
		if (inList == null || inList.isEmpty()) {
			return null;
		}
		List<BookMediaItemData> outList = new ArrayList<BookMediaItemData>();
		BookMediaItemData itemData = null;
		for (BookMediaItem mediaItem :inList) {
			// Each entry gets fresh defaults: NOT_START, current size 0, encryption from
			// AtbConfiguration. Null elements are wrapped as they are.
			itemData = new BookMediaItemData(mediaItem);
			outList.add(itemData);
		}
		return outList;
	}
	
	/**
	 * This is utility function
	 * @param mediaItem change MediaItem for this class
	 */
	public void setMediaItem(BookMediaItem mediaItem) {
		// Cached destination and thumbnail paths are not cleared. They keep pointing at the
		// previous item's files.
		mMediaItem = mediaItem;
	}
}
