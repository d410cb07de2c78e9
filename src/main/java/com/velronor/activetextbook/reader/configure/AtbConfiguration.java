package com.velronor.activetextbook.reader.configure;

import android.os.Build;
import android.util.DisplayMetrics;

import com.velronor.activetextbook.reader.network.client.BookDownloadManager;

/**
 * The Atb configuration.
 */
public class AtbConfiguration {

	/**
	 * Baseline density from DisplayMetrics.DENSITY_DEFAULT (160 dpi). The field is mutable and
	 * static, so a change here affects every later reader of it.
	 */
	public static int DEFAULT_WEB_DPI = DisplayMetrics.DENSITY_DEFAULT;

	public static float DEFAULT_WEB_DPI_RATIO = -0.1f;

	/** The Constant DEFAULT_SERVICE_BUFFER_SIZE. */
	public static final int DEFAULT_SERVICE_BUFFER_SIZE = 8 * 1024;

	/**
	 * Kind of server the app talks to. The constant order matters because parse(int) maps by
	 * ordinal: CLUB is 0, STORE is 1 and SCHOOL is 2. Reordering or inserting constants changes
	 * what stored numbers mean.
	 */
	public enum SERVER_TYPE {

		/** The club. */
		CLUB,
		/** The store. */
		STORE,
		/** The school. */
		SCHOOL;

		/**
		 * Matches the constant name ignoring case, so "school" gives SCHOOL. Null or unmatched
		 * input returns null, and callers must handle that.
		 */
		public static SERVER_TYPE parse(String type) {
			if (type != null) {
				for (SERVER_TYPE e : SERVER_TYPE.values()) {
					if (e.name().equalsIgnoreCase(type)) {
						return e;
					}
				}
			}

			return null;
		}

		/**
		 * Maps an ordinal to its constant. Any value outside 0..2, including negatives, returns
		 * null.
		 */
		public static SERVER_TYPE parse(int type) {
			for (SERVER_TYPE e : SERVER_TYPE.values()) {
				if (e.ordinal() == type) {
					return e;
				}
			}

			return null;
		}

		/**
		 * Path for account creation; STORE and SCHOOL share one path. A constant added without a
		 * case here makes this return null.
		 */
		public String getCreateAccountSuffix() {
			String accountSuffix = null;
			switch (this) {
			case CLUB:
				accountSuffix = "/signup?account_type=free";
				break;
			case STORE:
			case SCHOOL:
				accountSuffix = "/new_account";
				break;
			}

			return accountSuffix;
		}
	}

	public enum LIBRARY_VIEW_TYPE {
		/** 1 view. **/
		SINGLE,

		/** 2 views. **/
		DUAL,
	}

	public enum SPECIAL_VIEW_TYPE {
		/** A normal ATB application. **/
		NORMAL,

		/** An EP embedded view. **/
		EGE,
	}

	/** Current server type */
	public static SERVER_TYPE CURRENT_SERVER_TYPE = SERVER_TYPE.STORE;

	public static LIBRARY_VIEW_TYPE CURRENT_LIBRARY_VIEW_TYPE = LIBRARY_VIEW_TYPE.DUAL;

	public static SPECIAL_VIEW_TYPE CURRENT_SPECIAL_VIEW_TYPE = SPECIAL_VIEW_TYPE.NORMAL;

	/**
	 * If show first online, the UI view will display online book list before an user logged in. if false, it'll show
	 * login page first
	 **/
	public static boolean IS_SHOW_ONLINE_FIRST_VIEW = true;

	/**
	 * Set to use the actual store web view or the new downloadable books screen
	 */
	public static boolean IS_STORE_WEBVIEW = true;

	public static boolean IS_PREFER_LIST_VIEW = true;

	/** Has server support API version checking. */
	public static boolean IS_SERVER_SUPPORT_UPDATE = true;

	public static boolean IS_SHOW_INTRO_BOOK = true;

	public static boolean IS_SERVER_SUPPORT_API_REGISTRATION = true;

	/** Does the server allow syncronization calls. */
	public static boolean IS_SERVER_SUPPORT_SYNC_READ_EVENT = true;

	/** The Constant IS_STORE_NEED_AUTH. */
	public static boolean IS_STORE_NEED_AUTH = false;

	/**
	 * Evaluated once, at class load. It is true on API 19 (KitKat) or later.
	 */
	public static boolean IS_WEBVIEW_BASEDON_CHROMIUM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	public static boolean IS_READING_USE_XWALK = true;

	public static boolean IS_STORE_USE_XWALK = false;

	/** The Constant IS_ENCRYPT_INTRO_BOOK_ASSET. */
	public static boolean IS_ENCRYPT_INTRO_BOOK_ASSET = false;

	/** The Constant IS_ENCRYPT_INTRO_BOOK. */
	public static boolean IS_ENCRYPT_INTRO_BOOK = true;

