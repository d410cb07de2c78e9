/*
 * Keeps one user's book library in step with the server and with the download service. It loads
 * the two online book lists, merges them into the database, relays download callbacks to
 * registered listeners, and removes books together with their rows and files. init must run first:
 * it starts a background HandlerThread whose handler drives the periodic purchase check, resets
 * book statuses, and starts one list load per list kind as an AsyncTask whose result comes back
 * through finishLoadTask. Listeners are held in four weak-reference lists, each guarded by its own
 * lock object, and most notifications first compare the given user with the current user from
 * AtbUserManager. clearData undoes init by dropping listeners, cancelling list tasks, quitting the
 * looper and nulling the user.
 */
package com.velronor.activetextbook.reader.library;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.velronor.activetextbook.reader.ReaderApplication;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.BookDownloadChangeListener;
import com.velronor.activetextbook.reader.interfaces.listeners.BookRemoveBookListener;
import com.velronor.activetextbook.reader.interfaces.listeners.BookStatusChangeListener;
import com.velronor.activetextbook.reader.interfaces.listeners.DownloadListener;
import com.velronor.activetextbook.reader.interfaces.listeners.ItemDownloadListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LibraryUpdateListener;
import com.velronor.activetextbook.reader.interfaces.listeners.NoPermissionListener;
import com.velronor.activetextbook.reader.model.BookMediaItem;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookMediaItemData;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.model.library.BookViewStatus;
import com.velronor.activetextbook.reader.model.library.OnlineBookData;
import com.velronor.activetextbook.reader.model.library.ReadBookData;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.client.BookDownloadTask;
import com.velronor.activetextbook.reader.network.client.ServiceCallException;
import com.velronor.activetextbook.reader.resource.util.DefaultDateFormatUtil;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.services.ActivityToken;
import com.velronor.activetextbook.reader.services.AtbDownloadService;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements DownloadListener because downloadBookSync hands this object to the download service.
 * It implements BookDBChangeCallBack because the merge calls pass it to the database adapter,
 * which reports online books deleted during a merge. It implements BookStatusChangeListener
 * because init registers it for status changes written to the database.
 */
