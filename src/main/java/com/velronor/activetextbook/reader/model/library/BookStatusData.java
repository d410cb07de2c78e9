/*
 * Tracks the download state of one book for one user on one server. It keeps the book data file's
 * status, progress and size, plus a SparseArray of media items keyed by media id with their
 * statuses and sizes. The media array can be built three ways: from fresh BookMediaItem objects
 * (setNewMediaItemList), from a stored array matched against the local JSON list
 * (setMediaItemList), or from the JSON file alone (loadMediaItemFromJson); setNewMediaItemList,
 * and the two file-based paths once their load succeeds, recompute the total media size. Progress
 * and status callbacks feed getTotalDownloadedSize, status changes can be written through the DB
 * adapter, and createStatusData builds a queued record from the book's download URLs in the DB.
 */
package com.velronor.activetextbook.reader.model.library;

import android.util.Log;
import android.util.SparseArray;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.library.DataBaseException;
import com.velronor.activetextbook.reader.model.BookMediaItem;
import com.velronor.activetextbook.reader.network.client.ServiceCallException;
import com.velronor.activetextbook.reader.resource.util.CollectionConverter;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.services.ActivityToken;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.util.ArrayList;
import java.util.List;

public class BookStatusData
    {
    private final static String LOG_TAG = BookStatusData.class.getSimpleName();

    /**
     * Overall state of the activity; updateItemProgress moves it to DOWNLOADING while the book
     * data arrives and to DOWNLOADING_MEDIA while media arrives.
     */
    private BookStatus mBookStatus = BookStatus.NOT_START;
    /**
     * State of the book data file alone, kept apart from the overall status; setMediaItemStatus
     * routes the book data id here.
     */
    private BookStatus mBookDataStatus = BookStatus.NOT_START;
    private boolean mIsBookDataDownloaded = false;
    private boolean mIsMediaListDownloaded = false;
    /**
     * Starts at 0 and becomes -1 after resetData; a positive value passed to setBookDataSize also
     * marks the book data as downloaded.
     */
    private long mBookDataSize = 0;
    /**
     * The four encryption flags start from AtbConfiguration defaults and are overwritten by
     * createStatusData with the caller's choices.
     */
    private boolean mIsLocalEncrypted = AtbConfiguration.IS_ENCRYPT_UNZIP_BOOK_FILES;
    private boolean mIsEncryptTempFile = AtbConfiguration.IS_ENCRYPT_TEMP_DOWNLOAD_BOOK;
    private boolean mIsEncryptMediaListJson = AtbConfiguration.IS_ENCRYPT_MEDIA_JSON;
    private boolean mIsEncryptAudioVideoFile = AtbConfiguration.IS_ENCRYPT_VIDEO_AUDIO;
    private ActivityType mType = ActivityType.FULL_DOWNLOAD;

    private String mStartDate = null;
    private final String mServerUrl;
    private final String mUserId;
    private final String mBookId;
    /**
     * Path of the media list JSON; loadMediaItemFromJson uses it as a full path, while
     * setMediaItemList joins it onto the book folder.
     */
    private String mLocalMediaItemsFile = null;
    private String mBookRootFolder;
    private String mDestBookPath = null;
    private long mTotalMediaSize = 0;
    /**
     * Sum of intent sizes of media items counted as DONE; getTotalDownloadedSize adds it to the
     * book data bytes.
     */
    private long mTotalMediaDownloadedSize = 0;
    /**
     * Defaults to true until a media list is set or resetData runs.
     */
    private boolean mHasMediaItem = true;
    /**
     * Bytes of the book data received so far; it counts toward the total only until the book data
     * is marked downloaded.
     */
    private long mCurrentItemProgress = 0;

    private long mActualSize=0;
    private String mLocalCover=null;
    private String mBookTitle=null;
    private String mBookAuthor=null;
    private BookViewStatus mViewStatus=new BookViewStatus();

    /**
     * Guards rebuilding, clearing and bulk status resets of mMediaDataArray.
     */
    private final Object mUpdateLock=new Object();

    /**
     * Null until a media list is loaded; keyed by media id, so each id maps to at most one entry.
     */
    SparseArray<BookMediaItemData> mMediaDataArray = null;

    public BookStatusData(String serverUrl, String userId, String bookId) {
        mServerUrl = serverUrl;
        mUserId = userId;
        mBookId = bookId;
        // The root folder is computed here, so the lazy branches in getBookRootAbsoluteFolder only
        // run after it is set to null.
        mBookRootFolder = User.getBookFullFolderById(getServerUrl(), getUserId(), bookId);
    }

    public BookStatus getBookStatus() {
        return mBookStatus;
    }

    /**
     * Wipes download progress but leaves the book and book data statuses, the media array and
     * mTotalMediaSize untouched; resetBookStatus(NOT_START) pairs it with clearArray.
     */
    public void resetData() {
        mBookDataSize = -1;
        mIsBookDataDownloaded = false;
        mIsMediaListDownloaded = false;
        mType = ActivityType.FULL_DOWNLOAD;
        mDestBookPath = null;
        mCurrentItemProgress = 0;
        mHasMediaItem = false;
        mLocalMediaItemsFile = null;
        mTotalMediaDownloadedSize = 0;
    }

    public void setBookStatus(BookStatus mStatus) {
        // Null and unchanged values are ignored, so the field is never set to null through here.
        if (mBookStatus != mStatus && mStatus!=null) {
            mBookStatus = mStatus;
        }
    }

    public void setBookStatus(BookStatus status, boolean saveToDb) throws DataBaseException {
        // The DB is written only on a real change, so repeating a status costs no DB call; if the
        // write throws, the in-memory status is already changed.
        if (mBookStatus != status && status!=null) {
            setBookStatus(status);
            if (saveToDb) {
                ReaderManager.getDBAdapter().updateBookStatus(mServerUrl, mUserId, mBookId, status);
            }
        }
    }
    public void resetBookStatus(BookStatus status) {
        // NOT_START wipes progress and media entries without changing mBookStatus; PAUSED and
        // INQUEUE only rewrite unfinished items; every other status is a no-op.
        switch (status) {
            case NOT_START:
                resetData();
                clearArray();
                break;
            case PAUSED:
            case INQUEUE:
                resetDownloadingMediaItemsStatus(status);
                break;
            default:
                break;
        }
    }

    /**
     * Example: items {3: DONE, 5: DOWNLOADING, 7: FAILED} with PAUSED leave 3 as DONE and set 5
     * and 7 to PAUSED; the book status itself changes only for NOT_START.
     */
    public void resetDownloadingMediaItemsStatus(BookStatus newStatus) {
        synchronized (mUpdateLock) {
            if (mMediaDataArray != null)//still need to check it, we may reset to pause while the media item is empty.
            {
                List<Integer> changeList = new ArrayList<Integer>();
                // mHasMediaItem is recomputed from the current array size, so an emptied array
                // reports no media afterwards.
                mHasMediaItem = (mMediaDataArray.size() > 0);
                for (int index = 0; index < mMediaDataArray.size(); index++) {
                    int key = mMediaDataArray.keyAt(index);
                    BookMediaItemData item = mMediaDataArray.get(key);
                    if (item != null && newStatus != item.getItemStatus() && item.getItemStatus() != BookStatus.DONE) {
                        item.setItemStatus(newStatus);
                        changeList.add(key);
                    }
                }
            }
            if (newStatus == BookStatus.NOT_START) {
                setBookStatus(newStatus);
            }
        }
    }

    public boolean isPreview() {
        return getType() == ActivityType.PREVIEW_DOWNLOAD;
    }

    public boolean isBookDataDownloaded() {
        return mIsBookDataDownloaded;
    }

    public void setIsBookDataDownloaded(boolean mIsBookDataDownloaded) {
        this.mIsBookDataDownloaded = mIsBookDataDownloaded;
    }

    public String getBookId() {
        return mBookId;
    }

    public boolean isBookEncrypted() {
        return mIsLocalEncrypted;
    }

    public void setBookEncrypted(boolean isBookEncrypted) {
        mIsLocalEncrypted = isBookEncrypted;
    }

    public boolean isEncryptTempFile() {
        return mIsEncryptTempFile;
    }

    public void setEncryptTempFile(boolean isEncryptTempFile) {
        mIsEncryptTempFile = isEncryptTempFile;
    }

    public String getStartDownloadDate() {
        return getStartDate();
    }

    public String getLocalMediaItemsFilePath() {
        return mLocalMediaItemsFile;
    }

    public void setLocalMediaItemsFilePath(String mMediaItemsFilePath) {
        mLocalMediaItemsFile = mMediaItemsFilePath;
    }

    public String getBookRootAbsoluteFolder() {
        return mBookRootFolder;
    }

    public void setBookRootAbsoluteFolder(String destFolder) {
        mBookRootFolder = destFolder;
    }

    /**
     * Falls back to the user's own folder lookup when no root is set, and with createDir makes the
     * folder if it is missing.
     */
    public String getBookRootAbsoluteFolder(User user, boolean createDir) {
        if (mBookRootFolder == null) {
            mBookRootFolder = user.getBookFullFolderById(mBookId);
        }
        if (createDir) {
            if (!FileUtil.fileExists(mBookRootFolder)) {
                FileUtil.CreateFolder(mBookRootFolder);
            }
        }
        return mBookRootFolder;
    }

    /**
     * Same as the User overload, but resolves a missing root from the stored server url, user id
     * and book id.
     */
    public String getBookRootAbsoluteFolder(boolean createDir) {
        if (mBookRootFolder == null) {
            mBookRootFolder = User.getBookFullFolderById(getServerUrl(), getUserId(), mBookId);
        }
        if (createDir) {
            if (!FileUtil.fileExists(mBookRootFolder)) {
                FileUtil.CreateFolder(mBookRootFolder);
            }
        }
        return mBookRootFolder;
    }

    public String getDestBookPath() {
        return mDestBookPath;
    }

    public void setDestBookPath(String destpath) {
        mDestBookPath = destpath;
    }

    public long getBookDataSize() {
        return mBookDataSize;
    }


    public void setBookDataSize(long bookSize) {
        // A positive size means the book data is complete, so its in-progress bytes are zeroed;
        // e.g. progress 400 then setBookDataSize(1000) makes the total count 1000, not 1400. Zero
        // or negative values only store the size.
        if (bookSize > 0) {
            mCurrentItemProgress = 0;
            mIsBookDataDownloaded = true;
        }
        mBookDataSize = bookSize;
    }

    public long getTotalMediaSize() {
        return mTotalMediaSize;
    }

    /**
     * Takes an int and widens it, so sizes above the int range cannot be set through here.
     */
    public void setTotalMediaSize(int totalSize) {
        mTotalMediaSize = totalSize;
    }

    public void setNewMediaItemList(List<BookMediaItem> imediaItem) {
        // Totals are zeroed before the branch, so a null or empty list yields zero sizes while any
        // existing array is left as it was.
        mTotalMediaSize = 0;
        mTotalMediaDownloadedSize = 0;
        if (imediaItem == null || imediaItem.isEmpty()) {
            setHasMediaItem(false);
        } else {
            setHasMediaItem(true);
            synchronized (mUpdateLock) {

                // The array is created lazily and cleared, so the new list fully replaces earlier
                // entries; a later item with the same id replaces the earlier one.
                if (mMediaDataArray == null) {
                    mMediaDataArray = new SparseArray<BookMediaItemData>();
                }

                clearArray();
                mTotalMediaSize = 0;
                mTotalMediaDownloadedSize = 0;
                for (BookMediaItem item : imediaItem) {
                    BookMediaItemData data = new BookMediaItemData(item);
                    String targetFile = data.getDestPath(getServerUrl(), getUserId(), mBookId);
                    String targetThumbnail = data.getThumbnailDestPath(getServerUrl(), getUserId(), mBookId);
                    mTotalMediaSize += item.file_size;//calculate update size.
                    mMediaDataArray.put(item.id, data);
                }
            }
        }
    }

    public void  clearArray() {
        synchronized (mUpdateLock) {
            if (mMediaDataArray != null && mMediaDataArray.size() > 0) {
                mMediaDataArray.clear();
            }
        }
    }

    /**
     * Attaches the BookMediaItem details from the local JSON list to each stored entry by matching
     * ids; a null or empty array just marks no media and returns true.
     */
    public boolean setMediaItemList(SparseArray<BookMediaItemData> mediaArray) {
        if (mediaArray == null || mediaArray.size() <= 0) {
            setHasMediaItem(false);
        } else {
            synchronized (mUpdateLock) {
                String path=User.getBookFullFolderById(mServerUrl, mUserId, mBookId);
                String fileName=FileUtil.constructPath(path, mLocalMediaItemsFile);
                ReaderSecurityUtil.CipherType decryptType = mIsEncryptMediaListJson ? ReaderSecurityUtil.CipherType.User : ReaderSecurityUtil.CipherType.NoEncryption;
                Log.d(LOG_TAG, "setMediaItemList() - load item from json file");
                List<BookMediaItem> itemList=AtbUserManager.loadMedisItemFromJson(fileName,decryptType);
                // If the JSON list cannot be read, the current array is cleared and false is
                // returned, leaving the totals as they were.
                if(itemList==null)
                {
                    Log.d(LOG_TAG, "setMediaItemList() - load item from json file failed.");
                    clearArray();
                    return false;
                }

                clearArray();
                setHasMediaItem(true);
                mMediaDataArray = mediaArray;
                mTotalMediaSize = 0;
                mTotalMediaDownloadedSize = 0;

                for (int i = 0; i < mMediaDataArray.size(); i++) {
                    int key = mMediaDataArray.keyAt(i);
                    BookMediaItemData data = mMediaDataArray.get(key);
                    BookMediaItem imageItem = null;
                    for(BookMediaItem item:itemList)
                    {
                        if(item.id==key)
                        {
                            imageItem=item;
                            data.setMediaItem(imageItem);
                            break;
                        }
                    }

                    // Entries with no id match keep their previous media item and are left out of
                    // the totals if that is null.
                    if (data != null && data.getMediaItem() != null) {
                        long fileSize=data.getFileIntentSize();
                        // Example: item 4 DONE with 200 bytes and both files present adds 200 to
                        // total and downloaded; if its thumbnail is missing it goes back to
                        // INQUEUE and adds 200 to the total only.
                        if (data.getItemStatus() == BookStatus.DONE) {
                            // a finished item whose files are missing is queued again
                            String targetFile = data.getDestPath(getServerUrl(), getUserId(), mBookId);
                            String targetThumbnail = data.getThumbnailDestPath(getServerUrl(), getUserId(), getBookId());
                            if (!FileUtil.fileExists(targetFile) || ((targetThumbnail != null) && !FileUtil.fileExists(targetThumbnail))) {
                                data.setItemStatus(BookStatus.INQUEUE);
                            } else {
                                mTotalMediaDownloadedSize += data.getFileIntentSize();
                            }
                        }

                        mTotalMediaSize += fileSize;//calculate update size.
                    }
                }
            }
        }
        return true;
    }

    public ActivityType getActivityType() {
        return getType();
    }

    public long getTotalDownloadMediaSize() {
        return mTotalMediaDownloadedSize;
    }

    /**
     * Example: book data done at 1000 bytes, 500 bytes of DONE media and one DOWNLOADING item at
     * 120 give 1620; before the book data is done, its 300 bytes of progress count instead of the
     * size.
     */
    public long getTotalDownloadedSize() {
        long result = 0;
        if (mIsBookDataDownloaded) {
            result += mBookDataSize;
        } else {
            result += mCurrentItemProgress;
        }
        result += mTotalMediaDownloadedSize;
        result += getCurrentProgress();//plus current downloaded progress.

        return result;
    }

    /**
     * Only items in DOWNLOADING count; paused or failed items keep their current size but add
     * nothing here.
     */
    public long getCurrentProgress() {
        long result=0;
        if (mMediaDataArray != null && mMediaDataArray.size() > 0) {
            for (int index = 0; index < mMediaDataArray.size(); index++) {
                int key = mMediaDataArray.keyAt(index);
                BookMediaItemData item = mMediaDataArray.get(key);
                if (item != null && item.getItemStatus() == BookStatus.DOWNLOADING) {
                    result += item.getCurrentSize();//plus current downloaded progress.
                }
            }
        }
        return result;
    }

    /**
     * Updates the download progress of the book data (itemId == -1) or of one media item.
     * @param itemId
     * @param updatedSize
     */
    public void updateItemProgress(int itemId, long updatedSize) {

        // For the book data id the progress value replaces the previous one rather than adding to
        // it, and both the book and book data statuses become DOWNLOADING.
        if (itemId == AtbLibrary.BOOK_DATA_MEDIA_ID) {
            setBookStatus(BookStatus.DOWNLOADING);
            mCurrentItemProgress = updatedSize;
            mBookDataStatus = BookStatus.DOWNLOADING;
        } else {
            setBookStatus(BookStatus.DOWNLOADING_MEDIA);
            // The media array is dereferenced directly, so callers must have loaded the media list
            // before reporting media progress; an unknown id is only logged.
            BookMediaItemData item = mMediaDataArray.get(itemId);
            if (item == null) {
                Log.w(LOG_TAG, "setMediaProgress() - could not find media item for id = " + itemId);
            } else {
                item.setCurrentSize(updatedSize);
            }
        }
    }

    public List<BookMediaItemData> getMediaList() {
            // Builds a new list from the array's values through CollectionConverter, so adding or
            // removing list elements does not change the array.
            List<BookMediaItemData> result = CollectionConverter.convertArrayToList(mMediaDataArray, BookMediaItemData.class);
            return result;
    }

    public BookStatus getBookDataStatus() {
        return mBookDataStatus;
    }
    public void setBookDataStatus(BookStatus status) {
        mBookDataStatus = status;
    }

    /**
     * Returns false when the status is unchanged. Otherwise it returns true, or, when saving to the DB,
     * the result of the DB update. Unlike setBookStatus, null is accepted.
     */
    public boolean setBookDataStatus(BookStatus status, boolean saveToDb) throws DataBaseException {
        boolean result=false;
        if (mBookDataStatus == status) {
            result=false;
        } else {
            // The in-memory status is set before the DB write, so a failed write returns false
            // while the new status stays in memory.
            setBookDataStatus(status);
            result=true;
            if(saveToDb)
            {
                result= ReaderManager.getDBAdapter().updateBookDataStatus(mServerUrl, mUserId, mBookId, status);
            }
        }
        return result;
    }

    public void setMediaItemStatus(int itemId, BookStatus itemStatus) {
        // Routes the book data id to mBookDataStatus; unknown media ids are ignored, and unlike
        // updateMediaItemStatus no totals change.
        if (itemId == AtbLibrary.BOOK_DATA_MEDIA_ID) {
            setBookDataStatus(itemStatus);
        } else {
            BookMediaItemData item = mMediaDataArray.get(itemId);
            if (item != null) {
                item.setItemStatus(itemStatus);
            }
        }

    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String mStartDate) {
        this.mStartDate = mStartDate;
    }

    public BookMediaItemData getBookItemById(int id) {
        // Requires the media array to be loaded; unknown ids return null.
        return mMediaDataArray.get(id);
    }

    public boolean isEncryptMediaListJson() {
        return mIsEncryptMediaListJson;
    }

    public void setEncryptMediaListJson(boolean isMediaListEncrypted) {
        mIsEncryptMediaListJson = isMediaListEncrypted;
    }

    public ActivityType getType() {
        return mType;
    }

    public void setType(ActivityType type) {
        mType = type;
    }

    public boolean isEncryptAudioVideoFile() {
        return mIsEncryptAudioVideoFile;
    }

    public void setEncryptAudioVideoFile(boolean isMediaFileEncrypted) {
        mIsEncryptAudioVideoFile = isMediaFileEncrypted;
    }

    public boolean hasMediaItem() {
        return mHasMediaItem;
    }

    public void setHasMediaItem(boolean hasMediaItem) {
        this.mHasMediaItem = hasMediaItem;
    }

    public boolean isMediaListDownloaded() {
        return mIsMediaListDownloaded;
    }

    public void setMediaListDownloaded(boolean isMediaListDownloaded) {
        this.mIsMediaListDownloaded = isMediaListDownloaded;
    }

    public SparseArray<BookMediaItemData> getAllMediaItems() {
        return mMediaDataArray;
    }

    public long getActualSize()
    {
        return mActualSize;
    }
    public void setActualSize(long size) {
        this.mActualSize=size;
    }

    public String getLocalCover() {
        return mLocalCover;
    }

    public void setLocalCover(String mLocalCover) {
        this.mLocalCover = mLocalCover;
    }

    public BookViewStatus getViewStatus(){return mViewStatus;}
    public void setViewStatus(BookViewStatus status){this.mViewStatus=status;}
    public void setLastViewPage(int pageNum)
    {
        // Negative page numbers are ignored, keeping the last valid page.
        if(pageNum>=0){
            mViewStatus.mLastViewedPage=pageNum;
        }
    }
    public int getLastViewPage()
    {
        return mViewStatus.mLastViewedPage;
    }

    public void setLastViewBookmark(String mark)
    {
        // A null bookmark is ignored, keeping the last stored one.
        if(mark!=null){
            mViewStatus.mLastViewedBookmark=mark;
        }
    }
    public String getLastViewBookmark()
    {
        return mViewStatus.mLastViewedBookmark;
    }

    public boolean loadMediaItemFromJson(SparseArray<BookMediaItemData> mediaArray)
    {
        // Loads the list from mLocalMediaItemsFile; the mediaArray argument is not read, and the
        // result always goes into mMediaDataArray.
        Log.d(LOG_TAG,"loadMediaItemFromJson() - file path = "+this.mLocalMediaItemsFile);

        if(this.mLocalMediaItemsFile!=null && FileUtil.fileExists(mLocalMediaItemsFile))
        {
            // The array is created or emptied before loading, so a failed load leaves it empty
            // while mHasMediaItem keeps its old value.
            if(this.mMediaDataArray==null)
            {
                this.mMediaDataArray=new SparseArray<BookMediaItemData>();

            }
            else{
                clearArray();
            }

            ReaderSecurityUtil.CipherType decryptType = mIsEncryptMediaListJson ? ReaderSecurityUtil.CipherType.User : ReaderSecurityUtil.CipherType.NoEncryption;
            if(loadMediaItemFromJsonFile(mLocalMediaItemsFile,decryptType,mMediaDataArray))
            {
                if(mMediaDataArray.size()>0)
                {
                    this.setHasMediaItem(true);
                    // The downloaded total is reset to zero and not recomputed from item statuses,
                    // while the total size sums each entry's intent size.
                    this.mTotalMediaSize = 0;
                    this.mTotalMediaDownloadedSize = 0;
                    for (int i = 0; i < mMediaDataArray.size(); i++)
                    {
                        int key = mMediaDataArray.keyAt(i);
                        BookMediaItemData data = mMediaDataArray.get(key);

                        this.mTotalMediaSize += data.getFileIntentSize();//calculate update size.
                    }
                }
                else
                {
                    this.setHasMediaItem(false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The target array is cleared only once a non-empty list has been read; a missing file or an
     * empty or unreadable list returns false and leaves the target unchanged.
     */
    public static boolean loadMediaItemFromJsonFile(String filePath, ReaderSecurityUtil.CipherType type,SparseArray<BookMediaItemData> mediaArray)
    {
        if(filePath!=null && FileUtil.fileExists(filePath))
        {
            List<BookMediaItem> itemList=AtbUserManager.loadMedisItemFromJson(filePath,type);
            if(itemList!=null && itemList.size()>0)
            {
                mediaArray.clear();
                for(BookMediaItem item:itemList)
                {
                    int mediaId = item.id;
                    BookMediaItemData data =new BookMediaItemData(item);
                    mediaArray.put(mediaId,data);
                }

                return true;
            }

        }
        return false;
    }

    public long getBookDataProgress() {
        return mCurrentItemProgress;
    }

    public String getBookTitle() {
        return mBookTitle;
    }

    public void setBookTitle(String mBookTitle) {
        this.mBookTitle = mBookTitle;
    }

    public String getBookAuthor() {
        return mBookAuthor;
    }

    public void setBookAuthor(String mBookAuthor) {
        this.mBookAuthor = mBookAuthor;
    }

    /**
     * get all the possible items that could download
     * @return null for no waiting item
     */
    public SparseArray<BookMediaItemData> getWaitingArray()
    {
        // Collects INQUEUE and NOT_START items into a new array that holds the same item objects,
        // so status changes made through it show up here too; null means nothing is waiting.
        if (mMediaDataArray != null && mMediaDataArray.size() > 0) {
            SparseArray<BookMediaItemData> tempArray = new SparseArray<BookMediaItemData>();
            for (int index = 0; index < mMediaDataArray.size(); index++) {
                int key = mMediaDataArray.keyAt(index);
                BookMediaItemData item = mMediaDataArray.get(key);
                if (item != null && (item.getItemStatus() == BookStatus.INQUEUE ||
                        item.getItemStatus() == BookStatus.NOT_START)) {
                    tempArray.put(key, item);
                }
            }

            if (tempArray.size() > 0)
                return tempArray;
        }
        return null;
    }


    /**
     * The downloaded total grows only when setItemStatus reports success for DONE. When saving to
     * the DB the result becomes that of the DB write.
     */
    public boolean updateMediaItemStatus(int itemId, BookStatus itemStatus, boolean saveToDb)
    {
        // Requires the media array to be loaded; a missing id returns false without touching the
        // DB.
        BookMediaItemData item = mMediaDataArray.get(itemId);
        boolean result=true;
        if (item == null) {
            Log.w(LOG_TAG, "updateMediaItemStatus() - could not find media item for id = " + itemId);
            result=false;
        }
        else {
            // The downloaded total grows only for DONE, using the item's intent size, and only
            // after setItemStatus reports success.
            result=item.setItemStatus(itemStatus);
            if(result)
            {
                if (itemStatus == BookStatus.DONE) {
                    mTotalMediaDownloadedSize += item.getFileIntentSize();
                }
                if(saveToDb)
                {
                    // The DB write passes whether this is a preview download along with the item,
                    // and its result replaces the in-memory success value.
                    result=ReaderManager.getDBAdapter().updateOneMediaStatus(mServerUrl, mUserId, mBookId, item,isPreview());
                }
            }
        }

        return result;
    }


    /**
     * Returns true for a null or empty array; otherwise it stops at the first item that is not
     * DONE or whose file or thumbnail is missing.
     */
    public boolean checkMediaDownloadFinished() {
        if (mMediaDataArray != null && mMediaDataArray.size() > 0) {
            for (int i = 0; i < mMediaDataArray.size(); i++) {
                int key = mMediaDataArray.keyAt(i);
                BookMediaItemData data = mMediaDataArray.get(key);
                if (data != null) {
                    if (data.getItemStatus() != BookStatus.DONE) {
                        return false;
                    } else {
                        String targetFile = data.getDestPath(getServerUrl(), getUserId(), mBookId);
                        String targetThumbnail = data.getThumbnailDestPath(getServerUrl(), getUserId(), getBookId());
                        if (!FileUtil.fileExists(targetFile) ||
                                ((targetThumbnail != null) && !FileUtil.fileExists(targetThumbnail))) {
                            // A DONE item whose files are gone is set to FAILED as a side effect,
                            // so later items are not checked in that call.
                            data.setItemStatus(BookStatus.FAILED);
                            return false;
                        }
                    }
                }
            }

        }
        return true;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getUserId() {
        return mUserId;
    }


    /**
     * Persists this whole object as a new activity row through the shared DB adapter and returns
     * its result.
     */
    public boolean addToActivityDB()
    {
        AtbDBAdapter dbAdapter=AtbDBAdapter.getInstance();

        return dbAdapter.addActivity(this);
    }

    public static BookStatusData loadBookStatusData(String serverUrl, String userId, String bookId, boolean fullData) {
        // Delegates to the DB adapter; fullData is passed through unchanged.
        return AtbDBAdapter.getInstance().loadBookStatusById(serverUrl, userId, bookId, fullData);
    }

    public static BookStatusData createStatusData(String serverUrl, String userId, String bookId, boolean isPreview,
                                                  boolean isEncryptAV, boolean isEncryptMediaListFile, boolean isEncryptTempFile, boolean isLocalEncrypted,
                                                  boolean saveDataToDB
    )
    {
        Log.d(LOG_TAG,"createStatusData()");

        AtbDBAdapter dbAdapter=AtbDBAdapter.getInstance();
        // The download URL record supplies title and author, so it must exist in the DB for this
        // book before the call.
        AtbLibrary.BookDownloadUrl bookUrl = dbAdapter.getBookDownloadUrls(serverUrl, userId, bookId, isPreview);

        BookStatusData statusData = new BookStatusData(serverUrl, userId, bookId);
        statusData.setEncryptAudioVideoFile(isEncryptAV);
        statusData.setEncryptMediaListJson(isEncryptMediaListFile);
        statusData.setEncryptTempFile(isEncryptTempFile);
        statusData.setBookEncrypted(isLocalEncrypted);

        String destPath = User.getBookDataPathById(serverUrl, userId, bookId);
        statusData.setDestBookPath(destPath);

        statusData.setType(isPreview ? ActivityType.PREVIEW_DOWNLOAD : ActivityType.FULL_DOWNLOAD);
        // On a new object the media array is still null, so resetBookStatus(INQUEUE) changes no
        // items and the explicit setBookStatus is what queues the book.
        statusData.setBookDataStatus(BookStatus.INQUEUE);
        statusData.resetBookStatus(BookStatus.INQUEUE);
        statusData.setBookStatus(BookStatus.INQUEUE);
        statusData.setBookAuthor(bookUrl.bookAuthor);
        statusData.setBookTitle(bookUrl.bookTitle);
        // Without saveDataToDB the object exists only in memory until addToActivityDB is called.
        if (saveDataToDB) {
            Log.d(LOG_TAG, "createStatusData() - save new to db.");
            statusData.addToActivityDB();
        }
        return statusData;
    }

    public static BookStatusData createStatusDataFromToken(ActivityToken pToken, boolean pSaveToDB)
    {
        // Only the PREVIEW_DOWNLOAD activity type maps to a preview; every other type creates a
        // full download.
        return createStatusData(
                pToken.serverUrl,pToken.userId,pToken.bookId,
                (pToken.activityType==ActivityType.PREVIEW_DOWNLOAD)?true:false,
                pToken.isAVFileEncrypted,pToken.isMeidaJsonEncrypted,
                pToken.isTempFileEncrypted,pToken.isBookEncrypted,pSaveToDB);

    }


    public boolean loadMediaList(String apiResponse) {
        boolean result = true;
        // The API response is parsed only when no media items are held yet; an existing list
        // returns true without parsing.
        if (this.getAllMediaItems() == null || this.getAllMediaItems().size() <= 0) {
            try {
                result = AtbLibrary.loadMediaList(this,apiResponse);
            }
            catch (ServiceCallException e) {
                // A ServiceCallException is logged and reported as false instead of propagating.
                Log.w(LOG_TAG, "loadMediaList() - exception e- " + e.toString());
                e.printStackTrace();
                result=false;
            }
        }
        return result;
    }

    /**
     * Returns 0 for an unknown id, the same value as a known item with no size, so callers cannot
     * tell them apart by the result.
     */
    public long getItemIntentSize(int itemId)
    {
        long result=0;
        BookMediaItemData item = mMediaDataArray.get(itemId);

        if (item == null) {
            Log.w(LOG_TAG, "getItemIntentSize() - could not find media item for id = " + itemId);
        } else {
            result=item.getFileIntentSize();
        }

        return result;
    }


}
