/*
 * Keeps a reader's offline annotation changes and page-view history for one user and one book, and
 * sends them to the server when a connection is available. Annotation commands are held in a list
 * and viewed pages or EPUB positions in an ordered set. A failed or offline sync writes them to
 * the local database, and the next load reads them back and deletes the stored copy, so each
 * pending change lives in either memory or the database. Two reentrant locks guard the annotation
 * and view-report state; the sync and persist methods nest on the same lock. After an annotation
 * sync, the user-generated JSON files are downloaded again into the book folder.
 */
package com.velronor.activetextbook.reader.resource.util;

import android.util.Log;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.model.sync.BaseSyncData;
import com.velronor.activetextbook.reader.model.sync.OfflineSyncData;
import com.velronor.activetextbook.reader.model.sync.SyncOfflineResult;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.client.BookEncryptedDownloader;
import com.velronor.activetextbook.reader.network.client.IBookDownloader;
import com.velronor.activetextbook.reader.network.client.SimpleBookDownloader;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class OfflineSyncManager {

	private static final String LOG_TAG = OfflineSyncManager.class.getSimpleName();

	/**
	 * Pending annotation commands in the order they were added. It is guarded by mAnotationLock
	 * and is replaced, not only mutated, when stored changes are loaded.
	 */
	private List<BaseSyncData> mOfflineAnnotation = new ArrayList<BaseSyncData>();
	private final User mUser;
	private final String mBookId;
	private final String mBookFolder;
	private final boolean mIsBookEncrypt;
	private final boolean mIsLocalTest;
	private final boolean mIsEpub;

	private final ReentrantLock mViewReportLock = new ReentrantLock();
	private final ReentrantLock mAnotationLock = new ReentrantLock();

	/**
	 * Each name is downloaded in turn by reloadAnnotationFiles and written into
	 * sUserGenerateFolder under the book folder.
	 */
	private static final String[] sUserGenerateFiles = { "bookmarks.json", "comment_locations.json", "scribbles.json", "highlights.json" };

	/**
	 * Filled as server URL, book id, file name, giving a path of the form
	 * server/active_textbooks/bookId/bookmarks.json.
	 */
	private static final String sUserGenerateFileUrl = "%s/active_textbooks/%s/%s";
	private static final String sUserGenerateFolder = "book/assets/textbook/user_generated";

	/**
	 * Only one of the two sets is non-null for a remote book, picked by format in the constructor.
	 * Both are null for a local test book, and both are guarded by mViewReportLock.
	 */
	private Set<String> mEpubViewReport;
	private Set<Integer> mPdfViewReport;

	/**
	 * Becomes true only once reloadAnnotationFiles has gone through every file without losing the
	 * connection.
	 */
	private final AtomicBoolean mIsInitAnnotation = new AtomicBoolean(false);

	private static final String SYNC_ANNOTATION_THREAD = "SyncAnnotation";
	private static final String SYNC_READ_EVENT_THREAD = "SyncReadEvent";
	
	/**
	 * Fixed per instance from the configuration flag. The loaders skip decryption when it is
	 * NoEncryption, so stored strings must be written with this same type.
	 */
	private final ReaderSecurityUtil.CipherType mOfflineSyncCipherType = AtbConfiguration.IS_ENCRYPT_SYNC_LOG_FILE ? CipherType.User : CipherType.NoEncryption;

	/**
	 * A local test book gets no view-report sets and no init, so its sync calls return early. Any
	 * other book gets the set for its format before init runs, because init starts threads that
	 * read those fields.
	 */
	public OfflineSyncManager(User user, String bookId, String bookFolder, boolean isEncrypt, boolean isLocalBook, boolean isEpub) {
		this.mUser = user;
		this.mBookId = bookId;
		this.mBookFolder = bookFolder;
		this.mIsBookEncrypt = isEncrypt;
		this.mIsLocalTest = isLocalBook;
		this.mIsEpub = isEpub;

		if (this.mIsLocalTest) {
			this.mEpubViewReport = null;
			this.mPdfViewReport = null;
		} else {
			if (this.mIsEpub) {
				this.mEpubViewReport = new LinkedHashSet<String>();
				this.mPdfViewReport = null;
			} else {
				this.mPdfViewReport = new LinkedHashSet<Integer>();
				this.mEpubViewReport = null;
			}
			init();
		}
	}

	// annotation
	public void addNewSyncData(User user, String bookId, BaseSyncData oneData) {
		Log.d(LOG_TAG, "addNewSyncData() - bookId = " + bookId + ", id = " + oneData.uniqueID);
		// The user is matched by reference, not by equals, and the book id without regard to case.
		// Data for any other user or book is dropped silently.
		if (user != mUser || !mBookId.equalsIgnoreCase(bookId)) {
			return;
		}

		mAnotationLock.lock();
		try {
			Log.d(LOG_TAG, "addNewSyncData() - add");
			mOfflineAnnotation.add(oneData);
		} finally {
			mAnotationLock.unlock();
		}
	}

	/**
	 * Runs syncAnnotation on a named, lowest-priority thread. Checked exceptions are printed, not
	 * passed on, and the caller may join the returned thread.
	 */
	protected Thread syncAnnotationAsync(final User user, final String bookId) {
		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					syncAnnotation(user, bookId);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.setName(SYNC_ANNOTATION_THREAD);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return t;
	}

	/**
	 * Merges stored changes with the in-memory ones, sends them as one payload, and on a
	 * non-success result or no connection writes them back to the database. Returns true for a
	 * local test book, when there is nothing to send, when every result says success, and when
	 * offline. It returns false for a null user, a null server response or any failed result.
	 */
	protected boolean syncAnnotation(User user, String bookId) throws NoSuchAlgorithmException, IOException {
		Log.d(LOG_TAG, "syncAnnotation()");
		boolean isSuccess = false;
		boolean annotationChanged = false;
		if (mIsLocalTest) {
			return true;
		}
		if (null == user) {
			return false;
		}
		mAnotationLock.lock();
		try {
			if (mOfflineAnnotation == null || mOfflineAnnotation.isEmpty()) {
				annotationChanged = false;
			} else {
				annotationChanged = true;
			}
			Log.d(LOG_TAG, "syncAnnotation() - has current changes = " + annotationChanged);

			// Loading also deletes the stored row, so from here the merged list in memory is the
			// only copy until it is sent or persisted again.
			List<BaseSyncData> data = loadAnnoChangesDataFromDB();
			if (data != null && data.size() > 0) {
				Log.d(LOG_TAG, "syncAnnotation() - has previous changes");
				// Stored changes go first and the current ones after, keeping command order. For
				// example, stored [a, b] plus current [c] gives [a, b, c].
				if (annotationChanged) {
					data.addAll(mOfflineAnnotation);
				} else {
					annotationChanged = true;
				}
				mOfflineAnnotation = data;
			}

			if (annotationChanged) {
				Log.d(LOG_TAG, "syncAnnotation() - annotationChanged = " + annotationChanged);
				if (NetWorkMonitor.getInstance().hasConnetion()) {

					OfflineSyncData syncData = new OfflineSyncData();
					// The command list is serialized to a JSON string and stored inside the
					// wrapper's field, so the payload holds JSON nested as a string.
					syncData.commands_log = GsonUtil.getJsonStringFromObject(mOfflineAnnotation);
					String syncStr = GsonUtil.getJsonStringFromObject(syncData);
					Log.d(LOG_TAG, "syncAnnotation() - syncStr = " + syncStr);

					List<SyncOfflineResult> results = AtbUserManager.getInstance().sendOfflineSync(user, bookId, syncStr);
					if (results == null) {
						return false;
					}

					// An empty result list counts as success. Otherwise the loop leaves isSuccess
					// true only if every status equals "success" ignoring case, and stops at the
					// first one that does not.
					if (results.isEmpty()) {
						isSuccess = true;
					}

					for (SyncOfflineResult one : results) {
						isSuccess = true;
						if (!one.status.equalsIgnoreCase("success")) {
							isSuccess = false;
							break;
						}
					}
					Log.d(LOG_TAG, "syncAnnotation() - isSuccess = " + isSuccess);
					if (isSuccess) {
						mOfflineAnnotation.clear();
					}
				} else {
					// offline: changes are persisted, annotation files are not reloaded
					return true;
				}
			} else {
				isSuccess = true;
			}
		} finally {
			// This runs on every exit from the try block, including the early returns for a null
			// response and for offline. Any changes not confirmed are therefore written back to
			// the database. The nested lock inside persistAnnotationChanges works because the lock
			// is reentrant.
			if (!isSuccess && annotationChanged) {
				persistAnnotationChanges();
			}
			mAnotationLock.unlock();
		}

		// Runs after the lock is released and even when the sync failed, but not after the early
		// returns above.
		reloadAnnotationFiles(user, bookId);

		return isSuccess;

	}

	/**
	 * Runs both syncs one after the other on a single lowest-priority thread, annotations first.
	 * Returns null for a local test book.
	 */
	public Thread syncOfflineChangesAsync(final User user, final String bookId) {
		Thread t = null;
		if (mIsLocalTest) {
			return null;
		}
		t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					syncAnnotation(user, bookId);
					syncReadEvent(user, bookId);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return t;
	}

	/**
	 * Needs a user and a non-empty book folder. Stored data is loaded into memory before the two
	 * background syncs start, so they work on the merged state.
	 */
	protected void init() {
		if (mIsLocalTest) {
			return;
		}
		if (null == mUser) {
			return;
		}
		if (null == mBookFolder || mBookFolder.isEmpty()) {
			return;
		}
		loadPersistedData();
		syncReadEventAsync(mUser, mBookId);
		syncAnnotationAsync(mUser, mBookId);
	}

	/**
	 * The annotation list is replaced whenever the database returns a list, even an empty one. The
	 * view sets are replaced only by a non-empty stored set, so an empty read keeps the set made
	 * in the constructor.
	 */
	public boolean loadPersistedData() {
		Log.d(LOG_TAG, "loadPersistedData()");
		if (mIsLocalTest) {
			return true;
		}
		mAnotationLock.lock();
		try {
			List<BaseSyncData> data = loadAnnoChangesDataFromDB();

			if (data != null) {
				mOfflineAnnotation = data;
			}
		} finally {
			mAnotationLock.unlock();
		}

		if (!AtbConfiguration.IS_SERVER_SUPPORT_SYNC_READ_EVENT || mIsLocalTest) {
			Log.d(LOG_TAG, "syncReadEvent() - should not load view report.");
			return true;
		}
		mViewReportLock.lock();
		try {
			if (mIsEpub) {
				LinkedHashSet<String> epub = loadEpubViewEventFromDB();
				if (epub != null && !epub.isEmpty()) {
					mEpubViewReport = epub;
				}
			} else {
				LinkedHashSet<Integer> pdf = loadPdfViewEventFromDB();
				if (pdf != null && !pdf.isEmpty()) {
					mPdfViewReport = pdf;
				}
			}
		} finally {
			mViewReportLock.unlock();
		}
		return true;
	}

	/**
	 * Serializes and, if configured, encrypts the pending list, then stores it under server URL,
	 * user id and book id. The list is cleared only after the database write succeeds. An
	 * encryption failure or a failed write returns false and keeps the list in memory. An empty or
	 * null list returns true without writing.
	 */
	protected boolean persistAnnotationChanges() {
		Log.d(LOG_TAG, "persistAnnotationChanges()");
		String serverUrl = mUser.getServiceUrl();
		String userId = mUser.getUserId();
		mAnotationLock.lock();
		try {
			if (mOfflineAnnotation == null || mOfflineAnnotation.size() <= 0) {
				return true;
			}
			String annoStr = GsonUtil.getJsonStringFromObject(mOfflineAnnotation);
			Log.d(LOG_TAG, "persistAnnotationChanges() - annoStr = " + annoStr);
			boolean isSuccess = false;
			if (annoStr != null) {
				try {
					annoStr = ReaderSecurityUtil.encryptString(annoStr, mOfflineSyncCipherType);
				} catch (UnsupportedEncodingException e) {
					annoStr = null;
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					annoStr = null;
					e.printStackTrace();
				} catch (BadPaddingException e) {
					annoStr = null;
					e.printStackTrace();
				}
			}
			if (annoStr != null) {
				isSuccess = AtbDBAdapter.getInstance().addAnnotationChangeString(serverUrl, userId, mBookId, annoStr);
				if (!isSuccess) {
					Log.d(LOG_TAG, "persistAnnotationChanges() - save annotation changes to DB failed.");
				} else {
					mOfflineAnnotation.clear();
				}
			}
			return isSuccess;
		} finally {
			mAnotationLock.unlock();
		}
	}

	/**
	 * A null string covers both an empty report and an encryption failure; either way nothing is
	 * written and true is returned. The set is cleared only after a successful database write.
	 */
	protected boolean persistViewReport() {
		Log.d(LOG_TAG, "persistViewReport()");
		String serverUrl = mUser.getServiceUrl();
		String userId = mUser.getUserId();
		mViewReportLock.lock();
		try {
			String viewReport = getViewReportJsonStr();
			Log.d(LOG_TAG, "persistViewReport() - viewReport = " + viewReport);
			if (viewReport == null) {
				return true;
			}
			boolean isSuccess = AtbDBAdapter.getInstance().addReadEventSyncString(serverUrl, userId, mBookId, viewReport);
			if (!isSuccess) {
				Log.d(LOG_TAG, "persistViewReport() - save annotation changes to DB failed.");
			} else {
				if (mIsEpub) {
					mEpubViewReport.clear();
				} else {
					mPdfViewReport.clear();
				}
			}
			return isSuccess;
		} finally {
			mViewReportLock.unlock();
		}
	}

	/**
	 * Picks the encrypted or plain downloader from the book's flag and fetches each user-generated
	 * file into the temp folder, then moves it over the file in the book folder. Returns false
	 * only for a local test book or a null user, and true in every other case, including per-file
	 * failures and a lost connection.
	 */
	public boolean reloadAnnotationFiles(User user, String id) {
		if (mIsLocalTest) {
			return false;
		}
		if (null == user) {
			return false;
		}
		Log.d(LOG_TAG, "reloadAnnotationFiles() - id = " + id);

		IBookDownloader downloader = null;
		if (this.mIsBookEncrypt) {
			downloader = new BookEncryptedDownloader(user.getServiceUrl(), user.getUserId(), null);
		} else {
			downloader = new SimpleBookDownloader(user.getServiceUrl(), user.getUserId(), null);
		}

		String destFolder = FileUtil.constructPath(mBookFolder, OfflineSyncManager.sUserGenerateFolder);
		String tempFolder = user.getTempFolderById(id);
		String serverUrl = user.getServiceUrl();
		String tempFile = null;
		try {
			for (String fileName : OfflineSyncManager.sUserGenerateFiles) {
				// Checked before each file, so a connection lost partway through leaves the
				// earlier files updated and mIsInitAnnotation unchanged.
				if (!NetWorkMonitor.getInstance().hasConnetion()){
                    return true;
                }
				String url = String.format(OfflineSyncManager.sUserGenerateFileUrl, serverUrl, id, fileName);
				tempFile = FileUtil.constructPath(tempFolder, fileName);
				String finalFile = FileUtil.constructPath(destFolder, fileName);
				// The per-path lock from FileUtil keeps the replacement from overlapping other
				// code that takes the same file's lock.
				ReentrantLock lock = FileUtil.getFileLock(finalFile);
                lock.lock();
                try{
    				try {
    					Log.d(LOG_TAG, "reloadAnnotationFiles() - download url = " + url + " to " + finalFile);
    					downloader.download(url, id, 0, tempFile, finalFile, null);
    					FileUtil.moveFile(tempFile, finalFile);
    					// Clearing the path marks the temp file as moved, so the finally block
    					// deletes only a temp file left by a failed download or move.
    					tempFile = null;
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
                } finally {
                    lock.unlock();
                }
			}// end for
			mIsInitAnnotation.set(true);
		} finally {
			// Only the temp path of the last attempted file is tracked, so just that one can be
			// removed here.
			if (tempFile != null) {
				try {
					FileUtil.deleteFile(tempFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	// view report
	public void addPdfViewPage(int pageIndex) {
		Log.d(LOG_TAG, "addPdfViewPage()");
		if (!AtbConfiguration.IS_SERVER_SUPPORT_SYNC_READ_EVENT || mIsLocalTest) {
			return;
		}
		mViewReportLock.lock();
		try {
			if (mPdfViewReport == null) {
				return;
			}
			// Removing before adding moves a page already in the set to the end of its insertion
			// order. For example, views of 3, 7, 3 leave the order [7, 3].
			if (mPdfViewReport.contains(pageIndex)) {
				mPdfViewReport.remove(pageIndex);
			}
			mPdfViewReport.add(pageIndex);
		} finally {
			mViewReportLock.unlock();
		}
	}

	public void addEpubViewBookMark(String index) {
		Log.d(LOG_TAG, "addEpubViewBookMark()");
		if (!AtbConfiguration.IS_SERVER_SUPPORT_SYNC_READ_EVENT || mIsLocalTest) {
			return;
		}
		mViewReportLock.lock();
		try {
			// Null for a pdf or a local book.
			if (mEpubViewReport == null) {
				return;
			}
			// As for pdf pages: the last viewed position ends the insertion order.
			mEpubViewReport.remove(index);
			mEpubViewReport.add(index);
		} finally {
			mViewReportLock.unlock();
		}

	}

	/**
	 * Returns null without starting a thread when the server does not support read-event sync.
	 */
	protected Thread syncReadEventAsync(final User user, final String bookId) {
		Thread t = null;
		if (!AtbConfiguration.IS_SERVER_SUPPORT_SYNC_READ_EVENT) {
			return null;
		}
		t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					syncReadEvent(user, bookId);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.setName(SYNC_READ_EVENT_THREAD);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return t;
	}

	/**
	 * Follows the same pattern as syncAnnotation for the set that matches the book format. Stored
	 * entries are merged with the in-memory ones, sent as a query string, cleared on success, and
	 * persisted again from the finally block when not sent. Offline returns true after that
	 * persist.
	 */
	protected boolean syncReadEvent(User user, String bookId) throws NoSuchAlgorithmException, IOException {
		Log.d(LOG_TAG, "syncReadEvent()");
		boolean isSuccess = false;
		boolean hasReadEvent = false;
		if (!AtbConfiguration.IS_SERVER_SUPPORT_SYNC_READ_EVENT || mIsLocalTest) {
			Log.d(LOG_TAG, "syncReadEvent() - should not sync");
			return true;
		}
		if (null == user) {
			return false;
		}
		mViewReportLock.lock();
		try {
			if (mIsEpub) {
				hasReadEvent = mEpubViewReport != null && mEpubViewReport.size() > 0;
			} else {
				hasReadEvent = mPdfViewReport != null && mPdfViewReport.size() > 0;
			}

			if (!mIsEpub) {
				Set<Integer> pdfViewEvent = loadPdfViewEventFromDB();
				if (pdfViewEvent != null && pdfViewEvent.size() > 0) {
					if (hasReadEvent) {
						// addAll keeps the stored order and appends only new entries. Stored {1,
						// 2} plus memory {2, 5} gives {1, 2, 5}, so a page viewed again does not
						// move to the end here.
						pdfViewEvent.addAll(mPdfViewReport);
					} else {
						hasReadEvent = true;
					}
					mPdfViewReport = pdfViewEvent;
				}
			} else {
				Set<String> epubViewReport = loadEpubViewEventFromDB();
				if (epubViewReport != null && epubViewReport.size() > 0) {
					if (hasReadEvent) {
						epubViewReport.addAll(mEpubViewReport);
					} else {
						hasReadEvent = true;
					}
					mEpubViewReport = epubViewReport;
				}
			}
			Log.d(LOG_TAG, "syncReadEvent() - hasReadEvent = " + hasReadEvent);

			if (hasReadEvent) {
				if (NetWorkMonitor.getInstance().hasConnetion()) {
					String syncStr = getSyncReadEventStr();
					// A null string leaves isSuccess false, so the finally block persists the set.
					if (syncStr != null) {
						isSuccess = AtbUserManager.getInstance().sendReadEventSync(mUser, bookId, syncStr);
						Log.d(LOG_TAG, "syncReadEvent() - is epub = " + mIsEpub + ", sent sync. str = " + syncStr);
						if (isSuccess) {
							Log.d(LOG_TAG, "syncReadEvent() - success.");
							if (!mIsEpub) {
								mPdfViewReport.clear();
							} else {
								mEpubViewReport.clear();
							}
						}
					}
				} else {
					// offline: the view report is persisted for a later sync
					return true;
				}
			} else {
				isSuccess = true;
			}
		} finally {
			// Also reached by the offline early return, where isSuccess is still false. The nested
			// lock taken by persistViewReport is the same reentrant lock.
			if (!isSuccess) {
				Log.d(LOG_TAG, "syncReadEvent() - sync failed.");
				if (hasReadEvent) {
					persistViewReport();
				}
			}
			mViewReportLock.unlock();
		}

		return isSuccess;
	}

	/**
	 * Returns null when the set for the current format is null or empty. Called with
	 * mViewReportLock held by syncReadEvent.
	 */
	protected String getSyncReadEventStr() {
		boolean needSync = true;
		if (mIsEpub) {
			needSync = mEpubViewReport != null && mEpubViewReport.size() > 0;
		} else {
			needSync = mPdfViewReport != null && mPdfViewReport.size() > 0;
		}

		String syncStr = null;
		if (needSync) {
			if (!mIsEpub) {
				syncStr = getReportStr(mPdfViewReport, Integer.class);
			} else {
				syncStr = getReportStr(mEpubViewReport, String.class);
			}
		}

		return syncStr;
	}

	/**
	 * The stored form is a JSON array of the set, encrypted with the configured cipher type.
	 * Unlike the query string sent to the server, it is what the database loaders parse back.
	 */
	protected String getViewReportJsonStr() {
		String reportStr = null;
		boolean isSuccess = false;
		boolean needToSave = true;
		if (!mIsEpub) {
			if (mPdfViewReport == null || mPdfViewReport.size() <= 0) {
				needToSave = false;
			} else {
				reportStr = GsonUtil.getJsonStringFromObject(mPdfViewReport);
			}
		} else {
			if (mEpubViewReport == null || mEpubViewReport.size() <= 0) {
				needToSave = false;
				Log.d(LOG_TAG, "getViewReportJsonStr() - no view report to convert to json");
			} else {
				reportStr = GsonUtil.getJsonStringFromObject(mEpubViewReport);
			}
		}
		if (!needToSave) {
			return null;
		}
		try {
			reportStr = ReaderSecurityUtil.encryptString(reportStr, mOfflineSyncCipherType);
			isSuccess = true;
		} catch (UnsupportedEncodingException e) {
			reportStr = null;
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} finally {
			// Any of the caught encryption failures ends with null, not a partly built string.
			if (!isSuccess) {
				reportStr = null;
			}
		}

		return reportStr;
	}

	/**
	 * Joins the set in its iteration order as repeated pages[] parameters. {3, 7} gives
	 * "pages[]=3&pages[]=7". The type argument is not read and only fixes T. A null or empty set
	 * gives null.
	 */
	protected static <T> String getReportStr(Set<T> pages, Class<T> type) {
		String str = null;

		if (pages == null || pages.size() <= 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		boolean isFirst = true;
		for (T i : pages) {
			if (isFirst) {
				isFirst = false;
			} else {
				builder.append("&");
			}
			builder.append("pages[]=" + i);
		}
		str = builder.toString();
		return str;
	}

	/**
	 * Reads, decrypts if configured, and parses the stored changes, then deletes the stored row
	 * once parsing returns. If any step throws, the row stays and null is returned. A missing row
	 * also gives null.
	 */
	private List<BaseSyncData> loadAnnoChangesDataFromDB() {
		if (mUser == null) {
			return null;
		}
		String serverUrl = mUser.getServiceUrl();
		String userId = mUser.getUserId();
		List<BaseSyncData> data = null;
		String annotationStr;
		try {
			annotationStr = AtbDBAdapter.getInstance().loadAnnotationChangesStr(serverUrl, userId, mBookId);
			Log.d(LOG_TAG, "loadAnnoChangesDataFromDB() - annotationStr = " + annotationStr);
			if (annotationStr != null) {
				data = GsonUtil.readJsonToList((mOfflineSyncCipherType == CipherType.NoEncryption ? annotationStr : ReaderSecurityUtil
						.decryptString(annotationStr, mOfflineSyncCipherType)), BaseSyncData.class);
				AtbDBAdapter.getInstance().deleteAnnotationChangeString(serverUrl, userId, mBookId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return data;

	}

	private LinkedHashSet<Integer> loadPdfViewEventFromDB() {
		if (mUser == null) {
			return null;
		}
		String serverUrl = mUser.getServiceUrl();
		String userId = mUser.getUserId();
		String readEventStr = AtbDBAdapter.getInstance().loadReadEventSyncEvent(mUser.getServiceUrl(), mUser.getUserId(), mBookId);
		Log.d(LOG_TAG, "loadPdfViewEventFromDB() - readEventStr = " + readEventStr);
		if (readEventStr == null) {
			return null;
		}
		LinkedHashSet<Integer> data = null;
		try {
			data = GsonUtil.readJsonToLinkedHashSet(
					(mOfflineSyncCipherType == CipherType.NoEncryption ? readEventStr : ReaderSecurityUtil.decryptString(readEventStr,
							mOfflineSyncCipherType)), Integer.class);

			// The stored row is deleted only when it parses to a non-empty set. An empty or
			// unparsable value stays in the database.
			if (data != null && !data.isEmpty()) {
				AtbDBAdapter.getInstance().deleteReadEventSyncString(serverUrl, userId, mBookId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Same steps as the PDF loader, but parses String positions.
	 */
	private LinkedHashSet<String> loadEpubViewEventFromDB() {
		if (mUser == null) {
			return null;
		}
		String serverUrl = mUser.getServiceUrl();
		String userId = mUser.getUserId();
		String readEventStr = AtbDBAdapter.getInstance().loadReadEventSyncEvent(mUser.getServiceUrl(), mUser.getUserId(), mBookId);
		Log.d(LOG_TAG, "loadEpubViewEventFromDB() - readEventStr = " + readEventStr);
		if (readEventStr == null) {
			return null;
		}
		LinkedHashSet<String> data = null;
		try {
			data = GsonUtil.readJsonToLinkedHashSet(
					(mOfflineSyncCipherType == CipherType.NoEncryption ? readEventStr : ReaderSecurityUtil.decryptString(readEventStr,
							mOfflineSyncCipherType)), String.class);
			if (data != null && !data.isEmpty()) {
				AtbDBAdapter.getInstance().deleteReadEventSyncString(serverUrl, userId, mBookId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Enum constant names are lower case so that they equal the resource names in text.
	 */
	public static enum ResourceType {
		comments, comment_locations, bookmarks, scribbles, highlights;

		/**
		 * Compares names ignoring case, so "Highlights" gives highlights, and returns null for any
		 * other text, including null.
		 */
		public static ResourceType parse(String n) {
			for (ResourceType one : values()) {
				if (one.name().equalsIgnoreCase(n)) {
					return one;
				}
			}
			return null;
		}
	}

}
