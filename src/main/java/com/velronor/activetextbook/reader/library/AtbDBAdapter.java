/*
 * Stores users, the cached online book catalogue, per-book download state, media-file progress,
 * read events and annotation changes in one SQLite database. Every row is scoped by server base
 * URL and user id, and most rows also by book id. A single process-wide instance is built in a
 * static initializer. Most public methods call open() to take a counted reference on the shared
 * writable database, run their queries, and call close() in a finally block, so the connection is
 * released only when the count falls back to zero. Status-changing methods then notify one weakly
 * held BookStatusChangeListener, and list-sync methods report removed downloads through a
 * BookDBChangeCallBack.
 */
package com.velronor.activetextbook.reader.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration.SERVER_TYPE;
import com.velronor.activetextbook.reader.interfaces.listeners.BookStatusChangeListener;
import com.velronor.activetextbook.reader.library.DataBaseException.DBErrorType;
import com.velronor.activetextbook.reader.model.AtbTag;
import com.velronor.activetextbook.reader.model.BookMediaItem;
import com.velronor.activetextbook.reader.model.UserMetaData;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookDataInfo;
import com.velronor.activetextbook.reader.model.library.BookItemStatusInfo;
import com.velronor.activetextbook.reader.model.library.BookMediaItemData;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.model.library.BookViewStatus;
import com.velronor.activetextbook.reader.model.library.OnlineBookData;
import com.velronor.activetextbook.reader.model.library.ReadBookData;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.user.User.BookListType;
import com.velronor.activetextbook.reader.view.library.dialogs.OnlineBookDetailData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor is private and sInstance is the only instance, so all callers share mDBHelper,
 * mDataBase and the open-connection count. Public methods that call other public methods rely on
 * that shared count to keep the database open across the nested call.
 */
public class AtbDBAdapter {
	private static final String LOG_TAG = AtbDBAdapter.class.getSimpleName();
	

	/**
	 * Describes one downloaded book that is being dropped from an online list. It is filled from
	 * the status table's root folder and download type so the callback receiver can remove local
	 * files. downloadUrl stays null when the builder does not set it, as in the ATB_NOT_EXPIRED
	 * branch of updateOnlineList.
	 */
	public static class DeleteBookInfo {
		public String bookId;
		/**
		 * Absolute folder read from the BOOK_ROOT_FOLDER column of the book's status row.
		 */
		public String bookRootFolder;
		public String downloadUrl = null;
		/**
		 * True when the stored download type parses to ActivityType.PREVIEW_DOWNLOAD, false for
		 * any other type.
		 */
		public boolean isPreview;
	}

	/**
	 * Receives a map of book id to DeleteBookInfo after clearOnlineBooks or updateOnlineList
	 * removes books. It runs on the caller's thread while the adapter still holds its open count,
	 * and in the ATB_AVAILABLE and ATB_NOT_EXPIRED branches of updateOnlineList it runs before the
	 * transaction ends.
	 */
	public interface BookDBChangeCallBack {
		void onOnlineBookDeleted(String serverUrl, String userId, Map<String, DeleteBookInfo> onlineBooks);
	}

	/**
	 * Table names used by every query below; changing one here redirects every read and write that
	 * names it.
	 */
	class Tables {
		static final String USER_METADATA = "Users_Meta";
		static final String LIBRARY_BOOKS = "Lib_books";
		static final String MEDIA_FILES = "Media_files";
		static final String BOOK_STATUS = "Book_status_lib";
		static final String READ_EVENT = "Read_event";
		static final String ANNOTATION_CHANGES = "Annotation_changes";
	}

	/**
	 * Columns of USER_METADATA. A user row is matched by USER_ID together with
	 * USER_SERVER_BASEURL, so the same id on two servers gives two separate rows.
	 */
	class UserMetaColumns {
		static final String USER_ID = "UserID";

		static final String USER_SERVER_BASEURL = "UserServerBaseUrl";
		
		static final String USER_LOGIN_NAME = "UserLogin";

		static final String USER_EMAIL = "Email";

		static final String USER_FULLNAME = "Fullname";

		static final String USER_PREFER_NAME = "PreferredName";

		static final String USER_USED_SPACE = "UsedSpace";

		static final String USER_SPACE_LIMIT = "UsedSpaceLimit";

		static final String USER_PREFER_LOCALE = "PreferredLocale";

		static final String ACCEPTED_EULA = "AcceptedEula";

		static final String CREATED_AT = "CreatedAt";

		static final String UPDATED_AT = "UpdatedAt";

		static final String USER_INFO = "UserInfo";

		static final String FACEBOOK_ID = "FacebookId";

		static final String IS_FACEBOOK_ACCOUNT = "IsFacebook";

		/**
		 * Written from user.isEncryptBookListJson() and read back in findAndLoadUserData as an int
		 * compared with 1.
		 */
		static final String IS_ENCRYPT_BOOK_LIST = "IsEncryptBookList";

		static final String FIRST_LIST_NAME = "FirstListName";

		static final String SECOND_LIST_NAME = "SecondListName";

		/**
		 * Holds SERVER_TYPE.ordinal(), and findAndLoadUserData turns it back with
		 * SERVER_TYPE.parse, so reordering the enum constants changes the meaning of rows already
		 * saved.
		 */
		static final String SERVER_TYPE = "ServerType";

		/**
		 * The two MD5 columns hold raw byte arrays, written with ContentValues.put(byte[]) and
		 * read with getBlob; the first belongs to the first list slot and the second to the
		 * second.
		 */
		static final String FIRST_LIST_MD5 = "FirstListMD5";

		static final String SECOND_LIST_MD5 = "SecondListNameMD5";
	}

	/**
	 * Columns of LIBRARY_BOOKS, the locally cached online catalogue. Its key columns use the same
	 * strings as BookStatusColumns, which lets s_BOOK_WHERE_CLAUSE select catalogue rows by base
	 * URL, user id and book id.
	 */
	public class LibraryBooksColumns {

		public static final String USER_ID = "UserID";

		public static final String USER_SERVER_BASEURL = "UserServerBaseUrl";

		public static final String BOOK_ID = "BookId";

		public static final String BOOK_NAME = "BookName";

		/**
		 * Upper-cased copy of BOOK_NAME, written by createOnlineBookCV so that fetchOnlineBooks
		 * can compare it with an upper-cased title filter.
		 */
		public static final String BOOK_NAME_UPPERCASE = "BookNameUppercase";

		public static final String DOC_TYPE = "DocType";

		public static final String TOTAL_PAGES = "Pages";

		public static final String PUBLISHER_NAME = "PublisherName";

		public static final String DATE_CREATED = "DateCreated";

		public static final String PDF_SIZE = "PdfSize";

		public static final String TAGS = "Tags";

		public static final String TEXTBOOK_URL = "TextbookUrl";

		public static final String TEXTBOOK_PREVIEW_URL = "TextbookPreviewUrl";

		public static final String VIEW_COUNT = "ViewCount";

		public static final String CURRENT_USER_CAN_ACCESS = "CurrentUserCanAccess";

		public static final String CURRENT_USER_CAN_PREVIEW = "CurrentUserCanPreview";

		public static final String IS_PROCESSED = "IsProcesed";

		public static final String COVER_IMAGE_URL = "CoverImageUrl";

		public static final String DOC_UID = "DocUid";

		public static final String OFFLINE_ESTIMATED_SIZE = "OfflineEstimatedSize";

		public static final String PREVIEW_OFFLINE_SIZE = "PreviewOfflineEstSize";

		public static final String OFFLINE_DOWNLOAD_URL = "OfflineDownloadUrl";

		public static final String ORIGINAL_BOOOK_METADATA = "OriginalBookMetaData";

		public static final String IS_PURCHASED = "IsPurchased";

		public static final String EXPIRES_AT = "ExpiresAt";

		public static final String IS_EXPIRED = "IsExpired";

		public static final String IS_AVAILABLE_FOR_PURCHASE = "IsAvailableForPurchase";

		public static final String NORMAL_MEDIA_ITEMS_JSON_URL = "NormalMediaItemsJsonUrl";

		public static final String PREVIEW_MEDIA_ITEMS_JSON_URL = "PreviewMediaItemsJsonUrl";

		public static final String IS_PRIVATE = "IsPrivate";

		public static final String ITUNES_ID = "iTunesId";

		/**
		 * IS_USER_OWNED_BOOKS and IS_PUBLIC_BOOKS split one table into the two reading-club lists:
		 * READING_CLUB_AUTHORED filters on IsOwned = 1 and READING_CLUB_ALL on IsPublic = 1.
		 */
		public static final String IS_USER_OWNED_BOOKS = "IsOwned";

		public static final String IS_PUBLIC_BOOKS = "IsPublic";
		
		public static final String AUTHOR_NAME = "AuthorName";
		
		public static final String PRICE = "Price";
		
		/**
		 * Written by createOnlineBookCV. The author filter in fetchOnlineBooks matches AUTHOR_NAME
		 * with the filter as typed, not this column.
		 */
		public static final String AUTHOR_NAME_UPPERCASE = "AuthorNameUppercase";

	}

	/**
	 * Columns of MEDIA_FILES, one row per media item of a book. Rows are keyed by base URL, user
	 * id, book id, MediaId and the isPreview flag, so a preview download and a full download of
	 * the same book keep separate rows.
	 */
	public class LibraryMediaFileColumns {
		
		public static final String MEDIA_ID = "MediaId";

		public static final String MEDIA_NAME = "mediaName";

		public static final String MEDIA_TYPE = "mediaType";

		public static final String MEDIA_SIZE = "mediaSize";

		/**
		 * Holds a BookStatus ordinal. The column name is the same string as
		 * BookStatusColumns.BOOK_STATUS, but the two live in different tables.
		 */
		public static final String ITEM_STATUS = "DownloadStatus";

		static final String USER_ID = "UserID";

		static final String USER_SERVER_BASEURL = "UserServerBaseUrl";

		static final String BOOK_ID = "BookId";

		static final String IS_ENCRYPTED = "IsEncrypted";

		static final String CURRENT_SIZE = "CurrentSize";

		/**
		 * generateMediaItem always writes 0 to QUEUE_INDEX and 1 to IS_SELECTED, whatever the item
		 * holds.
		 */
		static final String QUEUE_INDEX = "QueueIndex";

		static final String IS_SELECTED = "IsSelected";

		/**
		 * Written from a Boolean, which Android binds as 1 or 0. Queries compare it with the
		 * strings "1" and "0".
		 */
		static final String IS_PREVIEW = "isPreview";
		
	}

	/**
	 * Columns of BOOK_STATUS, the local download and reading state of a book. The key columns
	 * share names with the other tables, so s_BOOK_WHERE_CLAUSE works against all of them.
	 */
	public static class BookStatusColumns {

		public static final String USER_ID = "UserID";

		public static final String USER_SERVER_BASEURL = "UserServerBaseUrl";

		public static final String BOOK_ID = "BookId";

		/**
		 * BookStatus ordinal for the whole book download; fetchActiveBooks lists the rows where
		 * this is not DONE.
		 */
		public static final String BOOK_STATUS = "DownloadStatus";

		public static final String LOCAL_IS_ENCRYPTED = "LocalIsEncrypted";

		public static final String DOWNLOAD_DATE = "DownloadDate";

		public static final String ACTUAL_SIZE = "ActualSize";

		public static final String LAST_VIEWED_PAGE = "LastViewedPage";
		
		public static final String LAST_VIEWED_BOOKMARK = "LastViewedBookmark";

		public static final String IS_ENCRYPT_AUDIO_VIDEO = "isEncryptAudioVideo";

		public static final String HAS_MEDIA_ITEMS = "hasMediaItems";

		public static final String LOCAL_MEDIA_ITEMS_JSON = "localMediaItemsJsonFile";

		public static final String IS_MEDIA_ITEMS_DOWNLOADED = "isMediaItemsCompleted";

		public static final String IS_ENCRYPT_LOCAL_MEDIA_JSON = "isEncryptLocalMediaJson";

		/**
		 * Stores an ActivityType ordinal. PREVIEW_DOWNLOAD selects preview sizes, preview media
		 * rows and the preview download URL in several methods below.
		 */
		public static final String DOWNLOAD_TYPE = "downloadType";

		/**
		 * BookStatus ordinal for the book's data file. fetchLocalBooks lists only rows where this
		 * equals DONE.
		 */
		public static final String BOOK_DATA_STATUS = "bookDataStatus";

		/**
		 * loadBookStatusById reads this size only when BOOK_DATA_STATUS is DONE; in any other
		 * state it reports 0.
		 */
		public static final String BOOK_DATA_SIZE = "bookDataSize";

		public static final String COVER_LOCAL_URL = "CoverLocalUrl";

		public static final String BOOK_ROOT_FOLDER = "bookRootFolder";

		public static final String BOOK_TITLE = "bookTitle";

		public static final String BOOK_AUTHOR = "bookAuthor";
	}

	/**
	 * Columns of READ_EVENT. addReadEventSyncString keeps one row per book by deleting the
	 * existing rows before inserting.
	 */
	public class ReadEventColumns {

		public static final String USER_ID = "UserID";

		public static final String USER_SERVER_BASEURL = "UserServerBaseUrl";

		public static final String BOOK_ID = "BookId";

		public static final String READ_EVENT_SYNC_STR = "readEvent";
	}

	/**
	 * Columns of ANNOTATION_CHANGES. Its key columns have the same names as ReadEventColumns, so
	 * the annotation methods use both sets of constants interchangeably.
	 */
	public class AnnotationColumns {

		public static final String USER_ID = "UserID";

		public static final String USER_SERVER_BASEURL = "UserServerBaseUrl";

		public static final String BOOK_ID = "BookId";

		public static final String CHANGES_LIST_STR = "changesListStr";

	}

	/**
	 * Public aliases of the key column names. The same strings name the key columns in every
	 * table.
	 */
	public static final String s_USER_SERVER_BASEURL = UserMetaColumns.USER_SERVER_BASEURL;

	public static final String s_USER_ID = UserMetaColumns.USER_ID;
	
	public static final String s_BOOK_ID = BookStatusColumns.BOOK_ID;

	/**
	 * Selects the rows of one book for one user on one server, with arguments in the order base
	 * URL, user id, book id. It is used against BOOK_STATUS, LIBRARY_BOOKS, MEDIA_FILES,
	 * READ_EVENT and ANNOTATION_CHANGES because their key columns carry the same names.
	 */
	private static final String s_BOOK_WHERE_CLAUSE = BookStatusColumns.USER_SERVER_BASEURL + " = ? AND " + BookStatusColumns.USER_ID + " = ? AND "
			+ BookStatusColumns.BOOK_ID + " = ? ";

	/**
	 * Only one listener is kept, and it is held weakly, so registering it does not keep it alive.
	 * Once it is collected, get() returns null and every notification below is skipped.
	 */
	protected transient WeakReference<BookStatusChangeListener> mBookStatusChangeListeners = null;



	private AtbDBHelper mDBHelper = null;

	/**
	 * Shared handle set by the first open() and cleared by the last close(). Code that touches it
	 * outside an open()/close() pair can find it null.
	 */
	private SQLiteDatabase mDataBase = null;

	/**
	 * Reentrant, so clearOnlineBooks can hold it and call deleteAllOnlineBook, which locks it
	 * again on the same thread without deadlocking.
	 */
	private final ReentrantLock mOnlineWriteLock = new ReentrantLock();

	/**
	 * Counts outstanding open() calls. Nested calls, such as addUser calling updateUserStatus,
	 * raise it above one, so the inner close() does not close the database under the outer method.
	 */
	private final AtomicInteger mOpenConnections;

	private static final AtbDBAdapter sInstance;

