/*
 * Maps the request paths a book uses to files on disk and opens them as streams, decrypting with
 * the book's cipher. init reads the metadata JSON under rootPath/book, then the manifest that the
 * metadata names, and fills a table from request path to archive path. It also builds a map from
 * older media URLs to current ones. That map comes from the database status record when a user is
 * logged in, or from a local media JSON file otherwise. Resource lookups work only after init
 * succeeds, and clear resets the state. Media paths are resolved against the root folder and are
 * refused if they lead outside it.
 */
package com.velronor.activetextbook.reader.resource;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.model.BookMetaData;
import com.velronor.activetextbook.reader.model.book.BookResourceData;
import com.velronor.activetextbook.reader.model.library.BookMediaItemData;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class BookResourceResolver {
	private static final String LOG_TAG = BookResourceResolver.class.getSimpleName();
	public static final String JSON_SUFFIX = ".json";
	public static final String META_DATA_FILE = "metadata" + JSON_SUFFIX;
	/**
	 * Both keys start with the path separator, so endsWith matches only a whole last segment:
	 * "page1/hotspots" matches but "page1hotspots" does not.
	 */
	public static final String HOTSPOTS_KEY = File.separator + "hotspots";
	public static final String OVERLAYS_KEY = File.separator + "overlays";

	/**
	 * Set true only at the end of init, after the manifest yielded at least one entry; every
	 * resource lookup checks it first.
	 */
	private AtomicBoolean mInitialized = new AtomicBoolean(false);
	private BookMetaData mBookMetaData = null;
	private String mRootPath = null;
	private String mBookDataPath = null;
	private CipherType mCipherType = CipherType.NoEncryption;
	/**
	 * Maps an old media URL to the item's current URL; it stays null until init reaches the media
	 * step.
	 */
	private Map<String, String> mResolvedMediaItemUrls = null;

	/**
	 * Maps request_path to archive_path, which is relative to mBookDataPath.
	 */
	private final Map<String, String> mResource = new HashMap<String, String>();

	public BookResourceResolver() {
		super();
	}

	public boolean init(Context context, String rootPath, CipherType encryptType) {
		// Skips the reload when the same root (compared case-insensitively) is already loaded with
		// metadata.
		if (mInitialized.get() && null != mBookMetaData && null != mRootPath && mRootPath.equalsIgnoreCase(rootPath)) {
			return true;
		}

		InputStream in = null;

		// State is reset before loading, so any failure below leaves lookups returning null rather
		// than serving the previous book.
		mInitialized.set(false);
		mCipherType = encryptType;
		mRootPath = rootPath;
		mBookDataPath = FileUtil.constructPath(mRootPath, "book");

		mResource.clear();
		mBookMetaData = null;

		try {
			String metaDataFile = FileUtil.constructPath(mBookDataPath, META_DATA_FILE);
			if (null == metaDataFile || !FileUtil.fileExists(metaDataFile)) {
				Log.e(LOG_TAG, "init() - could not find meta data file - " + metaDataFile);
				return false;
			}

			in = FileUtil.openFileStream(metaDataFile, ReaderSecurityUtil.getCipher(mCipherType, false));
			// openFileStream already wraps the decrypting cipher, so the JSON is parsed as plain
			// text with NoEncryption.
			mBookMetaData = GsonUtil.readJsonStream(in, BookMetaData.class, "UTF-8", CipherType.NoEncryption);
			in.close();
			in = null;

			if (null != mBookMetaData) {
				// Media URL history comes from the per-user database record when logged in,
				// otherwise from the media JSON file in the book root.
				if (AtbUserManager.getInstance().isLoggedIn()) {
					BookStatusData bookStatusData = AtbDBAdapter.getInstance().loadBookStatusById(AtbUserManager.getInstance().getCurrentServerBase(), AtbUserManager
					        .getInstance().getCurrentUser().getUserId(), String.valueOf(mBookMetaData.getId()), true);
					if (null != bookStatusData && bookStatusData.hasMediaItem()) {
						generateResolvedMediaListUrls(bookStatusData.getAllMediaItems());
					}
				} else {
					String mediaJsonFile = FileUtil.constructPath(mRootPath, User.getMediaJsonFileName());
					if (FileUtil.fileExists(mediaJsonFile)) {
						SparseArray<BookMediaItemData> mediaDataArray = new SparseArray<BookMediaItemData>();
						if (BookStatusData.loadMediaItemFromJsonFile(mediaJsonFile, mCipherType, mediaDataArray)) {
							generateResolvedMediaListUrls(mediaDataArray);
						}
					} else {
						// With no media file the map is empty, not null; if the file exists but
						// fails to load, the map keeps its previous value.
						mResolvedMediaItemUrls = new HashMap<>();
					}
				}

				String resourceListFile = FileUtil.constructPath(mBookDataPath, mBookMetaData.getManifestPath());
				in = FileUtil.openFileStream(resourceListFile, ReaderSecurityUtil.getCipher(mCipherType, false));
				List<BookResourceData> res = GsonUtil.readJsonStreamToList(in, BookResourceData.class, "UTF-8", CipherType.NoEncryption);
				in.close();
				in = null;

				// An empty or unreadable manifest leaves mInitialized false, so init returns false
				// even though mBookMetaData was loaded.
				if (null != res && res.size() > 0) {
					Iterator<BookResourceData> it = res.iterator();
					while (it.hasNext()) {
						BookResourceData resourceItem = it.next();
						mResource.put(resourceItem.request_path, resourceItem.archive_path);
					}

					mInitialized.set(true);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes a stream left open when an exception hits between opening and the explicit
			// close.
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return mInitialized.get();
	}

	/**
	 * For each item, every alternate URL that differs from its current URL maps to it; urls [a, b]
	 * with current b gives only a -> b. A URL shared by several items keeps the value from the
	 * last one.
	 */
	private void generateResolvedMediaListUrls(SparseArray<BookMediaItemData> mediaItemDataSparseArray) {
		mResolvedMediaItemUrls = new HashMap<>();
		if (null != mediaItemDataSparseArray) {
			for (int i=0; i<mediaItemDataSparseArray.size(); i++) {
				BookMediaItemData item = mediaItemDataSparseArray.valueAt(i);
				if (item.getUrls() != null) {
					for (String url : item.getUrls()) {
						if (!url.equals(item.getUrl())) {
							mResolvedMediaItemUrls.put(url,item.getUrl()); // update mapping set,Map: key->old url,value->new url
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the archive path relative to the book folder, or null when not initialized or
	 * unknown.
	 */
	public String getResourcePath(String resourceName) {
		Log.d(LOG_TAG, "getResourcePath() - for '" + resourceName + "'");
		if (mInitialized.get()) {
			return mResource.get(resourceName);
		} else {
			Log.d(LOG_TAG, "getResourcePath() - return null");
			return null;
		}
	}

	public String getResourceFullPath(String resourceName) {
		Log.d(LOG_TAG, "getResourceFullPath() - for '" + resourceName + "'");
		if (mInitialized.get()) {
			String resPath = mResource.get(resourceName);
			if (null != resPath) {
				return FileUtil.constructPath(mBookDataPath, resPath);
			}
		}

		Log.d(LOG_TAG, "getResourceFullPath() - return null");
		return null;
	}

	public final BookMetaData getBookMetaData() {
		return mBookMetaData;
	}

	/**
	 * Lookup order is the EPUB prefix rewrite, then the manifest, then the key taken as a literal
	 * path; it returns null when nothing matches or the file is missing.
	 */
	public InputStream getResourceStream(String key) {
		Log.d(LOG_TAG, "getResourceStream(" + key + ")");
		String resourcePath = null;
		InputStream in = null;

		if (mInitialized.get()) {
			if (mBookMetaData.isEpubBook()) {
				resourcePath = replaceEpubResourcePath(key);
			}

			if (null == resourcePath) {
				resourcePath = getResourceFullPath(key);
			}

			if (null == resourcePath || resourcePath.isEmpty()) {
				// The raw key is accepted only if it exists and resolves inside the book root.
				if (isInsideFolder(mRootPath, key) && FileUtil.fileExists(key)) {	//check if path exists as is within the book folder
					resourcePath = key;
				} else {
					Log.e(LOG_TAG, "getResourceStream() - could not find resource for " + key);
					return null;
				}
			}

			// The per-file lock covers only the open; the caller reads the returned stream after
			// the lock is released.
			ReentrantLock lock = FileUtil.getFileLock(resourcePath);
			lock.lock();
			try {
				if (FileUtil.fileExists(resourcePath)) {
					in = FileUtil.openFileStream(resourcePath, ReaderSecurityUtil.getCipher(mCipherType, false));
				}
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "getResourceStream() - path not found, key = " + key + ", full path = " + resourcePath);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(LOG_TAG, "getResourceStream() - error,  key = " + key + ", full path = " + resourcePath);
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}

		return in;
	}

	/**
	 * Replaces every occurrence of the EPUB request prefix with its archive prefix; if
	 * request_path is "x/" and archive_path is "y/", "x/a.html" becomes "y/a.html".
	 * getResourceStream uses that result as the full path, without joining it to the book folder.
	 */
	private String replaceEpubResourcePath(String requestPath) {
		String retStr = null;

		// replace the resource path with the location of where the resources will be after extracted
		if (mBookMetaData.isEpubBook() &&
				requestPath.contains(mBookMetaData.getArchiveProperties().epub_path.request_path)) {
			retStr = requestPath.replace(mBookMetaData.getArchiveProperties().epub_path.request_path,
					mBookMetaData.getArchiveProperties().epub_path.archive_path);
		}

		return retStr;
	}

	/**
	 * Unlike getResourceStream, this does not check mInitialized and picks the cipher from
	 * isEncrypted rather than from mCipherType.
	 */
	public InputStream getMediaItemStream(String key, boolean isEncrypted) {
		Log.d(LOG_TAG, "getMediaItemStream(" + key + ")");
		InputStream in = null;

		String resourcePath = getMediaFullPath(key);
		if (null == resourcePath || resourcePath.isEmpty()) {
			Log.e(LOG_TAG, "getResourceStream() - could not find resource for " + key);
			return null;
		}

		CipherType type = isEncrypted ? CipherType.User : CipherType.NoEncryption;
		try {
			if (FileUtil.fileExists(resourcePath)) {
				in = FileUtil.openFileStream(resourcePath, ReaderSecurityUtil.getCipher(type, false));
			}
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "getResourceStream() - path not found, key = " + key + ", full path = " + resourcePath);
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getResourceStream() - error,  key = " + key + ", full path = " + resourcePath);
			e.printStackTrace();
		}

		return in;
	}

	/**
	 * True only when a path was resolved, directly or through the old-URL map, and that file
	 * exists.
	 */
	public boolean isMediaItemExist(String key) {
		Log.d(LOG_TAG, "isMediaItemExist(" + key + ")");
		boolean isExist = false;

		String resourcePath = getMediaFullPath(key);
		if (null == resourcePath || resourcePath.isEmpty()) {
			return false;
		}
		isExist = FileUtil.fileExists(resourcePath);
		return isExist;
	}

	public String getRootFolder() {
		return mRootPath;
	}

	public String getBookDataFolder() {
		return mBookDataPath;
	}

	public CipherType getCipherType() {
		return mCipherType;
	}

	public static boolean isOverlay(String name) {
		return null != name && !name.isEmpty() && (name.endsWith(OVERLAYS_KEY) || name.endsWith(HOTSPOTS_KEY));
	}

	/**
	 * The second attempt looks up the key as an old URL; if that fails too, the first path is
	 * overwritten by null.
	 */
	public String getMediaFullPath(String key) {
		String resourcePath = generateMediaFullPath(key);
		if (null == resourcePath || resourcePath.isEmpty() || !FileUtil.fileExists(resourcePath)) {
			// fall back to the current url of a media item that was requested by an older url
			resourcePath = generateMediaFullPath(null != mResolvedMediaItemUrls ? mResolvedMediaItemUrls.get(key) : null);
		}
		return resourcePath;
	}

	/**
	 * Joins the key to the root folder; a key that leads outside the root, for example through
	 * "..", yields null.
	 */
	private String generateMediaFullPath(String key) {
		if (null != key && !key.isEmpty()) {
			String path = FileUtil.constructPath(mRootPath, key);
			if (null != path && !isInsideFolder(mRootPath, path)) {
				Log.e(LOG_TAG, "generateMediaFullPath() - path outside of root folder for " + key);
				return null;
			}
			return path;
		} else {
			return null;
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The trailing separator keeps "/books/a" from
	 * accepting "/books/ab". A null or empty folder accepts any path, and an IOException rejects
	 * the path.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		if (null == folder || folder.isEmpty()) {
			return true;
		}
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isEpubBook(){
		// Returns false before init, so mBookMetaData is never read while it may be null.
		return mInitialized.get() ? mBookMetaData.isEpubBook() : false;
	};

	/**
	 * Returns the resolver to its uninitialized state; mResolvedMediaItemUrls is left as it is
	 * until the next init.
	 */
	public void clear() {
		mInitialized.set(false);
		mBookMetaData = null;
		mRootPath = null;
		mBookDataPath = null;
		mResource.clear();
		mCipherType = CipherType.NoEncryption;
	}
}
