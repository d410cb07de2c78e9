/*
 * Downloads one book from a server for one user, unpacks its data archive, then downloads its
 * media items, keeping progress and status in a BookStatusData record saved to the local database.
 * run() takes a per-URL lock from BookDownloadManager and waits while the manager's shared pause
 * flag is set. It then loads or creates the status record, fetches and unzips the book data,
 * drains a queue of media items (thumbnail first, then file) and settles the overall status.
 * Another thread stops the work with cancelDownloading(), which sets a volatile interrupt type
 * that every step checks. The finally block of run() then cleans files according to that type,
 * while listener callbacks carry progress, per-item completion, pause and errors.
 */
package com.velronor.activetextbook.reader.network.client;

import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.DownloadErrorListener;
import com.velronor.activetextbook.reader.interfaces.listeners.DownloadListener;
import com.velronor.activetextbook.reader.interfaces.listeners.DownloadProgressListener;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.library.DataBaseException;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookMediaItemData;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.resource.util.BookUnzipper;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.services.ActivityToken;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.util.LogToFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Runs on a worker thread as a Runnable; it also implements DownloadErrorListener, and its own
 * download loops call onDownloadError directly to record and forward failures.
 */
public class BookDownloadTask implements Runnable, DownloadErrorListener {
    private final static String LOG_TAG = BookDownloadTask.class.getSimpleName();
    /**
     * Any value other than NONE makes isInterrupt() true, and the value picks the cleanup in
     * isInterruptAndClean: CANCEL deletes files and the activity record, REDOWNLOAD deletes files
     * only, and PAUSE only notifies the listener.
     */
    public enum InterruptType {
        NONE,
        CANCEL,
        REDOWNLOAD,
        PAUSE,
    }

    /**
     * Held weakly, so every use calls get() and checks for null; the listener can be cleared
     * between two calls.
     */
    private final WeakReference<DownloadListener> mDownloadListener;
    private final String mServerUrl;
    private final String mUserId;
    private final String mBookId;
    private final String mDownloadUrl;
    /**
     * Bytes read for the book data archive; it is reset at the start of downloadBookData and
     * reported with errors and completion.
     */
    private long mTotalBytesRead;
    /**
     * Total already-downloaded size taken from the status record before any transfer starts in
     * this run; exposed through getStartBytes.
     */
    private long mStartBytes = 0;
    /**
     * Filled lazily, both together, by getDestPath() or getTempPath(), whichever is called first.
     */
    private String mTempPath = null;
    private String mDestPath = null;
    /**
     * Book data downloader; mMediaDownloader may be the same object, which is why
     * cancelDownloading compares the two before cancelling the second.
     */
    private IBookDownloader mDownloader = null;
    private IBookDownloader mMediaDownloader = null;
    /**
     * Shared per download URL through BookDownloadManager, so a second task for the same URL finds
     * it locked and returns without working.
     */
    private final ReentrantLock mLock;
    /**
     * Outcome of the book data step, also cleared by any exception in the media loop; returned by
     * isTaskCompleteSuccess.
     */
    private boolean isOk = false;
    private BookStatusData mStatusData = null;
    /**
     * Media items still to fetch; mDownloadItemArray indexes the same items by media id so
     * pasueOneItem can reach them, and finished items are removed from it.
     */
    private LIFOLinkedBlockingBookItemDeque mDownloadQueue = null;
     private SparseArray<BookMediaItemData> mDownloadItemArray = null;
     PowerManager.WakeLock mWakeLock = null;
     private String mMediaItemUrl = null;
     private String mUserInfoStr = null;
     private boolean mIsDownloadPreview = false;
     private boolean mIsEncryptTemp = false;
     private boolean mIsEncryptAV = false;
     private boolean mIsEncryptMediaJson = false;
     private boolean mIsEncryptBook = false;
     /**
      * Non-null only while an archive is being unpacked, so cancelDownloading can stop it; it is
      * set back to null after unzipFile returns.
      */
     private BookUnzipper mUnzipper = null;
     /**
      * Expected size of the book data alone, used as the total in book-data progress; derived in
      * run() as the offline size minus the total media size.
      */
     private long mOfflineBookDataSize = 0;
    /**
     * Volatile because cancelDownloading writes it from a caller thread while the download thread
     * reads it between steps.
     */
    private volatile InterruptType mInterrupt = InterruptType.NONE;

    /**
     * Copies server, user, book, encryption flags and user info out of the token and fetches the
     * lock for the download URL; the task counts as a preview when the token's activityType is
     * PREVIEW_DOWNLOAD.
     */
    public BookDownloadTask(ActivityToken actToken, String downloadUrl, String mediaItemUrl,
            DownloadListener downloadListener) {
        super();
        mServerUrl = actToken.serverUrl;
        mUserId = actToken.userId;
        mBookId = actToken.bookId;
        mDownloadUrl = downloadUrl;
        mMediaItemUrl = mediaItemUrl;
        mDownloadListener = new WeakReference<DownloadListener>(downloadListener);
        mLock = BookDownloadManager.getInstance().getLockForUri(mDownloadUrl);
        mUserInfoStr = actToken.userInfo;
        mIsDownloadPreview = actToken.activityType == ActivityType.PREVIEW_DOWNLOAD;
        mIsEncryptTemp = actToken.isTempFileEncrypted;
        mIsEncryptAV = actToken.isAVFileEncrypted;
        mIsEncryptMediaJson =  actToken.isMeidaJsonEncrypted;
        mIsEncryptBook = actToken.isBookEncrypted;
        
    }