	static {
		try {
			sInstance = new AtbDBAdapter(ReaderManager.getInstance().getContext());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Only creates the helper and the counter; the database itself is fetched lazily by the first
	 * open().
	 */
	private AtbDBAdapter(Context context) {

		mDBHelper = new AtbDBHelper(context);
		mOpenConnections = new AtomicInteger(0);

	}

	/**
	 * Replaces any earlier listener, since only one weak reference is kept; passing null
	 * unregisters it.
	 */
	public void setBookStatusChangeListener(BookStatusChangeListener listener) {
		
		BookStatusChangeListener temp = null;
		if (mBookStatusChangeListeners != null) {
			temp = mBookStatusChangeListeners.get();
		}
		if (listener == null) {
			mBookStatusChangeListeners = null;
		} else {
			mBookStatusChangeListeners = new WeakReference<BookStatusChangeListener>(listener);
		}
	}

	public static AtbDBAdapter getInstance() {
		return sInstance;
	}

	/**
	 * Increments the open count and fetches the writable database only when the count was zero.
	 * Example: A calls open() (0→1, database fetched), then calls B, which calls open() (1→2, no
	 * fetch) and close() (2→1, database kept); A's close() takes it to 0 and closes the helper.
	 * synchronized keeps the check and the increment atomic with respect to close().
	 */
	public synchronized AtbDBAdapter open() {
		// A negative count, left by more close() calls than open() calls, is reset so that the
		// next open fetches the database again.
		if (mOpenConnections.get() < 0) {
			mOpenConnections.set(0);
		}

		// Used as a plain test for zero: expecting 0 and setting 0 never changes the counter.
		if (mOpenConnections.compareAndSet(0, 0)) {
			mDataBase = mDBHelper.getWritableDatabase();
		}

		mOpenConnections.incrementAndGet();

		return this;
	}

	/**
	 * Closes the helper and drops mDataBase only when the last holder releases. A close() without
	 * a matching open() drives the count negative, which the next open() repairs.
	 */
	public synchronized void close() {

		int count = mOpenConnections.decrementAndGet();
		if (count == 0) {
			mDBHelper.close();
			mDataBase = null;
		}
	}

	/**
	 * Inserts a new user row. When exactly one row already exists, it restores the stored
	 * USER_INFO into user and rewrites the other columns through updateUserStatus. More than one
	 * matching row throws DB_CONFLICT. Returns true on a successful insert or single-row update.
	 */
	public boolean addUser(User user) throws DataBaseException, UnsupportedEncodingException, NoSuchAlgorithmException {
		Cursor c = null;
		boolean success = false;
		open();
		try {
			String whereClause = UserMetaColumns.USER_ID + " = ? and " + UserMetaColumns.USER_SERVER_BASEURL + " = ?";
			String[] whereArgs = new String[2];
			whereArgs[0] = user.getUserId();
			whereArgs[1] = user.getServiceUrl();

			String[] columns = new String[1];
			columns[0] = UserMetaColumns.USER_INFO;
			// Only USER_INFO is selected; the row count tells insert from update, and the value
			// feeds the update branch.
			c = mDataBase.query(Tables.USER_METADATA, columns, whereClause, whereArgs, null, null, null);

			if (c.getCount() == 0) {
				// isNew = true adds the key columns, the login name and USER_INFO, so the inserted
				// row is complete.
				ContentValues cv = generateUserMetaCV(user, true);
				long id = mDataBase.insert(Tables.USER_METADATA, null, cv);
				if (id != -1) {
					success = true;
				}
			} else if (1 == c.getCount()) {
				// The stored user info replaces whatever the caller set, and this happens before
				// the update writes the remaining fields.
				c.moveToFirst();
				String userInfo = c.getString(0);
				user.setUserInfo(userInfo);

				// Nested call: updateUserStatus opens again (count 1→2) and closes (2→1), so
				// mDataBase stays valid for the finally block here.
				success = updateUserStatus(user);
			} else {
				Log.e(LOG_TAG, "addUser() - database conflict, count = " + c.getCount());
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}

		return success;
	}

	/**
	 * Builds row values from user and its metadata. With isNew, the key columns, login name and
	 * USER_INFO are added, so inserts get a full row while updates leave the key and the stored
	 * user info untouched.
	 */
	private ContentValues generateUserMetaCV(User user, boolean isNew) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		ContentValues cv = new ContentValues();
		UserMetaData data = user.getUserMetaData();

		if (isNew) {
			cv.put(UserMetaColumns.USER_SERVER_BASEURL, user.getServiceUrl());
			// For OAuth accounts the login name column holds the metadata email; for other
			// accounts it holds the login name itself.
			if (user.isOAuthAccount()) {
				cv.put(UserMetaColumns.USER_LOGIN_NAME, user.getUserMetaData().email);
			} else {
				cv.put(UserMetaColumns.USER_LOGIN_NAME, user.getUserLoginName());
			}
			cv.put(UserMetaColumns.USER_ID, data.id);

			cv.put(UserMetaColumns.USER_INFO, user.getUserInfo());
		}

		cv.put(UserMetaColumns.USER_EMAIL, data.email);
		cv.put(UserMetaColumns.USER_FULLNAME, data.full_name);
		cv.put(UserMetaColumns.USER_PREFER_NAME, data.preferred_name);
		cv.put(UserMetaColumns.USER_USED_SPACE, data.used_space);
		cv.put(UserMetaColumns.USER_SPACE_LIMIT, data.used_space_limit);
		cv.put(UserMetaColumns.USER_PREFER_LOCALE, data.preferred_locale);
		// Booleans stored as 1 or 0 here are read back in findAndLoadUserData by comparing the int
		// with 1.
		cv.put(UserMetaColumns.ACCEPTED_EULA, data.accepted_eula ? 1 : 0);
		cv.put(UserMetaColumns.CREATED_AT, data.created_at);
		cv.put(UserMetaColumns.UPDATED_AT, data.updated_at);

		cv.put(UserMetaColumns.IS_ENCRYPT_BOOK_LIST, user.isEncryptBookListJson());
		cv.put(UserMetaColumns.FIRST_LIST_NAME, user.getFirstListName());
		cv.put(UserMetaColumns.SECOND_LIST_NAME, user.getSecondListName());
		cv.put(UserMetaColumns.SERVER_TYPE, user.getServerType().ordinal());

		cv.put(UserMetaColumns.FIRST_LIST_MD5, user.getFirstMD5());
		cv.put(UserMetaColumns.SECOND_LIST_MD5, user.getSecondMD5());

		return cv;
	}

	/**
	 * Rewrites the non-key columns of one user row, matching it by service URL and the metadata
	 * id. Returns true only when exactly one row changed; a missing row gives false and nothing is
	 * inserted.
	 */
	public boolean updateUserStatus(User user) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		boolean success = false;
		open();
		try {
			String whereClause = UserMetaColumns.USER_SERVER_BASEURL + "=? AND " + UserMetaColumns.USER_ID + "=?";

			String[] whereArgs = new String[2];
			whereArgs[0] = user.getServiceUrl();
			whereArgs[1] = user.getUserMetaData().id;

			ContentValues cv = generateUserMetaCV(user, false);

			int updatedCount = mDataBase.update(Tables.USER_METADATA, cv, whereClause, whereArgs);
			if (updatedCount == 1) {
				success = true;
			}
		} finally {
			close();
		}

		return success;

	}

	/**
	 * Sets ACCEPTED_EULA to 1 and returns the number of rows updated, which is 0 when no user row
	 * exists, rather than a boolean.
	 */
	public int acceptUserEULA(User user) {
		int success = 0;
		open();
		try {
			String whereClause = UserMetaColumns.USER_SERVER_BASEURL + "= ? AND " + UserMetaColumns.USER_ID + "= ?";

			String[] whereArgs = new String[2];
			whereArgs[0] = user.getServiceUrl();
			whereArgs[1] = user.getUserMetaData().id;

			ContentValues cv = new ContentValues();
			cv.put(UserMetaColumns.ACCEPTED_EULA, 1);

			success = mDataBase.update(Tables.USER_METADATA, cv, whereClause, whereArgs);
		} finally {
			close();
		}

		return success;
	}

	/**
	 * Returns true only when exactly one row exists. A null user gives false without opening the
	 * database. Duplicate rows also give false here, whereas addUser and findAndLoadUserData throw
	 * DB_CONFLICT.
	 */
	public boolean findUserData(User user) {
		Cursor c = null;

		boolean success = false;
		if (user != null) {
			open();
			try {
				String[] whereArgs = new String[2];
				whereArgs[0] = user.getUserId();
				whereArgs[1] = user.getServiceUrl();

				String[] columns = new String[1];
				columns[0] = UserMetaColumns.USER_EMAIL;

				String whereClouse = UserMetaColumns.USER_ID + " = ? and " + UserMetaColumns.USER_SERVER_BASEURL + " = ?";

				c = mDataBase.query(Tables.USER_METADATA, columns, whereClouse, whereArgs, null, null, null);

				if (c.getCount() == 1) {
					success = true;
				} else if (c.getCount() == 0) {
					success = false;
				}
			} finally {
				if (c != null) {
					c.close();
				}
				close();
			}
		}
		return success;
	}

	/**
	 * Copies the stored row into user and its metadata. Returns false and leaves user unchanged
	 * when no row exists, and throws DB_CONFLICT on duplicates.
	 */
	public boolean findAndLoadUserData(User user) throws DataBaseException {
		Cursor c = null;

		boolean success = false;
		open();
		try {
			String[] whereArgs = new String[2];
			whereArgs[0] = user.getUserId();
			whereArgs[1] = user.getServiceUrl();

			// The getters below read by position, so adding or moving a column means changing both
			// this array and every index used after the query.
			String[] columns = new String[18];

			columns[0] = UserMetaColumns.USER_EMAIL;
			columns[1] = UserMetaColumns.USER_FULLNAME;
			columns[2] = UserMetaColumns.USER_PREFER_NAME;
			columns[3] = UserMetaColumns.USER_USED_SPACE;
			columns[4] = UserMetaColumns.USER_SPACE_LIMIT;
			columns[5] = UserMetaColumns.USER_PREFER_LOCALE;
			columns[6] = UserMetaColumns.ACCEPTED_EULA;
			columns[7] = UserMetaColumns.CREATED_AT;
			columns[8] = UserMetaColumns.UPDATED_AT;
			columns[9] = UserMetaColumns.USER_INFO;

			columns[10] = UserMetaColumns.FACEBOOK_ID;
			columns[11] = UserMetaColumns.IS_FACEBOOK_ACCOUNT;

			columns[12] = UserMetaColumns.IS_ENCRYPT_BOOK_LIST;
			columns[13] = UserMetaColumns.FIRST_LIST_NAME;
			columns[14] = UserMetaColumns.SECOND_LIST_NAME;
			columns[15] = UserMetaColumns.SERVER_TYPE;

			columns[16] = UserMetaColumns.FIRST_LIST_MD5;
			columns[17] = UserMetaColumns.SECOND_LIST_MD5;

			String whereClouse = UserMetaColumns.USER_ID + " = ? and " + UserMetaColumns.USER_SERVER_BASEURL + " = ?";

			c = mDataBase.query(Tables.USER_METADATA, columns, whereClouse, whereArgs, null, null, null);

			if (c.getCount() == 1) {
				c.moveToFirst();

				UserMetaData data = user.getUserMetaData();
				data.email = c.getString(0);
				data.full_name = c.getString(1);
				data.preferred_name = c.getString(2);
				data.used_space = c.getLong(3);
				data.used_space_limit = c.getLong(4);
				data.preferred_locale = c.getString(5);
				data.accepted_eula = c.getInt(6) == 1;

				data.created_at = c.getString(7);
				data.updated_at = c.getString(8);

				String userInfo = c.getString(9);
				user.setUserInfo(userInfo);

				// The OAuth id, stored in FACEBOOK_ID at index 10, is applied only when the
				// IS_FACEBOOK_ACCOUNT flag at index 11 is 1.
				boolean isOAuthAccount = c.getInt(11) == 1;
				user.setIsOAuthAccount(isOAuthAccount);
				if (user.isOAuthAccount()) {
					String facebookId = c.getString(10);
					user.setOAuthId(facebookId);
				}

				boolean isEncryptUserJson = c.getInt(12) == 1;
				user.setEncryptBookListJson(isEncryptUserJson);

				String firstListName = c.getString(13);
				user.setFirstListName(firstListName);

				String secondListName = c.getString(14);
				user.setSecondListName(secondListName);

				// The stored int is the ordinal that generateUserMetaCV wrote, turned back into
				// the enum.
				SERVER_TYPE serverType = SERVER_TYPE.parse(c.getInt(15));
				user.setServerType(serverType);

				byte[] firstListMd5 = c.getBlob(16);
				user.setFirstMD5(firstListMd5);

				byte[] secondListMd5 = c.getBlob(17);
				user.setSecondMD5(secondListMd5);

				success = true;
			} else if (c.getCount() == 0) {
				success = false;
				// This early return still runs the finally block, so the cursor and the open count
				// are released.
				return success;
			} else {
				Log.e(LOG_TAG, "loadUserData() - database conflict, count = " + c.getCount());
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}
		}

		finally {
			if (c != null) {
				c.close();
			}

			close();
		}

		return success;
	}

	/**
	 * Builds BookStatusData from the single BOOK_STATUS row of a book. Returns null when there is
	 * no row or more than one. When the stored status is NOT_START only the status is filled and
	 * every other field keeps its default. With isLoadMediaItems, the media rows that match the
	 * book's preview or full type are attached.
	 */
	public BookStatusData loadBookStatusById(String serverUrl, String userId, String bookId, boolean isLoadMediaItems) {
		BookStatusData statusData = null;
		Cursor c = null;
		open();
		try {
			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serverUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;

			// Order matters: the getters below use these positions, for example 14 for the root
			// folder and 17 for the bookmark.
			String[] columns = new String[18];

			columns[0] = BookStatusColumns.BOOK_STATUS;
			columns[1] = BookStatusColumns.LOCAL_IS_ENCRYPTED;
			columns[2] = BookStatusColumns.DOWNLOAD_DATE;
			columns[3] = BookStatusColumns.IS_ENCRYPT_AUDIO_VIDEO;
			columns[4] = BookStatusColumns.HAS_MEDIA_ITEMS;
			columns[5] = BookStatusColumns.LOCAL_MEDIA_ITEMS_JSON;
			columns[6] = BookStatusColumns.IS_MEDIA_ITEMS_DOWNLOADED;
			columns[7] = BookStatusColumns.IS_ENCRYPT_LOCAL_MEDIA_JSON;
			columns[8] = BookStatusColumns.DOWNLOAD_TYPE;

			columns[9] = BookStatusColumns.BOOK_DATA_STATUS;
			columns[10] = BookStatusColumns.BOOK_DATA_SIZE;

			columns[11] = BookStatusColumns.COVER_LOCAL_URL;
			columns[12] = BookStatusColumns.ACTUAL_SIZE;
			columns[13] = BookStatusColumns.LAST_VIEWED_PAGE;
			columns[14] = BookStatusColumns.BOOK_ROOT_FOLDER;
			columns[15] = BookStatusColumns.BOOK_TITLE;
			columns[16] = BookStatusColumns.BOOK_AUTHOR;
			columns[17] = BookStatusColumns.LAST_VIEWED_BOOKMARK;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			if (c.getCount() == 1) {
				c.moveToFirst();
				// The root folder is read before the status check but applied only to books whose
				// status is not NOT_START.
				String rootFolder = c.getString(14);
				statusData = new BookStatusData(serverUrl, userId, bookId);
				statusData.setBookStatus(BookStatus.parse(c.getInt(0)));

				BookStatus bookStatus = statusData.getBookStatus();
				if (bookStatus != BookStatus.NOT_START) {
					BookStatus bookDataStatus = BookStatus.parse(c.getInt(9));
					statusData.setBookDataStatus(bookDataStatus);

					boolean isEncryptedFile = c.getInt(1) == 1;
					statusData.setBookEncrypted(isEncryptedFile);

					String startDate = c.getString(2);
					statusData.setStartDate(startDate);

					boolean encryptAudioVideoFile = c.getInt(3) == 1;
					statusData.setEncryptAudioVideoFile(encryptAudioVideoFile);

					boolean hasMediaItem = c.getInt(4) == 1;
					statusData.setHasMediaItem(hasMediaItem);

					String localMediaList = c.getString(5);
					statusData.setLocalMediaItemsFilePath(localMediaList);

					boolean isMediaDownloaded = c.getInt(6) == 1;
					statusData.setMediaListDownloaded(isMediaDownloaded);

					boolean isEncryptMediaJson = c.getInt(7) == 1;
					statusData.setEncryptMediaListJson(isEncryptMediaJson);

					statusData.setBookRootAbsoluteFolder(rootFolder);

					statusData.setType(ActivityType.parse(c.getInt(8)));

					// Example: with data status DOWNLOADING and a stored size of 5000, the result
					// reports size 0; only DONE lets the stored value through.
					if (statusData.getBookDataStatus() == BookStatus.DONE) {
						long bookDataSize = c.getLong(10);
						statusData.setBookDataSize(bookDataSize);
					} else {
						statusData.setBookDataSize(0);
					}

					statusData.setLocalCover(c.getString(11));
					statusData.setActualSize(c.getLong(12));
					statusData.setLastViewPage(c.getInt(13));
					statusData.setBookTitle(c.getString(15));
					statusData.setBookAuthor(c.getString(16));
					statusData.setLastViewBookmark(c.getString(17));
				}
			}
			// Closed early so that only one cursor is open during the nested media query; setting
			// it to null keeps the finally block from closing it twice.
			c.close();
			c = null;

			if (statusData != null && isLoadMediaItems) {
				
				// Preview downloads read the isPreview = 1 media rows and full downloads the
				// isPreview = 0 rows. A book with no matching rows gets a null list.
				SparseArray<BookMediaItemData> itemData = loadMediaItemsByBookId(serverUrl, userId, bookId, statusData.getActivityType() == ActivityType.PREVIEW_DOWNLOAD);
				statusData.setMediaItemList(itemData);
			}
		} finally {
			if (c != null) {
				c.close();
			}

			close();
		}

		return statusData;
	}


	/**
	 * Writes the last viewed page and bookmark for a book that must already have exactly one
	 * status row. Zero or several rows throw DB_CONFLICT before anything is written. Returns true
	 * when exactly one row was updated.
	 */
	public boolean updateBookViewStatus(String serverUrl, String userId, String bookId, BookViewStatus viewStatus) throws DataBaseException {
		boolean success = false;
		Cursor c = null;
		open();
		try {

			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serverUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = BookStatusColumns.BOOK_STATUS;
			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			if (c.getCount() == 1) {
				c.moveToFirst();

			} else {
				Log.e(LOG_TAG, "addActivity() - database conflict, count = " + c.getCount());
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}

			ContentValues cv = generateViewStatus(viewStatus);
			int re = mDataBase.update(Tables.BOOK_STATUS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);

			if (re == 1) {
				success = true;
			}
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}

		return success;

	}

	/**
	 * Only the two view columns are set, so the update leaves download state untouched.
	 */
	private ContentValues generateViewStatus(BookViewStatus mViewStatus) {
		ContentValues cv = new ContentValues();
		cv.put(BookStatusColumns.LAST_VIEWED_PAGE, mViewStatus.mLastViewedPage);
		cv.put(BookStatusColumns.LAST_VIEWED_BOOKMARK, mViewStatus.mLastViewedBookmark);
		return cv;
	}

	/**
	 * Returns a SparseArray keyed by media id, holding the encryption flag, current size and
	 * status of each row of the chosen type. Returns null when no row matches.
	 */
	public SparseArray<BookMediaItemData> loadMediaItemsByBookId(String serverUrl, String userId, String bookId, boolean isPreviewType) {
		SparseArray<BookMediaItemData> list = null;

		boolean success = false;
		Cursor c = null;
		open();
		try {
			String[] columns = new String[6];

			columns[0] = LibraryMediaFileColumns.MEDIA_ID;
			columns[1] = LibraryMediaFileColumns.IS_ENCRYPTED;
			columns[2] = LibraryMediaFileColumns.CURRENT_SIZE;
			columns[3] = LibraryMediaFileColumns.QUEUE_INDEX;
			columns[4] = LibraryMediaFileColumns.IS_SELECTED;
			columns[5] = LibraryMediaFileColumns.ITEM_STATUS;

			String selection = LibraryMediaFileColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryMediaFileColumns.USER_ID + " = ? AND "
					+ LibraryMediaFileColumns.BOOK_ID + " = ?  AND " + LibraryMediaFileColumns.IS_PREVIEW + " = ? ";

			String[] selectionArgs = new String[4];
			selectionArgs[0] = serverUrl;
			selectionArgs[1] = userId;
			selectionArgs[2] = bookId;
			// The preview flag is bound as "1" or "0" to match what generateMediaItem stores.
			selectionArgs[3] = String.valueOf(isPreviewType ? 1 : 0);

			c = mDataBase.query(Tables.MEDIA_FILES, columns, selection, selectionArgs, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				list = new SparseArray<BookMediaItemData>();
				do {

					BookMediaItemData oneData = new BookMediaItemData();
					int mediaId = c.getInt(0);

					boolean isEncrypted = c.getInt(1) == 1;
					oneData.setEncrypted(isEncrypted);

					long currentSize = c.getLong(2);
					oneData.setCurrentSize(currentSize);

					BookStatus itemStatus = BookStatus.parse(c.getInt(5));
					oneData.setItemStatus(itemStatus);

					// A repeated media id overwrites the earlier entry, so the last such row wins.
					list.put(mediaId, oneData);

				} while (c.moveToNext());
				success = true;
			}

		} finally {
			if (c != null) {
				c.close();
			}

			close();

		}

		if (!success) {
			list = null;
		}
		return list;
	}

	/**
	 * Deletes every media row of a book whatever its preview flag. Returns true when there were
	 * none, or when the delete removed exactly the counted number.
	 */
	public boolean deleteMediaItemsByBookId(String serverUrl, String userId, String bookId) {
		boolean success = false;
		Cursor c = null;
		open();
		try {

			String[] columns = new String[1];
			columns[0] = LibraryMediaFileColumns.MEDIA_ID;

			String[] selectionArgs = new String[3];
			selectionArgs[0] = serverUrl;
			selectionArgs[1] = userId;
			selectionArgs[2] = bookId;

			c = mDataBase.query(Tables.MEDIA_FILES, columns, s_BOOK_WHERE_CLAUSE, selectionArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;

			if (count > 0) {
				int deleted = mDataBase.delete(Tables.MEDIA_FILES, s_BOOK_WHERE_CLAUSE, selectionArgs);
				if (deleted == count) {
					success = true;
				}
			} else {
				success = true;
			}

		} finally {
			if (c != null) {
				c.close();
			}

			close();

		}

		return success;

	}

	/**
	 * Replaces a book's media rows inside one transaction. It counts and deletes every existing
	 * row of the book, preview and full alike, then inserts one row per entry of itemList tagged
	 * with isPreviewType. A null or empty itemList only clears the rows.
	 */
	public boolean addMediaItemForOneBook(String serverUrl, String userId, String bookId, SparseArray<BookMediaItemData> itemList, boolean isPreviewType)
			throws DataBaseException {
		boolean success = false;
		Cursor c = null;
		open();
		try {
			mDataBase.beginTransaction();

			String[] whereArgs = new String[3];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			String[] columns = new String[1];
			columns[0] = LibraryMediaFileColumns.ITEM_STATUS;
			c = mDataBase.query(Tables.MEDIA_FILES, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

			int count = c.getCount();

			c.close();
			c = null;

			if (count > 0) {
				// Success depends on the delete removing exactly the rows counted a moment earlier
				// in the same transaction.
				int deleted = mDataBase.delete(Tables.MEDIA_FILES, s_BOOK_WHERE_CLAUSE, whereArgs);

				if (deleted == count) {
					success = true;
				} else {
					success = false;
				}
				if (!success) {
					Log.e(LOG_TAG, "addMediaItemForOneBook() failed to delete all old records, should remove " + count + " recods, but actual removed " + deleted);
				}
			} else {
				success = true;
			}

			// Inserts run only when the old rows were all removed, so a failed clear never leaves
			// old and new rows mixed.
			if (success && itemList != null && itemList.size() > 0) {
				for (int i = 0; i < itemList.size(); i++) {
					// keyAt(i) walks the keys in ascending order; the value is then fetched by
					// that key.
					int mediaId = itemList.keyAt(i);
					BookMediaItemData oneItem = itemList.get(mediaId);

					ContentValues cv = generateMediaItem(oneItem, serverUrl, userId, bookId, true, isPreviewType);

					long id = mDataBase.insert(Tables.MEDIA_FILES, null, cv);
					success = id != -1;

					if (!success) {
						Log.e(LOG_TAG, "addMediaItemForOneBook() - add media item failed for id = " + mediaId);
					}
				}
				// Only the result of the last insert reaches this test. If it failed, DB_CONFLICT
				// is thrown before setTransactionSuccessful, and the whole replacement rolls back.
				if (!success) {
					Log.e(LOG_TAG, "addMediaItemForOneBook() - database conflict, could not insert new recode to media file table");
					throw new DataBaseException(DBErrorType.DB_CONFLICT);
				}
			}
			mDataBase.setTransactionSuccessful();
		} finally {
			// Runs on every path; when setTransactionSuccessful was not reached, ending the
			// transaction rolls it back.
			mDataBase.endTransaction();
			if (c != null) {
				c.close();
			}

			close();
		}

		return success;
	}

	/**
	 * Writes status, data status, download type and data size for a book that has exactly one
	 * status row, and throws DB_CONFLICT otherwise. After the database is released, the listener
	 * is told the new book status even when the update changed no row.
	 */
	public boolean updateBookDataItemStatus(String serverUrl, String userId, String bookId, BookStatusData bookStatusData) throws DataBaseException {

		boolean success = false;
		Cursor c = null;
		open();
		try {
			String[] columns = new String[1];
			columns[0] = BookStatusColumns.BOOK_STATUS;

			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serverUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;

			if (count != 1) {
				Log.e(LOG_TAG, "updateBookDataItemStatus() - DB conflict count = " + count);
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}

			ContentValues cv = new ContentValues();
			// Enums are stored as ordinals, matching how loadBookStatusById parses them back.
			cv.put(BookStatusColumns.BOOK_STATUS, bookStatusData.getBookStatus().ordinal());
			cv.put(BookStatusColumns.BOOK_DATA_STATUS, bookStatusData.getBookDataStatus().ordinal());
			cv.put(BookStatusColumns.DOWNLOAD_TYPE, bookStatusData.getActivityType().ordinal());
			cv.put(BookStatusColumns.BOOK_DATA_SIZE, bookStatusData.getBookDataSize());

			int update = mDataBase.update(Tables.BOOK_STATUS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
			success = update == 1;

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}

		BookStatusChangeListener listener = null;
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}

		if (listener != null) {
			listener.onBookStatusChanged(bookStatusData.getBookId(), bookStatusData.getBookStatus());
		}

		return success;

	}
	
	/**
	 * Changes only BOOK_STATUS. Returns true only when the stored value differed and one row was
	 * updated, so an unchanged value returns false. A missing row is logged and gives false;
	 * duplicates throw. In every case that does not throw, the listener is told the requested
	 * status, including no change and no row.
	 */
	public boolean updateBookStatus(String serverUrl, String userId, String bookId, BookStatus bookStatus) throws DataBaseException {

		boolean success = false;
		Cursor c = null;
		open();
		try {
			
			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serverUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;
			
			
			String[] columns = new String[1];
			columns[0] = BookStatusColumns.BOOK_STATUS;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			int count = c.getCount();
			if (count == 1) {
				c.moveToFirst();
				BookStatus oldStatus = BookStatus.parse(c.getInt(0));
				 c.close();
				 c = null;
				 
				 // Skipping the write when nothing changed is what makes the return value mean
				 // that the status moved.
				 if(oldStatus != bookStatus){
					ContentValues cv = new ContentValues();
					cv.put(BookStatusColumns.BOOK_STATUS, bookStatus.ordinal());
				
					 int update = mDataBase.update(Tables.BOOK_STATUS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
					 success = update == 1;
				 } else {
					 success = false;
				 }
			} else {
				Log.w(LOG_TAG, "updateBookStatus() - DB conflict count = " + count);
				if(count > 1){
					throw new DataBaseException(DBErrorType.DB_CONFLICT);
				} 
			}
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}

		BookStatusChangeListener listener = null;
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}

		if (listener != null) {
			listener.onBookStatusChanged(bookId, bookStatus);
		}

		return success;

	}
	
	
	/**
	 * Same pattern as updateBookStatus but for BOOK_DATA_STATUS. The listener receives the data
	 * status through the same callback used for book status.
	 */
	public boolean updateBookDataStatus(String serverUrl, String userId, String bookId, BookStatus bookDataStatus) throws DataBaseException {

		boolean success = false;
		Cursor c = null;
		open();
		try {
			
			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serverUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;
			
			
			String[] columns = new String[1];
			columns[0] = BookStatusColumns.BOOK_DATA_STATUS;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			int count = c.getCount();
			if (count == 1) {
				c.moveToFirst();
				BookStatus oldStatus = BookStatus.parse(c.getInt(0));
				 c.close();
				 c = null;
				 
				 if(oldStatus != bookDataStatus){
					ContentValues cv = new ContentValues();
					cv.put(BookStatusColumns.BOOK_DATA_STATUS, bookDataStatus.ordinal());
				
					 int update = mDataBase.update(Tables.BOOK_STATUS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
					 success = update == 1;
				 } else {
					 success = false;
				 }
			} else {
				Log.w(LOG_TAG, "updateBookDataItemStatus() - DB conflict count = " + count);
				if(count > 1){
					throw new DataBaseException(DBErrorType.DB_CONFLICT);
				} 
			}
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}

		BookStatusChangeListener listener = null;
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}

		if (listener != null) {
			listener.onBookStatusChanged(bookId, bookDataStatus);
		}

		return success;

	}

	/**
	 * With isNew, adds the key columns and the media id taken from the wrapped BookMediaItem;
	 * without it those columns are left alone. The preview flag is put as a Boolean, which Android
	 * binds as 1 or 0.
	 */
	private ContentValues generateMediaItem(BookMediaItemData oneData, String serverUrl, String userId, String bookId, boolean isNew, boolean isPreview) {
		ContentValues cv = new ContentValues();
		if (isNew) {
			BookMediaItem item = oneData.getMediaItem();
			cv.put(LibraryMediaFileColumns.BOOK_ID, bookId);
			cv.put(LibraryMediaFileColumns.USER_SERVER_BASEURL, serverUrl);
			cv.put(LibraryMediaFileColumns.USER_ID, userId);

			// The media id comes from oneData.getMediaItem(), while updateOneMediaStatus matches
			// rows on oneData.getMediaId().
			cv.put(LibraryMediaFileColumns.MEDIA_ID, item.id);

		}
		cv.put(LibraryMediaFileColumns.IS_PREVIEW, isPreview);
		cv.put(LibraryMediaFileColumns.CURRENT_SIZE, oneData.getCurrentSize());
		cv.put(LibraryMediaFileColumns.IS_ENCRYPTED, oneData.isEncrypted() ? 1 : 0);
		cv.put(LibraryMediaFileColumns.QUEUE_INDEX, 0);
		cv.put(LibraryMediaFileColumns.IS_SELECTED, 1);
		cv.put(LibraryMediaFileColumns.ITEM_STATUS, oneData.getItemStatus().ordinal());

		cv.put(LibraryMediaFileColumns.MEDIA_NAME, oneData.getFileName());
		cv.put(LibraryMediaFileColumns.MEDIA_TYPE, oneData.getFileMimeType());
		cv.put(LibraryMediaFileColumns.MEDIA_SIZE, oneData.getFileIntentSize());

		return cv;
	}

	/**
	 * Updates the status and current size of one media item, matched on book, media id and preview
	 * flag. If the row is missing, or duplicated (duplicates are deleted first), a fresh row is
	 * inserted. The method returns false on that path even when the insert works.
	 */
	public boolean updateOneMediaStatus(String serverUrl, String userId, String bookId, BookMediaItemData item, boolean isPreview) {
		boolean success = false;
		Cursor c = null;
		open();
		try {

			String mediaWhereClause = LibraryMediaFileColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryMediaFileColumns.USER_ID + " = ? AND "
					+ LibraryMediaFileColumns.BOOK_ID + " = ?  AND " + LibraryMediaFileColumns.MEDIA_ID + " = ? AND " + LibraryMediaFileColumns.IS_PREVIEW + " = ?";

			String[] whereArgs = new String[5];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;
			whereArgs[3] = String.valueOf(item.getMediaId());
			whereArgs[4] = String.valueOf(isPreview ? 1 : 0);

			String[] columns = new String[1];

			columns[0] = LibraryMediaFileColumns.CURRENT_SIZE;

			c = mDataBase.query(Tables.MEDIA_FILES, columns, mediaWhereClause, whereArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;
			if (count == 1) {

				ContentValues cv = new ContentValues();
				cv.put(LibraryMediaFileColumns.ITEM_STATUS, item.getItemStatus().ordinal());
				cv.put(LibraryMediaFileColumns.CURRENT_SIZE, item.getCurrentSize());

				int update = mDataBase.update(Tables.MEDIA_FILES, cv, mediaWhereClause, whereArgs);
				success = update == 1;
				if (!success) {
					Log.w(LOG_TAG, "updateOneMediaStatus() - update DB error, more than one row updated. bookId = " + bookId);
				}
			} else {
				if (count > 1) {
					mDataBase.delete(Tables.MEDIA_FILES, mediaWhereClause, whereArgs);
				}
				ContentValues cv = generateMediaItem(item, serverUrl, userId, bookId, true, isPreview);
				mDataBase.insert(Tables.MEDIA_FILES, null, cv);
				Log.w(LOG_TAG, "updateOneMediaStatus() - DB conflict. bookId = " + bookId + ", count = " + count);
			}
		} finally {
			if (c != null) {
				c.close();
			}

			close();
		}

		return success;
	}


	/**
	 * Upserts the whole status row. When exactly one row exists, every non-key column is updated.
	 * With zero rows, or several (deleted first), a row is inserted with the key and root folder.
	 * The root folder is written only on insert, so a later save cannot move it. The listener is
	 * told the saved status afterwards.
	 */
	public boolean saveBookStatusData(BookStatusData bookStatusData) throws DataBaseException {
		Log.w(LOG_TAG, "saveBookStatus() - " + bookStatusData.getBookStatus());
		boolean success = false;
		Cursor c = null;
		open();
		try {
			String[] userBookWhereArgs = new String[3];
			userBookWhereArgs[0] = bookStatusData.getServerUrl();
			userBookWhereArgs[1] = bookStatusData.getUserId();
			userBookWhereArgs[2] = bookStatusData.getBookId();
			String[] columns = new String[1];
			columns[0] = BookStatusColumns.BOOK_STATUS;
			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, userBookWhereArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;

			Log.w(LOG_TAG, "saveBookStatus() - ccount = " + count + ", bookId = " + bookStatusData.getBookId());
			if (count == 1) {
				ContentValues cv = generateBookStatus(bookStatusData, false);

				int update = mDataBase.update(Tables.BOOK_STATUS, cv, s_BOOK_WHERE_CLAUSE, userBookWhereArgs);
				success = update == 1;
				if (!success) {
					Log.w(LOG_TAG, "saveBookStatus() - update DB error, more than one row updated. bookId = " + bookStatusData.getBookId());
				}
			} else  {
				if (count > 1) {
					mDataBase.delete(Tables.BOOK_STATUS, s_BOOK_WHERE_CLAUSE, userBookWhereArgs);
				} 
				
				ContentValues cv = generateBookStatus(bookStatusData, true);
				long id = mDataBase.insert(Tables.BOOK_STATUS, null, cv);

				success = id != -1;
			}
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}

		BookStatusChangeListener listener = null;
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}

		if (listener != null) {
			listener.onBookStatusChanged(bookStatusData.getBookId(), bookStatusData.getBookStatus());
		}


		return success;
	}
	
	/**
	 * Stores a new local media JSON path and the has-media flag. Returns false at once, without
	 * opening the database, for a null or empty path.
	 */
	public boolean updateBookLocalMediaJsonPath(BookStatusData bookStatusData) throws DataBaseException {
		Log.w(LOG_TAG, "saveBookStatus() - " + bookStatusData.getBookStatus());
		boolean success = false;
		String curPath = bookStatusData.getLocalMediaItemsFilePath();
		if(curPath == null || curPath.isEmpty()){
			return success;
		}
		Cursor c = null;
		open();
		try {
			String[] userBookWhereArgs = new String[3];
			userBookWhereArgs[0] = bookStatusData.getServerUrl();
			userBookWhereArgs[1] = bookStatusData.getUserId();
			userBookWhereArgs[2] = bookStatusData.getBookId();
			String[] columns = new String[1];
			columns[0] = BookStatusColumns.LOCAL_MEDIA_ITEMS_JSON;
			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, userBookWhereArgs, null, null, null);

			int count = c.getCount();
			Log.w(LOG_TAG, "saveBookStatus() - ccount = " + count + ", bookId = " + bookStatusData.getBookId());
			if (count == 1) {
				c.moveToFirst();
				String mediaJsonPath = c.getString(0);
				// A case-insensitive match with the stored path counts as success without a write.
				if(curPath.equalsIgnoreCase(mediaJsonPath)){
					success = true;
				} else {
					ContentValues cv = new ContentValues();
					cv.put(BookStatusColumns.LOCAL_MEDIA_ITEMS_JSON, curPath);
					cv.put(BookStatusColumns.HAS_MEDIA_ITEMS, bookStatusData.hasMediaItem());
					
					int update = mDataBase.update(Tables.BOOK_STATUS, cv, s_BOOK_WHERE_CLAUSE, userBookWhereArgs);
					success = update == 1;
					if (!success) {
						Log.w(LOG_TAG, "saveBookStatus() - update DB error, updated row number != 1 it is "  + update +  ", bookId = " + bookStatusData.getBookId());
					} 
				}
			} else  if (count > 1) {
					mDataBase.delete(Tables.BOOK_STATUS, s_BOOK_WHERE_CLAUSE, userBookWhereArgs);
					ContentValues cv = generateBookStatus(bookStatusData, true);
					long id = mDataBase.insert(Tables.BOOK_STATUS, null, cv);

					success = id != -1;
				} else {
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}

		return success;
	}
	
	/**
	 * In one transaction, removes the book's status row plus its media and read-event rows.
	 * Returns true only when exactly one status row was removed. LIBRARY_BOOKS and
	 * ANNOTATION_CHANGES rows stay. With needNotify, a successful delete reports NOT_START to the
	 * listener.
	 */
	public boolean deleteOneBookStatus(String serverUrl, String userId, String bookId, boolean needNotify) throws DataBaseException {
		boolean success = false;
		open();
		try {
			mDataBase.beginTransaction();
			String[] userBookWhereArgs = new String[3];
			userBookWhereArgs[0] = serverUrl;
			userBookWhereArgs[1] = userId;
			userBookWhereArgs[2] = bookId;
			int deleted = mDataBase.delete(Tables.BOOK_STATUS, s_BOOK_WHERE_CLAUSE, userBookWhereArgs);

			success = deleted == 1;

			mDataBase.delete(Tables.MEDIA_FILES, s_BOOK_WHERE_CLAUSE, userBookWhereArgs);
			mDataBase.delete(Tables.READ_EVENT, s_BOOK_WHERE_CLAUSE, userBookWhereArgs);

			mDataBase.setTransactionSuccessful();

		} finally {
			mDataBase.endTransaction();
			close();
		}


		BookStatusChangeListener listener = null;
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}

		if (needNotify && success && listener != null) {
			listener.onBookStatusChanged(bookId, BookStatus.NOT_START);
		}
		return success;
	}

	/**
	 * For each media id in allMediaItems, updates the matching row when exactly one exists;
	 * otherwise it deletes duplicates and inserts a new row. The match ignores the preview flag,
	 * while written rows get isPreview. The return value reflects only the last item processed,
	 * and an empty array returns false.
	 */
	public boolean updateMediaItems(String serverUrl, String userId, String bookId, SparseArray<BookMediaItemData> allMediaItems, boolean isPreview) {
		boolean success = false;
		Cursor c = null;
		open();
		try {
			boolean tempSuccess = false;
			String mediaWhereClause = LibraryMediaFileColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryMediaFileColumns.USER_ID + " = ? AND "
					+ LibraryMediaFileColumns.BOOK_ID + " = ?  AND " + LibraryMediaFileColumns.MEDIA_ID + " = ?";

			String[] mediaWhereArgs = new String[4];

			mediaWhereArgs[0] = serverUrl;
			mediaWhereArgs[1] = userId;
			mediaWhereArgs[2] = bookId;

			for (int i = 0; i < allMediaItems.size(); i++) {
				int key = allMediaItems.keyAt(i);
				mediaWhereArgs[3] = String.valueOf(key);

				String[] columns = new String[1];

				columns[0] = LibraryMediaFileColumns.CURRENT_SIZE;

				c = mDataBase.query(Tables.MEDIA_FILES, columns, mediaWhereClause, mediaWhereArgs, null, null, null);

				int count = c.getCount();
				c.close();
				c = null;

				if (count == 1) {

					// isNew = false keeps the key columns and media id out of the update.
					ContentValues cv = generateMediaItem(allMediaItems.get(key), serverUrl, userId, bookId, false, isPreview);

					int update = mDataBase.update(Tables.MEDIA_FILES, cv, mediaWhereClause, mediaWhereArgs);
					tempSuccess = update == 1;
					if (!tempSuccess) {
						Log.w(LOG_TAG, "updateMediaItems() - update database not equals one row.");
					}
				} else {

					if (count > 1) {
						Log.w(LOG_TAG, "updateMediaItems() - DB conflict. count = " + count);
						int dels = mDataBase.delete(Tables.MEDIA_FILES, mediaWhereClause, mediaWhereArgs);
						if (dels == count) {
							tempSuccess = true;
						} else {
							tempSuccess = false;
							Log.w(LOG_TAG, "updateMediaItems() - delete conflict rows failed. " + count + " rows should be deteted, but actual deleted " + dels
									+ " rows.");
						}
					}

					ContentValues cv = generateMediaItem(allMediaItems.get(key), serverUrl, userId, bookId, true, isPreview);

					long rowId = mDataBase.insert(Tables.MEDIA_FILES, null, cv);
					tempSuccess = rowId != -1;
					if (!tempSuccess) {
						Log.w(LOG_TAG, "updateMediaItems() - insert new record to media database failed.");
					}
				}
			}

			success = tempSuccess;
		} finally {

			if (c != null) {
				c.close();
			}

			close();
		}

		return success;
	}

	/**
	 * Only new rows get the key and root folder; updates reuse appendBookStatus alone, so those
	 * columns never change after insert.
	 */
	private ContentValues generateBookStatus(BookStatusData bookStatusData, boolean isNew) {
		ContentValues cv = new ContentValues();

		if (isNew) {
			cv.put(BookStatusColumns.USER_SERVER_BASEURL, bookStatusData.getServerUrl());
			cv.put(BookStatusColumns.USER_ID, bookStatusData.getUserId());
			cv.put(BookStatusColumns.BOOK_ID, bookStatusData.getBookId());
			cv.put(BookStatusColumns.BOOK_ROOT_FOLDER, bookStatusData.getBookRootAbsoluteFolder());
		}
		appendBookStatus(bookStatusData, cv);

		return cv;
	}

	/**
	 * Enums are stored as ordinals and most booleans as 1 or 0, which the loaders read back by
	 * comparing with 1.
	 */
	private void appendBookStatus(BookStatusData bookStatusData, ContentValues cv) {
		cv.put(BookStatusColumns.BOOK_STATUS, bookStatusData.getBookStatus().ordinal());
		cv.put(BookStatusColumns.COVER_LOCAL_URL, bookStatusData.getLocalCover());
		cv.put(BookStatusColumns.LOCAL_IS_ENCRYPTED, bookStatusData.isBookEncrypted() ? 1 : 0);
		cv.put(BookStatusColumns.DOWNLOAD_DATE, bookStatusData.getStartDate());
		cv.put(BookStatusColumns.ACTUAL_SIZE, bookStatusData.getActualSize());
		cv.put(BookStatusColumns.LAST_VIEWED_PAGE, bookStatusData.getLastViewPage());
		cv.put(BookStatusColumns.LAST_VIEWED_BOOKMARK, bookStatusData.getLastViewBookmark());
		cv.put(BookStatusColumns.IS_ENCRYPT_AUDIO_VIDEO, bookStatusData.isEncryptAudioVideoFile() ? 1 : 0);
		cv.put(BookStatusColumns.HAS_MEDIA_ITEMS, bookStatusData.hasMediaItem() ? 1 : 0);
		cv.put(BookStatusColumns.LOCAL_MEDIA_ITEMS_JSON, bookStatusData.getLocalMediaItemsFilePath());
		cv.put(BookStatusColumns.IS_MEDIA_ITEMS_DOWNLOADED, bookStatusData.isMediaListDownloaded() ? 1 : 0);
		cv.put(BookStatusColumns.IS_ENCRYPT_LOCAL_MEDIA_JSON, bookStatusData.isEncryptMediaListJson() ? 1 : 0);

		cv.put(BookStatusColumns.DOWNLOAD_TYPE, bookStatusData.getActivityType().ordinal());

		cv.put(BookStatusColumns.BOOK_DATA_STATUS, bookStatusData.getBookDataStatus().ordinal());
		cv.put(BookStatusColumns.BOOK_DATA_SIZE, bookStatusData.getBookDataSize());
		
		cv.put(BookStatusColumns.BOOK_TITLE, bookStatusData.getBookTitle());
		cv.put(BookStatusColumns.BOOK_AUTHOR, bookStatusData.getBookAuthor());
	}

	/**
	 * Queues a download. It updates the status row when the stored status or download type
	 * differs, or inserts a new row, deleting duplicates first. After writing, the listener is
	 * told INQUEUE whatever status bookStatusData carries.
	 */
	public boolean addActivity(BookStatusData bookStatusData) {
		boolean success = false;
		Cursor c = null;
		BookStatusChangeListener listener = null;
		final String bookId = bookStatusData.getBookId();
		open();
		try {
			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = bookStatusData.getServerUrl();
			libWhereArgs[1] = bookStatusData.getUserId();
			libWhereArgs[2] = bookId;

			String[] columns = new String[2];

			columns[0] = BookStatusColumns.BOOK_STATUS;
			columns[1] = BookStatusColumns.DOWNLOAD_TYPE;
			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			int count = c.getCount();
			if (count == 1) {
				c.moveToFirst();
				int oldStatus = c.getInt(0);
				int downType = c.getInt(1);

				// Compared as ordinals because both columns store enum ordinals.
				if (bookStatusData.getBookStatus().ordinal() == oldStatus && downType == bookStatusData.getActivityType().ordinal()) {
					// Nothing changed, so no listener notification either
					return true;
				} else {
					ContentValues cv = generateBookStatus(bookStatusData, false);
					int updates = mDataBase.update(Tables.BOOK_STATUS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
					success = updates == 1;
					if (!success) {
						Log.e(LOG_TAG, "addActivity() - update failed. updated " + updates + " rows.");
					}
				}
			} else {

				if (count > 1) {
					Log.w(LOG_TAG, "addActivity() - DB conflict.");
					int dels = mDataBase.delete(Tables.BOOK_STATUS, s_BOOK_WHERE_CLAUSE, libWhereArgs);
					success = dels == count;
					if (!success) {
						Log.e(LOG_TAG, "addActivity() - delete conflict rows failed. ");
					}
				}

				ContentValues cv = generateBookStatus(bookStatusData, true);
				long rowId = mDataBase.insert(Tables.BOOK_STATUS, null, cv);
				// The insert result replaces the result of the duplicate delete, so only the
				// insert decides the return value.
				success = rowId != -1;
				if (!success) {
					Log.e(LOG_TAG, "addActivity() - inset a new row failed. ");
				}
			}
			
		} finally {
			if (c != null) {
				c.close();
			}

			close();
		}
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}
		if (listener != null) {
			listener.onBookStatusChanged(bookId, BookStatus.INQUEUE);
		}
		return success;
	}

	/**
	 * Removes the book from the catalogue, media, status and read-event tables in one transaction.
	 * ANNOTATION_CHANGES rows stay. The returned flag is the test on the last delete, the
	 * read-event one.
	 */
	public boolean deleteOneBookFromDB(String serverUrl, String userId, String bookId) {
		boolean success = false;
		open();
		String[] whereArgs = new String[3];
		whereArgs[0] = serverUrl;
		whereArgs[1] = userId;
		whereArgs[2] = bookId;
		try {
			mDataBase.beginTransaction();
			int re = mDataBase.delete(Tables.LIBRARY_BOOKS, s_BOOK_WHERE_CLAUSE, whereArgs);
			success = re >= 0;
			if (!success) {
				Log.e(LOG_TAG, "deleteOneBookFromDB() - delete from LIBRARY_BOOKS failed. ");
			}

			re = mDataBase.delete(Tables.MEDIA_FILES, s_BOOK_WHERE_CLAUSE, whereArgs);
			success = re >= 0;
			if (!success) {
				Log.w(LOG_TAG, "deleteOneBookFromDB() - could not delete form media table. ");
			}

			re = mDataBase.delete(Tables.BOOK_STATUS, s_BOOK_WHERE_CLAUSE, whereArgs);
			success = re >= 0;
			if (!success) {
				Log.e(LOG_TAG, "deleteOneBookFromDB() - delete from status table failed. ");
			}

			re = mDataBase.delete(Tables.READ_EVENT, s_BOOK_WHERE_CLAUSE, whereArgs);
			success = re >= 0;
			if (!success) {
				Log.e(LOG_TAG, "deleteOneBookFromDB() - delete from read event table failed. ");
			}
			mDataBase.setTransactionSuccessful();
		} finally {
			mDataBase.endTransaction();
			close();
		}
		return success;
	}

	/**
	 * Returns a live cursor over the user's status rows whose book data is DONE, optionally
	 * filtered by a substring of title or author. ROWID is exposed as _id, as CursorAdapter
	 * requires. The caller owns the cursor and must close it.
	 */
	public Cursor fetchLocalBooks(String serverUrl, String userId, String filterString) {
		Cursor c = null;
		open();

		try {
			String libBookWhereClause = BookStatusColumns.USER_SERVER_BASEURL + " = ? AND " + BookStatusColumns.USER_ID + " = ? AND "
					+ BookStatusColumns.BOOK_DATA_STATUS + " = ? ";

			String[] libBookWhereArgs;
			// With a filter the placeholders grow from 3 to 5. Indexes 3 and 4 are set here and
			// 0–2 below, in the order the ? marks appear. Example: filter "bio" binds "%bio%" to
			// both title and author.
			if (filterString != null && !filterString.isEmpty()) {
				libBookWhereClause += (" AND ( " + BookStatusColumns.BOOK_TITLE + " LIKE ? ") + (" OR " + BookStatusColumns.BOOK_AUTHOR
						+ " LIKE ?) ");
				libBookWhereArgs = new String[5];
				libBookWhereArgs[3] = "%" + filterString + "%";
				libBookWhereArgs[4] = "%" + filterString + "%";
			} else {
				libBookWhereArgs = new String[3];
			}

			libBookWhereArgs[0] = serverUrl;
			libBookWhereArgs[1] = userId;
			// Binds DONE's ordinal for the BOOK_DATA_STATUS test.
			libBookWhereArgs[2] = String.valueOf(BookStatus.DONE.ordinal());

			String libBooksQueryStr = "SELECT DISTINCT ROWID as _id, " + (BookStatusColumns.BOOK_ID + ", ")
					+ (BookStatusColumns.BOOK_STATUS + ", ") + (BookStatusColumns.BOOK_ROOT_FOLDER + ", ") + (BookStatusColumns.COVER_LOCAL_URL + ", ")
					+ (BookStatusColumns.DOWNLOAD_TYPE + ", ") + (BookStatusColumns.ACTUAL_SIZE + ", ") + (BookStatusColumns.BOOK_TITLE + ", ")
					+ (BookStatusColumns.BOOK_AUTHOR + ", ") + (BookStatusColumns.LOCAL_IS_ENCRYPTED) + " FROM " + Tables.BOOK_STATUS + " " + " WHERE "
					+ libBookWhereClause;

			c = mDataBase.rawQuery(libBooksQueryStr, libBookWhereArgs);

		} finally {
			close();
		}

		return c;
	}

	/**
	 * Returns a cursor over books whose status is not DONE, joined with their catalogue rows for
	 * cover URL and estimated size. The inner join drops books with no catalogue row. Rows are
	 * ordered by the status table's ROWID, and the caller closes the cursor.
	 */
	public Cursor fetchActiveBooks(String serverUrl, String userId, String filterString) {

		Cursor c = null;
		open();

		try {
			String libBookWhereClause = BookStatusColumns.USER_SERVER_BASEURL + " = ? AND " + BookStatusColumns.USER_ID + " = ? AND "
					+ BookStatusColumns.BOOK_STATUS + " != ? ";

			String[] libBookWhereArgs;
			if (filterString != null && !filterString.isEmpty()) {
				libBookWhereClause += (" AND ( " + BookStatusColumns.BOOK_TITLE + " LIKE ? ")
						+ (" OR " + BookStatusColumns.BOOK_AUTHOR + " LIKE ?) ");
				libBookWhereArgs = new String[5];
				libBookWhereArgs[3] = "%" + filterString + "%";
				libBookWhereArgs[4] = "%" + filterString + "%";
			} else {
				libBookWhereArgs = new String[3];
			}

			libBookWhereArgs[0] = serverUrl;
			libBookWhereArgs[1] = userId;
			// Binds DONE's ordinal to the != test, so completed books are excluded.
			libBookWhereArgs[2] = String.valueOf(BookStatus.DONE.ordinal());

			String libBooksQueryStr = "SELECT DISTINCT t1.ROWID as _id, " + ("t1." + BookStatusColumns.BOOK_ID + " as " + BookStatusColumns.BOOK_ID + ", ")
					+ ("t1." + BookStatusColumns.BOOK_STATUS + " as " + BookStatusColumns.BOOK_STATUS + ", ")
					+ ("t1." + BookStatusColumns.BOOK_ROOT_FOLDER + " as " + BookStatusColumns.BOOK_ROOT_FOLDER + ", ")
					+ ("t1." + BookStatusColumns.COVER_LOCAL_URL + " as " + BookStatusColumns.COVER_LOCAL_URL + ", ")
					+ ("t1." + BookStatusColumns.DOWNLOAD_TYPE + " as " + BookStatusColumns.DOWNLOAD_TYPE + ", ")
					+ ("t1." + BookStatusColumns.ACTUAL_SIZE + " as " + BookStatusColumns.ACTUAL_SIZE + ", ")
					+ ("t1." + BookStatusColumns.BOOK_TITLE + " as " + BookStatusColumns.BOOK_TITLE + ", ")
					+ ("t1." + BookStatusColumns.HAS_MEDIA_ITEMS + " as " + BookStatusColumns.HAS_MEDIA_ITEMS + ", ")
					+ ("t2." + LibraryBooksColumns.COVER_IMAGE_URL + " as " + LibraryBooksColumns.COVER_IMAGE_URL + ", ")
					+ ("t2." + LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE + " as " + LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE) + " FROM ( SELECT "
					+ (BookStatusColumns.BOOK_ID + ", ") + (BookStatusColumns.BOOK_STATUS + ", ") + (BookStatusColumns.BOOK_ROOT_FOLDER + ", ")
					+ (BookStatusColumns.COVER_LOCAL_URL + ", ") + (BookStatusColumns.DOWNLOAD_TYPE + ", ") + (BookStatusColumns.ACTUAL_SIZE + ", ")
					+ (BookStatusColumns.BOOK_TITLE + ", ") + (BookStatusColumns.HAS_MEDIA_ITEMS + ", ") + (BookStatusColumns.USER_SERVER_BASEURL + ", ")
					+ (BookStatusColumns.USER_ID) + " FROM " + Tables.BOOK_STATUS + " WHERE " + libBookWhereClause + " ORDER BY ROWID )" + " as t1  "
					+ "INNER JOIN "+ Tables.LIBRARY_BOOKS + " as t2  " + "USING "+"("
					+ (BookStatusColumns.BOOK_ID + ", ") + (BookStatusColumns.USER_SERVER_BASEURL + ", ")
					+ BookStatusColumns.USER_ID + " )" + "ORDER BY t1.ROWID";
			c = mDataBase.rawQuery(libBooksQueryStr, libBookWhereArgs);

		} finally {
			close();
		}

		return c;
	}

	/**
	 * Returns a cursor over catalogue rows left-joined with status rows, so books never downloaded
	 * still appear, with NULL status and type. isStore selects price instead of offline size, and
	 * decides how the list flags filter. Store lists show every book or only purchased, unexpired
	 * ones; other lists show public or owned books.
	 */
	public Cursor fetchOnlineBooks(String serverUrl, String userId, boolean isStore, boolean isAllBook, String filterString) {
		Cursor c = null;
		open();

		try {
			StringBuilder builder = new StringBuilder();
			StringBuilder whereBuilder = new StringBuilder();

			whereBuilder.append(LibraryBooksColumns.USER_SERVER_BASEURL).append(" = ? AND ");
			whereBuilder.append(LibraryBooksColumns.USER_ID).append(" = ? ");

			List<String> libBookWhereArgs = new ArrayList<String>();
			libBookWhereArgs.add(serverUrl);
			libBookWhereArgs.add(userId);

			if (filterString != null && !filterString.isEmpty()) {
				String filterAscii = null;
				try {
					// Title matching compares the upper-cased filter with the upper-cased column.
					// The author test binds the filter as typed and relies on LIKE, which ignores
					// case only for ASCII letters.
					filterAscii = filterString.toUpperCase();
				} catch (Exception e) {
					filterAscii = filterString;
					Log.d(LOG_TAG, "fetchOnlineBooks() - fail to Ascii for filter text = " + filterString);
				}
				whereBuilder.append(" AND ( ").append(LibraryBooksColumns.BOOK_NAME_UPPERCASE);
				whereBuilder.append(" LIKE ? ");
				// Arguments are appended in the order their ? marks are added: URL, user, title
				// pattern, author pattern.
				libBookWhereArgs.add("%" + filterAscii + "%");

				whereBuilder.append(" OR ").append(LibraryBooksColumns.AUTHOR_NAME);
				whereBuilder.append(" LIKE ?) ");
				libBookWhereArgs.add("%" + filterString + "%");
			}

			// isAllBook widens the store list to every cached row, and for other lists chooses the
			// public set over the owned set.
			if (isStore) {
				if (!isAllBook) {
					whereBuilder.append(" AND ").append(LibraryBooksColumns.IS_PURCHASED);
					whereBuilder.append(" = 1 AND ").append(LibraryBooksColumns.IS_EXPIRED).append(" = 0 ");
				}
			} else {
				if (isAllBook) {
					whereBuilder.append(" AND ").append(LibraryBooksColumns.IS_PUBLIC_BOOKS);
					whereBuilder.append(" = 1 ");
				} else {
					whereBuilder.append(" AND ").append(LibraryBooksColumns.IS_USER_OWNED_BOOKS).append(" = 1 ");
				}
			}

			builder.append("SELECT DISTINCT ");
			builder.append("t1.").append("ROWID as _id, ");

			builder.append("t1.").append(LibraryBooksColumns.BOOK_ID).append(" as ").append(LibraryBooksColumns.BOOK_ID);
			builder.append(", t1.").append(LibraryBooksColumns.COVER_IMAGE_URL).append(" as ").append(LibraryBooksColumns.COVER_IMAGE_URL);
			builder.append(", t1.").append(LibraryBooksColumns.BOOK_NAME).append(" as ").append(LibraryBooksColumns.BOOK_NAME);
			builder.append(", t1.").append(LibraryBooksColumns.AUTHOR_NAME).append(" as ").append(LibraryBooksColumns.AUTHOR_NAME);
			if (isStore) {
				builder.append(", t1.").append(LibraryBooksColumns.PRICE).append(" as ").append(LibraryBooksColumns.PRICE);
			} else {
				builder.append(", t1.").append(LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE).append(" as ").append(LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE);
			}

			builder.append(", t2.").append(BookStatusColumns.BOOK_STATUS).append(" as ").append(BookStatusColumns.BOOK_STATUS);
			builder.append(", t2.").append(BookStatusColumns.DOWNLOAD_TYPE).append(" as ").append(BookStatusColumns.DOWNLOAD_TYPE);

			builder.append(", t1.").append(LibraryBooksColumns.CURRENT_USER_CAN_ACCESS).append(" as ").append(LibraryBooksColumns.CURRENT_USER_CAN_ACCESS);
			builder.append(", t1.").append(LibraryBooksColumns.IS_PURCHASED).append(" as ").append(LibraryBooksColumns.IS_PURCHASED);
			builder.append(", t1.").append(LibraryBooksColumns.IS_EXPIRED).append(" as ").append(LibraryBooksColumns.IS_EXPIRED);

			builder.append(" ");

			builder.append(" FROM ( SELECT ").append(LibraryBooksColumns.BOOK_ID).append(", ");
			builder.append(LibraryBooksColumns.COVER_IMAGE_URL).append(", ").append(LibraryBooksColumns.BOOK_NAME).append(", ")
					.append(LibraryBooksColumns.AUTHOR_NAME).append(", ");

			if (isStore) {
				builder.append(LibraryBooksColumns.PRICE).append(", ");
			} else {
				builder.append(LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE).append(", ");
			}

			builder.append(LibraryBooksColumns.CURRENT_USER_CAN_ACCESS).append(", ");
			builder.append(LibraryBooksColumns.IS_PURCHASED).append(", ");
			builder.append(LibraryBooksColumns.IS_EXPIRED).append(", ");
			builder.append(LibraryBooksColumns.USER_SERVER_BASEURL).append(", ").append(LibraryBooksColumns.USER_ID);
			builder.append(" FROM ").append(Tables.LIBRARY_BOOKS).append(" WHERE ").append(whereBuilder).append(") as t1 ");

			// The join matches all three key columns, so status rows of another user or server
			// never attach.
			builder.append(" LEFT JOIN ").append(Tables.BOOK_STATUS).append(" as t2 ");
			builder.append(" ON t2.").append(BookStatusColumns.USER_SERVER_BASEURL).append(" = t1.").append(LibraryBooksColumns.USER_SERVER_BASEURL);
			builder.append(" AND t2.").append(BookStatusColumns.USER_ID).append(" = t1.").append(LibraryBooksColumns.USER_ID);
			builder.append(" AND t2.").append(BookStatusColumns.BOOK_ID).append(" = t1.").append(LibraryBooksColumns.BOOK_ID);

			String libBooksQueryStr = builder.toString();
			c = mDataBase.rawQuery(libBooksQueryStr, libBookWhereArgs.toArray(new String[libBookWhereArgs.size()]));

		} finally {
			close();
		}

		return c;
	}

	/**
	 * Reads one catalogue row into OnlineBookDetailData, with a column set chosen by server type
	 * (STORE, or CLUB and SCHOOL); any other type returns null. It then reads the status row: with
	 * none, the status is NOT_START; CLUB and SCHOOL books always get FULL_DOWNLOAD as their type.
	 */
	public OnlineBookDetailData loadBookDetail(String serverUrl, String userId, String bookId, SERVER_TYPE serverType) {
		OnlineBookDetailData data = null;
		Cursor c = null;
		open();
		try {

			StringBuilder builder = new StringBuilder();
			builder.append("SELECT ");
			builder.append("t1.").append(LibraryBooksColumns.AUTHOR_NAME).append(", ");
			builder.append("t1.").append(LibraryBooksColumns.BOOK_NAME).append(", ");
			builder.append("t1.").append(LibraryBooksColumns.COVER_IMAGE_URL).append(", ");
			builder.append("t1.").append(LibraryBooksColumns.CURRENT_USER_CAN_ACCESS).append(", ");
			builder.append("t1.").append(LibraryBooksColumns.ORIGINAL_BOOOK_METADATA).append(", ");
			
			String[] libColumns = null;
			switch (serverType) {
			case STORE:
				// The first seven columns are shared by both sets; the reads below depend on this
				// order.
				libColumns = new String[] { LibraryBooksColumns.AUTHOR_NAME, LibraryBooksColumns.BOOK_NAME, LibraryBooksColumns.COVER_IMAGE_URL,
						LibraryBooksColumns.ORIGINAL_BOOOK_METADATA, LibraryBooksColumns.CURRENT_USER_CAN_ACCESS, LibraryBooksColumns.TOTAL_PAGES,
						LibraryBooksColumns.PUBLISHER_NAME, LibraryBooksColumns.CURRENT_USER_CAN_PREVIEW, LibraryBooksColumns.IS_EXPIRED,
						LibraryBooksColumns.IS_PURCHASED, LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE, LibraryBooksColumns.PREVIEW_OFFLINE_SIZE };
				break;
			case CLUB:
			case SCHOOL:
				libColumns = new String[] {LibraryBooksColumns.AUTHOR_NAME, LibraryBooksColumns.BOOK_NAME, LibraryBooksColumns.COVER_IMAGE_URL,
						LibraryBooksColumns.ORIGINAL_BOOOK_METADATA, LibraryBooksColumns.CURRENT_USER_CAN_ACCESS, LibraryBooksColumns.TOTAL_PAGES,
						LibraryBooksColumns.PUBLISHER_NAME, LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE, LibraryBooksColumns.DATE_CREATED };
				
				break;
			default:
				Log.w(LOG_TAG, "loadBookDetail() - unknown server type = " + serverType);
				return null;
			}

			String whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND " + LibraryBooksColumns.BOOK_ID + " = ? ";
			
			String[] selectionArgs = new String[3];
			selectionArgs[0] = serverUrl;
			selectionArgs[1] = userId;
			selectionArgs[2] = bookId;

			c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, whereClause, selectionArgs, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				data = new OnlineBookDetailData();

				data.mBookId = bookId;
				data.mServerUrl = serverUrl;
				data.mUserId = userId;
				data.mServerType = serverType;
				
				// i walks libColumns in order, so both switch blocks below must mirror the column
				// arrays above.
				int i = 0;
				data.mAuthorName = c.getString(i++);// 1
				data.mBookTitle = c.getString(i++);// 2
				data.mCoverUrl = c.getString(i++);// 3
				data.loadOriginalBookMetaDataString(c.getString(i++));// 4
				data.mCanAccess = c.getInt(i++) == 1; // 5
				
				data.mPages = c.getInt(i++);//6
				data.mPublisher = c.getString(i++);//7
				
				switch (serverType) {
				case STORE:
					data.mCanAccessPreview = c.getInt(i++) == 1;//8
					data.mIsExpired = c.getInt(i++) == 1;//9
					data.mIsPurchased = c.getInt(i++) == 1;//10
					data.mBookSize = c.getLong(i++);//11
					data.mBookPreviewSize = c.getLong(i++);//12
					break;
				case CLUB:
				case SCHOOL:
					
					data.mSize = c.getLong(i++);//8
					data.mCreatDate = c.getString(i++);//9
					
					break;
				default:
					break;
				}

				c.close();
				c = null;

				String[] libStatusColumns = null;

				switch (serverType) {
				case STORE:
					libStatusColumns = new String[] { BookStatusColumns.BOOK_STATUS, BookStatusColumns.BOOK_DATA_STATUS, BookStatusColumns.DOWNLOAD_TYPE };
					break;
				case CLUB:
				case SCHOOL:

					libStatusColumns = new String[] { BookStatusColumns.BOOK_STATUS, BookStatusColumns.BOOK_DATA_STATUS };
					break;

				default:
					break;
				}

				// The same three key arguments select the status row, since both tables use the
				// same key column names.
				c = mDataBase.query(Tables.BOOK_STATUS, libStatusColumns, s_BOOK_WHERE_CLAUSE, selectionArgs, null, null, null);

				if (c.getCount() > 0) {

					c.moveToFirst();
					i = 0;
					data.mBookStatus = BookStatus.parse(c.getInt(i++));// 1
					data.mBookDataStatus = BookStatus.parse(c.getInt(i++));// 2
					switch (serverType) {
					case CLUB:
					case SCHOOL:
						data.mType = ActivityType.FULL_DOWNLOAD;
						break;
					case STORE:
						data.mType = ActivityType.parse(c.getInt(i++));
						break;
					default:
						break;
					}
				} else {
					// Only the status is set here; the data status and type keep their defaults.
					data.mBookStatus = BookStatus.NOT_START;
				}
				
			}
		} finally {
			if (c != null) {
				c.close();
			}

			close();
		}

		return data;
	}

	/**
	 * Counts catalogue rows in one list: READING_CLUB_ALL counts public books,
	 * READING_CLUB_AUTHORED owned books, ATB_AVAILABLE every row, and ATB_NOT_EXPIRED purchased
	 * books that have not expired. Unknown types return 0.
	 */
	public int getOnlineBookCount(String serverUrl, String userId, BookListType listType) {
		int count = 0;
		Cursor c = null;
		open();
		try {
			String whereClause = null;
			switch (listType) {
			case READING_CLUB_ALL:

				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_PUBLIC_BOOKS + " = 1 ";
				break;

			case READING_CLUB_AUTHORED:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_USER_OWNED_BOOKS + " = 1 ";
				break;
			case ATB_AVAILABLE:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? ";
				break;
			case ATB_NOT_EXPIRED:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_PURCHASED + " = 1 AND " + LibraryBooksColumns.IS_EXPIRED + " = 0 ";
				break;
			default:
				Log.w(LOG_TAG, "getOnlineBookCount() - unknown list type = " + listType);
				return count;
			}

			String[] libColumns = null;
			libColumns = new String[] { LibraryBooksColumns.BOOK_ID };

			String[] selectionArgs = new String[2];
			selectionArgs[0] = serverUrl;
			selectionArgs[1] = userId;

			c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, whereClause, selectionArgs, null, null, null);
			count = c.getCount();

		} finally {
			if (c != null) {
				c.close();
			}

			close();
		}

		return count;
	}