public class AtbLibrary implements DownloadListener,
		AtbDBAdapter.BookDBChangeCallBack, BookStatusChangeListener {
	
	/**
	 * Name of the HandlerThread started in init; its looper runs checkPurchaseRunnable.
	 */
	private static final String ATB_LIBRARY_LOOPER_NAME = "AtbLibraryHandlerLooper";
	/**
	 * Prefix for the AsyncTask worker thread name; doInBackground appends the list type name, for
	 * example "LoadBookListThread_ATB_NOT_EXPIRED".
	 */
	private static final String LOAD_LIST_THREAD = "LoadBookListThread_";
	/**
	 * These names are given to the one-shot worker threads started below, so each kind of
	 * background job can be told apart in logs and thread dumps.
	 */
	private static final String ITEM_START_DOWNLOAD_THREAD = "ItemStartDownloadNotice";
	private static final String DOWNLOAD_PROGRESS_THREAD = "DownloadProgressNotice";
	private static final String STOP_ALL_DOWNLOAD_THREAD = "StopAllDownloading";
	private static final String REMOVE_LOCAL_BOOKS_THREAD = "RemoveLocalLibraryBooks";
	private static final String DELETE_BOOK_FILES_THREAD = "DeleteBookFiles";
	private static final String BATCH_DOWNLOAD_BOOKS_THREAD = "BatchDownloadBooks";
	private static final String LOG_TAG = AtbLibrary.class.getSimpleName();
	/**
	 * Media id that stands for a book's main data rather than one of its media items. A completed
	 * download with this id refreshes the local library, and a 400 error with it is treated as no
	 * permission.
	 */
	public static final int BOOK_DATA_MEDIA_ID = -1;
	
	public static final String BOOK_COVER_MANE = "bookcover.jpg";
	
	/*
	 *  update book status listeners. 
	 */
	private final Object mDownloadStatusListenersLock = new Object();
	/**
	 * Book-level listeners for progress, status and queued-download events. They are held by weak
	 * reference so a registered screen can still be collected, and every access holds
	 * mDownloadStatusListenersLock.
	 */
	private final transient List<WeakReference<BookDownloadChangeListener>> mUpdateListeners = new LinkedList<WeakReference<BookDownloadChangeListener>>();
	
	/*
	 *  update library listeners.
	 */
	private final Object mLibraryUpdateListenersLock = new Object();
	/**
	 * Listeners told about online list merges and local library changes; every access holds
	 * mLibraryUpdateListenersLock.
	 */
	private final transient List<WeakReference<LibraryUpdateListener>> mLibraryUpdateListeners = new LinkedList<WeakReference<LibraryUpdateListener>>();
	
	/*
	 *  remove book listeners.
	 */
	private final Object mBookRemoveListenerLock = new Object();
	/**
	 * Listeners that receive onRemoveBook. addDownloadListener puts each new download listener
	 * here as well.
	 */
	private final transient List<WeakReference<BookRemoveBookListener>> mBookRemoveListener = new LinkedList<WeakReference<BookRemoveBookListener>>();
	
	/*
	 *  item listeners. 
	 */
	private final Object mItemListenerLock = new Object();
	/**
	 * Item-level listeners that receive per-media-item start, progress, completion, status and
	 * list events; every access holds mItemListenerLock.
	 */
	private final transient List<WeakReference<ItemDownloadListener>> mItemListener = new LinkedList<WeakReference<ItemDownloadListener>>();
	
	/**
	 * Holds a single listener, replaced on each set. It starts as an empty reference rather than
	 * null, so notifyNoPermission can call get() without a null check.
	 */
	private transient  WeakReference<NoPermissionListener> mNoPermissionListener = new WeakReference<NoPermissionListener>(null);
	
	/**
	 * Serialises updateOnlineBooks merges with one another, and also guards the enabling of the
	 * purchase check in startCheckPurchaseTimer.
	 */
	private final ReentrantLock mOnlineBookLock = new ReentrantLock();

	/**
	 * Volatile because init writes the looper and handler and clearData nulls them, while the
	 * purchase check reads the handler on the library thread.
	 */
	private volatile Looper mLibraryLooper;
	private volatile AtbLibraryHandler mLibraryHandler;
	/**
	 * Set only by the constructor and nulled by clearData. Many methods dereference it without a
	 * check, so they may only be called between init and clearData.
	 */
	private User mUser = null;
	
	// periodic purchase check state
	private final AtomicBoolean mEnableCheckPurchase = new AtomicBoolean(false);
	/**
	 * Each flag lets only one requestOnlineBooksFromServerSync per list kind run at a time; a
	 * second caller returns immediately without waiting.
	 */
	private final AtomicBoolean mIsRequestFirstList = new AtomicBoolean(false);
	private final AtomicBoolean mIsRequestSecondList = new AtomicBoolean(false);
	/**
	 * Runs on the library handler thread. checkPurchase ends by calling checkPurchaseDelayed,
	 * which reposts this runnable, so the runs form a repeating chain until the flag is cleared.
	 */
	private final Runnable checkPurchaseRunnable = new Runnable() {
		
		@Override
		public void run() {
			logd("checkPurchaseRunnable");
			checkPurchase();
		}
	};
	
	/**
	 * Holds the current load task for the first list and for the second list. loadOnlineBookList
	 * stores a new task here, and finishLoadTask and clearData set it back to null.
	 */
	private BookLoadAsyncTask mLoadLibraryFirstTask = null;
	private BookLoadAsyncTask mLoadLibrarySecondTask = null;
	
	/**
	 * Set from the moment loadOnlineBookList claims a list slot until finishLoadTask frees it. A
	 * further request for the same slot while the flag is set is dropped.
	 */
	protected final AtomicBoolean mIsLoadingFirstList = new AtomicBoolean(false); 
	protected final AtomicBoolean mIsLoadingSecondeList = new AtomicBoolean(false);
	
	/**
	 * Plain holder for a book's title, author, download URL and media URL.
	 */
	public static class BookDownloadUrl {
		public String bookTitle;
		public String bookAuthor;
		public String downloadUrl;
		public String mediaUrl;
	}
	
	/**
	 * Only stores the user. Nothing is started until init runs.
	 */
	public AtbLibrary(User user) {
		mUser = user;
	}
	
	/**
	 * Must run before startCheckPurchaseTimer, which posts to the handler created here. Book
	 * statuses are reset to PAUSED before the list loads start, and this object is registered as
	 * the database status listener only after the loads have been started.
	 */
	public void init() {
		logd("init()");
		
		// getLooper blocks until the new thread has prepared its looper, so the handler can be
		// built right away.
		HandlerThread libraryHandlerThread = new HandlerThread(ATB_LIBRARY_LOOPER_NAME, android.os.Process.THREAD_PRIORITY_BACKGROUND);
		libraryHandlerThread.start();
		
		mLibraryLooper = libraryHandlerThread.getLooper();
		mLibraryHandler = new AtbLibraryHandler(mLibraryLooper);
		
		// initiate all preparing books status as paused
		AtbDBAdapter.getInstance().initBookSatus(mUser.getServiceUrl(), mUser.getUserId(), BookStatus.PAUSED);

		// load the online book lists
		switch (mUser.getServerType()) {
		// Club and school servers load the full club list and the authored list. A store loads the
		// available list, unless the store is shown in a web view, and then the not-expired list.
		case CLUB:
		case SCHOOL:
			loadOnlineBookList(User.BookListType.READING_CLUB_ALL, true);
			loadOnlineBookList(User.BookListType.READING_CLUB_AUTHORED, true);
			break;
		case STORE:
			// In a web-view store the available list is skipped here, and loadOnlineBookList also
			// refuses it.
			if (!AtbConfiguration.IS_STORE_WEBVIEW) {
				loadOnlineBookList(User.BookListType.ATB_AVAILABLE, true);
			}
			loadOnlineBookList(User.BookListType.ATB_NOT_EXPIRED, true);
			break;
		}
		
		AtbDBAdapter.getInstance().setBookStatusChangeListener(this);
	}

	/**
	 * Offline path of a list load. It reads the md5 saved beside the list's JSON file and merges
	 * the file into the database only when that md5 differs from the one stored for the user. It
	 * returns true only when a merge was done; an unreadable md5 file, an unchanged md5 or a
	 * missing list file all give false.
	 */
	private boolean checkOnlineBookDB(final User.BookListType type) {
		boolean updated = false;
		
		// Available and club-all belong to the first list; every other type uses the second list's
		// file name.
		boolean isFirstList = (type == User.BookListType.ATB_AVAILABLE || type == User.BookListType.READING_CLUB_ALL);
		final String filePerfix = isFirstList ? mUser.getFirstListName() : mUser.getSecondListName();
		byte[] md5 = null;
		try {
			// The md5 sits in a file named after the list file with ".md5" appended.
			md5 = FileUtil.readMD5FromFile(filePerfix + ".md5");
		} catch (IOException e) {
			e.printStackTrace();
			return updated;
		}
		
		
		// Arrays.equals counts two null arrays as equal, so a missing stored md5 matched by a null
		// read md5 also counts as unchanged.
		if (checkBookListMd5WithDB(md5, mUser, type)) {
			// unchanged
			return updated;
		}
		if (FileUtil.fileExists(filePerfix)) {
			final List<OnlineBookData> list = AtbUserManager.getInstance().loadOnlineBookFromJsonFile(isFirstList);
			// Passing OK lets updateOnlineBooks go ahead with the merge, and the md5 is stored
			// with the user once the merge is done.
			updateOnlineBooks(mUser, ReaderManager.ServiceErrorCode.OK, list, type, md5);
			updated = true;
		}
		return updated;
	}
	
	/**
	 * Carries a list load's outcome from doInBackground to finishLoadTask. type stays null when
	 * the task received no token.
	 */
	class BookLoadTaskResult {
		public boolean success;
		public boolean hasUpdate;
		public boolean isFromLocal;
		public User.BookListType type;
	}
	
	/**
	 * Frees the list slot and, if the list changed, tells the library update listeners. It is
	 * reached from onPostExecute on the main thread, or directly from loadOnlineBookList when the
	 * device is offline and checkLocal is false.
	 */
	public void finishLoadTask(final BookLoadTaskResult result) {
		final User.BookListType type = result.type;
		switch (type) {
		case READING_CLUB_ALL:
		case ATB_AVAILABLE:
			mLoadLibraryFirstTask = null;
			mIsLoadingFirstList.set(false);
			break;
		case READING_CLUB_AUTHORED:
		case ATB_NOT_EXPIRED:
			mLoadLibrarySecondTask = null;
			mIsLoadingSecondeList.set(false);
			break;
		}
		if (result.hasUpdate) {
			// Error code 0 with no message means success. isFromLocal tells listeners whether the
			// list came from the local file rather than from the server.
			notifyOnlineLibraryUpdated(mUser, 0, null, type, result.isFromLocal);
		}
	}
	
	/**
	 * Bound to the library looper. In this class it is used only to post and remove
	 * checkPurchaseRunnable, and it handles no messages itself.
	 */
	class AtbLibraryHandler extends Handler {
		public AtbLibraryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
		}

	}
	
	/**
	 * Removes a book with listener callbacks on. A call made with any user object other than the
	 * current one is ignored.
	 */
	public void removeActivity(User user, String bookId, boolean isPreview) {
		if (user == null || user != AtbUserManager.getInstance().getCurrentUser()) {
			return;
		}
		removeOneLocalBook(user, bookId, true, false, isPreview);
	}
	
	/**
	 * Cancels the book's download in the service rather than pausing it. The check is against this
	 * library's user, not against the current user.
	 */
	public void cancelBookDownload(User user, final String bookId, boolean isPreview, AtbDownloadService service) {
		if (mUser == null || mUser != user) {
			return;
		}
		if (service == null) {
			return;
		}
		service.stopOneDownload(bookId, isPreview, BookDownloadTask.InterruptType.CANCEL);
	}
	
	/**
	 * Steps run in a set order: the download is stopped first, so no task is still running for the
	 * book when its rows and folders go. Then remove listeners are told, then the database rows
	 * are deleted, and finally the files are deleted on a separate thread.
	 */
	public void removeOneLocalBook(User user, final String bookId, boolean callback, boolean isBatch, boolean isPreview) {
		if (user == null ||  user != AtbUserManager.getInstance().getCurrentUser()) {
			return;
		}
		
		// cancel downloading task.
		AtbDownloadService service = ReaderApplication.getDownloadSevice();
		cancelBookDownload(mUser, bookId, isPreview, service);
		
		// partly update UI
		if (callback) {
			notifyBookRemoved(mUser.getServiceUrl(), mUser.getUserId(), bookId);
		}
		// delete from database
		deleteOneActivityFromDB(mUser.getServiceUrl(), mUser.getUserId(), bookId, true);
		// delete files
		deleteBookFilesAsync(mUser.getServiceUrl(), mUser.getUserId(), bookId);
	}
	
	/**
	 * Deletes the book's media item rows, then its status row, passing callback on to the status
	 * delete. A DataBaseException is only logged, so if the first delete throws, the second is
	 * skipped.
	 */
	public static void deleteOneActivityFromDB(String serverUrl, String userId, String bookId, boolean callback) {
		try {
			ReaderManager.getDBAdapter().deleteMediaItemsByBookId(serverUrl, userId, bookId);
			ReaderManager.getDBAdapter().deleteOneBookStatus(serverUrl, userId, bookId, callback);
		} catch (DataBaseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs deleteBookFiles on a new named thread and returns at once; the caller gets no handle to
	 * wait on.
	 */
	public static void deleteBookFilesAsync(final String serverUrl, final String userId, final String bookId) {
		final Thread t = new Thread(new Runnable() {
			public void run() {
				deleteBookFiles(serverUrl, userId, bookId);
			}
		});
		t.setName(DELETE_BOOK_FILES_THREAD);
		t.start();
	}
	
	// the item start to download
	@Override
	public void onItemStartDownloading(final String serverUrl, final String userId, final String bookId,
			final int mediaId, final String destPath, final long totalBytesRead) {
		// Listeners are notified on a new thread, so the service's callback thread is not held up
		// by them. The user checks run on that new thread, so a user switch in between drops the
		// event.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				if (User.checkUser(serverUrl, userId, mUser) && mUser == AtbUserManager.getInstance().getCurrentUser()) {
					notifyStartDownload(mUser, bookId, mediaId, totalBytesRead);
				}
			}
		});
		t.setName(ITEM_START_DOWNLOAD_THREAD);
		t.start();
	}
	
	// one item paused
	@Override
	public void onPauseItemDownloading(final String serverUrl, final String userId, final String bookId,
			final int mediaId, final String destPath, final long totalBytesRead) {
		// Only logs. An item's paused state is written by pauseDownloadItem when
		// stopDownloadMediaItem is used.
		logd("onPauseItemDownloading()");
	}
	
	/**
	 * Marks one media item paused in the database and tells the item listeners.
	 */
	protected void pauseDownloadItem(User user, String bookId, int mediaId) {
		// Listeners hear of the change only when updateMediaItemStatus returns true. Missing
		// status data skips both the update and the notification.
		final BookStatusData statusData = BookStatusData.loadBookStatusData(user.getServiceUrl(), user.getUserId(), bookId, true);
		if (statusData != null && statusData.updateMediaItemStatus(mediaId, BookStatus.PAUSED, true)) {
			notifyItemStatusChanged(user, bookId, mediaId, BookStatus.PAUSED);
		}
	}

	// one activity paused
	@Override
	public void onPauseBookDownloading(String serverUrl, String userId,
			final String bookId, String destPath, long totalBytesRead) {
		// Writes PAUSED to the book's status row, using the server URL and user id the service
		// passed, with no check of the current user. A database failure is only logged.
		logd("onPauseBookDownloading()");
		
		try {
			final AtbDBAdapter helper = AtbDBAdapter.getInstance();
			helper.updateBookStatus(serverUrl, userId, bookId, BookStatus.PAUSED);
		} catch (DataBaseException e) {
			e.printStackTrace();
		}
	}
	
	// one item downloaded.
	@Override
	public void onOneItemDownloadCompleted(final String serverUrl, final String userId, final String bookId, final int mediaId,
			final String destPath, final long totalBytesRead) {
		logw("onOneItemDownloadCompleted()");
		
		// Events for another user are logged and dropped. The second check also drops them when
		// this library's user is no longer the logged-in one.
		if (!User.checkUser(serverUrl, userId, mUser)) {
			logw("onOneItemDownloadCompleted() - different user");
			return;
		}
		if (!(mUser == AtbUserManager.getInstance().getCurrentUser())) {
			return;
		}
		
		// When the book data itself finishes (media id -1), the book is now part of the local
		// library, so library listeners refresh before item listeners hear of the completion.
		if (mediaId == BOOK_DATA_MEDIA_ID) {
			notifyLocalLibraryUpdated(mUser, 0);
		}
		notifyItemDownloaded(mUser, bookId, mediaId, totalBytesRead);
	}
	

	// download progress
	@Override
	public void onDownloadProgress(final String serverUrl, final String userId, final String bookId, final int mediaId, final long totalMediaSize,
			final String destPath, final long totalBytesRead) {
		// Each progress callback gets its own thread, so nothing orders the threads and progress
		// events may reach listeners out of order.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				// Only the server URL and user id are matched here; notifyDownloadProgress then
				// also requires this library's user to be the current one.
				if (!User.checkUser(serverUrl, userId, mUser)) {
					return;
				}
				notifyDownloadProgress(mUser, bookId, mediaId, totalMediaSize, destPath, totalBytesRead);
			}
		});
		t.setName(DOWNLOAD_PROGRESS_THREAD);
		t.start();
	}
	
	// download error
	@Override
	public void onDownloadError(String serverUrl, String userId, final String bookId, final int mediaId, String destPath, long totalBytesRead,
			int errorCode, String msg) {
		logd("onDownloadError()");
		// Errors for another user are ignored. For this user the item is always reported as FAILED
		// to item listeners, even when loading the status data throws.
		if (User.checkUser(serverUrl, userId, mUser)) {
			try {
				BookStatusData statusData = ReaderManager.getDBAdapter().loadBookStatusById(serverUrl, userId, bookId, true);
				// a bad request for the book data means no permission to download it
				if(mediaId == BOOK_DATA_MEDIA_ID && errorCode==400){
					// The listener receives the book's title and the server's message. The book is
					// then removed together with its rows and files.
					notifyNoPermission(statusData.getBookTitle(), msg);
					removeActivity(mUser, bookId, statusData.isPreview());
				}
				
				if (statusData == null) {
					loge("onDownloadError() - book id = " + bookId + " does not have status data.");
				}
			} catch (Exception ex) {
				loge("onDownloadError() - book id = " + bookId + " could not get status data.");
				loge(ex.toString());
			}
			notifyItemStatusChanged(mUser, bookId, mediaId, BookStatus.FAILED);
		}
	}
	
	@Override
	public void onBookStatusChanged(final String bookId, final BookStatus status) {
		// Called by the database adapter, which init registers this object with. The status is
		// forwarded to the download listeners for this library's user.
		logd("onBookStatusChanged: " + status.toString());
		notifyDownloadStatusChanged(mUser, bookId, status);
	}

	/**
	 * Reverses init: the listener lists are emptied first, then the timer and any pending list
	 * loads are cancelled, and finally the user is dropped and the looper quit. The user can only
	 * be set by the constructor, so this object cannot be started again afterwards.
	 */
	public void clearData() {
		removeAllDownloadListener();
		removeAllLibraryUpdateListener();
		removeAllItemListener();
		removeAllBookRemoveListener();
		
		stopCheckPurchaseTimer();
		
		if (mLoadLibraryFirstTask != null) {
			// cancel(true) may interrupt a running doInBackground. A cancelled AsyncTask calls
			// onCancelled instead of onPostExecute, so finishLoadTask is not reached for that
			// task.
			mLoadLibraryFirstTask.cancel(true);
			mLoadLibraryFirstTask = null;
		}
		if (mLoadLibrarySecondTask != null) {
			mLoadLibrarySecondTask.cancel(true);
			mLoadLibrarySecondTask = null;
		}
		
		mUser = null;
		
		if (mLibraryHandler != null) {
			// A pending delayed check is removed before the looper quits; quit also discards any
			// messages still queued.
			mLibraryHandler.removeCallbacks(checkPurchaseRunnable);
			mLibraryLooper.quit();
			mLibraryLooper = null;
			mLibraryHandler = null;
		}
	}
	
	private static void logd(String message) {
		Log.d(LOG_TAG, message);
	}
	
	private static void logw(String message) {
		Log.w(LOG_TAG, message);
	}
	
	private static void loge(String message) {
		Log.e(LOG_TAG, message);
	}

	/**
	 * Static, so it checks against the current user rather than this library's user. It deletes
	 * the book's full folder and its temp folder, whose paths User builds from the server URL,
	 * user id and book id.
	 */
	public static void deleteBookFiles(String serverUrl, String userId, String bookId) {
		if (!User.checkUser(serverUrl, userId , AtbUserManager.getInstance().getCurrentUser())) {
			logw("deleteBookFiles() -  caller's user not equals current user.");
			return;
		}
		
		// delete folders
		logw("deleteBookFiles() -  bookId = " + bookId);
		FileUtil.deleteDirectory(User.getBookFullFolderById(serverUrl, userId, bookId));
		FileUtil.deleteDirectory(User.getTempFolderById(serverUrl, userId, bookId));
	}
	
	/**
	 * Maps the list type to one of two slots, first or second list, claims that slot's flag and
	 * starts a BookLoadAsyncTask. When offline, checkLocal true still reads the local list file,
	 * while checkLocal false finishes at once with no update.
	 */
	public void loadOnlineBookList(final User.BookListType type, final boolean checkLocal) {
		logd("loadOnlineBookList() - type = " + type  + ", checkLocal = " + checkLocal);
		
		AtomicBoolean isLoading = null;
		BookLoadAsyncTask task = null;
		
		switch (type) {
		case READING_CLUB_ALL:
			isLoading = mIsLoadingFirstList;
			task = mLoadLibraryFirstTask;
			break;
		case ATB_AVAILABLE:
			// In a web-view store the available list is never loaded; the method returns before
			// claiming the slot flag.
			if (AtbConfiguration.IS_STORE_WEBVIEW) {
				return;
			} else {
				isLoading = mIsLoadingFirstList;
				task = mLoadLibraryFirstTask;
			}
			break;
		case READING_CLUB_AUTHORED:
		case ATB_NOT_EXPIRED:
			isLoading = mIsLoadingSecondeList;
			task = mLoadLibrarySecondTask;
			break;
		}
		
		// compareAndSet makes the claim atomic: while a load for the same slot is in flight, this
		// call returns and the running load continues.
		if (!isLoading.compareAndSet(false, true)) {
			return;
		}
		
		if (task != null) {
			task.cancel(true);
		}

		// no network, no need to check updating with server 
		if (!NetWorkMonitor.getInstance().hasConnetion() && !checkLocal) {
			// The result looks like a finished local load with no change, so finishLoadTask frees
			// the slot and does not notify anyone.
			final BookLoadTaskResult result = new BookLoadTaskResult();
			result.hasUpdate = false;
			result.isFromLocal = true;
			result.success = true;
			result.type = type;
			finishLoadTask(result);
			return;
		}
		
		final BookLoadTaskToken token = new BookLoadTaskToken();
		token.serverUrl = mUser.getServiceUrl();
		token.userId = mUser.getUserId();
		token.serverType = mUser.getServerType();
		// The source is fixed when the token is built: with no connection the task reads the local
		// file, which can only happen here when checkLocal is true; with a connection it asks the
		// server.
		token.isFromLocal = !NetWorkMonitor.getInstance().hasConnetion();
		token.type = type;
		logd("loadOnlineBookList() - type = " + type +  ", token.isFromLocal = " + token.isFromLocal);
		
		final BookLoadAsyncTask newTask = new BookLoadAsyncTask();
		// The new task is stored so that clearData and the next load for this slot can cancel it.
		// SERIAL_EXECUTOR runs the tasks one at a time in order, so the two lists never load in
		// parallel.
		switch (type) {
		case READING_CLUB_ALL:
		case ATB_AVAILABLE:
			mLoadLibraryFirstTask = newTask;
			break;
		case READING_CLUB_AUTHORED:
		case ATB_NOT_EXPIRED:
			mLoadLibrarySecondTask = newTask;
			break;
		}
		// Execute the task
		newTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, token);
	}
	
	/**
	 * Acts only in store builds. The first start posts the check to run at once on the library
	 * thread, and further starts while it is enabled do nothing. init must already have created
	 * mLibraryHandler.
	 */
	public void startCheckPurchaseTimer() {
		logd("startCheckPurchaseTimer()");
		
		// store only
		if (AtbConfiguration.CURRENT_SERVER_TYPE != AtbConfiguration.SERVER_TYPE.STORE) {
			return;
		}
		logd("startCheckPurchaseTimer() - start.");
		
		mOnlineBookLock.lock();
		try {
			if (mEnableCheckPurchase.compareAndSet(false, true)) {
				mLibraryHandler.post(checkPurchaseRunnable);
			}
		} finally {
			mOnlineBookLock.unlock();
		}
	}

	/**
	 * Removes a pending run and clears the flag. checkPurchaseDelayed reads that flag before
	 * reposting, so a cleared flag ends the chain.
	 */
	public void stopCheckPurchaseTimer() {
		logd("stopCheckPurchaseTimer()");
		if (AtbConfiguration.CURRENT_SERVER_TYPE != AtbConfiguration.SERVER_TYPE.STORE) {
			return;
		}
		logd("stopCheckPurchaseTimer() - stop");
		if (mLibraryHandler != null) {
			mLibraryHandler.removeCallbacks(checkPurchaseRunnable);
		}
		mEnableCheckPurchase.compareAndSet(true, false);
	}
	
	/**
	 * Schedules the next check AtbConfiguration.DELAY_TO_CHECK_PURCHASE milliseconds later, only
	 * while the chain is enabled and the handler exists.
	 */
	private void checkPurchaseDelayed() {
		logd("checkPurchaseDelayed()");
		if (AtbConfiguration.CURRENT_SERVER_TYPE != AtbConfiguration.SERVER_TYPE.STORE) {
			return;
		}
		if (!mEnableCheckPurchase.get()) {
			return;
		}
		if (mLibraryHandler != null) {
			logd("checkPurchaseDelayed() - post.");
			mLibraryHandler.postDelayed(checkPurchaseRunnable, AtbConfiguration.DELAY_TO_CHECK_PURCHASE);
		}
	}
	
	/**
	 * Runs on the library thread. When online it refetches the not-expired list from the server;
	 * when offline it checks the stored expiry dates. Either way it then schedules the next run.
	 */
	protected void checkPurchase() {
		if (AtbConfiguration.CURRENT_SERVER_TYPE != AtbConfiguration.SERVER_TYPE.STORE &&
		    !mEnableCheckPurchase.get()) {
			return;
		}
		logd("checkPurchase()");
		
		if (NetWorkMonitor.getInstance().hasConnetion()) {
			requestOnlineBooksFromServerSync(mUser, User.BookListType.ATB_NOT_EXPIRED);
		} else {
			checkPurchaseExpirationLocally();
		}
		
		checkPurchaseDelayed();
	}
	
	/**
	 * Collects the ids whose stored expiry has already passed and hands them to updateOnlineList
	 * as deletions only, with null update and add lists and this object as the callback. A date
	 * that fails to parse counts as not expired.
	 */
	private void checkPurchaseExpirationLocally() {
		logd("checkPurchaseExpirationLocally()");
		List<CheckBookExpireData> currList = AtbDBAdapter.getInstance().checkBookExpire(mUser.getServiceUrl(), mUser.getUserId());
		Set<String> deleteSet = new HashSet<String>();
		if (currList == null || currList.isEmpty()) {
			return;
		}
		for (CheckBookExpireData one : currList) {
			if (isBookExpired(one.expireAt)) {
				deleteSet.add(one.bookId);
			}
		}
		if (deleteSet.size() > 0) {
			AtbDBAdapter.getInstance().updateOnlineList(mUser.getServiceUrl(), mUser.getUserId(), null, null, deleteSet, User.BookListType.ATB_NOT_EXPIRED, this);
		}
	}
	
	/**
	 * One row of the offline expiry check: a book id and its expiry string as stored, which
	 * isBookExpired parses.
	 */
	public static class CheckBookExpireData {
		public String bookId;
		public String expireAt;
	}
	
	/**
	 * Blocking fetch on the calling thread. A per-list-kind flag keeps two fetches of the same
	 * kind from overlapping, and a caller that finds the flag set returns without waiting.
	 * Listeners are told only when requestBookListSync reports a change.
	 */
	private void requestOnlineBooksFromServerSync(final User user, final User.BookListType listType) {
		if (user == null || !NetWorkMonitor.getInstance().hasConnetion()) {
			return;
		}
		
		AtomicBoolean requestFlag = null;
		if (listType.isFirst()) {
			requestFlag = mIsRequestFirstList;
		} else {
			requestFlag = mIsRequestSecondList; 
		}
		if (!requestFlag.compareAndSet(false, true)) {
			return;
		}
		boolean hasUpdate = AtbUserManager.getInstance().requestBookListSync(user, user.getServiceUrl(), listType);
		if (hasUpdate) {
			notifyOnlineLibraryUpdated(user, 0, null, listType, true);
		}
		requestFlag.set(false);
	}
	
	/**
	 * Callbacks run on the caller's thread while the listener lock is held. A callback must not
	 * add or remove library update listeners, because the LinkedList is being iterated at that
	 * moment.
	 */
	private void notifyOnlineLibraryUpdated(User user, int errCode, String errMsg, User.BookListType listType, boolean isLoadFromDB) {
		if (AtbUserManager.getInstance().getCurrentUser() != user) {
			return;
		}
		
		synchronized (mLibraryUpdateListenersLock) {
			// notify
			for (Iterator<WeakReference<LibraryUpdateListener>> iter = mLibraryUpdateListeners.iterator(); iter.hasNext(); ) {
				final WeakReference<LibraryUpdateListener> one = iter.next();
				final LibraryUpdateListener l = one.get();
				if (l == null) {
					continue;
				}
				l.onOnlineLibraryItemUpdated(user, errCode, errMsg, listType, isLoadFromDB);
			}
		}
	}
	
	/**
	 * Follows the same pattern for local library changes; every call in this class passes error
	 * code 0.
	 */
	private void notifyLocalLibraryUpdated(final User user, int errCode) {
		if (AtbUserManager.getInstance().getCurrentUser() != user) {
			return;
		}
		
		synchronized (mLibraryUpdateListenersLock) {
			// notify
			for (Iterator<WeakReference<LibraryUpdateListener>> iter = mLibraryUpdateListeners.iterator(); iter.hasNext(); ) {
				final WeakReference<LibraryUpdateListener> one = iter.next();
				final LibraryUpdateListener l = one.get();
				if (l == null) {
					continue;
				}
				logd("notifyLocalLibraryUpdated()");
				l.onLocalLibraryItemUpdated(user, errCode);
			}
		}
	}
	
	/**
	 * Book-level listeners are told first, then item-level listeners, taking each lock in turn
	 * rather than both together. Item listeners receive only the bytes read, not the total size or
	 * the path.
	 */
	private void notifyDownloadProgress(final User user, final String bookId, final int mediaId, final long totalMediaSize,
			String destPath, final long totalBytesRead) {
		if (AtbUserManager.getInstance().getCurrentUser() != user) {
			return;
		}
		
		synchronized (mDownloadStatusListenersLock) {
			// notify
			for (Iterator<WeakReference<BookDownloadChangeListener>> iter = mUpdateListeners.iterator(); iter.hasNext(); ) {
				final WeakReference<BookDownloadChangeListener> one = iter.next();
				final BookDownloadChangeListener l = one.get();
				if (l == null) {
					continue;
				}
				l.onBookProgress(destPath, bookId, mediaId, totalMediaSize, totalBytesRead);
			}
		}
		
		synchronized (mItemListenerLock) {
			// notify
			for (Iterator<WeakReference<ItemDownloadListener>> iter = mItemListener.iterator(); iter.hasNext(); ) {
				final WeakReference<ItemDownloadListener> one = iter.next();
				final ItemDownloadListener l = one.get();
				if (l == null) {
					continue;
				}
				
				l.onItemProgress(bookId, mediaId, totalBytesRead);
			}
		}
	}
	
	/**
	 * Only book-level download listeners receive status changes.
	 */
	private void notifyDownloadStatusChanged(final User user, final String bookId, final BookStatus status) {
		if (AtbUserManager.getInstance().getCurrentUser() != user) {
			return;
		}
		
		synchronized (mDownloadStatusListenersLock) {
			// notify
			for (Iterator<WeakReference<BookDownloadChangeListener>> iter = mUpdateListeners.iterator(); iter.hasNext(); ) {
				final WeakReference<BookDownloadChangeListener> one = iter.next();
				final BookDownloadChangeListener l = one.get();
				if (l == null) {
					continue;
				}
				
				l.onBookStatusChanged(bookId, status);
			}
		}
	}
	
	/**
	 * Checks by server URL and user id, so the caller needs no User object. downloadBookSync calls
	 * it once the service has accepted the book.
	 */
	public void notifyBookToDownload(final String serverUrl, final String userId, final String bookId) {
		logd("addOneBookDone()");
		if (!User.checkUser(serverUrl, userId, AtbUserManager.getInstance().getCurrentUser())) {
			return;
		}
		
		synchronized (mDownloadStatusListenersLock) {
			// notify
			for (Iterator<WeakReference<BookDownloadChangeListener>> iter = mUpdateListeners.iterator(); iter.hasNext(); ) {
				final WeakReference<BookDownloadChangeListener> one = iter.next();
				
				final BookDownloadChangeListener l = one.get();
				if (l == null) {
					continue;
				}
				
				l.onAddOneBookToDownload(bookId);
			}
		}
	}
	
	/**
	 * The byte count is narrowed to int for the listener, so a value above 2147483647 wraps to a
	 * negative number.
	 */
	private void notifyStartDownload(final User user, final String bookId, final int mediaId, final long totalBytes) {
		if (AtbUserManager.getInstance().getCurrentUser() != user) {
			return;
		}
		
		synchronized (mItemListenerLock) {
			// notify
			for (Iterator<WeakReference<ItemDownloadListener>> iter = mItemListener.iterator(); iter.hasNext(); ) {
				final WeakReference<ItemDownloadListener> one = iter.next();
				final ItemDownloadListener l = one.get();
				if (l == null) {
					continue;
				}
				
				l.onItemStartDownload(bookId, mediaId, (int) totalBytes);
			}
		}
	}
	
	/**
	 * Narrows the byte count to int in the same way as notifyStartDownload.
	 */
	private void notifyItemDownloaded(final User user, final String bookId, final int mediaId, final long totalBytes) {
		if (AtbUserManager.getInstance().getCurrentUser() != user) {
			return;
		}
		
		synchronized (mItemListenerLock) {
			// notify
			for (Iterator<WeakReference<ItemDownloadListener>> iter = mItemListener.iterator(); iter.hasNext(); ) {
				final WeakReference<ItemDownloadListener> one = iter.next();
				final ItemDownloadListener l = one.get();
				if (l == null) {
					continue;
				}
				
				l.onItemDownloaded(bookId, mediaId, (int) totalBytes);
			}
		}
	}
	
	/**
	 * Requires the status data's owner to be this library's user and that user to be the current
	 * one. Listeners receive the status data itself so they can rebuild their item lists.
	 */
	private void notifyItemListChanged(final BookStatusData statusData) {
		if (!User.checkUser(statusData.getServerUrl(), statusData.getUserId(), mUser) || AtbUserManager.getInstance().getCurrentUser() != mUser) {
			return;
		}
		
		synchronized (mItemListenerLock) {
			// notify
			for (Iterator<WeakReference<ItemDownloadListener>> iter = mItemListener.iterator(); iter.hasNext(); ) {
				final WeakReference<ItemDownloadListener> one = iter.next();
				final ItemDownloadListener l = one.get();
				if (l == null) {
					continue;
				}
				
				l.onItemListChanged(mUser, statusData.getBookId(), statusData);
			}
		}
	}
	
	/**
	 * In this class it reports PAUSED from pauseDownloadItem and FAILED from onDownloadError.
	 */
	private void notifyItemStatusChanged(final User user, final String bookId, final int mediaId, final BookStatus newStatus) {
		if (AtbUserManager.getInstance().getCurrentUser() != user) {
			return;
		}
		
		synchronized (mItemListenerLock) {
			// notify
			for (Iterator<WeakReference<ItemDownloadListener>> iter = mItemListener.iterator(); iter.hasNext(); ) {
				final WeakReference<ItemDownloadListener> one = iter.next();
				final ItemDownloadListener l = one.get();
				if (l == null) {
					continue;
				}
				
				l.onItemStatusChanged(bookId, mediaId, newStatus);
			}
		}
	}
	
	/**
	 * stop all downloading activities. 
	 */
	public Thread stopAllDownloadingAsync(final User user) {
		// Returns the started thread so a caller can join it, or null when the user is not this
		// library's user.
		if (user != mUser) {
			return null;
		}
		
		final Thread t = new Thread(new Runnable() {
			public void run() {
				stopAllDownloadingSync();
			}
		});
		t.setName(STOP_ALL_DOWNLOAD_THREAD);
		t.start();
		return t;
	}
	
	protected void stopAllDownloadingSync() {
	}
	
	public void stopBookDownloadAsync(final User user, final String bookId) {
	}
	
	/**
	 * A media item is fetched by its book's download task, so stopping the item pauses that task;
	 * retryDownloadItem queues the book again, and the task then takes every item not yet done.
	 */
	public void stopDownloadMediaItem(final User user, final String bookId, final int itemId) {
		if (!checkSameUser(user)) {
			return;
		}
		final BookStatusData statusData = BookStatusData.loadBookStatusData(user.getServiceUrl(), user.getUserId(), bookId, false);
		if (statusData == null) {
			return;
		}
		// The book's task is paused in the service first; the item is then marked PAUSED in the
		// database and item listeners are told.
		pasueBookDownload(user, bookId, statusData.isPreview());
		pauseDownloadItem(user, bookId, itemId);
	}
	
	/**
	 * Retries the whole book using the preview flag stored in its status. retryDownload returns
	 * quietly when this library's user is not the current one, and any failure is only logged.
	 */
	public void retryDownloadItem(final String bookId, final int mediaId) {
		final BookStatusData statusData = BookStatusData.loadBookStatusData(mUser.getServiceUrl(), mUser.getUserId(), bookId, false);
		if (statusData == null) {
			return;
		}
		try {
			retryDownload(mUser, bookId, statusData.isPreview());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startReadBookActivity(final String bookId) {
	}

	/**
	 * Compares by identity with the logged-in user object, so an equal but separate User instance
	 * fails the check.
	 */
	private boolean checkSameUser(User user) {
		boolean b = user == AtbUserManager.getInstance().getCurrentUser();
		if (!b) {
			logw("different request user and login user.");
		}
		return b;
	}
	
	/**
	 * Builds the download token from the user and the encryption switches in AtbConfiguration,
	 * then hands it to the download service with this object as the listener for progress
	 * callbacks. onAddOneBookToDownload is sent only when downloadOneBook returns true.
	 */
	public void downloadBookSync(User user, final String bookId, boolean isPreview) throws Exception {
		logd("downloadBook() - book id = " + bookId);
		
		ActivityToken token = new ActivityToken();
		token.serverUrl = user.getServiceUrl();
		token.userId = user.getUserId();
		token.bookId = bookId;
		// The preview flag alone decides between the preview download and the full download.
		token.activityType = isPreview ? ActivityType.PREVIEW_DOWNLOAD : ActivityType.FULL_DOWNLOAD;
		token.isAVFileEncrypted = AtbConfiguration.IS_ENCRYPT_VIDEO_AUDIO;
		token.isBookEncrypted = AtbConfiguration.IS_ENCRYPT_UNZIP_BOOK_FILES;
		token.isMeidaJsonEncrypted = user.isEncryptMediaJson();
		token.isTempFileEncrypted = AtbConfiguration.IS_ENCRYPT_TEMP_DOWNLOAD_BOOK;
		token.userInfo = user.getUserInfo();
		if (ReaderApplication.getDownloadSevice().downloadOneBook(token, this)) {
			notifyBookToDownload(token.serverUrl, token.userId, bookId);
		}
	}
	
	/**
	 * Writes the retry mark to the database before the download is queued again; a call for a user
	 * other than the current one does neither.
	 */
	public void retryDownload(User user, String bookId, boolean isPreview) throws Exception {
		logd("retryDownload() - book id = " + bookId);
		
		if (!checkSameUser(user)) {
			return;
		}
		
		AtbDBAdapter.getInstance().setRetryDownloadBook(user.getServiceUrl(), user.getUserId(),bookId, isPreview);
		downloadBookSync(user, bookId, isPreview);
	}
	
	/**
	 * A listener already registered (compared by identity) is ignored. BookDownloadChangeListener
	 * is also a BookRemoveBookListener, so each new one is registered for removals too. This takes
	 * mBookRemoveListenerLock inside mDownloadStatusListenersLock, the same order the remove
	 * methods use.
	 */
	public void addDownloadListener(BookDownloadChangeListener listener) {
		logd("addDownloadListener()");
		
		synchronized (mDownloadStatusListenersLock) {
			final WeakReference<BookDownloadChangeListener> one = findListenerExist(listener);
			if (one == null) {
				mUpdateListeners.add(new WeakReference<BookDownloadChangeListener>(listener));
				
				// add a book remove listener.
				addBookRemoveListener(listener);
			}
		}
	}
	
	/**
	 * Searches by identity. Cleared references are skipped but left in the list, and because
	 * synchronized locks are reentrant, callers that already hold the lock may call it.
	 */
	private WeakReference<BookDownloadChangeListener> findListenerExist(BookDownloadChangeListener listener) {
		synchronized (mDownloadStatusListenersLock) {
			for (Iterator<WeakReference<BookDownloadChangeListener>> iter = mUpdateListeners.iterator(); iter.hasNext(); ) {
				final WeakReference<BookDownloadChangeListener> one = iter.next();
				final BookDownloadChangeListener l = one.get();
				if (l == null) {
					continue;
				}
				
				if (l == listener)  {
					return one;
				}
			}
			return null;
		}
	}
	
	public void removeDownloadListener(BookDownloadChangeListener listener) {
		logd("removeDownloadListener()");
		synchronized (mDownloadStatusListenersLock) {
			WeakReference<BookDownloadChangeListener> one = findListenerExist(listener);
			if (one != null) {
				mUpdateListeners.remove(one);
				// Reads the listener before clearing the reference, so it can still be found and
				// removed from the book remove list.
				removeBookRemoveListener(one.get());
				one.clear();
			}
		}
	}
	
	/**
	 * Also removes each listener from the book remove list. A reference that was already collected
	 * gives null, and the search then finds nothing to remove, because cleared entries are
	 * skipped.
	 */
	public void removeAllDownloadListener() {
		logd("removeAllDownloadListener()");
		synchronized (mDownloadStatusListenersLock) {
			// inner listener
			for (Iterator<WeakReference<BookDownloadChangeListener>> iter = mUpdateListeners.iterator(); iter.hasNext();) {
				final WeakReference<BookDownloadChangeListener> one = iter.next();
				removeBookRemoveListener(one.get());
				one.clear();
			}
			mUpdateListeners.clear();
		}
	}
	
	/**
	 * A listener already present (compared by identity) is not added a second time.
	 */
	public void addLibraryUpdateListener(LibraryUpdateListener listener) {
		logd("addLibraryUpdateListener()");
		synchronized (mLibraryUpdateListenersLock) {
			final WeakReference<LibraryUpdateListener> one = findLibraryUpdateListenerExist(listener);
			if (one == null) {
				mLibraryUpdateListeners.add(new WeakReference<LibraryUpdateListener>(listener));
			}
		}
	}
	
	/**
	 * Uses the same identity search as findListenerExist, skipping references that have been
	 * collected.
	 */
	private WeakReference<LibraryUpdateListener> findLibraryUpdateListenerExist(LibraryUpdateListener listener) {
		synchronized (mLibraryUpdateListenersLock) {
			for (Iterator<WeakReference<LibraryUpdateListener>> iter = mLibraryUpdateListeners.iterator(); iter.hasNext(); ) {
				final WeakReference<LibraryUpdateListener> one = iter.next();
				final LibraryUpdateListener l = one.get();
				if (l == null) {
					continue;
				}
				
				if (l == listener)  {
					return one;
				}
			}
			return null;
		}
	}
	
	public void removeLibraryUpdateListener(LibraryUpdateListener listener) {
		logd("removeOfflineListener()");
		synchronized (mLibraryUpdateListenersLock) {
			final WeakReference<LibraryUpdateListener> one = findLibraryUpdateListenerExist(listener);
			if (one != null) {
				mLibraryUpdateListeners.remove(one);
				one.clear();
			}
		}
	}
	
	public void removeAllLibraryUpdateListener() {
		logd("removeAllOfflineListener()");
		synchronized (mLibraryUpdateListenersLock) {
			// inner listener
			for (Iterator<WeakReference<LibraryUpdateListener>> iter = mLibraryUpdateListeners.iterator(); iter.hasNext();) {
				final WeakReference<LibraryUpdateListener> one = iter.next();
				if (one != null) {
					one.clear();
				}
			}
			mLibraryUpdateListeners.clear();
		}
	}
	
	/**
	 * Reached directly or through addDownloadListener. Both paths check by identity first, so a
	 * listener added both ways is held only once.
	 */
	public void addBookRemoveListener(BookRemoveBookListener listener) {
		logd("addBookRemoveListener()");
		synchronized (mBookRemoveListenerLock) {
			final WeakReference<BookRemoveBookListener> one = findBookRemoveListenerExist(listener);
			if (one == null) {
				mBookRemoveListener.add(new WeakReference<BookRemoveBookListener>(listener));
			}
		}
	}
	
	private WeakReference<BookRemoveBookListener> findBookRemoveListenerExist(BookRemoveBookListener listener) {
		synchronized (mBookRemoveListenerLock) {
			for (Iterator<WeakReference<BookRemoveBookListener>> iter = mBookRemoveListener.iterator(); iter.hasNext(); ) {
				final WeakReference<BookRemoveBookListener> one = iter.next();
				final BookRemoveBookListener l = one.get();
				if (l == null) {
					continue;
				}
				
				if (l == listener)  {
					return one;
				}
			}
			return null;
		}
	}
	
	/**
	 * A null listener matches no entry, so nothing is removed.
	 */
	public void removeBookRemoveListener(BookRemoveBookListener listener) {
		logd("removeBookRemoveListener()");
		synchronized (mBookRemoveListenerLock) {
			final WeakReference<BookRemoveBookListener> one = findBookRemoveListenerExist(listener);
			if (one != null) {
				mBookRemoveListener.remove(one);
				one.clear();
			}
		}
	}
	
	/**
	 * clearData calls this after removeAllDownloadListener has already taken out the download
	 * listeners' entries.
	 */
	public void removeAllBookRemoveListener() {
		logd("removeAllBookRemoveListener()");
		synchronized (mBookRemoveListenerLock) {
			// inner listener
			for (Iterator<WeakReference<BookRemoveBookListener>> iter = mBookRemoveListener.iterator(); iter.hasNext();) {
				final WeakReference<BookRemoveBookListener> one = iter.next();
				if (one != null) {
					one.clear();
				}
			}
			mBookRemoveListener.clear();
		}
	}

	/**
	 * A listener already present (compared by identity) is not added a second time.
	 */
	public void addItemListener(ItemDownloadListener listener) {
		logd("addItemListener()");
		
		synchronized (mItemListenerLock) {
			final WeakReference<ItemDownloadListener> one = findItemListenerExist(listener);
			if (one == null) {
				mItemListener.add(new WeakReference<ItemDownloadListener>(listener));
			}
		}
	}
	
	private WeakReference<ItemDownloadListener> findItemListenerExist(ItemDownloadListener listener) {
		synchronized (mItemListenerLock) {
			for (Iterator<WeakReference<ItemDownloadListener>> iter = mItemListener.iterator(); iter.hasNext(); ) {
				final WeakReference<ItemDownloadListener> one = iter.next();
				final ItemDownloadListener l = one.get();
				if (l == null) {
					continue;
				}
				
				if (l == listener)  {
					return one;
				}
			}
			return null;
		}
	}
	
	public void removeItemListener(ItemDownloadListener listener) {
		logd("removeItemListener()");
		synchronized (mItemListenerLock) {
			final WeakReference<ItemDownloadListener> one = findItemListenerExist(listener);
			if (one != null) {
				mItemListener.remove(one);
				one.clear();
			}
		}
	}
	
	public void removeAllItemListener() {
		logd("removeAllItemListener()");
		synchronized (mItemListenerLock) {
			// inner listener
			for (Iterator<WeakReference<ItemDownloadListener>> iter = mItemListener.iterator(); iter.hasNext();) {
				final WeakReference<ItemDownloadListener> one = iter.next();
				if (one != null) {
					one.clear();
				}
			}
			mItemListener.clear();
		}
	}
	
 /**
  * Only one listener is kept; a new call replaces the previous one, and passing null unsets it.
  */
 public void setNoPermissionListener(NoPermissionListener l) {
	 logd("setNoPermissionListener()");
	 mNoPermissionListener = new WeakReference<NoPermissionListener>(l);
 }
 
 /**
  * Calls the listener on the caller's thread; in this class that caller is onDownloadError.
  */
 public void notifyNoPermission(String title,String message){
	 NoPermissionListener l = mNoPermissionListener.get();
	 if(l != null) {
		 l.onNoPermissionDownload(title, message);
	 }
 }
	
	/*
	 * Delete files and update status in DB.
	 */
	public Thread removeLocalLibraryBooks(final List<Pair<String, Boolean>> data) {
		// Each pair holds a book id and its preview flag. Null or empty input returns null without
		// starting a thread; otherwise the started thread is returned so callers can join it.
		if (data == null || data.isEmpty()) {
			return null;
		}
		
		final Thread t = new Thread(new Runnable() {
			public void run() {
				removeLocalBooksSync(mUser, data);
			}
		});
		t.setName(REMOVE_LOCAL_BOOKS_THREAD);
		t.start();
		return t;
	}
	
	/**
	 * Removes each book with a per-book remove callback, then sends a single local-library update
	 * at the end. A call for a user other than the current one does nothing and leaves the list
	 * untouched.
	 */
	protected void removeLocalBooksSync(User user ,List<Pair<String, Boolean>> data) {
		if (user == null || user != AtbUserManager.getInstance().getCurrentUser()) {
			return;
		}
		
		for (Pair<String, Boolean> one : data) {
			final String bookId = one.first;
			removeOneLocalBook(user, bookId, true, true, one.second);
		}
		
		// Empties the caller's list, so once the thread ends the list passed to
		// removeLocalLibraryBooks is empty.
		data.clear();
		
		notifyLocalLibraryUpdated(user, 0);
	}
	
	/**
	 * Queues the preview download of each book in turn.
	 */
	protected void batchDownloadBooksSync(int[] bookIds, AtbDownloadService service) {
		// Each id is queued as a preview download. A failure for one book is logged and the loop
		// moves on to the next.
		for (int bookId : bookIds) {
			try {
				downloadBookSync(mUser, String.valueOf(bookId), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the started thread so callers can join it.
	 */
	public Thread batchDownloadBooksAsyn(final int[] bookIds, final AtbDownloadService service) {
		final Thread t = new Thread(new Runnable() {
			public void run() {
				batchDownloadBooksSync(bookIds, service);
			}
		});
		t.setName(BATCH_DOWNLOAD_BOOKS_THREAD);
		t.start();
		
		return t;
	}
	
	/**
	 * Counts the rows of the local-book cursor, and the finally block always closes the cursor,
	 * even if getCount throws.
	 */
	public int getLocalBookCount() {
		final Cursor c = AtbDBAdapter.getInstance().fetchLocalBooks(mUser.getServiceUrl(), mUser.getUserId(), null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
	
	/**
	 * The second list holds the user's own books: purchased ones in the store, authored ones in a
	 * club.
	 */
	public int getOwnedBookCount() {
		return AtbDBAdapter.getInstance().getOnlineBookCount(mUser.getServiceUrl(), mUser.getUserId(),
				isStore() ? User.BookListType.ATB_NOT_EXPIRED : User.BookListType.READING_CLUB_AUTHORED);
	}
	
	/**
	 * Counts the first list: the available books in a store, or the full club list otherwise.
	 */
	public int getPublicBookCount() {
		return AtbDBAdapter.getInstance().getOnlineBookCount(mUser.getServiceUrl(), mUser.getUserId(),
				isStore() ? User.BookListType.ATB_AVAILABLE : User.BookListType.READING_CLUB_ALL);
	}
	
	/**
	 * Book ids mapped to their preview download size, for the books whose preview the user may
	 * download; without includeDownloaded, books that already have a local record are left out.
	 */
	public SparseArray<Long> getAllPreviewableBooks(boolean includeDownloaded) {
		final SparseArray<Long> books = new SparseArray<Long>();
		final Map<String, OnlineBookData> all = AtbDBAdapter.getInstance().loadOnlineBooks(mUser.getServiceUrl(), mUser.getUserId(), isStore(), true);
		if (all != null) {
			for (OnlineBookData one : all.values()) {
				if (one.current_user_can_preview && (includeDownloaded
						|| AtbDBAdapter.getInstance().getBookStatus(mUser.getServiceUrl(), mUser.getUserId(), one.id) == null)) {
					// Ids are parsed as int keys, so an id that is not a decimal integer throws
					// NumberFormatException out of this method.
					books.put(Integer.parseInt(one.id), one.full_offline_download_preview_estimated_size);
				}
			}
		}
		return books;
	}
	
	/**
	 * Uses the user's own server type, whereas the purchase timer reads
	 * AtbConfiguration.CURRENT_SERVER_TYPE.
	 */
	private boolean isStore() {
		return mUser.getServerType() == AtbConfiguration.SERVER_TYPE.STORE;
	}
	
	public static void setLastViewPage(int newPageNumber, String serviceUrl, String userId, String bookId) throws DataBaseException {
		
		// A fresh BookViewStatus holding only the new page is passed to the adapter.
		final BookViewStatus viewStatus = new BookViewStatus();
		viewStatus.mLastViewedPage = newPageNumber;
		
		ReaderManager.getDBAdapter().updateBookViewStatus(serviceUrl, userId, bookId, viewStatus);
	}
	
	public static void setLastViewBookmark(String newBookmark, String serviceUrl, String userId, String bookId) throws DataBaseException {
		
		// A fresh BookViewStatus holding only the new bookmark is passed to the adapter.
		final BookViewStatus viewStatus = new BookViewStatus();
		viewStatus.mLastViewedBookmark = newBookmark;
		
		ReaderManager.getDBAdapter().updateBookViewStatus(serviceUrl, userId, bookId, viewStatus);
	}
	
	public static int getLastViewPage(String serviceUrl, String userId, String bookId) throws Exception {
		return ReaderManager.getDBAdapter().getLastViewPage(serviceUrl, userId, bookId);
	}
	
	public static String getLastViewBookmark(String serviceUrl, String userId, String bookId) throws Exception {
		return ReaderManager.getDBAdapter().getLastViewBookmark(serviceUrl, userId, bookId);
	}
	
	/**
	 * A date that fails to parse, or comes back null, counts as not expired. before is strict, so
	 * an expiry one second ago gives true and one a minute ahead gives false.
	 */
	public boolean isBookExpired(final String expiredAt) {
		boolean isExpired = false;
		Date expireDate = null;
		try {
			expireDate = DefaultDateFormatUtil.parse(expiredAt);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		if (expireDate != null && expireDate.before(new Date())) {
			isExpired = true;
		}
		return isExpired;
	}
	
	/**
	 * Listeners receive the current user.
	 */
	public void notifyBookRemoved(final String serverUrl, final String userId, final String bookId) {
		// Checks by server URL and user id, so callers need no User object. removeOneLocalBook
		// calls it before the database rows are deleted, and onOnlineBookDeleted calls it after
		// the folder is deleted.
		if (!User.checkUser(serverUrl, userId, AtbUserManager.getInstance().getCurrentUser())) {
			return;
		}
		synchronized (mBookRemoveListenerLock) {
			for (Iterator<WeakReference<BookRemoveBookListener>> iter = mBookRemoveListener.iterator(); iter.hasNext(); ) {
				final WeakReference<BookRemoveBookListener> one = iter.next();
				
				final BookRemoveBookListener l = one.get();
				if (l == null) {
					continue;
				}
				l.onRemoveBook(AtbUserManager.getInstance().getCurrentUser(), bookId);
			}
		}
	}
	
	/**
	 * Reads the book's media item rows for either the preview or the full download.
	 */
	public static SparseArray<BookMediaItemData> getBookMediaFilesFromDB(String serverUrl, String userId, String bookId, boolean isPreview) {
		return ReaderManager.getDBAdapter().loadMediaItemsByBookId(serverUrl, userId, bookId, isPreview);
	}
		
	/**
	 * Blocking call. It fetches the media item JSON, replaces the status data's item list (or
	 * marks the book as having no items), saves the items and the status, then asks the current
	 * user's library to tell item listeners. Null status data returns an empty array, and database
	 * errors are only logged.
	 */
	public static SparseArray<BookMediaItemData> requestMediaListFromServerSync(BookStatusData statusData, String mediaItemUrl) throws ServiceCallException {
		if (statusData == null) {
			return new SparseArray<BookMediaItemData>();
		}
		
		List<BookMediaItem> mediaItems = new ArrayList<BookMediaItem>();
		AtbUserManager.getInstance().requestBookMediaItemJsonSync(statusData, mediaItemUrl, mediaItems);
		if (mediaItems == null || mediaItems.size() <= 0) {
			statusData.setHasMediaItem(false);
		} else {
			statusData.setNewMediaItemList(mediaItems);
		}
		
		try {
			// The media item rows are written before the status row.
			addMdeiaItemsForOneBook(statusData);
			saveBookStatusData(statusData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The book's media rows are new, so item listeners reload their lists.
		final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
		if (library != null) {
			library.notifyItemListChanged(statusData);
		}
		return statusData.getAllMediaItems();
	}
	
	public static void saveBookStatusData(BookStatusData statusData) throws DataBaseException {
		ReaderManager.getDBAdapter().saveBookStatusData(statusData);
	}
	
	public static void addMdeiaItemsForOneBook(BookStatusData statusData) throws DataBaseException {
		ReaderManager.getDBAdapter().addMediaItemForOneBook(statusData.getServerUrl(), statusData.getUserId(), statusData.getBookId(), statusData.getAllMediaItems(), statusData.isEncryptMediaListJson());
	}
	
	/**
	 * Tries the sources in order: items already held by the status data, the database, the local
	 * JSON file, and finally the server. After a server fetch it returns true even when no items
	 * came back, and a ServiceCallException reaches the caller.
	 */
	public static boolean loadMediaList(BookStatusData statusData, String mediaItemUrl) throws ServiceCallException  {
		logd("loadMediaList()");
		
		String bookId = statusData.getBookId();
		boolean success = false;
		
		SparseArray<BookMediaItemData> mediaArray = statusData.getAllMediaItems();
		if (mediaArray != null) {
			success = true;
			logd("loadMediaList() - loaded before, media item size = " + mediaArray.size());
		} else {
			// load from database.
			mediaArray = getBookMediaFilesFromDB(statusData.getServerUrl(), statusData.getUserId(), bookId, statusData.isPreview());
			// A database result is used only when it is non-empty and setMediaItemList accepts it;
			// otherwise the JSON file is tried next.
			if (mediaArray != null && mediaArray.size() > 0) {
				logd("loadMediaList() - loaded from DB, media item size = " + mediaArray.size());
				success = statusData.setMediaItemList(mediaArray);
			}
			
			// load from local json file
			if (!success) {
				logd("loadMediaList() - loaded from DB failed.");
					mediaArray = new SparseArray<BookMediaItemData>();
					success = statusData.loadMediaItemFromJson(mediaArray);
					if (!success) {
						loge("loadMediaList() - load media list from json file failed.");
					}
				
			}
			
			// requests server sync
			if (!success) {
				logd("loadMediaList() - loaded local failed. retrieve from server sync.");
				requestMediaListFromServerSync(statusData, mediaItemUrl);
				success = true;
			}
		}
		
		return success;
	}

	/** 
	 * @return true - if the stored book list md5 equals the new one.
	 */
	public static boolean checkBookListMd5WithDB(byte[] newMd5, User user, User.BookListType type) {
		final byte[] oldMd5 = AtbDBAdapter.getInstance().fetchBookListMD5(user.getServiceUrl(), user.getUserId(), type);
		return Arrays.equals(oldMd5, newMd5);
	}
	
	// load online books and set into db
	public boolean updateOnlineBooks(User user, ReaderManager.ServiceErrorCode errCode, List<OnlineBookData> libraryDataList, User.BookListType listType, byte[] newMd5) {
		// Merges a fetched list into the online-books table while holding mOnlineBookLock. An
		// empty table gets every book added, an empty list clears that list type, and otherwise
		// the books are split into update, add and delete sets. A non-current user or a non-OK
		// code returns false with nothing changed.
		boolean success = false;
		final Date start = new Date();
		logd("updateOnlineBooks() - start - listType = " + listType + ", list size = " + (libraryDataList == null ? 0 : libraryDataList.size()));
		
		if (user == null || user != AtbUserManager.getInstance().getCurrentUser() || errCode != ReaderManager.ServiceErrorCode.OK) {
			return success;	
		}
		
		final boolean isFirstList = (listType == User.BookListType.ATB_AVAILABLE || listType == User.BookListType.READING_CLUB_ALL);
		final String serverUrl = user.getServiceUrl();
		final String userId = user.getUserId();
		mOnlineBookLock.lock();
		try {
			int count = AtbDBAdapter.getInstance().getOnlineBookCount(user.getServiceUrl(), user.getUserId(), listType);
			// An empty table together with an empty list stores no books, but the new md5 is still
			// recorded below.
			if (count == 0) {
				if (libraryDataList != null && !libraryDataList.isEmpty()) {
					logd("updateOnlineBooks() - DB is empty, add all books");
					AtbDBAdapter.getInstance().addOnlineBookList(serverUrl, userId, libraryDataList);
					logd("updateOnlineBooks() - DB is empty, add all books - done");
				}
			} else {
				if (libraryDataList == null || libraryDataList.isEmpty()) {
					logd("updateOnlineBooks() - clear online books");
					// Clears the list type, passing this object as the change callback as the
					// other merge path also does.
					AtbDBAdapter.getInstance().clearOnlineBooks(serverUrl, userId, listType, this);
				} else {
					logd("updateOnlineBooks() - load old ids.");
					final Set<String> oldIds = AtbDBAdapter.getInstance().fetchOnlineBookIdsSet(serverUrl, userId, listType);
					final Set<String> deleteIds = new HashSet<String>();
					final List<OnlineBookData> addList = new ArrayList<OnlineBookData>();
					final List<OnlineBookData> updateList = new ArrayList<OnlineBookData>();
					final Map<String, OnlineBookData> onlineBooks = new HashMap<String, OnlineBookData>();
					logd("updateOnlineBooks() - start compare new and old books.");
					// Books are indexed by id; if the list repeats an id, the later entry wins in
					// the map.
					for (OnlineBookData one : libraryDataList) {
						onlineBooks.put(one.id, one);
					}
					
					// For example, stored ids {1,2,3} and fetched ids {2,3,4} give deletions {1},
					// updates with the fetched versions of 2 and 3, and 4 left over for the add
					// pass.
					for (String key : oldIds) {
						if (onlineBooks.get(key) == null) {
							deleteIds.add(key);
						} else {
							updateList.add(onlineBooks.get(key));
						}
					}
					onlineBooks.clear();
					for (OnlineBookData one : libraryDataList) {
						// updateList holds the very objects taken from libraryDataList, so
						// contains finds them even by identity. A second entry with a repeated id
						// is not in updateList and lands in addList. The check is a linear scan
						// for each book.
						if (!updateList.contains(one)) {
							addList.add(one);
						}
					}
					AtbDBAdapter.getInstance().updateOnlineList(serverUrl, userId, updateList, addList, deleteIds, listType, this);
				}
			}
		
			// store the new list md5 for the user
			if (isFirstList) {
				// The md5 is kept on the user object, and updateBookListForUser then writes the
				// chosen list's data. Its exceptions are only logged, and success is still set to
				// true.
				user.setFirstMD5(newMd5);
			} else {
				user.setSecondMD5(newMd5);
			}
			try {
				AtbDBAdapter.getInstance().updateBookListForUser(user, isFirstList);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			success = true;
		} finally {
			mOnlineBookLock.unlock();
			// Logs the merge's elapsed time in milliseconds.
			logd("updateOnlineBooks() - total time for update books = " + (new Date().getTime() - start.getTime()));
		}
		
		return success;
	}
	
	/**
	 * Drops the load when the token's user is no longer the current one, then fetches the list
	 * from the server.
	 */
	private boolean loadOnlineBookFromServerSync(final BookLoadTaskToken token) {
		logd("loadOnlineBookFromServerSync() - is loading;");
		if (!User.checkUser(token.serverUrl, token.userId, AtbUserManager.getInstance().getCurrentUser())) {
			return false;
		}
		
		return requestOnlineBooksSync(AtbUserManager.getInstance().getCurrentUser(), token.type);
	}

	
	/**
	 * Snapshot of the user taken when the load is queued; the background thread checks against it
	 * rather than reading mUser.
	 */
	class BookLoadTaskToken {
		public String serverUrl;
		public String userId;
		public AtbConfiguration.SERVER_TYPE serverType;
		public boolean isFromLocal;
		public User.BookListType type;
	}
	
	/**
	 * Offline it returns false without sending a request. Unlike requestOnlineBooksFromServerSync
	 * it has no per-list guard and notifies no listeners itself; finishLoadTask does that from the
	 * result.
	 */
	private boolean requestOnlineBooksSync(User user, final User.BookListType listType) {
		if (user == null) {
			return false;
		}
		
		logd("requestOnlineBooksSync()");
		
		boolean ok = false;
		if (NetWorkMonitor.getInstance().hasConnetion()) {
			ok = AtbUserManager.getInstance().requestBookListSync(user, user.getServiceUrl(), listType);
		}
		return ok;
	}
	
	/**
	 * doInBackground runs on a serial-executor worker thread; onPostExecute runs on the main
	 * thread and hands the result to finishLoadTask.
	 */
	class BookLoadAsyncTask extends AsyncTask<BookLoadTaskToken, Void, BookLoadTaskResult> {
		
	    protected BookLoadTaskResult doInBackground(BookLoadTaskToken... params) {
	    	logd("BookLoadAsyncTask - doInBackground()");
	    	
	    	final BookLoadTaskResult result = new BookLoadTaskResult();
	    	result.success = false;
	    	result.type = null;
	    	
	    	final BookLoadTaskToken token = params[0];
	    	if (token == null) {
	    		return result;
	    	}
	    	result.type = token.type;
	    	result.isFromLocal = token.isFromLocal;
	    	// Renames the pooled worker thread, and the thread keeps this name for later tasks.
	    	Thread.currentThread().setName(LOAD_LIST_THREAD + token.type.name());
	    	logd("BookLoadAsyncTask - doInBackground() - 1");
	    	
	    	if (token.isFromLocal) {
	    		result.hasUpdate = checkOnlineBookDB(token.type);
	    	} else {
	    		result.hasUpdate = loadOnlineBookFromServerSync(token);
	    	}
	    	
	    	// success is true whether or not the list changed; hasUpdate alone decides whether
	    	// listeners are told.
	    	result.success = true;
	    	return result;
	    }

	    protected void onPostExecute(BookLoadTaskResult result) {
	        super.onPostExecute(result);
	        
	        finishLoadTask(result);
	    }

	}
	
	/**
	 *  Stops downloading and deletes the files of books removed from the online list.
	 */
	@Override
	public void onOnlineBookDeleted(String serverUrl, String userId, Map<String, AtbDBAdapter.DeleteBookInfo> books) {
		// For each deleted book: cancel its download, delete its root folder, report NOT_START to
		// the status listeners and tell the remove listeners. This runs on the thread that called
		// the merge.
		if(books == null || books.size() <= 0){
			return;
		}
		logd("onOnlineBookDeleted()");

		// delete files.
		Collection<AtbDBAdapter.DeleteBookInfo> bookValues = books.values();
		for (AtbDBAdapter.DeleteBookInfo book : bookValues) {
			// notify downloader to stop downloading.
			ReaderApplication.getDownloadSevice().stopOneDownload(book.bookId, book.isPreview, BookDownloadTask.InterruptType.CANCEL);
			
			FileUtil.deleteDirectory(book.bookRootFolder);
			logd("onOnlineBookDeleted() - delete folder = " + book.bookRootFolder);
			notifyDownloadStatusChanged(null, book.bookId, BookStatus.NOT_START);
			// notify UI to update status.
			notifyBookRemoved(mUser.getServiceUrl(), mUser.getUserId(), book.bookId);
		}
	}

	/**
	 * Reads the book's reading data from the database; any exception reaches the caller.
	 */
	public static ReadBookData LoadReadBookData(String serviceUrl, String userId, String bookId) throws Exception{
		return ReaderManager.getDBAdapter().loadReadBookData(serviceUrl, userId, bookId);
	}

	/**
	 * Asks the service to stop the book's task with PAUSE instead of CANCEL; a call for a user
	 * other than this library's user is ignored.
	 */
	public void pasueBookDownload(User user,String bookId, boolean isPreview){
		logd("pasueBookDownload() - book id = " + bookId + ", is preview = " + isPreview);
		if (user == null || user != mUser) {
			return;
		}
		ReaderApplication.getDownloadSevice().stopOneDownload(bookId, isPreview, BookDownloadTask.InterruptType.PAUSE);
	}
}