	public static boolean IS_ENCRYPT_UNZIPPED_INTRO_BOOK = false;

	public static boolean IS_ENCRYPT_TEMP_DOWNLOAD_BOOK = false;

	public static boolean IS_SAVE_SERVICE_CALL = false;

	/** Encrypt all book files after unzipping them. */
	public static boolean IS_ENCRYPT_UNZIP_BOOK_FILES = true;

	/** Encrypt any audio and video files included in books and added to the MediaDB. */
	public static boolean IS_ENCRYPT_VIDEO_AUDIO = false;

	/** Encrypt the json payload cached on disk for the list of books for the current user. */
	public static boolean IS_ENCRYPT_BOOK_LIST_JSON = false;

	/** Encrypt synchronization savefiles (reading location files). */
	public static boolean IS_ENCRYPT_SYNC_DATA_FILE = false;

	/** Encrypt synchronization log files (generated when sync data files cannot be transmitted). */
	public static boolean IS_ENCRYPT_SYNC_LOG_FILE = false;

	/** The Constant IS_KEEP_CPU_WAKE_WHEN_DOWNLOAD. */
	static public boolean IS_KEEP_CPU_WAKE_WHEN_DOWNLOAD = true;

	/** Save log output to a file or not. */
	public static boolean IS_LOG_TO_FILE = false;

	/** only allow use Wi-Fi network (used by Client Service) */
	public static boolean NETWORK_WIFI_ONLY = false;

	/** only allow use Wi-Fi network (used by Download Service) */
	public static boolean DOWNLOAD_WIFI_ONLY = false;

	public static boolean BOOK_AUTO_DOWNLOAD_NEXT_START = false;

	/** Download only over WiFi. */
	public static boolean BOOK_DOWNLOAD_ONLY_VIA_WIFI = false;

	/**
	 * Pool size for BookDownloadManager. Change it through setBookDownloadSeeds, because assigning
	 * this field directly does not reach the manager.
	 */
	public static int BOOK_DOWNLOAD_SEEDS = 1;

	/** The Constant BOOK_DOWNLOAD_BUFFER_SIZE. */
	public static int BOOK_DOWNLOAD_BUFFER_SIZE = 8192;

	/** The Constant IS_ENCRYPT_MEDIA_JSON. */
	public static boolean IS_ENCRYPT_MEDIA_JSON = false;

	/** The Constant IS_ENCRYPT_MEDIA_FILE. */
	public static boolean IS_ENCRYPT_MEDIA_FILE = false;

	/** The file stream buffer size. */
	public static int FILE_STREAM_BUFFER_SIZE = 4096;

	public static boolean IS_SDCARD_PREFERRED = true;

	public static boolean IS_SDCARD_ALWAYS_PREFERRED = false;

	/**
	 * The float literal 0.25f is exact in binary, so the double holds exactly 0.25.
	 */
	public static double STORAGE_FREE_SPACE_PREFERRING_RATIO = 0.25f;

	public static int STORAGE_LOW_THRESHOLD = 700;

	/** Play delay to check user purchased book. */
	public static long DELAY_TO_CHECK_PURCHASE = 3 * 60 * 1000;

	/**
	 * The manager is updated before the field. If that call throws, BOOK_DOWNLOAD_SEEDS keeps its
	 * old value and still matches the manager.
	 */
	public static void setBookDownloadSeeds(int poolSize) {
		// Set the thread pool size for the BookDownloadManager
		BookDownloadManager.getInstance().setDownloadPoolSize(poolSize);
		BOOK_DOWNLOAD_SEEDS = poolSize;
	}

	/**
	 * Same ordering as setBookDownloadSeeds: the manager first, then BOOK_DOWNLOAD_BUFFER_SIZE, so
	 * the field only changes once the manager accepted the size.
	 */
	public static void setBookDownloadBufferSize(int bufferSize) {
		// Set the default buffer size for the BookDownloadManager
		BookDownloadManager.getInstance().setDefaultBufferSize(bufferSize);
		BOOK_DOWNLOAD_BUFFER_SIZE = bufferSize;
	}

	/**
	 * Stores all three values as given, nulls included. The argument order (library, special,
	 * server) differs from the order the fields are declared in.
	 */
	public static void setAppType(LIBRARY_VIEW_TYPE libViewType, SPECIAL_VIEW_TYPE specViewType,
			SERVER_TYPE serverType) {

		CURRENT_SERVER_TYPE = serverType;
		CURRENT_LIBRARY_VIEW_TYPE = libViewType;
		CURRENT_SPECIAL_VIEW_TYPE = specViewType;
	}

	public static SERVER_TYPE getCurrentServerType() {
		return CURRENT_SERVER_TYPE;
	}

	/**
	 * Writes the same field as setAppType, so whichever call runs last wins.
	 */
	public static void setCurrentServerType(SERVER_TYPE serverType) {
		AtbConfiguration.CURRENT_SERVER_TYPE = serverType;
	}
}