	/**
	 * Rebuilds OnlineBookData objects from catalogue rows, with the same list filters as
	 * fetchOnlineBooks, keyed by book id. Returns null when nothing matches. The query sorts by
	 * book id, but the HashMap does not keep that order.
	 */
	public Map<String, OnlineBookData> loadOnlineBooks(String serverUrl, String userId, boolean isStore, boolean isAll) {
		Map<String, OnlineBookData> data = null;

		Cursor c = null;
		open();
		try {
			String[] whereArgs = new String[2];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;

			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append(LibraryBooksColumns.USER_SERVER_BASEURL).append(" = ? AND ");
			whereBuilder.append(LibraryBooksColumns.USER_ID).append(" = ? ");

			if (isStore) {
				// query ATB purchased books
				if (!isAll) {
					whereBuilder.append(" AND ").append(LibraryBooksColumns.IS_PURCHASED);
					whereBuilder.append(" = 1 AND ").append(LibraryBooksColumns.IS_EXPIRED).append(" = 0 ");

				}
			} else {
				// query reading club books
				if (isAll) {
					whereBuilder.append(" AND ").append(LibraryBooksColumns.IS_PUBLIC_BOOKS);
					whereBuilder.append(" = 1 ");
				} else {
					whereBuilder.append(" AND ").append(LibraryBooksColumns.IS_USER_OWNED_BOOKS).append(" = 1 ");
				}
			}

			// The numbered positions are the read order below; the loop advances i once per
			// column.
			String[] libColumns = {
			/* 0 */LibraryBooksColumns.BOOK_ID,
			/* 1 */LibraryBooksColumns.BOOK_NAME,
			/* 2 */LibraryBooksColumns.DOC_TYPE,
			/* 3 */LibraryBooksColumns.TOTAL_PAGES,
			/* 4 */LibraryBooksColumns.PUBLISHER_NAME,
			/* 5 */LibraryBooksColumns.DATE_CREATED,
			/* 6 */LibraryBooksColumns.PDF_SIZE,
			/* 7 */LibraryBooksColumns.TAGS,
			/* 8 */LibraryBooksColumns.TEXTBOOK_URL,
			/* 9 */LibraryBooksColumns.TEXTBOOK_PREVIEW_URL,
			/* 10 */LibraryBooksColumns.VIEW_COUNT,
			/* 11 */LibraryBooksColumns.CURRENT_USER_CAN_ACCESS,
			/* 12 */LibraryBooksColumns.CURRENT_USER_CAN_PREVIEW,

			/* 13 */LibraryBooksColumns.IS_PROCESSED,
			/* 14 */LibraryBooksColumns.COVER_IMAGE_URL,
			/* 15 */LibraryBooksColumns.DOC_UID,
			/* 16 */LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE,
			/* 17 */LibraryBooksColumns.PREVIEW_OFFLINE_SIZE,
			/* 18 */LibraryBooksColumns.OFFLINE_DOWNLOAD_URL,
			/* 19 */LibraryBooksColumns.ORIGINAL_BOOOK_METADATA,

			/* 20 */LibraryBooksColumns.IS_PURCHASED,
			/* 21 */LibraryBooksColumns.EXPIRES_AT,

			/* 22 */LibraryBooksColumns.IS_EXPIRED,
			/* 23 */LibraryBooksColumns.IS_AVAILABLE_FOR_PURCHASE,

			/* 24 */LibraryBooksColumns.NORMAL_MEDIA_ITEMS_JSON_URL,
			/* 25 */LibraryBooksColumns.PREVIEW_MEDIA_ITEMS_JSON_URL,

			/* 26 */LibraryBooksColumns.IS_PRIVATE,
			/* 27 */LibraryBooksColumns.ITUNES_ID, };

			c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, whereBuilder.toString(), whereArgs, null, null, LibraryBooksColumns.BOOK_ID);

			if (c.getCount() > 0) {
				data = new HashMap<String, OnlineBookData>();
				c.moveToFirst();
				do {
					OnlineBookData oneBook = new OnlineBookData();
					int i = 0;

					oneBook.id = c.getString(i++);// 0
					oneBook.name = c.getString(i++);// 1
					oneBook.document_type = c.getString(i++);// 2
					oneBook.pages = c.getInt(i++);// 3
					oneBook.publisher_name = c.getString(i++);// 4

					oneBook.date_created = c.getString(i++);// 5
					oneBook.backing_file_size = c.getLong(i++);// 6

					// If the tags JSON fails to parse, the IOException is printed and tags keep
					// their default value.
					String tagsJson = c.getString(i++); // 7
					if (tagsJson != null && !tagsJson.isEmpty()) {
						try {
							// i - 1 re-reads column 7, the one just fetched into tagsJson.
							oneBook.tags = GsonUtil.readJsonToList(c.getString(i - 1), AtbTag.class);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					oneBook.textbook_url = c.getString(i++); // 8
					oneBook.textbook_preview_url = c.getString(i++);// 9

					oneBook.view_count = c.getInt(i++);// 10
					oneBook.current_user_can_access = c.getInt(i++) == 1;
					oneBook.current_user_can_preview = c.getInt(i++) == 1;// 12

					oneBook.is_processed = c.getInt(i++) == 1;// 13
					oneBook.cover_image_url = c.getString(i++);

					oneBook.doc_uid = c.getString(i++);// 15

					oneBook.full_offline_download_estimated_size = c.getLong(i++);
					oneBook.full_offline_download_preview_estimated_size = c.getLong(i++);

					oneBook.offline_download_url = c.getString(i++);// 18

					String metadataJson = c.getString(i++);// 19
					if (metadataJson != null && !metadataJson.isEmpty()) {
						oneBook.original_book_metadata = GsonUtil.readJsonToMap(c.getString(i - 1));
					}

					oneBook.is_purchased = c.getInt(i++) == 1;// 20
					oneBook.expires_at = c.getString(i++);// 21

					oneBook.is_expired = c.getInt(i++) == 1;// 22
					oneBook.is_available_for_purchase = c.getInt(i++) == 1;// 23

					oneBook.media_items_json_urls.normal = c.getString(i++);// 24
					oneBook.media_items_json_urls.preview = c.getString(i++);// 25

					oneBook.is_private = c.getInt(i++) == 1;// 26
					oneBook.itunes_id = c.getString(i++);// 27

					data.put(oneBook.id, oneBook);
				} while (c.moveToNext());
			}

		} finally {

			if (c != null) {
				c.close();
			}

			close();

		}

		return data;
	}

	/**
	 * Upserts each book by deleting any row with its key and inserting a fresh one, all in one
	 * transaction under mOnlineWriteLock. A null or empty list returns true without touching the
	 * database. The result reflects only the last insert.
	 */
	public boolean addOnlineBookList(String serverUrl, String userId, List<OnlineBookData> dataList) {
		Log.d(LOG_TAG, "addOnlineBookList() - " + (dataList == null ? 0 : dataList.size()) + " books");

		boolean success = true;

		if (dataList != null && !dataList.isEmpty()) {
			Cursor c = null;
			open();
			success = false;
			// Taken after open() and released in the finally block, so other writers that use this
			// lock wait until the transaction ends.
			mOnlineWriteLock.lock();
			try {
				mDataBase.beginTransaction();

				for (OnlineBookData one : dataList) {
					String bookId = one.id;
					String[] whereArgs = new String[3];

					whereArgs[0] = serverUrl;
					whereArgs[1] = userId;
					whereArgs[2] = bookId;

					String[] columns = new String[1];
					columns[0] = LibraryBooksColumns.BOOK_ID;

					c = mDataBase.query(Tables.LIBRARY_BOOKS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null, null);
					int count = c.getCount();
					c.close();
					c = null;

					if (count > 0) {
						// Because of delete-then-insert, the new row takes every column, including
						// the owned and public flags, from one.
						mDataBase.delete(Tables.LIBRARY_BOOKS, s_BOOK_WHERE_CLAUSE, whereArgs);
					}

					ContentValues cv = createOnlineBookCV(serverUrl, userId, one, true);

					long rowId = mDataBase.insert(Tables.LIBRARY_BOOKS, null, cv);
					success = rowId != -1;
				}

				mDataBase.setTransactionSuccessful();

			} finally {
				mDataBase.endTransaction();
				if (c != null) {
					c.close();
				}
				close();
				mOnlineWriteLock.unlock();
				// Asks SQLite to release cache memory it does not need after the bulk insert.
				SQLiteDatabase.releaseMemory();
			}
		}

		return success;
	}

	/**
	 * Maps OnlineBookData to catalogue columns. isNew adds the key columns, so an update built
	 * with isNew = true rewrites the key with the same values it was matched on.
	 */
	private ContentValues createOnlineBookCV(String serverUrl, String userId, OnlineBookData one, boolean isNew) {
		ContentValues cv = new ContentValues();

		if (isNew) {
			cv.put(LibraryBooksColumns.USER_SERVER_BASEURL, serverUrl);
			cv.put(LibraryBooksColumns.USER_ID, userId);
			cv.put(LibraryBooksColumns.BOOK_ID, one.id);
		}

		String authorName = one.retrieveAuthorName();
		// toUpperCase runs inside try blocks, so a null name or author falls back to the raw null
		// value instead of throwing.
		String nameUppercase = null;
		try {
			nameUppercase = one.name.toUpperCase();
		} catch (Exception e) {
			nameUppercase = one.name;
		}

		String authorNameUppercase = null;
		try {
			authorNameUppercase = authorName.toUpperCase();
		} catch (Exception e) {
			authorNameUppercase = authorName;
		}

		cv.put(LibraryBooksColumns.BOOK_NAME, one.name);
		cv.put(LibraryBooksColumns.BOOK_NAME_UPPERCASE, nameUppercase);

		cv.put(LibraryBooksColumns.DOC_TYPE, one.document_type);
		cv.put(LibraryBooksColumns.TOTAL_PAGES, one.pages);
		cv.put(LibraryBooksColumns.PUBLISHER_NAME, one.publisher_name);

		cv.put(LibraryBooksColumns.DATE_CREATED, one.date_created);
		cv.put(LibraryBooksColumns.PDF_SIZE, one.backing_file_size);
		cv.put(LibraryBooksColumns.TAGS, one.getTagsJsonString());

		cv.put(LibraryBooksColumns.TEXTBOOK_URL, one.textbook_url);
		cv.put(LibraryBooksColumns.TEXTBOOK_PREVIEW_URL, one.textbook_preview_url);

		cv.put(LibraryBooksColumns.VIEW_COUNT, one.view_count);
		cv.put(LibraryBooksColumns.CURRENT_USER_CAN_ACCESS, one.current_user_can_access);
		cv.put(LibraryBooksColumns.CURRENT_USER_CAN_PREVIEW, one.current_user_can_preview);

		cv.put(LibraryBooksColumns.IS_PROCESSED, one.is_processed);
		cv.put(LibraryBooksColumns.COVER_IMAGE_URL, one.cover_image_url);
		cv.put(LibraryBooksColumns.DOC_UID, one.doc_uid);

		cv.put(LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE, one.full_offline_download_estimated_size);
		cv.put(LibraryBooksColumns.PREVIEW_OFFLINE_SIZE, one.full_offline_download_preview_estimated_size);

		cv.put(LibraryBooksColumns.OFFLINE_DOWNLOAD_URL, one.offline_download_url);
		cv.put(LibraryBooksColumns.ORIGINAL_BOOOK_METADATA, one.getOriginalBookMetaDataString());

		cv.put(LibraryBooksColumns.IS_PURCHASED, one.is_purchased);
		cv.put(LibraryBooksColumns.EXPIRES_AT, one.expires_at);

		cv.put(LibraryBooksColumns.IS_EXPIRED, one.is_expired);
		cv.put(LibraryBooksColumns.IS_AVAILABLE_FOR_PURCHASE, one.is_available_for_purchase);

		cv.put(LibraryBooksColumns.NORMAL_MEDIA_ITEMS_JSON_URL, one.media_items_json_urls.normal);
		cv.put(LibraryBooksColumns.PREVIEW_MEDIA_ITEMS_JSON_URL, one.media_items_json_urls.preview);

		cv.put(LibraryBooksColumns.IS_PRIVATE, one.is_private);
		cv.put(LibraryBooksColumns.ITUNES_ID, one.itunes_id);

		cv.put(LibraryBooksColumns.IS_USER_OWNED_BOOKS, one.mIsOwnedBook);
		cv.put(LibraryBooksColumns.IS_PUBLIC_BOOKS, one.mIsPublicBook);

		cv.put(LibraryBooksColumns.AUTHOR_NAME, authorName);
		cv.put(LibraryBooksColumns.AUTHOR_NAME_UPPERCASE, authorNameUppercase);
		cv.put(LibraryBooksColumns.PRICE, one.getPrice());

		return cv;
	}

	/**
	 * Saves the list name and MD5 for one of two slots. READING_CLUB_ALL and ATB_AVAILABLE use the
	 * first slot; READING_CLUB_AUTHORED and ATB_NOT_EXPIRED use the second. A user with no row is
	 * inserted in full instead. A null user or type returns false.
	 */
	public boolean updateUserListInfo(User user, BookListType type) throws UnsupportedEncodingException, NoSuchAlgorithmException {

		if (user == null || type == null) {
			return false;
		}
		boolean success = false;
		open();
		try {
			// Nested call: findUserData opens and closes again, raising the count to 2 and back,
			// so mDataBase stays valid here.
			boolean hasUser = findUserData(user);
			if (hasUser) {
				boolean addValue = true;
				String[] userWhereArgs = new String[2];
				String userWhereClause = null;

				userWhereClause = UserMetaColumns.USER_ID + " = ? and " + UserMetaColumns.USER_SERVER_BASEURL + " = ?";
				userWhereArgs[0] = user.getUserId();
				userWhereArgs[1] = user.getServiceUrl();

				ContentValues cv = new ContentValues();

				switch (type) {

				case READING_CLUB_ALL:
				case ATB_AVAILABLE:
					cv.put(UserMetaColumns.FIRST_LIST_NAME, user.getFirstListName());
					cv.put(UserMetaColumns.FIRST_LIST_MD5, user.getFirstMD5());
					break;

				case READING_CLUB_AUTHORED:

				case ATB_NOT_EXPIRED:
					cv.put(UserMetaColumns.SECOND_LIST_NAME, user.getSecondListName());
					cv.put(UserMetaColumns.SECOND_LIST_MD5, user.getSecondMD5());
					break;
				default:
					Log.d(LOG_TAG, "updateUserListInfo() - unknown list type = " + type);
					addValue = false;
					break;
				}

				if (addValue) {
					int n = mDataBase.update(Tables.USER_METADATA, cv, userWhereClause, userWhereArgs);
					success = n == 1;
				}
			} else {
				ContentValues cv = generateUserMetaCV(user, true);
				long id = mDataBase.insert(Tables.USER_METADATA, null, cv);
				success = id != -1;
			}
		} finally {
			close();
		}

		return success;
	}
	


	/**
	 * Returns the stored hash blob for the slot that type maps to. Returns null when the type is
	 * unknown or the user row is missing or duplicated.
	 */
	public byte[] fetchBookListMD5(String serverUrl, String userId, BookListType type) {
		byte[] md5 = null;
		boolean success = true;
		Cursor c = null;
		open();
		try {
			String[] userColumns = new String[1];
			String[] userWhereArgs = new String[2];
			String userWhereClause = null;

			userWhereClause = UserMetaColumns.USER_ID + " = ? and " + UserMetaColumns.USER_SERVER_BASEURL + " = ?";
			// The argument order, user id then URL, follows the order of the ? marks in this
			// clause, which is the reverse of s_BOOK_WHERE_CLAUSE.
			userWhereArgs[0] = userId;
			userWhereArgs[1] = serverUrl;

			switch (type) {

			case READING_CLUB_ALL:
			case ATB_AVAILABLE:
				userColumns[0] = UserMetaColumns.FIRST_LIST_MD5;
				break;
			case READING_CLUB_AUTHORED:
			case ATB_NOT_EXPIRED:
				userColumns[0] = UserMetaColumns.SECOND_LIST_MD5;

				break;
			default:
				return md5;
			}

			c = mDataBase.query(Tables.USER_METADATA, userColumns, userWhereClause, userWhereArgs, null, null, null);

			success = c.getCount() == 1;
			if (!success) {
				return md5;
			}

			c.moveToFirst();
			md5 = c.getBlob(0);

		} finally {

			if (c != null) {
				c.close();
			}

			close();

		}

		return md5;

	}

	/**
	 * For every catalogue book in the list that also has a status row, builds a DeleteBookInfo
	 * holding the root folder, preview flag and full download URL. Books never downloaded are left
	 * out. Returns null when the list has no rows or the type is unknown.
	 */
	public Map<String, DeleteBookInfo> fetchOnlineBookIds(String serverUrl, String userId, BookListType type) {
		Map<String, DeleteBookInfo> books = null;

		Cursor c = null;
		open();
		try {
			String whereClause = null;
			switch (type) {
			case READING_CLUB_ALL:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_PUBLIC_BOOKS + " = 1 ";
				break;
			case READING_CLUB_AUTHORED:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_USER_OWNED_BOOKS + " = 1 ";
				break;
			case ATB_AVAILABLE:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? ";
				break;
			case ATB_NOT_EXPIRED:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_PURCHASED + " = 1 AND " + LibraryBooksColumns.IS_EXPIRED + " = 0 ";
				break;

			default:
				Log.w(LOG_TAG, "getOnlineBookCount() - unknown list type = " + type);
				return books;
			}

			String[] libColumns = null;
			libColumns = new String[] { LibraryBooksColumns.BOOK_ID, LibraryBooksColumns.OFFLINE_DOWNLOAD_URL };

			String[] selectionArgs = new String[2];
			selectionArgs[0] = serverUrl;
			selectionArgs[1] = userId;

			c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, whereClause, selectionArgs, null, null, null);
			int count = c.getCount();
			if (count > 0) {
				books = new HashMap<String, DeleteBookInfo>();
				c.moveToFirst();

				whereClause = BookStatusColumns.USER_SERVER_BASEURL + " = ? AND " + BookStatusColumns.USER_ID + " = ? AND " + BookStatusColumns.BOOK_ID + " = ? ";
				Cursor statusCursor = null;

				do {
					String bookId = c.getString(0);
					String downloadUrl = c.getString(1);

					try {

						libColumns = new String[] { BookStatusColumns.BOOK_ROOT_FOLDER, BookStatusColumns.DOWNLOAD_TYPE };
						selectionArgs = new String[3];
						selectionArgs[0] = serverUrl;
						selectionArgs[1] = userId;
						selectionArgs[2] = bookId;

						statusCursor = mDataBase.query(Tables.BOOK_STATUS, libColumns, whereClause, selectionArgs, null, null, null);

						if (statusCursor.getCount() > 0) {
							statusCursor.moveToFirst();
							DeleteBookInfo info = new DeleteBookInfo();
							info.bookId = bookId;
							info.bookRootFolder = statusCursor.getString(0);
							ActivityType actType = ActivityType.parse(statusCursor.getInt(1));
							info.isPreview = actType == ActivityType.PREVIEW_DOWNLOAD;

							// The stored path is appended to the server URL. Example: server S and
							// path P give S+P for FULL_DOWNLOAD, and S+P+"?mode=preview" for any
							// other type.
							downloadUrl = serverUrl + downloadUrl;
							if (actType == ActivityType.FULL_DOWNLOAD) {
								info.downloadUrl = downloadUrl;
							} else {
								info.downloadUrl = downloadUrl + "?mode=preview";
							}
							books.put(bookId, info);
						}
					} finally {
						if (statusCursor != null) {
							statusCursor.close();
						}
					}

				} while (c.moveToNext());
			}

		} finally {

			if (c != null) {
				c.close();
			}

			close();

		}

		return books;
	}