    @Override
    public void run() {
        // The return comes before the try, so the finally block does not run: the other task's
        // lock is not unlocked or removed, and no cleanup happens.
        if (mLock.isLocked()) {
            logd("Book url=" + mDownloadUrl + " is downloading");
            return;
        }
        mLock.lock();
        // Make sure we have the correct directory to save the downloaded book
        // to.
        try {
            // waitIfPaused returns true only when the thread is interrupted while waiting; the
            // finally block still runs, and with mInterrupt at NONE that means cleanForNormal
            // deletes the temp media folder.
            if (waitIfPaused()) {
                return;
            }
            // Read before the status record is loaded; it is combined with the media total once
            // the media list is known.
            long offlineBookDatasize = ReaderManager.getDBAdapter().getOfflineSize(mServerUrl, mUserId, mBookId,
                        mIsDownloadPreview);
            mStatusData = BookStatusData.loadBookStatusData(mServerUrl, mUserId, mBookId, true);
            if (mStatusData != null) {
                String preBookRootFolder = mStatusData.getBookRootAbsoluteFolder();
                String curBookRootFolder = User.getBookFullFolderById(mServerUrl, mUserId, mBookId);
                // The stored root folder is compared with the current one ignoring case; when they
                // differ, the old book folder, the old temp book folder and the activity records
                // are deleted, and the record is rebuilt from scratch below.
                if (preBookRootFolder != null && !curBookRootFolder.equalsIgnoreCase(preBookRootFolder)) {
                    // The book root folder has changed; clean up the files and
                    // records kept at the previous location.
                    FileUtil.deleteDirectory(preBookRootFolder);
                    // Delete the temp book folder of the previous user folder.
                    String userFolder = preBookRootFolder.substring(0, preBookRootFolder.lastIndexOf("books"));
                    String strTempBookFolder = User.getBookTempFolderByUserRootFolder(userFolder, mBookId);
                    FileUtil.deleteDirectory(strTempBookFolder);
                    // Delete all activities.
                    AtbLibrary.deleteOneActivityFromDB(mServerUrl, mUserId, mBookId, false);
                    mStatusData = null;
                }
            }
            if (mStatusData == null) {
                // A record is created only when none was loaded or the old one was discarded; a
                // null result is treated as low memory and marks the book FAILED.
                mStatusData = BookStatusData.createStatusData(mServerUrl, mUserId, mBookId, mIsDownloadPreview,
                        mIsEncryptAV, mIsEncryptMediaJson,
                        mIsEncryptTemp, mIsEncryptBook, false);
                // The interrupt check comes before the null check, so an interrupted task returns
                // here even when creation failed.
                if (isInterrupt()) {
                    return;
                }
                if (mStatusData == null) {
                    Log.w(LOG_TAG, "run() - low memory - could not create mStatusData.");
                    setBookStatus(BookStatus.FAILED, true);
                    return;
                } else {
                    mStatusData.addToActivityDB();
                }
            }
            if (isInterrupt()) {
                return;
            }
            // SERVER_PROCESS is saved before loadMediaList, so the record shows that state while
            // the media list is fetched.
            setBookStatus(BookStatus.SERVER_PROCESS, true);
            mStatusData.loadMediaList(mMediaItemUrl);
            // Example: offline size 50,000,000 and media total 30,000,000 give 20,000,000 expected
            // bytes for the book data.
            mOfflineBookDataSize = offlineBookDatasize - mStatusData.getTotalMediaSize();
            // get startBytes.
            mStartBytes = mStatusData.getTotalDownloadedSize();
            if (isInterrupt()) {
                return;
            }
            // reset the media status.
            mStatusData.resetDownloadingMediaItemsStatus(BookStatus.INQUEUE);
            // create download queue.
            mDownloadQueue = createDwonloadQueue();

            // One progress listener serves both downloaders; callbacks after an interrupt change
            // nothing and report nothing.
            DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {
                @Override
                public void onDownloadProgress(String serverUrl, String userId, String bookId, int mediaId,
                        String destPath, long totalBytesRead) {
                    if (!isInterrupt()) {
                        // The running byte count is narrowed to int before it is stored on the
                        // item record.
                        mStatusData.updateItemProgress(mediaId, (int) totalBytesRead);
                        if (mDownloadListener.get() != null) {
                            long totalExpectedBytes;
                            long currentTotalBytes;
                            // Book data reports its own bytes against mOfflineBookDataSize; media
                            // reports finished media bytes plus the current item's bytes against
                            // the media total, e.g. 12 MB finished and 3 MB of the current item
                            // give 15 MB of 40 MB.
                            if (mediaId == AtbLibrary.BOOK_DATA_MEDIA_ID) {
                                // Book Data.
                                totalExpectedBytes = mOfflineBookDataSize;
                                currentTotalBytes = totalBytesRead;
                            } else {
                                totalExpectedBytes = mStatusData.getTotalMediaSize();
                                currentTotalBytes = mStatusData.getTotalDownloadMediaSize() + totalBytesRead;
                                mStatusData.getAllMediaItems().get(mediaId).setCurrentSize(totalBytesRead);
                            }
                            mDownloadListener.get().onDownloadProgress(serverUrl, userId, bookId, mediaId,
                                    totalExpectedBytes, destPath, currentTotalBytes);
                        }
                    }
                }

                @Override
                public void onDownloadStart(String serverUrl, String userId, String bookId, int mediaId,
                        String destPath, long totalBytesRead) {
                    // Exceptions, including database errors from the status save, are caught and
                    // printed so they do not propagate into the downloader that called back.
                    try {
                        if (!isInterrupt()) {
                            if (mediaId == AtbLibrary.BOOK_DATA_MEDIA_ID) {
                                setBookDataStatus(BookStatus.DOWNLOADING, true);
                            } else {
                                // The book status is switched to DOWNLOADING_MEDIA only on the
                                // first media start, not on every item.
                                if (mStatusData.getBookStatus() != BookStatus.DOWNLOADING_MEDIA) {
                                    setBookStatus(BookStatus.DOWNLOADING_MEDIA, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            };

            // The book downloader is chosen by whether the temp file is encrypted: an encrypted
            // temp file gets BookEncryptedDownloader.
            if (mStatusData.isEncryptTempFile()) {
                // decrpyt while downloading.
                mDownloader = new BookEncryptedDownloader(mServerUrl, mUserId, downloadProgressListener);
            } else {
                // no decrypt while downloading.
                mDownloader = new SimpleBookDownloader(mServerUrl, mUserId, downloadProgressListener);
            }
            // check the encrypt mode.
            if (mStatusData.hasMediaItem()) {
                // When the configured media encryption matches the book's encryption, the book
                // downloader is reused; otherwise a separate downloader is chosen by the
                // configuration. With no media items mMediaDownloader stays null, and
                // createDwonloadQueue has already returned null.
                if (AtbConfiguration.IS_ENCRYPT_MEDIA_FILE == mStatusData.isBookEncrypted()) {
                    // Same encrypt mode, reuse the book downloader.
                    mMediaDownloader = mDownloader;
                } else {
                    if (AtbConfiguration.IS_ENCRYPT_MEDIA_FILE) {
                        // decrpyt while downloading.
                        mMediaDownloader = new BookEncryptedDownloader(mServerUrl, mUserId, downloadProgressListener);
                    } else {
                        // no decrypt while downloading.
                        mMediaDownloader = new SimpleBookDownloader(mServerUrl, mUserId, downloadProgressListener);
                    }
                }
            }

            // Download book file.
            downloadBookData();
            if (mDownloadQueue != null) {
                downloadMediaFile();
            }
            
            // The final status is settled only for an uninterrupted run; interrupted runs leave it
            // to the cleanup in finally.
            if (!isInterrupt()) {
                onDownloadProcessFinished(mStatusData.getBookRootAbsoluteFolder());
            }

        } catch (DataBaseException e1) {
            e1.printStackTrace();
        } finally {
            // The lock is unlocked, the cleanup runs for the current interrupt type, and only then
            // is the URL's lock removed from the manager.
            mLock.unlock();
            isInterruptAndClean();
            BookDownloadManager.getInstance().removeLockForUri(mDownloadUrl);
        }
    }
     
     /**
      * Takes items off the queue until it is empty or the task is interrupted; an item becomes
      * DONE only when both its thumbnail and its file are in place, and an exception on one item
      * is reported and the loop moves to the next.
      */
     private void downloadMediaFile() {
         if (!isInterrupt() && mDownloadQueue != null) {
            BookMediaItemData  mediaItem = null;
            long currentSize = 0;
            int mediaid = 0;
            try {
                setBookStatus(BookStatus.DOWNLOADING_MEDIA, true);
                saveBookStatusData();
            } catch (DataBaseException e1) {
                e1.printStackTrace();
            }
            String downloadUrl;
            String tempPath;
            String destPath;
            String urlString;
            boolean isThumbOK, isMediaOK;
            // The loop ends when remove() yields null or an interrupt is seen before the next
            // item.
            while(!isInterrupt() && (mediaItem = mDownloadQueue.remove()) != null) {
                                 try {
                     isThumbOK = isMediaOK = false;
                     currentSize = 0;
                     downloadUrl = mediaItem.getThumbnailUrl();
                     tempPath = User.getTempMediaFileById(mServerUrl, mUserId, mBookId, downloadUrl);
                     destPath = mediaItem.getThumbnailDestPath(mServerUrl, mUserId, mBookId);
                     urlString = mServerUrl + downloadUrl;
                     mediaid = mediaItem.getMediaId();
                     logd("run() - 1 destpath = " + destPath);
                     if (!isInterrupt()) {
                         // A thumbnail counts as done when the item has no thumbnail URL or the
                         // file already exists; otherwise it is fetched to a temp path and moved
                         // into place.
                         if (downloadUrl == null || FileUtil.fileExists(destPath)) {
                             isThumbOK = true;
                         } else {
                             logd("start download media file' thumb id = " + mediaItem.getMediaId() + ", destPath = " + destPath);
                             mediaItem.setItemStatus(BookStatus.START_DOWNLOADING);
                             if (mDownloadListener.get() != null) {
                                 mDownloadListener.get().onItemStartDownloading(mServerUrl, mUserId, mBookId, mediaid, destPath, 0);
                             }
                             currentSize = mMediaDownloader.download(urlString, mBookId, mediaid, tempPath, destPath, null);
                             // If an interrupt arrives during the transfer, the temp file is not
                             // moved and isThumbOK stays false.
                             if (!isInterrupt()) {
                                 FileUtil.moveFile(tempPath, destPath);
                                 logd("finish download media file' thumb id = " + mediaItem.getMediaId() + ", destPath = " + destPath);
                                 isThumbOK = true;
                             }
                         }
                     }
                     
                     downloadUrl = mediaItem.getUrl();
                     tempPath = User.getTempMediaFileById(mServerUrl, mUserId, mBookId, downloadUrl);
                     destPath = mediaItem.getDestPath(mServerUrl, mUserId, mBookId);
                     
                     logd("run() - 2 destpath = " + destPath);
                     if (!isInterrupt()) {
                         // An existing media file is taken as complete, and its intended size
                         // stands in for the downloaded size.
                         if (FileUtil.fileExists(destPath)) {
                             currentSize = mediaItem.getFileIntentSize();
                             isMediaOK = true;
                         } else {
                             logd("start download media file' id = " + mediaItem.getMediaId() + ", destPath = " + destPath);
                             urlString = mServerUrl + downloadUrl;
                             currentSize = mMediaDownloader.download(urlString, mBookId, mediaid, tempPath, destPath, null);
                             // The size is stored on the item before the size check below compares
                             // it with the intended size.
                             mediaItem.setCurrentSize(currentSize);
                             if (!isInterrupt()) {
                                 FileUtil.moveFile(tempPath, destPath);
                                 logd("finish download media file' id = " + mediaItem.getMediaId() + ", destPath = " + destPath);
                                 isMediaOK = true;
                             }
                         }
                     }

                     // Interrupted items get neither DONE nor an error; their record is left as it
                     // was.
                     if (!isInterrupt()) {
                         if (isThumbOK && isMediaOK) {
                             // A size mismatch is only logged; the item is still marked DONE.
                             if (mediaItem.getCurrentSize() != mediaItem.getFileIntentSize()) {
                                 logw("There is size diff for media: " + destPath + ", current size = " + mediaItem.getCurrentSize() + ", file size = " + mediaItem.getFileIntentSize());
                             }
                             // Removing the item from the array means pasueOneItem can no longer
                             // change its status.
                             mDownloadItemArray.remove(mediaid);
                             mStatusData.updateMediaItemStatus(mediaid, BookStatus.DONE, true);
                             if (mDownloadListener.get() != null) {
                                 long totalMediaBytes = mStatusData.getTotalDownloadMediaSize();
                                 mDownloadListener.get().onDownloadProgress(mServerUrl, mUserId, mBookId, mediaid, mStatusData.getTotalMediaSize(), destPath, totalMediaBytes);
                             }
                             if (mDownloadListener.get() != null) {
                                 mDownloadListener.get().onOneItemDownloadCompleted(mServerUrl, mUserId, mBookId, mediaid, getDestPath(), currentSize);
                             }    
                         } else {
                             // The error carries the book data path from getDestPath() and
                             // mTotalBytesRead, not the media path or size.
                             onDownloadError(mServerUrl, mUserId, mBookId, mediaid, getDestPath(),
                                     mTotalBytesRead, -1, null);
                         }
                     }
                 } catch (Exception ex) {
                     logw("run() - excepiont 4 - " + ex.toString());
                     // Any media exception also clears isOk, so isTaskCompleteSuccess reports
                     // false even if the book data succeeded.
                     isOk = false;
                     ex.printStackTrace();
                     onDownloadError(mServerUrl, mUserId, mBookId, mediaid, getDestPath(),
                             mTotalBytesRead, -1, null);
                 }               
             }
         }           
     }

     /**
      * Skips the transfer when the record says the book data is done; an archive already at the
      * destination is unzipped without fetching; otherwise it is fetched to a temp file, moved and
      * unzipped.
      */
     private void downloadBookData() {
         boolean isBookDataDone = mStatusData.isBookDataDownloaded();
         int mediaid = AtbLibrary.BOOK_DATA_MEDIA_ID;
         // Stays -1 and null unless a ServiceCallException supplies the server code and message.
         int errorCode = -1;
         String msg = null;
         mTotalBytesRead = 0;
         isOk = false;
         if (!isInterrupt()) {
             if (isBookDataDone) {
                 isOk = true;
             } else {
                 try {
                     if (!isInterrupt()) {
                         logd("start download book data file.");
                         if (FileUtil.fileExists(getDestPath())) {
                             mTotalBytesRead = FileUtil.getFileSize(getDestPath());
                             isOk = unzipATBBookSycn(getDestPath());
                         } else {
                             mStatusData.setBookStatus(BookStatus.START_DOWNLOADING, true);
                             if (mDownloadListener.get() != null) {
                                 mDownloadListener.get().onItemStartDownloading(mServerUrl, mUserId, mBookId, mediaid, getDestPath(), 0);
                             }
                             String tempPath = getTempPath();
                             String destPath = getDestPath();
                             // Returns the byte count, which becomes mTotalBytesRead for the
                             // completion or error callback.
                             mTotalBytesRead = mDownloader.download(mDownloadUrl, mBookId, mediaid, tempPath, destPath, null);
                             if (!isInterrupt()) {
                                 FileUtil.moveFile(tempPath, destPath);
                                 isOk = unzipATBBookSycn(getDestPath());
                             }
                         }
                         logd("finish download book data file.");
                     }
                 } catch (IOException e) {
                     logw("run() - exception 1 - " + e.toString());
                     e.printStackTrace();
                 } catch (ServiceCallException e) {
                     logw("run() - exception 2 - " + e.toString());
                     e.printStackTrace();
                     errorCode = e.getServerResCode();
                     msg = e.getCauseString() + ":" + e.getErrorMessage();
                 } catch (DataBaseException e) {
                     logw("run() - exception 3 - " + e.toString());
                     e.printStackTrace();
                 }
             }
             // Completion is reported with mTotalBytesRead; a failure is reported only when the
             // task was not interrupted, so cancelled or paused runs send no error.
             if (isOk) {
                 if (mDownloadListener.get() != null) {
                     mDownloadListener.get().onOneItemDownloadCompleted(mServerUrl, mUserId, mBookId, AtbLibrary.BOOK_DATA_MEDIA_ID, getDestPath(), mTotalBytesRead);
                 }                
             } else {
                 if (!isInterrupt()) {
                     onDownloadError(mServerUrl, mUserId, mBookId, mediaid, getDestPath(), mTotalBytesRead, errorCode, msg);
                 }
             }
         }                         
     }

    /**
     * Returns null when the book has no media items or nothing is waiting, and run() then skips
     * the media step; otherwise it rebuilds both the queue and the id-indexed array from the
     * waiting items.
     */
    private LIFOLinkedBlockingBookItemDeque createDwonloadQueue() {
        LIFOLinkedBlockingBookItemDeque readerResult = null;
        if (mStatusData.hasMediaItem()) {
            SparseArray<BookMediaItemData> tempList = mStatusData.getWaitingArray();
            // Any earlier queue and array contents are dropped so nothing is queued twice.
            if (mDownloadQueue != null) {
                mDownloadQueue.clear();
                mDownloadQueue = null;
            }
            if (mDownloadItemArray != null) {
                mDownloadItemArray.clear();
            }
            int count = (tempList == null ? 0 : tempList.size());
            if (count > 0) {
                if (mDownloadQueue == null) {
                    mDownloadQueue = new LIFOLinkedBlockingBookItemDeque();
                }
                if (mDownloadItemArray == null) {
                    mDownloadItemArray = new SparseArray<BookMediaItemData>();
                }
                int key;
                BookMediaItemData mediaItem;
                // Items are offered from the last index to the first; SparseArray keeps keys
                // ascending, so they are offered in descending media id order.
                for (int i = count - 1; i >= 0; i--) {
                    key = tempList.keyAt(i);
                    mediaItem = tempList.get(key);
                    mDownloadQueue.offer(mediaItem);
                    mDownloadItemArray.put(mediaItem.getMediaId(), mediaItem);
                }
            } else {
                mDownloadQueue = null;
                mDownloadItemArray = null;
            }
            readerResult = mDownloadQueue;
        }
        return readerResult;
    }

    /**
     * 
     * @return when return true, run() method should stop it's working and exit.
     * 
     */
    private boolean isInterrupt() {
        // Read between steps by the download thread; it turns true as soon as cancelDownloading
        // sets any type other than NONE.
        return mInterrupt != InterruptType.NONE;
    }

    /**
     * Cleans up according to the interrupt type.
     * 
     * @return when return true, run() method should stop it's working and exit.
     * 
     */
    private boolean isInterruptAndClean() {
        // The result is ignored by run(); the switch is what matters: NONE removes the temp media
        // folder, CANCEL removes files and the activity, PAUSE notifies, and REDOWNLOAD removes
        // files.
        boolean isInterrupted = isInterrupt();
        switch (mInterrupt) {
            case NONE:
                cleanForNormal();
                break;
            case CANCEL:
                cleanForCancel(true);
                break;
            case PAUSE:
                if (mDownloadListener.get() != null) {
                    // mDestPath is null here if getDestPath() or getTempPath() was never called,
                    // and the byte count passed is always 0.
                    mDownloadListener.get().onPauseBookDownloading(mServerUrl, mUserId, mBookId, mDestPath, 0);
                }
                break;
            case REDOWNLOAD:
                cleanForRedownload();
                break;
            default:
                break;
        }
        return isInterrupted;
    }

    private void cleanForNormal() {
        // Temp media files are dropped after a normal run, whether it succeeded or failed.
        String tempMediaFolder = User.getTempMediaFolderById(mServerUrl, mUserId, mBookId);
        FileUtil.deleteDirectory(tempMediaFolder);
    }

    private void cleanForRedownload() {
        // Delete book files here directly.
        AtbLibrary.deleteBookFiles(mServerUrl, mUserId, mBookId);
    }

    private void cleanForCancel(boolean needNotify) {
        // Delete book files here directly.
        AtbLibrary.deleteBookFiles(mServerUrl, mUserId, mBookId);
        // needNotify is passed straight through to the activity deletion.
        AtbLibrary.deleteOneActivityFromDB(mServerUrl, mUserId, mBookId, needNotify);
    }

    private void setBookStatus(BookStatus status, boolean isSaveToDB) throws DataBaseException {
        if (mStatusData != null) {
            // Status is written only while running or paused, so after CANCEL or REDOWNLOAD no
            // status is written through this method.
            if (mInterrupt == InterruptType.NONE || mInterrupt == InterruptType.PAUSE) {
                mStatusData.setBookStatus(status, isSaveToDB);
            }
        }
    }

    private void setBookDataStatus(BookStatus status, boolean isSaveToDB) throws DataBaseException {
        if (mStatusData != null) {
            if (mInterrupt == InterruptType.NONE || mInterrupt == InterruptType.PAUSE) {
                mStatusData.setBookDataStatus(status, isSaveToDB);
            }
        }
    }

    private void saveBookStatusData() throws DataBaseException {
        if (mStatusData != null) {
            if (mInterrupt == InterruptType.NONE || mInterrupt == InterruptType.PAUSE) {
                AtbLibrary.saveBookStatusData(mStatusData);
            }
        }
        
    }

    private boolean waitIfPaused() {
        // block the thread if need to pause.
        AtomicBoolean mPauseDownloading = BookDownloadManager.getInstance().getPause();
        synchronized (mPauseDownloading) {
            if (mPauseDownloading.get()) {
                logd("paused, wait to resume");
                try {
                    mPauseDownloading.wait();
                } catch (InterruptedException e11) {
                    loge("Download is interrupted.");
                    return true;
                }
                logd("Resumed after pause.");
            }
        }
        return false;
    }

    /**
     * Each message goes both to logcat and to LogToFile under the same tag.
     */
    private static void logd(String msg) {
        Log.d(LOG_TAG, msg);
        LogToFile.log(LOG_TAG, msg);
    }

    private static void logw(String msg) {
        Log.w(LOG_TAG, msg);
        LogToFile.log(LOG_TAG, msg);
    }

    private static void loge(String msg) {
        Log.e(LOG_TAG, msg);
        LogToFile.log(LOG_TAG, msg);
    }

    public void setTotalBytesRead(long totalBytesRead) {
        mTotalBytesRead = totalBytesRead;
    }

    public String getBookId() {
        return mBookId;
    }

    public boolean isPreview() {
        return mIsDownloadPreview;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * Either getter fills both paths on first use, so the temp and destination paths are always
     * derived together.
     */
    public String getDestPath() {
        if (mDestPath == null) {
            mTempPath = User.getBookDataTempFileById(mServerUrl, mUserId, mBookId);
            mDestPath = User.getBookDataPathById(mServerUrl, mUserId, mBookId);
        }
        return mDestPath;
    }

    public String getTempPath() {
        if (mTempPath == null) {
            mTempPath = User.getBookDataTempFileById(mServerUrl, mUserId, mBookId);
            mDestPath = User.getBookDataPathById(mServerUrl, mUserId, mBookId);
        }
        return mTempPath;
    }

    /**
     * The interrupt type is set before the downloaders and unzipper are cancelled, so the download
     * thread sees it when their calls return; a media downloader shared with the book downloader
     * is cancelled once.
     */
    public void cancelDownloading(InterruptType interruptType) {
        Log.d(LOG_TAG, "cancelDownloading()");
        mInterrupt = interruptType;
        if (mDownloader != null) {
            mDownloader.cancelDownloading();
        }
        if (mMediaDownloader != null && mDownloader != mMediaDownloader) {
            mMediaDownloader.cancelDownloading();
        }
        if (mUnzipper != null) {
            mUnzipper.cancelUnzipping();
        }
        Log.d(LOG_TAG, "cancelDownloading() - finished");
    }

    public boolean isTaskCompleteSuccess() {
        return isOk;
    }

    /**
     * Only sets the item's status to PAUSED; it does nothing when the array is null or the id is
     * absent.
     */
    public void pasueOneItem(int mediaId) {
        if (mDownloadItemArray != null) {
            BookMediaItemData itemData = mDownloadItemArray.get(mediaId);
            if (itemData != null) {
                itemData.setItemStatus(BookStatus.PAUSED);
            }
        }
    }

    /***
     * atb unzip.
     * 
     * @return
     */
    public boolean unzipATBBookSycn(String zipFile) {
        // Records the archive size, builds the needed ciphers, unpacks into the book data folder
        // through a temp folder, deletes the archive on success and marks the book data DONE. Any
        // other outcome leaves it FAILED and deletes the archive so the next run fetches it again.
        logd("unzipATBBookSycn()");
        boolean isOK = false;
        String bookId = mBookId;
        if (isInterrupt()) {
            return isOK;
        }
        // Calculate downloaded file size.
        try {
            // A failure to record the size or status is only logged; unpacking still proceeds.
            long dataSize = FileUtil.getFileSize(zipFile);
            mStatusData.setBookDataSize(dataSize);
            setBookDataStatus(BookStatus.PROCESSING, true);
        } catch (Exception e1) {
            Log.w(LOG_TAG, "unzipATBBookSycn() - there is an exception - " + e1.getMessage());
            e1.printStackTrace();
        }
        if (isInterrupt()) {
            return isOK;
        }
        // A read cipher is built only when the temp file is encrypted, and a write cipher only
        // when the book is stored encrypted; otherwise they stay null.
        boolean isTempEncrypt = mStatusData.isEncryptTempFile(); // check if need to decrypt data.
        String unzipTempFolder = User.getTempBookUnzipFolderById(mServerUrl, mUserId, mBookId);
        String tempBookDataFolder = User.getBookDataFolderById(mServerUrl, mUserId, mBookId);
        if (FileUtil.fileExists(zipFile)) {
            // Marked downloaded before unpacking; the flag is cleared again below when the result
            // is not DONE.
            mStatusData.setIsBookDataDownloaded(true);
            try {
                if (!isInterrupt()) {
                    setBookStatus(BookStatus.PROCESSING, true);
                    Cipher readTempCipher = null;
                    Cipher encryptCipher = null;
                    if (isTempEncrypt) {
                        readTempCipher = ReaderSecurityUtil.getCipherForUser(mUserInfoStr, false);
                    }
                    if (mStatusData.isBookEncrypted()) {
                        encryptCipher = ReaderSecurityUtil.getCipherForUser(mUserInfoStr, true);
                    }
                    String bookPath = mStatusData.getBookRootAbsoluteFolder(true);
                    // just in case if the directories are not empty, clear them.
                    FileUtil.clearFolderContents(tempBookDataFolder);
                    FileUtil.deleteDirectory(unzipTempFolder);
                    FileUtil.CreateFolder(unzipTempFolder);

                    if (isInterrupt()) {
                        return isOK;
                    }

                    mUnzipper = new BookUnzipper(zipFile, tempBookDataFolder, unzipTempFolder, readTempCipher, encryptCipher, mStatusData.isEncryptAudioVideoFile());
                    logd("unzipATBBookSycn() - start init unzipper.");
                    // A failed init leaves isOK false, and the finally block below then marks the
                    // book data FAILED.
                    if (!mUnzipper.init()) {
                        logd("unzipATBBookSycn() - failed init unzipper.");
                    } else {
                        if (isInterrupt()) {
                            return isOK;
                        }
                        logd("unzipATBBookSycn() - success init unzipper.");
                        String tempCoverPath = mUnzipper.getCoverPath();
                        logd("unzipATBBookSycn() - coverPath = " + tempCoverPath);
                        // The cover path is taken from the unzipper after init and before
                        // unpacking.
                        mStatusData.setLocalCover(mUnzipper.getCoverPath());
                        logd("unzipATBBookSycn() - start unzipping.");
                        isOK = mUnzipper.unzipFile();
                        if (isOK) {
                            logd("unzipATBBookSycn() - finish unzipping.");
                            FileUtil.deleteFile(zipFile);
                            logd("unzipATBBookSycn() - finish unzip " + zipFile);
                            // DONE is set without saving, then saved together with the actual
                            // folder size by saveBookStatusData.
                            setBookDataStatus(BookStatus.DONE, false);
                            mStatusData.setActualSize(FileUtil.getFolderSize(bookPath));
                            saveBookStatusData();
                        }
                        mUnzipper = null;
                        logd("unzipATBBookSycn() - finish unzipping.");
                    }
                }
            } catch (InvalidKeyException e3) {
                e3.printStackTrace();
                logw("unzipATBBookSycn() - 1" + e3.toString());
            } catch (NoSuchAlgorithmException e3) {
                logw("unzipATBBookSycn() - 2" + e3.toString());
                e3.printStackTrace();
            } catch (NoSuchPaddingException e3) {
                logw("unzipATBBookSycn() - 3" + e3.toString());
                e3.printStackTrace();
            } catch (InvalidAlgorithmParameterException e3) {
                logw("unzipATBBookSycn() - 4" + e3.toString());
                e3.printStackTrace();
            } catch (NoSuchProviderException e3) {
                logw("unzipATBBookSycn() - 5" + e3.toString());
                e3.printStackTrace();
            } catch (UnsupportedEncodingException e3) {
                logw("unzipATBBookSycn() - 6" + e3.toString());
                e3.printStackTrace();
            } catch (IOException e3) {
                logw("unzipATBBookSycn() - 7" + e3.toString());
                e3.printStackTrace();
            } catch (DataBaseException e3) {
                logw("unzipATBBookSycn() - 8" + e3.toString());
                e3.printStackTrace();
            } finally {
                // remove temp.
                try {
                    FileUtil.deleteDirectory(unzipTempFolder);
                    // The temp unzip folder is always removed, and any result other than DONE is
                    // turned into FAILED here, including after an exception.
                    if (mStatusData.getBookDataStatus() != BookStatus.DONE) {
                        mStatusData.setBookDataStatus(BookStatus.FAILED);
                    }
                } catch (Exception e3) {
                    logw("unzipATBBookSycn() - 9" + e3.toString());
                    e3.printStackTrace();
                }
            }
            // An interrupted task returns without clearing the downloaded flag or deleting the
            // archive.
            if (isInterrupt()) {
                return isOK;
            }
            // On failure the downloaded flag is cleared and the archive deleted, so
            // downloadBookData will fetch it again next time.
            if (mStatusData.getBookDataStatus() != BookStatus.DONE) {
                mStatusData.setBookDataStatus(BookStatus.FAILED);
                mStatusData.setIsBookDataDownloaded(false);
                if (FileUtil.fileExists(zipFile)) {
                    // delete the file.
                    FileUtil.deleteFile(zipFile);
                }
            }
        } else {
            // No zip file; treat existing unzipped book data as done.
            if (FileUtil.getFolderSize(tempBookDataFolder) > 0) {
                mStatusData.setIsBookDataDownloaded(true);
                mStatusData.setBookDataStatus(BookStatus.DONE);
            } else {
                mStatusData.setBookDataStatus(BookStatus.FAILED);
                mStatusData.setIsBookDataDownloaded(false);
            }
            logw("unzipATBBookSycn() - could not found file '" + zipFile + "' to unzip.");
        }
        if (!isInterrupt()) {
            if (mStatusData != null) {
                // Save to database.
                try {
                    // Book data status is written to the database only for an uninterrupted task;
                    // a failure here is only logged.
                    ReaderManager.getDBAdapter().updateBookDataItemStatus(mServerUrl, mUserId, bookId, mStatusData);

                } catch (Exception e) {
                    logw("unzipATBBookSycn() - 10" + e.toString());
                    e.printStackTrace();
                }
            }
            logd("unzipATBBookSycn() - set unzipping done. success = " + isOK);
        }                              
        return isOK;
    }

    /**
     * Settles the overall status: book data DONE with all media finished, or with no media, gives
     * DONE; unfinished media gives FAILED; book data not DONE gives FAILED for both. It then saves
     * the record and either deletes or updates the media rows.
     */
    public void onDownloadProcessFinished(String finalDir) {
        logd("onDownloadProcessFinished()");
        // The status is read once here, and every later test uses this starting value rather than
        // what this method sets.
        BookStatus status = mStatusData.getBookStatus();
        logd("onDownloadProcessFinished() - 2, status = " + status.name());
        if (!isInterrupt()) {
            if (status != BookStatus.DONE) {
                if (mStatusData.getBookDataStatus() == BookStatus.DONE) {
                    logd("onDownloadProcessFinished() - 4, book data status = "
                            + mStatusData.getBookDataStatus().name());
                    // check media file status.
                    if (mStatusData.hasMediaItem()) {
                        if (mStatusData.checkMediaDownloadFinished()) {
                            logd("onDownloadProcessFinished() - 5, has media data. and all done.");
                            mStatusData.setBookStatus(BookStatus.DONE);
                            mStatusData.setMediaListDownloaded(true);
                        } else {
                            logd("onDownloadProcessFinished() - 6, media itmes not finished.");
                            mStatusData.setMediaListDownloaded(false);
                            mStatusData.setBookStatus(BookStatus.FAILED);
                        }
                    } else {
                        logd("onDownloadProcessFinished() - 6, no media itmes.");
                        mStatusData.setBookStatus(BookStatus.DONE);
                    }
                } else {
                    logd("onDownloadProcessFinished() - 3, book data status = "
                            + mStatusData.getBookDataStatus().name());
                    mStatusData.setBookDataStatus(BookStatus.FAILED);
                    mStatusData.setBookStatus(BookStatus.FAILED);
                }
            }
            // Because status is the starting value, a book set to DONE in this call takes the else
            // branch below, which updates the media rows instead of deleting them.
            if (status == BookStatus.DONE) {
                if (mStatusData.hasMediaItem()) {
                    mStatusData.setMediaListDownloaded(true);
                }
            }

            // save the book status data into database.
            mStatusData.setActualSize(FileUtil.getFolderSize(finalDir));
            try {
                saveBookStatusData();
                if (!isInterrupt()) {
                    if (status == BookStatus.DONE) {
                        ReaderManager.getDBAdapter().deleteMediaItemsByBookId(mServerUrl, mUserId, mBookId);
                    } else {
                        if (mStatusData.hasMediaItem()) {
                            ReaderManager.getDBAdapter().updateMediaItems(mServerUrl, mUserId, mBookId,
                                    mStatusData.getAllMediaItems(), mStatusData.isPreview());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }           
    }

    /**
     * The book is marked FAILED in memory, then the book data or single media row is written; if
     * that write throws, the method returns without notifying the listener.
     */
    @Override
    public void onDownloadError(String serverUrl, String userId, String bookId, int mediaId,
            String destPath, final long totalBytesRead, int statusCode, String statusMessage) {
        mStatusData.setBookStatus(BookStatus.FAILED);
        // Save book status data into database.
        try {
            if (mediaId == AtbLibrary.BOOK_DATA_MEDIA_ID) {
                ReaderManager.getDBAdapter().updateBookDataItemStatus(serverUrl, userId, bookId, mStatusData);
            } else {
                // For media errors the item is looked up by id in the status record and its row is
                // updated with the preview flag.
                BookMediaItemData mediaItem = mStatusData.getBookItemById(mediaId);
                ReaderManager.getDBAdapter().updateOneMediaStatus(serverUrl, userId, bookId, mediaItem,
                        mStatusData.isPreview());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (mDownloadListener.get() != null) {
            mDownloadListener.get().onDownloadError(serverUrl, userId, bookId, mediaId, destPath,
                    totalBytesRead, statusCode, statusMessage);
        }
    }


    /**
     * @return the startBytes
     */
    public long getStartBytes() {
        return mStartBytes;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getUserId() {
        return mUserId;
    }
    
}