	/**
	 * Returns only the ids of the books in the given list.
	 */
	public Set<String> fetchOnlineBookIdsSet(String serverUrl, String userId, BookListType type) {
		// Uses the same list filters as fetchOnlineBookIds but also includes books that were never
		// downloaded. Returns null, not an empty set, when nothing matches or the type is unknown.
		Set<String> bookSet = null;

		Cursor c = null;
		open();
		try {
			String whereClause = null;
			switch (type) {
			case READING_CLUB_ALL:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_PUBLIC_BOOKS + " = 1 ";
				break;
			case READING_CLUB_AUTHORED:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_USER_OWNED_BOOKS + " = 1 ";
				break;
			case ATB_AVAILABLE:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? ";
				break;
			case ATB_NOT_EXPIRED:
				whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
						+ LibraryBooksColumns.IS_PURCHASED + " = 1 AND " + LibraryBooksColumns.IS_EXPIRED + " = 0 ";
				break;

			default:
				Log.w(LOG_TAG, "getOnlineBookCount() - unknown list type = " + type);
				return bookSet;
			}

			String[] libColumns = null;
			libColumns = new String[] { LibraryBooksColumns.BOOK_ID };

			String[] selectionArgs = new String[2];
			selectionArgs[0] = serverUrl;
			selectionArgs[1] = userId;

			c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, whereClause, selectionArgs, null, null, null);
			int count = c.getCount();
			if (count > 0) {
				bookSet = new HashSet<String>();
				c.moveToFirst();

				do {
					String id = c.getString(0);
					bookSet.add(id);

				} while (c.moveToNext());
			}

		} finally {

			if (c != null) {
				c.close();
			}

			close();

		}

		return bookSet;
	}

	/**
	 * Empties one list, holding mOnlineWriteLock throughout. READING_CLUB_ALL and ATB_AVAILABLE
	 * delete every catalogue, status, media and read-event row of the user, then report the
	 * downloaded books. READING_CLUB_AUTHORED only clears the owned flag. ATB_NOT_EXPIRED marks
	 * the books expired, deletes their local rows, then reports. Returns true only when the list
	 * was already empty.
	 */
	public boolean clearOnlineBooks(String serverUrl, String userId, BookListType type, BookDBChangeCallBack callback) {
		Log.d(LOG_TAG, "clearOnlineBooks()");
		boolean success = true;
		Cursor c = null;
		open();
		mOnlineWriteLock.lock();
		try {
			// bookSet lists every book in the list, while bookIds holds only downloaded ones, so
			// the callback hears only about books with local files.
			Set<String> bookSet = fetchOnlineBookIdsSet(serverUrl, userId, type);
			if (bookSet == null || bookSet.size() <= 0) {
				return success;
			}
			Map<String, DeleteBookInfo> bookIds = fetchOnlineBookIds(serverUrl, userId, type);
			if (bookIds == null) {
				bookIds = new HashMap<String, DeleteBookInfo>();
			}

			switch (type) {
			case READING_CLUB_ALL:
				// deleteAllOnlineBook takes the lock again, which is allowed because it is
				// reentrant, and adds its own open count. It removes rows for every list of this
				// user, not only public books.
				deleteAllOnlineBook(serverUrl, userId);

				if (callback != null) {
					callback.onOnlineBookDeleted(serverUrl, userId, bookIds);
				}

				break;
			case READING_CLUB_AUTHORED:

				try {
					mDataBase.beginTransaction();
					String whereClause = AtbDBAdapter.LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + AtbDBAdapter.LibraryBooksColumns.USER_ID
							+ " = ? AND " + AtbDBAdapter.LibraryBooksColumns.BOOK_ID + " = ? ";
					for (String bookId : bookSet) {
						String[] whereArgs = new String[3];
						whereArgs[0] = serverUrl;
						whereArgs[1] = userId;
						whereArgs[2] = bookId;

						ContentValues cv = new ContentValues();
						cv.put(AtbDBAdapter.LibraryBooksColumns.IS_USER_OWNED_BOOKS, 0);

						// Only the owned flag changes; the row, and any local download, stays for
						// the other list.
						mDataBase.update(AtbDBAdapter.Tables.LIBRARY_BOOKS, cv, whereClause, whereArgs);

					}
					mDataBase.setTransactionSuccessful();
				} finally {
					mDataBase.endTransaction();
				}

				break;

			case ATB_AVAILABLE:
				deleteAllOnlineBook(serverUrl, userId);
				if (callback != null) {
					callback.onOnlineBookDeleted(serverUrl, userId, bookIds);
				}
				break;

			case ATB_NOT_EXPIRED:

				try {
					mDataBase.beginTransaction();
					for (String bookId : bookSet) {
						String[] whereArgs = new String[3];
						whereArgs[0] = serverUrl;
						whereArgs[1] = userId;
						whereArgs[2] = bookId;

						ContentValues cv = new ContentValues();

						// Marks the book expired in the catalogue, then deletes its local status,
						// media and read-event rows in the same transaction.
						cv.put(AtbDBAdapter.LibraryBooksColumns.IS_EXPIRED, 1);
						mDataBase.update(AtbDBAdapter.Tables.LIBRARY_BOOKS, cv, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, whereArgs);

						mDataBase.delete(AtbDBAdapter.Tables.BOOK_STATUS, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, whereArgs);
						mDataBase.delete(AtbDBAdapter.Tables.MEDIA_FILES, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, whereArgs);
						mDataBase.delete(AtbDBAdapter.Tables.READ_EVENT, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, whereArgs);
					}
					mDataBase.setTransactionSuccessful();

				} finally {
					mDataBase.endTransaction();
				}

				if (callback != null) {
					callback.onOnlineBookDeleted(serverUrl, userId, bookIds);
				}
				break;

			default:
				break;
			}

		} finally {

			mOnlineWriteLock.unlock();
			if (c != null) {
				c.close();
			}
			close();
		}

		success = false;

		return success;

	}

	/**
	 * Deletes every catalogue, status, media and read-event row for the user on this server in one
	 * transaction. Each later delete runs only while the earlier ones reported a count of at least
	 * 0.
	 */
	public boolean deleteAllOnlineBook(String serverUrl, String userId) {
		boolean success = false;
		open();
		mOnlineWriteLock.lock();
		try {
			mDataBase.beginTransaction();
			String[] whereArgs = new String[2];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;

			String whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? ";

			int re = mDataBase.delete(Tables.LIBRARY_BOOKS, whereClause, whereArgs);
			success = re >= 0;

			if (success) {
				re = mDataBase.delete(Tables.BOOK_STATUS, whereClause, whereArgs);
				success = re >= 0;
			}

			if (success) {
				re = mDataBase.delete(Tables.MEDIA_FILES, whereClause, whereArgs);
				success = re >= 0;
			}

			if (success) {
				re = mDataBase.delete(Tables.READ_EVENT, whereClause, whereArgs);
				success = re >= 0;
			}

			mDataBase.setTransactionSuccessful();
		} finally {
			mDataBase.endTransaction();
			mOnlineWriteLock.unlock();
			close();
		}

		return success;
	}

	/**
	 * Applies a diff to one list in three passes (deletions, then updates, then additions), each
	 * in its own transaction, so a failure in one pass does not undo an earlier one. Returns true
	 * whenever no exception escapes.
	 */
	public boolean updateOnlineList(String serverUrl, String userId, List<OnlineBookData> updateList, List<OnlineBookData> addList, Set<String> deleteIds,
			BookListType listType, BookDBChangeCallBack callBack) {
		Log.d(LOG_TAG, "updateOnlineList() - upadet " + (updateList == null ? 0 : updateList.size()) + ", add "
				+ (addList == null ? 0 : addList.size()) + ", delete " + (deleteIds == null ? 0 : deleteIds.size()));
		Cursor c = null;
		open();
		try {
			// Deletion pass, chosen by list type; the callback receives only books that had a
			// status row.
			if (deleteIds != null && deleteIds.size() > 0) {

				Map<String, DeleteBookInfo> booksToDelete = new HashMap<String, DeleteBookInfo>();

				String bookId = null;

				switch (listType) {

				// Here catalogue rows are deleted only for books that have a status row; ids
				// without one leave their catalogue row in place.
				case READING_CLUB_ALL:

					try {
						mDataBase.beginTransaction();
						String[] libColumns = null;

						String[] libWhereArgs = null;

						String[] statusColumns = new String[2];
						statusColumns[0] = BookStatusColumns.BOOK_ROOT_FOLDER;
						statusColumns[1] = BookStatusColumns.DOWNLOAD_TYPE;

						String[] statusWhereArgs = null;

						Iterator<String> idsIterator = deleteIds.iterator();

						while (idsIterator.hasNext()) {
							bookId = idsIterator.next();

							String downloadUrl = null;
							libColumns = new String[] { LibraryBooksColumns.OFFLINE_DOWNLOAD_URL };
							libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = bookId;

							c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

							if (c.getCount() > 0) {
								c.moveToFirst();
								downloadUrl = c.getString(0);
							}
							c.close();
							c = null;

							statusWhereArgs = new String[3];
							statusWhereArgs[0] = serverUrl;
							statusWhereArgs[1] = userId;
							statusWhereArgs[2] = bookId;

							c = mDataBase.query(Tables.BOOK_STATUS, statusColumns, s_BOOK_WHERE_CLAUSE, statusWhereArgs, null, null, null);

							if (c.getCount() > 0) {
								c.moveToFirst();
								DeleteBookInfo info = new DeleteBookInfo();
								info.bookId = bookId;
								info.bookRootFolder = c.getString(0);
								ActivityType actType = ActivityType.parse(c.getInt(1));
								info.isPreview = actType == ActivityType.PREVIEW_DOWNLOAD;

								// Example: server S and stored path P give S+P, and a preview
								// download gets S+P+"?mode=preview".
								downloadUrl = serverUrl + downloadUrl;
								if (actType == ActivityType.FULL_DOWNLOAD) {
									info.downloadUrl = downloadUrl;
								} else {
									info.downloadUrl = downloadUrl + "?mode=preview";
								}
								booksToDelete.put(bookId, info);

								mDataBase.delete(Tables.LIBRARY_BOOKS, s_BOOK_WHERE_CLAUSE, libWhereArgs);
								mDataBase.delete(Tables.BOOK_STATUS, s_BOOK_WHERE_CLAUSE, statusWhereArgs);

								mDataBase.delete(Tables.MEDIA_FILES, s_BOOK_WHERE_CLAUSE, statusWhereArgs);

								mDataBase.delete(Tables.READ_EVENT, s_BOOK_WHERE_CLAUSE, statusWhereArgs);

							}

							if (c != null) {
								c.close();
								c = null;
							}
						}

						mDataBase.setTransactionSuccessful();
					} finally {
						mDataBase.endTransaction();
					}

					if (callBack != null) {
						callBack.onOnlineBookDeleted(serverUrl, userId, booksToDelete);
					}

					break;
				// Authored books are only unflagged as owned; rows and downloads stay because the
				// book can still be listed as public. No callback is made.
				case READING_CLUB_AUTHORED:
					try {
						mDataBase.beginTransaction();
						String[] libWhereArgs = null;
						Iterator<String> idsIterator = deleteIds.iterator();

						while (idsIterator.hasNext()) {
							bookId = idsIterator.next();

							String libWhereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND "
									+ LibraryBooksColumns.BOOK_ID + " = ? ";

							libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = bookId;

							ContentValues cv = new ContentValues();

							cv.put(AtbDBAdapter.LibraryBooksColumns.IS_USER_OWNED_BOOKS, 0);
							mDataBase.update(AtbDBAdapter.Tables.LIBRARY_BOOKS, cv, libWhereClause, libWhereArgs);

						}
						mDataBase.setTransactionSuccessful();
					} finally {
						mDataBase.endTransaction();
					}

					break;

				// Same steps as READING_CLUB_ALL, but the callback runs before the transaction
				// ends and only when at least one book was collected.
				case ATB_AVAILABLE:

					try {
						mDataBase.beginTransaction();
						String[] libColumns = null;

						String[] libWhereArgs = null;

						String[] statusColumns = new String[2];
						statusColumns[0] = BookStatusColumns.BOOK_ROOT_FOLDER;
						statusColumns[1] = BookStatusColumns.DOWNLOAD_TYPE;

						String[] statusWhereArgs = null;

						Iterator<String> idsIterator = deleteIds.iterator();

						while (idsIterator.hasNext()) {
							bookId = idsIterator.next();

							String downloadUrl = null;
							libColumns = new String[] { LibraryBooksColumns.OFFLINE_DOWNLOAD_URL };
							libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = bookId;

							c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

							if (c.getCount() > 0) {
								c.moveToFirst();
								downloadUrl = c.getString(0);

							}
							c.close();
							c = null;

							statusWhereArgs = new String[3];
							statusWhereArgs[0] = serverUrl;
							statusWhereArgs[1] = userId;
							statusWhereArgs[2] = bookId;

							c = mDataBase.query(Tables.BOOK_STATUS, statusColumns, s_BOOK_WHERE_CLAUSE, statusWhereArgs, null, null, null);

							if (c.getCount() > 0) {
								c.moveToFirst();
								DeleteBookInfo info = new DeleteBookInfo();
								info.bookId = bookId;
								info.bookRootFolder = c.getString(0);
								ActivityType actType = ActivityType.parse(c.getInt(1));
								info.isPreview = actType == ActivityType.PREVIEW_DOWNLOAD;

								downloadUrl = serverUrl + downloadUrl;
								if (actType == ActivityType.FULL_DOWNLOAD) {
									info.downloadUrl = downloadUrl;
								} else {
									info.downloadUrl = downloadUrl + "?mode=preview";
								}
								booksToDelete.put(bookId, info);
								c.close();
								c = null;

								mDataBase.delete(Tables.LIBRARY_BOOKS, s_BOOK_WHERE_CLAUSE, libWhereArgs);

								mDataBase.delete(Tables.BOOK_STATUS, s_BOOK_WHERE_CLAUSE, statusWhereArgs);

								mDataBase.delete(Tables.MEDIA_FILES, s_BOOK_WHERE_CLAUSE, statusWhereArgs);

								mDataBase.delete(Tables.READ_EVENT, s_BOOK_WHERE_CLAUSE, statusWhereArgs);

							}

							if (c != null) {
								c.close();
								c = null;
							}
						}

						mDataBase.setTransactionSuccessful();
						if (callBack != null && booksToDelete.size() > 0) {
							callBack.onOnlineBookDeleted(serverUrl, userId, booksToDelete);
						}
					} finally {
						mDataBase.endTransaction();
						if (c != null) {
							c.close();
							c = null;
						}
					}

					break;
				// Every id is marked expired and has its local rows deleted, whether or not it was
				// downloaded. DeleteBookInfo here carries no download URL.
				case ATB_NOT_EXPIRED:

					try {
						mDataBase.beginTransaction();
						String[] libWhereArgs = null;
						Iterator<String> idsIterator = deleteIds.iterator();

						while (idsIterator.hasNext()) {
							bookId = idsIterator.next();

							libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = bookId;

							ContentValues cv = new ContentValues();

							cv.put(AtbDBAdapter.LibraryBooksColumns.IS_EXPIRED, 1);
							mDataBase.update(AtbDBAdapter.Tables.LIBRARY_BOOKS, cv, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, libWhereArgs);

							c = mDataBase.query(Tables.BOOK_STATUS, new String[] { BookStatusColumns.BOOK_ROOT_FOLDER, BookStatusColumns.DOWNLOAD_TYPE },
									s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);
							if (c.moveToFirst()) {
								DeleteBookInfo info = new DeleteBookInfo();
								info.bookId = bookId;
								info.bookRootFolder = c.getString(0);
								info.isPreview = ActivityType.parse(c.getInt(1)) == ActivityType.PREVIEW_DOWNLOAD;
								booksToDelete.put(bookId, info);
							}
							c.close();
							c = null;

							mDataBase.delete(AtbDBAdapter.Tables.BOOK_STATUS, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, libWhereArgs);
							mDataBase.delete(AtbDBAdapter.Tables.MEDIA_FILES, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, libWhereArgs);
							mDataBase.delete(AtbDBAdapter.Tables.READ_EVENT, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, libWhereArgs);

						}
						mDataBase.setTransactionSuccessful();

						if (callBack != null) {
							callBack.onOnlineBookDeleted(serverUrl, userId, booksToDelete);
						}
					} finally {
						mDataBase.endTransaction();
					}

					break;
				default:
					break;
				}

			}

			// Update pass: rows are rewritten in place with isNew = true. Ids with no row are
			// skipped, because an update that matches nothing inserts nothing.
			if (updateList != null && !updateList.isEmpty()) {

				try {
					mDataBase.beginTransaction();
					for (OnlineBookData one : updateList) {
						String bookId = one.id;
						String[] libWhereArgs = new String[3];
						libWhereArgs[0] = serverUrl;
						libWhereArgs[1] = userId;
						libWhereArgs[2] = bookId;

						ContentValues cv = createOnlineBookCV(serverUrl, userId, one, true);
						mDataBase.update(Tables.LIBRARY_BOOKS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
					}
					mDataBase.setTransactionSuccessful();
				} finally {
					mDataBase.endTransaction();
				}

			}

			// Addition pass: existing rows are refreshed and missing ones inserted, so an id in
			// addList that is already cached does not create a duplicate.
			if (addList != null && !addList.isEmpty()) {

				switch (listType) {

				case READING_CLUB_ALL:
					try {
						mDataBase.beginTransaction();

						for (OnlineBookData one : addList) {
							String[] libColumns = new String[] { LibraryBooksColumns.BOOK_ID };
							String[] libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = one.id;

							c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);
							int count = c.getCount();

							if (count > 0) {
								ContentValues cv = createOnlineBookCV(serverUrl, userId, one, false);
								mDataBase.update(Tables.LIBRARY_BOOKS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
							} else {
								ContentValues cv = createOnlineBookCV(serverUrl, userId, one, true);
								mDataBase.insert(Tables.LIBRARY_BOOKS, null, cv);
							}

							c.close();
							c = null;
						}
						mDataBase.setTransactionSuccessful();
					} finally {
						if (c != null) {
							c.close();
							c = null;
						}
						mDataBase.endTransaction();
					}

					break;
				case READING_CLUB_AUTHORED:
					try {
						mDataBase.beginTransaction();

						for (OnlineBookData one : addList) {
							String[] libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = one.id;

							String[] libColumns = new String[] { LibraryBooksColumns.BOOK_ID };
							c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);
							int count = c.getCount();

							// An already cached book only gets IsOwned = 1, keeping its other
							// columns; a new book is inserted with the flags carried by one.
							if (count > 0) {
								ContentValues cv = new ContentValues();
								cv.put(LibraryBooksColumns.IS_USER_OWNED_BOOKS, 1);
								mDataBase.update(Tables.LIBRARY_BOOKS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
							} else {

								ContentValues cv = createOnlineBookCV(serverUrl, userId, one, true);
								mDataBase.insert(Tables.LIBRARY_BOOKS, null, cv);
							}
							c.close();
							c = null;
						}

						mDataBase.setTransactionSuccessful();

					} finally {
						if (c != null) {
							c.close();
							c = null;
						}

						mDataBase.endTransaction();
					}

					break;
				case ATB_AVAILABLE:
					try {
						mDataBase.beginTransaction();

						for (OnlineBookData one : addList) {
							String[] libColumns = new String[] { LibraryBooksColumns.BOOK_ID };
							String[] libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = one.id;

							c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);
							int count = c.getCount();

							if (count > 0) {
								ContentValues cv = createOnlineBookCV(serverUrl, userId, one, false);
								mDataBase.update(Tables.LIBRARY_BOOKS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
							} else {
								ContentValues cv = createOnlineBookCV(serverUrl, userId, one, true);
								mDataBase.insert(Tables.LIBRARY_BOOKS, null, cv);
							}

							c.close();
							c = null;
						}
						mDataBase.setTransactionSuccessful();
					} finally {
						if (c != null) {
							c.close();
							c = null;
						}
						mDataBase.endTransaction();
					}

					break;
				case ATB_NOT_EXPIRED:
					try {
						mDataBase.beginTransaction();

						for (OnlineBookData one : addList) {
							String[] libWhereArgs = new String[3];
							libWhereArgs[0] = serverUrl;
							libWhereArgs[1] = userId;
							libWhereArgs[2] = one.id;

							String[] libColumns = new String[] { LibraryBooksColumns.BOOK_ID };
							c = mDataBase.query(Tables.LIBRARY_BOOKS, libColumns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);
							int count = c.getCount();

							if (count > 0) {
								ContentValues cv = createOnlineBookCV(serverUrl, userId, one, false);
								mDataBase.update(Tables.LIBRARY_BOOKS, cv, s_BOOK_WHERE_CLAUSE, libWhereArgs);
							} else {
								ContentValues cv = createOnlineBookCV(serverUrl, userId, one, true);
								mDataBase.insert(Tables.LIBRARY_BOOKS, null, cv);
							}

							c.close();
							c = null;
						}
						mDataBase.setTransactionSuccessful();
					} finally {
						if (c != null) {
							c.close();
							c = null;
						}
						mDataBase.endTransaction();
					}

					break;
				default:
					break;
				}

			}
		} finally {
			
			if (c != null) {
				c.close();
			}
			
			close();
		}

		return true;
	}
	
	/**
	 * Lists the book id and stored expiry string of each purchased, unexpired book; the dates are
	 * not compared here. Returns null when there are none.
	 */
	public List<AtbLibrary.CheckBookExpireData> checkBookExpire(String serverUrl, String userId) {
		List<AtbLibrary.CheckBookExpireData> data = null; 
		
		Cursor c = null;
		open();
		try {
			String[]  columns = new String[] {LibraryBooksColumns.BOOK_ID, LibraryBooksColumns.EXPIRES_AT};
			String whereClause = LibraryBooksColumns.USER_SERVER_BASEURL + " = ? AND " + LibraryBooksColumns.USER_ID + " = ? AND " 
					+ LibraryBooksColumns.IS_PURCHASED + " = 1 AND " + LibraryBooksColumns.IS_EXPIRED + " = 0 ";
			
			String[] whereArgs = new String[2];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			
			c = mDataBase.query(Tables.LIBRARY_BOOKS, columns, whereClause, whereArgs, null, null, null);
			
			if (c.getCount() > 0) {
				data = new ArrayList<AtbLibrary.CheckBookExpireData>();
				c.moveToFirst();
				do {
					AtbLibrary.CheckBookExpireData one = new AtbLibrary.CheckBookExpireData();
					one.bookId = c.getString(0);
					one.expireAt = c.getString(1);
					data.add(one);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
			
			close();
		}
		
		return data;
	}
	
	/**
	 * Returns the stored offline download URL without the server prefix, the preview or normal
	 * media JSON URL chosen by isPreview, and the title and author. Returns null when there is no
	 * catalogue row.
	 */
	public AtbLibrary.BookDownloadUrl getBookDownloadUrls(String serverUrl, String userId, String bookId, boolean isPreview) {
		AtbLibrary.BookDownloadUrl url = null;
		Cursor c = null;
		open();
		try {
			String[] columns;

			if (isPreview) {
				columns = new String[] { LibraryBooksColumns.OFFLINE_DOWNLOAD_URL, LibraryBooksColumns.PREVIEW_MEDIA_ITEMS_JSON_URL, LibraryBooksColumns.BOOK_NAME, LibraryBooksColumns.AUTHOR_NAME };
			} else {
				columns = new String[] { LibraryBooksColumns.OFFLINE_DOWNLOAD_URL, LibraryBooksColumns.NORMAL_MEDIA_ITEMS_JSON_URL, LibraryBooksColumns.BOOK_NAME, LibraryBooksColumns.AUTHOR_NAME };
			}
			String[] whereArgs = new String[3];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			c = mDataBase.query(Tables.LIBRARY_BOOKS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				url = new AtbLibrary.BookDownloadUrl();
				url.downloadUrl = c.getString(0);
				url.mediaUrl = c.getString(1);
				url.bookTitle = c.getString(2);
				url.bookAuthor = c.getString(3);
			}
		} finally {
			if (c != null) {
				c.close();
			}

			close();
		}
		return url;
	}
	
	/**
	 * The slot is chosen by isFirstList instead of a list type. When the user has no row, a full
	 * row is inserted instead. Returns true whenever no exception escapes.
	 */
	public boolean updateBookListForUser(User user, boolean isFirstList) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		Cursor c = null;
		open();
		try {
			String[] colums = new String[1];
			colums[0] = UserMetaColumns.USER_ID;

			String whereClause = UserMetaColumns.USER_SERVER_BASEURL + " = ? AND " + UserMetaColumns.USER_ID + " = ? ";

			String[] whereArgs = new String[2];
			whereArgs[0] = user.getServiceUrl();
			whereArgs[1] = user.getUserId();
			
			c = mDataBase.query(Tables.USER_METADATA, colums, whereClause, whereArgs, null, null, null);
			if (c.getCount() > 0) {
				ContentValues cv = new ContentValues();
				if(isFirstList){
					cv.put(UserMetaColumns.FIRST_LIST_NAME, user.getFirstListName());
					cv.put(UserMetaColumns.FIRST_LIST_MD5, user.getFirstMD5());
				} else {
					cv.put(UserMetaColumns.SECOND_LIST_NAME, user.getSecondListName());
					cv.put(UserMetaColumns.SECOND_LIST_MD5, user.getSecondMD5());
				}
				mDataBase.update(Tables.USER_METADATA, cv, whereClause, whereArgs);
			} else {
				ContentValues cv = generateUserMetaCV(user, true);
				mDataBase.insert(Tables.USER_METADATA, null, cv);
			}

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return true;
	}
	
	/**
	 * Requires exactly one status row; zero rows throw DB_CONFLICT just as duplicates do.
	 */
	public int getLastViewPage(String serverUrl,  String userId, String bookId) throws DataBaseException {
		Cursor c = null;
		int lastViewPage = 0;
		open();
		try {
			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serverUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = BookStatusColumns.LAST_VIEWED_PAGE;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			boolean success = c.getCount() == 1;

			if (!success) {
				Log.e(LOG_TAG, "getLastViewPage() - database conflict, count = " + c.getCount());
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}
			c.moveToFirst();
			lastViewPage = c.getInt(0);

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return lastViewPage;
	}
	
	/**
	 * Requires exactly one status row. It fills ReadBookData, then calls getBookDocType, a nested
	 * open and close, for the catalogue's document type, which is null when there is no catalogue
	 * row.
	 */
	public ReadBookData loadReadBookData(String serverUrl,  String userId, String bookId) throws DataBaseException {
		Cursor c = null;
		ReadBookData data = null;
		open();
		try {
			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serverUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;

			String[] columns = new String[6];

			columns[0] = BookStatusColumns.BOOK_STATUS;
			columns[1] = BookStatusColumns.LOCAL_IS_ENCRYPTED;
			columns[2] = BookStatusColumns.IS_ENCRYPT_AUDIO_VIDEO;
			columns[3] = BookStatusColumns.DOWNLOAD_TYPE;
			columns[4] = BookStatusColumns.BOOK_TITLE;
			columns[5] = BookStatusColumns.BOOK_ROOT_FOLDER;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			boolean success = c.getCount() == 1;

			if (!success) {
				Log.e(LOG_TAG, "loadReadBookData() - database conflict, count = " + c.getCount());
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}
			c.moveToFirst();
			
			data = new ReadBookData(serverUrl, userId, bookId);
			data.mBookStatus = BookStatus.parse(c.getInt(0));
			data.mIsEncrypted = c.getInt(1) == 1;
			data.mIsEncryptedAV = c.getInt(2) == 1;
			data.mIsPreview = ActivityType.parse(c.getInt(3)) == ActivityType.PREVIEW_DOWNLOAD;
			data.mBookName = c.getString(4);
			data.mRootPath = c.getString(5);
			
			data.mDocType = getBookDocType(serverUrl, userId, bookId);

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return data;
	}
	
	/**
	 * Sets every in-progress book of the user to status. Book or data statuses that
	 * needResetStatus treats as active are overwritten, and initMediaItemStatus does the same to
	 * media items, zeroing their sizes. The listener hears PAUSED once, for the last book whose
	 * status row changed, or null when only media items changed, whatever status was passed.
	 */
	public boolean initBookSatus(String serviceUrl, String userId, BookStatus status) {
		boolean updated = false;
		String oneBookId = null;
		Cursor c = null;
		open();
		try {
			mDataBase.beginTransaction();
			String[] columns = new String[3];
			columns[0] = BookStatusColumns.BOOK_ID;
			columns[1] = BookStatusColumns.BOOK_STATUS;
			columns[2] = BookStatusColumns.BOOK_DATA_STATUS;
			String whereClause = AtbDBAdapter.BookStatusColumns.USER_SERVER_BASEURL + " = ? AND " + AtbDBAdapter.BookStatusColumns.USER_ID + " = ? ";
			String bookWhereClause = AtbDBAdapter.BookStatusColumns.USER_SERVER_BASEURL + " = ? AND " + AtbDBAdapter.BookStatusColumns.USER_ID + " = ? AND "
					+ AtbDBAdapter.BookStatusColumns.BOOK_ID + " = ? ";
			String[] whereArgs = new String[2];
			whereArgs[0] = serviceUrl;
			whereArgs[1] = userId;
			c = mDataBase.query(AtbDBAdapter.Tables.BOOK_STATUS, columns, whereClause, whereArgs, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();

				do {

					String bookId = c.getString(0);
					BookStatus bookStatus = BookStatus.parse(c.getInt(1));
					BookStatus bookDataStatus = BookStatus.parse(c.getInt(2));

					boolean needResetBookStatus = needResetStatus(bookStatus);
					boolean needResetBookDataStatus = needResetStatus(bookDataStatus);

					if (needResetStatus(bookStatus) || needResetStatus(bookDataStatus)) {
						updated = true;
						oneBookId = bookId;
						ContentValues cv = new ContentValues();

						if (needResetBookStatus) {
							cv.put(AtbDBAdapter.BookStatusColumns.BOOK_STATUS, status.ordinal());
						}

						if (needResetBookDataStatus) {
							cv.put(AtbDBAdapter.BookStatusColumns.BOOK_DATA_STATUS, status.ordinal());
						}

						String[] bookArgs = new String[3];
						bookArgs[0] = serviceUrl;
						bookArgs[1] = userId;
						bookArgs[2] = bookId;
						int update = mDataBase.update(AtbDBAdapter.Tables.BOOK_STATUS, cv, bookWhereClause, bookArgs);

						boolean success = update == 1;

						if (!success) {
							Log.w(LOG_TAG, "initBookSatus() - update book status to pause failed for book id = " + bookId);
						}

					}

					// Runs as a nested transaction inside this one; Android commits the nested
					// work only when the outer transaction commits.
					if (initMediaItemStatus(serviceUrl, userId, bookId, status)) {

						updated = true;
					}

				} while (c.moveToNext());

			}

			mDataBase.setTransactionSuccessful();

		} finally {
			if (c != null) {
				c.close();
			}
			mDataBase.endTransaction();
			close();
		}

		BookStatusChangeListener listener = null;
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}
		if (updated && listener != null) {
			
			listener.onBookStatusChanged(oneBookId, BookStatus.PAUSED);

		}

		return updated;

	}

	/**
	 * True for states that mean work was under way (SERVER_PROCESS, START_DOWNLOADING,
	 * DOWNLOADING, DOWNLOADING_MEDIA, PROCESSING, INQUEUE). False for NOT_START, PAUSED, DONE and
	 * FAILED.
	 */
	private boolean needResetStatus(BookStatus bookStatus) {

		boolean needReset = false;
		switch (bookStatus) {
		case SERVER_PROCESS:
		case START_DOWNLOADING:
		case DOWNLOADING:
		case DOWNLOADING_MEDIA:
		case PROCESSING:
		case INQUEUE:

			needReset = true;
			break;
		case NOT_START:
		case PAUSED:
		case DONE:
		case FAILED:
		default:
			needReset = false;

		}
		return needReset;
	}
	
	/**
	 * Overwrites the status of each active media item of the book and zeroes its current size, so
	 * its download restarts from the beginning. Returns true if any item changed.
	 */
	private boolean initMediaItemStatus(String serverUrl, String userId, String bookId, BookStatus status) {
		boolean updated = false;

		Cursor c = null;
		open();
		try {
			mDataBase.beginTransaction();
			String[] columns = new String[2];
			columns[0] = LibraryMediaFileColumns.MEDIA_ID;
			columns[1] = LibraryMediaFileColumns.ITEM_STATUS;

			String itemClause = AtbDBAdapter.LibraryMediaFileColumns.USER_SERVER_BASEURL + " = ? AND " + AtbDBAdapter.LibraryMediaFileColumns.USER_ID + " = ? AND "
					+ AtbDBAdapter.LibraryMediaFileColumns.BOOK_ID + " = ?  AND " + AtbDBAdapter.LibraryMediaFileColumns.MEDIA_ID + " = ? ";

			String[] whereArgs = new String[3];

			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			c = mDataBase.query(Tables.MEDIA_FILES, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				do {
					int mediaId = c.getInt(0);
					BookStatus mediaStatus = BookStatus.parse(c.getInt(1));
					

					if (needResetStatus(mediaStatus)) {
						updated = true;
						
						ContentValues cv = new ContentValues();
						cv.put(AtbDBAdapter.LibraryMediaFileColumns.ITEM_STATUS, status.ordinal());
						cv.put(AtbDBAdapter.LibraryMediaFileColumns.CURRENT_SIZE, 0);

						
						String[] itemArgs = new String[4];
						
						itemArgs[0] = serverUrl;
						itemArgs[1] = userId;
						itemArgs[2] = bookId;
						itemArgs[3] = String.valueOf(mediaId);

						mDataBase.update(Tables.MEDIA_FILES, cv, itemClause, itemArgs);

					}

				} while (c.moveToNext());

			}
			     
			mDataBase.setTransactionSuccessful();

		} finally {
			if (c != null) {
				c.close();
			}
			mDataBase.endTransaction();
			close();
		}

		return updated;

	}

	/**
	 * Requeues one book: any book or data status other than DONE or INQUEUE becomes INQUEUE. Media
	 * items are requeued through resetRetryMediaItemStatus only when neither status needed
	 * changing. The listener gets INQUEUE with oneBookId, which is null when only media changed.
	 */
	public boolean setRetryDownloadBook(String serviceUrl, String userId, String bookId, boolean isPreview) {
		boolean updated = false;
		String oneBookId = null;
		Cursor c = null;
		open();
		try {
			mDataBase.beginTransaction();
			String[] columns = new String[2];
			columns[0] = BookStatusColumns.BOOK_STATUS;
			columns[1] = BookStatusColumns.BOOK_DATA_STATUS;

			String[] whereArgs = new String[3];
			whereArgs[0] = serviceUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				BookStatus bookStatus = BookStatus.parse(c.getInt(0));
				BookStatus bookDataStatus = BookStatus.parse(c.getInt(1));

				boolean needResetBookStatus = needResetRetryStatus(bookStatus);
				boolean needResetBookDataStatus = needResetRetryStatus(bookDataStatus);

				if (needResetBookStatus || needResetBookDataStatus) {
					updated = true;
					oneBookId = bookId;
					ContentValues cv = new ContentValues();

					if (needResetBookStatus) {
						cv.put(AtbDBAdapter.BookStatusColumns.BOOK_STATUS, BookStatus.INQUEUE.ordinal());
					}

					if (needResetBookDataStatus) {
						cv.put(AtbDBAdapter.BookStatusColumns.BOOK_DATA_STATUS, BookStatus.INQUEUE.ordinal());
					}

					String[] bookArgs = new String[3];
					bookArgs[0] = serviceUrl;
					bookArgs[1] = userId;
					bookArgs[2] = bookId;
					int update = mDataBase.update(AtbDBAdapter.Tables.BOOK_STATUS, cv, AtbDBAdapter.s_BOOK_WHERE_CLAUSE, bookArgs);

					boolean success = update == 1;

					if (!success) {
						Log.w(LOG_TAG, "initBookSatus() - update book status to pause failed for book id = " + bookId);
					}

				}

				// Media items are reset only when the book row itself was already queued or done.
				if (!updated) {

					updated = resetRetryMediaItemStatus(serviceUrl, userId, bookId);
				}
			}
			c.close();
			c = null;
			mDataBase.setTransactionSuccessful();

		} finally {
			if (c != null) {
				c.close();
			}
			mDataBase.endTransaction();
			close();
		}

		BookStatusChangeListener listener = null;
		if (mBookStatusChangeListeners == null) {
			listener = null;
		} else {
			listener = mBookStatusChangeListeners.get();
		}
		if (updated && listener != null) {

			listener.onBookStatusChanged(oneBookId, BookStatus.INQUEUE);

		}

		return updated;

	}

	/**
	 * Requeues each media item whose status needResetRetryStatus accepts, with current size 0; it
	 * runs nested inside the caller's transaction. Returns true if any item changed.
	 */
	private boolean resetRetryMediaItemStatus(String serviceUrl, String userId, String bookId) {
		boolean updated = false;

		Cursor c = null;
		open();
		try {
			mDataBase.beginTransaction();
			String[] columns = new String[2];
			columns[0] = LibraryMediaFileColumns.MEDIA_ID;
			columns[1] = LibraryMediaFileColumns.ITEM_STATUS;

			String itemClause = AtbDBAdapter.LibraryMediaFileColumns.USER_SERVER_BASEURL + " = ? AND " + AtbDBAdapter.LibraryMediaFileColumns.USER_ID + " = ? AND "
					+ AtbDBAdapter.LibraryMediaFileColumns.BOOK_ID + " = ?  AND " + AtbDBAdapter.LibraryMediaFileColumns.MEDIA_ID + " = ? ";

			String[] whereArgs = new String[3];

			whereArgs[0] = serviceUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			c = mDataBase.query(Tables.MEDIA_FILES, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();

				do {
					int mediaId = c.getInt(0);
					BookStatus mediaStatus = BookStatus.parse(c.getInt(1));

					if (needResetRetryStatus(mediaStatus)) {
						updated = true;

						ContentValues cv = new ContentValues();
						cv.put(AtbDBAdapter.LibraryMediaFileColumns.ITEM_STATUS, BookStatus.INQUEUE.ordinal());
						cv.put(AtbDBAdapter.LibraryMediaFileColumns.CURRENT_SIZE, 0);

						String[] itemArgs = new String[4];

						itemArgs[0] = serviceUrl;
						itemArgs[1] = userId;
						itemArgs[2] = bookId;
						itemArgs[3] = String.valueOf(mediaId);

						mDataBase.update(Tables.MEDIA_FILES, cv, itemClause, itemArgs);

					}

				} while (c.moveToNext());

			}

			mDataBase.setTransactionSuccessful();

		} finally {
			if (c != null) {
				c.close();
			}
			mDataBase.endTransaction();
			close();
		}

		return updated;

	}

	/**
	 * Every state except DONE and INQUEUE is retried, including NOT_START, PAUSED and FAILED,
	 * whereas needResetStatus leaves paused and failed items alone.
	 */
	private boolean needResetRetryStatus(BookStatus bookStatus) {

		boolean needReset = false;
		switch (bookStatus) {
		
		case NOT_START:
		case SERVER_PROCESS:
		case START_DOWNLOADING:
		case DOWNLOADING:
		case DOWNLOADING_MEDIA:
		case PROCESSING:
		case PAUSED:
		case FAILED:

			needReset = true;
			break;

		case DONE:
		case INQUEUE:
		default:
			needReset = false;

		}
		return needReset;
	}

	/**
	 * Returns a cursor over the book's media rows with MediaId exposed as _id, covering both
	 * preview and full rows. The caller closes the cursor.
	 */
	public Cursor fetchMediaInfo(String serverUrl, String userId, String bookId) {
		Cursor c = null;
		open();

		try {
			String[] mediaWhereArgs = new String[3];

			mediaWhereArgs[0] = serverUrl;
			mediaWhereArgs[1] = userId;
			mediaWhereArgs[2] = bookId;

			String queryStr = "SELECT DISTINCT MediaId as _id, " + LibraryMediaFileColumns.MEDIA_TYPE + ", " + LibraryMediaFileColumns.MEDIA_NAME + ", "
					+ LibraryMediaFileColumns.MEDIA_SIZE + ", " + LibraryMediaFileColumns.ITEM_STATUS + " FROM " + Tables.MEDIA_FILES + " " + " WHERE "
					+ AtbDBAdapter.s_BOOK_WHERE_CLAUSE;

			c = mDataBase.rawQuery(queryStr, mediaWhereArgs);
		} finally {

			close();
		}

		return c;
	}

	/**
	 * Reads the download type from the status row and returns null when there is none. It then
	 * reads the title and the preview or full estimated size from the catalogue, returning null
	 * when that row is missing.
	 */
	public BookDataInfo loadBookDataInfo(String serverUrl, String userId, String bookId) {
		BookDataInfo dataInfo = null;
		Cursor c = null;
		open();
		try {
			boolean isPreview = false;
			String[] whereArgs = new String[3];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			String[] columns = new String[1];
			columns[0] = AtbDBAdapter.BookStatusColumns.DOWNLOAD_TYPE;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				isPreview = c.getInt(0) == ActivityType.PREVIEW_DOWNLOAD.ordinal();
			} else {
				return dataInfo;
			}
			c.close();
			c = null;

			if (isPreview) {
				columns = new String[] { LibraryBooksColumns.BOOK_NAME, LibraryBooksColumns.PREVIEW_OFFLINE_SIZE };
			} else {
				columns = new String[] { LibraryBooksColumns.BOOK_NAME, LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE };
			}
			c = mDataBase.query(Tables.LIBRARY_BOOKS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				dataInfo = new BookDataInfo();
				dataInfo.mTitle = c.getString(0);
				dataInfo.mSize = c.getLong(1);
			}

		} finally {
			if (c != null) {
				c.close();
			}
			close();
			
		}
		return dataInfo;
	}

	/**
	 * Matches on media id but not on the preview flag; when both preview and full rows exist, the
	 * first row returned is used.
	 */
	public BookItemStatusInfo getOneItemStatus(String serverUrl, String userId, String bookId, int mediaItemId) {

		BookItemStatusInfo status = null;
		Cursor c = null;
		open();
		try {

			String[] whereArgs = new String[4];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;
			whereArgs[3] = String.valueOf(mediaItemId);

			String[] columns = new String[3];
			columns[0] = LibraryMediaFileColumns.ITEM_STATUS;
			columns[1] = LibraryMediaFileColumns.CURRENT_SIZE;
			columns[2] = LibraryMediaFileColumns.MEDIA_SIZE;

			c = mDataBase.query(Tables.MEDIA_FILES, columns, s_BOOK_WHERE_CLAUSE + " AND " + LibraryMediaFileColumns.MEDIA_ID + " = ?", whereArgs, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				status = new BookItemStatusInfo();
				status.mStatus = BookStatus.parse(c.getInt(0));
				status.mCurrentSize = c.getLong(1);
				status.mSize = c.getLong(2);

			}

		} finally {

			if (c != null) {
				c.close();
			}

			close();
		}
		return status;
	}

	/**
	 * Current size comes from BOOK_DATA_SIZE and total size from the catalogue's preview or full
	 * estimate, chosen by download type. Returns null when either row is missing.
	 */
	public BookItemStatusInfo getBookDataStatus(String serverUrl, String userId, String bookId) {

		BookItemStatusInfo status = null;
		Cursor c = null;
		open();
		try {

			String[] whereArgs = new String[3];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			String[] columns = new String[3];
			columns[0] = BookStatusColumns.BOOK_DATA_STATUS;
			columns[1] = BookStatusColumns.BOOK_DATA_SIZE;
			columns[2] = AtbDBAdapter.BookStatusColumns.DOWNLOAD_TYPE;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

			if (c != null && c.getCount() > 0) {

				c.moveToFirst();

				status = new BookItemStatusInfo();
				status.mStatus = BookStatus.parse(c.getInt(0));
				status.mCurrentSize = c.getLong(1);

				boolean isPreview = c.getInt(2) == ActivityType.PREVIEW_DOWNLOAD.ordinal();

				c.close();

				c = null;
				columns = new String[1];
				columns[0] = isPreview ? LibraryBooksColumns.PREVIEW_OFFLINE_SIZE : LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE;

				c = mDataBase.query(Tables.LIBRARY_BOOKS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					status.mSize = c.getLong(0);

				} else {
					return null;
				}

			}

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return status;
	}

	/**
	 * Returns 0 when the catalogue has no row for the book.
	 */
	public long getOfflineSize(String serverUrl, String userId, String bookId, boolean isPreview) {
		long size = 0;
		Cursor c = null;
		open();
		try {

			String[] whereArgs = new String[3];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			String[] colums;

			if (isPreview) {
				colums = new String[] { LibraryBooksColumns.PREVIEW_OFFLINE_SIZE };
			} else {
				colums = new String[] { LibraryBooksColumns.OFFLINE_ESTIMATED_SIZE };
			}

			c = mDataBase.query(Tables.LIBRARY_BOOKS, colums, s_BOOK_WHERE_CLAUSE, whereArgs, null, null,
					null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				size = c.getLong(0);
			}

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return size;
	}

	/**
	 * Returns null when the catalogue has no row for the book.
	 */
	public String getBookDocType(String serverUrl, String userId, String bookId) {

		String docType = null;
		Cursor c = null;
		open();
		try {

			String[] whereArgs = new String[3];
			whereArgs[0] = serverUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = LibraryBooksColumns.DOC_TYPE;

			c = mDataBase.query(Tables.LIBRARY_BOOKS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null,
					null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				docType = c.getString(0);

			}

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return docType;
	}
	
	
	/**
	 * Requires exactly one status row; zero or several rows throw DB_CONFLICT.
	 */
	public String getLastViewBookmark(String serviceUrl,  String userId, String bookId) throws DataBaseException {


		Cursor c = null;
		String lastViewBookmark = null;
		
		open();
		try {
			String[] libWhereArgs = new String[3];
			libWhereArgs[0] = serviceUrl;
			libWhereArgs[1] = userId;
			libWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = BookStatusColumns.LAST_VIEWED_BOOKMARK;

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, libWhereArgs, null, null, null);

			boolean success = c.getCount() == 1;

			if (!success) {
				Log.e(LOG_TAG, "getLastViewPage() - database conflict, count = " + c.getCount());
				throw new DataBaseException(DBErrorType.DB_CONFLICT);
			}
			c.moveToFirst();
			
			lastViewBookmark = c.getString(0);
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return lastViewBookmark;
	}
	
	/**
	 * Returns the stored read-event string. With duplicate rows it logs and returns the first one;
	 * with none it returns null.
	 */
	public String loadReadEventSyncEvent(String servicerUrl,  String userId, String bookId) {
		Cursor c = null;
		String readEvent = null;
		open();
		try {

			String[] readWhereArgs = new String[3];
			readWhereArgs[0] = servicerUrl;
			readWhereArgs[1] = userId;
			readWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = ReadEventColumns.READ_EVENT_SYNC_STR;

			c = mDataBase.query(Tables.READ_EVENT, columns, s_BOOK_WHERE_CLAUSE, readWhereArgs, null, null, null);

			boolean oK = c.getCount() == 1;

			if (oK) {
				c.moveToFirst();
				readEvent = c.getString(0);
			} else if (c.getCount() != 0) {
				Log.e(LOG_TAG, "loadReadEventSyncEvent() - database conflict, count = " + c.getCount());
				c.moveToFirst();
				readEvent = c.getString(0);
			}

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return readEvent;
	}
	
	
	/**
	 * Replaces the book's read-event string by deleting all existing rows first. If the delete
	 * removes a different number of rows than were counted, it returns false without inserting.
	 */
	public boolean addReadEventSyncString(String servicerUrl,  String userId, String bookId, String readEventStr ) {
		boolean success = false;
		Cursor c = null;
		open();
		try {

			String[] readWhereArgs = new String[3];
			readWhereArgs[0] = servicerUrl;
			readWhereArgs[1] = userId;
			readWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = ReadEventColumns.BOOK_ID;
			c = mDataBase.query(AtbDBAdapter.Tables.READ_EVENT, columns, s_BOOK_WHERE_CLAUSE, readWhereArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;
			if (count > 0) {
				int re = mDataBase.delete(AtbDBAdapter.Tables.READ_EVENT, s_BOOK_WHERE_CLAUSE, readWhereArgs);
				if (re != count) {
					Log.e(LOG_TAG, "addReadEventSyncString() -could not delete previous record, count = " + count);
					return success;
				}
			}
			
			ContentValues cv = new ContentValues();
			cv.put(ReadEventColumns.USER_SERVER_BASEURL, servicerUrl);
			cv.put(ReadEventColumns.USER_ID, userId);
			cv.put(ReadEventColumns.BOOK_ID, bookId);
			cv.put(ReadEventColumns.READ_EVENT_SYNC_STR, readEventStr);

			long id = mDataBase.insert(Tables.READ_EVENT, null, cv);

			success = id != -1;

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return success;
	}
	
	/**
	 * Returns true when nothing was stored or every counted row was deleted.
	 */
	public boolean deleteReadEventSyncString(String servicerUrl,  String userId, String bookId) {
		boolean success = false;
		Cursor c = null;
		open();
		try {

			String[] readWhereArgs = new String[3];
			readWhereArgs[0] = servicerUrl;
			readWhereArgs[1] = userId;
			readWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = ReadEventColumns.BOOK_ID;
			c = mDataBase.query(Tables.READ_EVENT, columns, s_BOOK_WHERE_CLAUSE, readWhereArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;
			if (count > 0) {
				int re = mDataBase.delete(Tables.READ_EVENT, s_BOOK_WHERE_CLAUSE, readWhereArgs);
				if (re != count) {
					Log.e(LOG_TAG, "deleteReadEventSyncString() -could not delete previous record, count = " + count);
					return success;
				}
			}
			
			success = true;
		} finally {
			if (c != null) { 
				c.close();
			}
			close();
		}
		return success;
	}
	
	
	/**
	 * Same lookup as loadReadEventSyncEvent, against ANNOTATION_CHANGES: the first row's string is
	 * used when there are duplicates, and null when there is none.
	 */
	public String loadAnnotationChangesStr(String servicerUrl,  String userId,  String bookId) {
		
		Cursor c = null;
		String readEvent = null;
		open();
		try {

			String[] readWhereArgs = new String[3];
			readWhereArgs[0] = servicerUrl;
			readWhereArgs[1] = userId;
			readWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = AnnotationColumns.CHANGES_LIST_STR;

			c = mDataBase.query(Tables.ANNOTATION_CHANGES, columns, s_BOOK_WHERE_CLAUSE, readWhereArgs, null, null, null);

			boolean oK = c.getCount() == 1;

			if (oK) {
				c.moveToFirst();
				readEvent = c.getString(0);
			} else if (c.getCount() != 0) {
				Log.e(LOG_TAG, "loadReadEventSyncEvent() - database conflict, count = " + c.getCount());
				c.moveToFirst();
				readEvent = c.getString(0);
			}

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return readEvent;
	}
	
	/**
	 * Same delete-then-insert replacement as addReadEventSyncString. The key constants come from
	 * ReadEventColumns, which hold the same strings as AnnotationColumns.
	 */
	public boolean addAnnotationChangeString(String servicerUrl,  String userId,  String bookId,  String annoChangesStr) {
		boolean success = false;
		Cursor c = null;
		open();
		try {

			String[] readWhereArgs = new String[3];
			readWhereArgs[0] = servicerUrl;
			readWhereArgs[1] = userId;
			readWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = ReadEventColumns.BOOK_ID;
			c = mDataBase.query(AtbDBAdapter.Tables.ANNOTATION_CHANGES, columns, s_BOOK_WHERE_CLAUSE, readWhereArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;
			if (count > 0) {
				int re = mDataBase.delete(AtbDBAdapter.Tables.ANNOTATION_CHANGES, s_BOOK_WHERE_CLAUSE, readWhereArgs);
				if (re != count) {
					Log.e(LOG_TAG, "addAnnotationChangeString() -could not delete previous record, count = " + count);
					return success;
				}
			}
			
			ContentValues cv = new ContentValues();
			cv.put(ReadEventColumns.USER_SERVER_BASEURL, servicerUrl);
			cv.put(ReadEventColumns.USER_ID, userId);
			cv.put(ReadEventColumns.BOOK_ID, bookId);
			cv.put(AnnotationColumns.CHANGES_LIST_STR, annoChangesStr);

			long id = mDataBase.insert(Tables.ANNOTATION_CHANGES, null, cv);

			success = id != -1;

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return success;
	}
	
	/**
	 * Returns true when nothing was stored or every counted row was removed.
	 */
	public boolean deleteAnnotationChangeString(String servicerUrl,  String userId,  String bookId) {
		boolean success = false;
		Cursor c = null;
		open();
		try {

			String[] readWhereArgs = new String[3];
			readWhereArgs[0] = servicerUrl;
			readWhereArgs[1] = userId;
			readWhereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = AnnotationColumns.BOOK_ID;
			c = mDataBase.query(Tables.ANNOTATION_CHANGES, columns, s_BOOK_WHERE_CLAUSE, readWhereArgs, null, null, null);

			int count = c.getCount();
			c.close();
			c = null;
			if (count > 0) {
				int re = mDataBase.delete(Tables.ANNOTATION_CHANGES, s_BOOK_WHERE_CLAUSE, readWhereArgs);
				if (re != count) {
					Log.e(LOG_TAG, "deleteReadEventSyncString() -could not delete previous record, count = " + count);
					return success;
				}
			}
			
			success = true;
		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return success;
	}
	
	/**
	 * Returns null when there is no status row; with several rows, the first row's status is
	 * returned.
	 */
	public BookStatus getBookStatus(String servicerUrl,  String userId,  String bookId) {
		Cursor c = null;
		open();
		try {

			String[] whereArgs = new String[3];
			whereArgs[0] = servicerUrl;
			whereArgs[1] = userId;
			whereArgs[2] = bookId;

			String[] columns = new String[1];

			columns[0] = BookStatusColumns.BOOK_STATUS;
			

			c = mDataBase.query(Tables.BOOK_STATUS, columns, s_BOOK_WHERE_CLAUSE, whereArgs, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				BookStatus  status = BookStatus.parse(c.getInt(0));
				// The cursor is closed and nulled before returning, and the finally block still
				// releases the open count.
				c.close();
				c = null;
				return status;
			} 

		} finally {
			if (c != null) {
				c.close();
			}
			close();
		}
		return null;
	}

}
