/*
 * Holds one reader account, signed in either by name and password or by an OAuth token, and turns
 * it into login, registration and store registration request bodies plus the folder layout kept on
 * the device for that account. Every path starts from the service URL with its scheme and colons
 * removed, then the user id, then subfolders such as "books", "temp", "data" or "cache". Static
 * variants take the URL and id as arguments, while instance variants pass this user's values and
 * cache some results in fields. Most path getters also create the folder on disk. The user id
 * lives in UserMetaData, so it must be set through setUserId or setUserMetaData before the path
 * methods can build user paths.
 */
package com.velronor.activetextbook.reader.user;

import android.util.Log;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.model.UserMetaData;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	static private final String LOG_TAG = User.class.getSimpleName();
	
	/**
	 * Only the password constructor sets the name; the OAuth constructor leaves it null, so
	 * getUserFullName falls back to null for an OAuth user without metadata.
	 */
	private String mUserName, mPassword;
	/**
	 * Fixed for the object's life; it decides the host segment of every path and is the value
	 * checkUser compares.
	 */
	private final String mServiceUrl;
	private String mCookie = null;
	private UserMetaData mUserMetaData = null;
	private String mLoginMsg = null;
	
	// First and second book list name.
	private String mFirstListName, mSecondListName;
	
	/**
	 * These path caches are filled on first use and then reused, even if the user id changes later
	 * through setUserId.
	 */
	private String mUserFolder = null;
	private String mUserTempFolder = null;
	private String mUserCacheFolder = null;
	private String mBooksFolder = null;
	/**
	 * Holds the secure key handed out by getUserInfo; null until it is generated or restored
	 * through setUserInfo.
	 */
	private String mUserInfo = null;
	private String mOAuthId = null;
	private String mOAuthUserName = null;
	private boolean mIsOAuthAccount = false;
	private String mOAuthToken = null;
	// For book list update.
	private byte[] mFirstMD5 = null;
	/**
	 * Kept per list and dropped by clearData, together with the metadata.
	 */
	private byte[] mSecondMD5 = null;
	
	/**
	 * Volatile makes a flag set on one thread visible to others, but a separate read and then
	 * write is not atomic.
	 */
	public volatile boolean mIsDownloadingFirstBookList = false;
	public volatile boolean mIsDownloadingSecondBookList = false;
	
	/**
	 * Check if book list json file should be encrypted or not.
	 */
	private boolean mIsEncryptBookListJson = AtbConfiguration.IS_ENCRYPT_BOOK_LIST_JSON;
	
	/**
	 * Check if media json file should be encrypted or not.
	 */
	private boolean mIsEncryptMediaJson = AtbConfiguration.IS_ENCRYPT_MEDIA_JSON;
	
	/**
	 * Never left null by the constructors, which fall back to the configured current server type.
	 */
	private AtbConfiguration.SERVER_TYPE mServerType;
	
    public enum BookListType {

    	READING_CLUB_ALL(), READING_CLUB_AUTHORED(), ATB_AVAILABLE(), ATB_NOT_EXPIRED();

		/**
		 * For example ATB_AVAILABLE gives "?filter=available_for_purchase", while READING_CLUB_ALL
		 * reaches the default and gets an empty string, so the request carries no filter. A null
		 * type makes the switch throw NullPointerException.
		 */
		static public String getFilter(BookListType pType) {
			String filter;

			switch (pType) {
			case READING_CLUB_AUTHORED:
				filter = "?filter=authored";
				break;
			case ATB_AVAILABLE:
				filter = "?filter=available_for_purchase";
				break;
			case ATB_NOT_EXPIRED:
				filter = "?filter=purchased_not_expired";
				break;
			default:
				filter = "";
				break;
			}
			
			return filter;
		}
		
		/**
		 * Check if current book list is the first book list.
		 * 
		 * @return <code>true</code> if current book list is the first book list.
		 */
		public boolean isFirst() {
			// Only ATB_AVAILABLE and READING_CLUB_ALL count as first; READING_CLUB_AUTHORED and
			// ATB_NOT_EXPIRED fall to the default and count as second.
			switch (this) {
			case ATB_AVAILABLE:
			case READING_CLUB_ALL:
				return true;

			default:
				return false;
			}
		}
   };

	/**
	 * Plain account: name and password are kept for the login and registration bodies.
	 */
	public User(String pUserName, String pPassword, String pServiceUrl, AtbConfiguration.SERVER_TYPE pServerType) {
		mUserName = pUserName;
		mPassword = pPassword;
		mServiceUrl = pServiceUrl;
		mIsOAuthAccount = false;
		setServerType(pServerType != null ? pServerType : AtbConfiguration.getCurrentServerType());
	}

	/**
	 * OAuth account: the token replaces the password in the login body, and the login name comes
	 * from the OAuth name.
	 */
	public User(String pOAuthUserName, String pOAuthId, String pAuthenticationToken, String pServiceUrl, AtbConfiguration.SERVER_TYPE pServerType) {
		mIsOAuthAccount = true;
		mOAuthId = pOAuthId;
		mOAuthUserName = pOAuthUserName;
		mOAuthToken = pAuthenticationToken;
		mPassword = null;
		mServiceUrl = pServiceUrl;
		setServerType(pServerType != null ? pServerType : AtbConfiguration.getCurrentServerType());
	}

	public String getUserLoginName() {
		return mIsOAuthAccount ? mOAuthUserName : mUserName;
	}

	public String getUserFullName() {
		// Reads the metadata field directly, so unlike getUserMetaData it never creates an empty
		// UserMetaData.
		return mUserMetaData != null ? mUserMetaData.full_name : mUserName;
 	}

	public void setUserLoginName(String pUserName) {
		mUserName = pUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getServiceUrl() {
		return mServiceUrl;
	}

	public String getLoginRequestParams() {
		Log.d("User", "getLoginRequestParams()");

		String lRequestParams = null;

		if (!mIsOAuthAccount) {
			try {
				// Both values are form-encoded, so name "a@b" and password "p&q" give
				// "login=a%40b&password=p%26q&remember_me=1". UTF-8 is a charset every Java
				// platform must support, so the empty catch is not expected to leave the result
				// null.
				lRequestParams = "login=" + URLEncoder.encode(mUserName, "UTF-8") + "&password=" + URLEncoder.encode(mPassword, "UTF-8") + "&remember_me=1";
			} catch (UnsupportedEncodingException e1) {
			}
		} else {
			// The token is appended as is, without URL encoding.
			lRequestParams = "access_token=" + mOAuthToken;
		}

		return lRequestParams;
	}

	public String getRegistrationRequestParams() {
		String lRequestParams = null;
		
		try {
			// getUserMetaData creates empty metadata when none is set, so the email comes from
			// whatever UserMetaData holds by default. The password is sent twice, once as its own
			// confirmation.
			lRequestParams = "account_type=student&user[full_name]=" + URLEncoder.encode(getUserFullName(), "UTF-8") + 
					"&user[email]=" + URLEncoder.encode(getUserMetaData().email, "UTF-8") + "&user[subscribed_to_newsletter]=0" +
					"&user[password]=" + URLEncoder.encode(mPassword, "UTF-8") + 
					"&user[password_confirmation]=" + URLEncoder.encode(mPassword, "UTF-8") +
					"&user[origin]=android";
		} catch (UnsupportedEncodingException e) {
		}

		Log.d("User", "getRegistrationRequestParams()");
		
		return lRequestParams;
	}
	
	public String getStoreRegistrationRequestParams() {
		String lRequestParams = null;
		
		try {
			// The same full name fills both full_name and preferred_name. The referrer resource
			// string is appended without encoding, unlike the other values.
			lRequestParams = "full_name=" + URLEncoder.encode(getUserFullName(), "UTF-8") + 
					"&user_email=" + URLEncoder.encode(getUserMetaData().email, "UTF-8") + 
					"&preferred_name=" + URLEncoder.encode(getUserFullName(), "UTF-8") +  
					"&password=" + URLEncoder.encode(mPassword, "UTF-8") +
					"&referrer=" + ReaderManager.getResString(R.string.const_referrer);
		} catch (UnsupportedEncodingException e) {
		}

		Log.d("User", "getStoreRegistrationRequestParams()");
		
		return lRequestParams;
	}
	
	public String getStoreRegistrationRequestJSON() {
		String lRequestJSON = null;
		
		// Carries the same fields as getStoreRegistrationRequestParams, but as JSON; a
		// JSONException leaves the returned value null.
		try {
			JSONObject lJSONReuqest = new JSONObject();
			
			lJSONReuqest.put("user_email", getUserMetaData().email);
			lJSONReuqest.put("password", mPassword);
			lJSONReuqest.put("full_name", getUserFullName());
			lJSONReuqest.put("preferred_name", getUserFullName());
			lJSONReuqest.put("referrer", ReaderManager.getResString(R.string.const_referrer));
			
			lRequestJSON = lJSONReuqest.toString();
		} catch (JSONException e) {
		}

		Log.d("User", "getStoreRegistrationRequestJSON()");
		
		return lRequestJSON;
	}
	
	public String getCookie() {
		return mCookie;
	}

	public void setCookie(String pCookie) {
		mCookie = pCookie;
	}

	public UserMetaData getUserMetaData() {
		// Creates empty metadata lazily, so callers such as setUserId and the registration
		// builders never get null here.
		if (mUserMetaData == null) {
			mUserMetaData = new UserMetaData();
		}
		return mUserMetaData;
	}
	
	public void setUserMetaData(UserMetaData pUserMetaData) {
		mUserMetaData = pUserMetaData;
	}
	
	public String getUserId() {
		return mUserMetaData != null ? mUserMetaData.id : null;
	}

	public void setUserId(String pUserId) {
		// Creates the metadata if needed, so an id can be set before any server metadata arrives.
		if (mUserMetaData == null) {
			mUserMetaData = new UserMetaData();
		}
		mUserMetaData.id = pUserId;
	}

	public static String getBookListParams(BookListType pBookListType) {
		return BookListType.getFilter(pBookListType);
	}

	/**
	 * Get user's folder full path. 
	 * 
	 * @return Full path pointing to the user's folder or null if the user ID is unknown.
	 */
	public String getUserFolder() {
		// The path is cached only once a user id exists; until then the method returns null and
		// caches nothing.
		if (mUserFolder == null) {

			if (getUserId() == null) {
				return null;
			}
			
			mUserFolder = getUserFolder(getServiceUrl(), getUserId());
		}
		FileUtil.CreateFolder(mUserFolder);
		return mUserFolder;
	}
	
	/**
	 * Get user's folder full path. 
	 * 
	 * @param pServiceUrl Service url prefix.
	 * @param pUserId User ID.
	 * @return Full path pointing to the user's folder.
	 */
	public static String getUserFolder(String pServiceUrl, String pUserId) {
		
		String lUserFolder;
		
		if (pUserId == null) {
			lUserFolder = null;
		} else {
			// Finds the first colon and skips two characters, which drops the scheme and one
			// slash; colons are then removed. For scheme https, host h and port 80 the segment
			// becomes "/h80". A URL with no colon gives indexOf -1, so substring starts at index
			// 1.
			lUserFolder = FileUtil.constructPath(FileUtil.ROOT_DIR_PATH, pServiceUrl.substring(pServiceUrl.indexOf(":") + 2).replace(":", ""), pUserId);
			FileUtil.CreateFolder(lUserFolder);
		}

		return lUserFolder;
	}

	/**
	 * Get books root folder. 
	 * 
	 * @return Full path pointing to the books root folder.
	 */
	public String getBooksFolder() {
		// Cached on the first call, whatever user id is current at that moment.
		if (mBooksFolder == null) {
			mBooksFolder = getBooksFolder(getServiceUrl(), getUserId());
		}
		FileUtil.CreateFolder(mBooksFolder);
		
		return mBooksFolder;
	}
	
	public static String getBooksFolder(String pServiceUrl, String pUserId) {
		// Resolves to user folder plus "books".
		String lResult = FileUtil.constructPath(getUserFolder(pServiceUrl, pUserId), getBooksFolderRelative());
		FileUtil.CreateFolder(lResult);
		return lResult;
	}

	public static String getBooksFolderRelative() {
		return "books";
	}

	/**
	 * Returns the shared relative part "books/<book id>", which both the instance and static
	 * full-path variants append to the user folder.
	 */
	protected static String getBookRelativeFolderById(String pBookID) {
		return FileUtil.constructPath(getBooksFolderRelative(), pBookID);
	}
	
	public String getBookFullFolderById(String pBookID) {
		// Uses the cached user folder, whereas the static overload recomputes it from the URL and
		// id.
		return FileUtil.constructPath(getUserFolder(), getBookRelativeFolderById(pBookID));
	}

	public static String getBookFullFolderById(String pServerUrl, String pUserId, String pBookID) {
		return FileUtil.constructPath(getUserFolder(pServerUrl, pUserId), getBookRelativeFolderById(pBookID));
	}

	/**
	 * Get user's temporary folder full path. 
	 * 
	 * @return User's temporary folder full path.
	 */
	public String getUserTempFolder() {
		if (mUserTempFolder == null) {
			mUserTempFolder = getUserTempFolder(getServiceUrl(), getUserId());
		}
		
		FileUtil.CreateFolder(mUserTempFolder);
		
		return mUserTempFolder;
	}

	public static String getUserTempFolder(String pServiceUrl, String pUserId) {
		// Resolves to user folder plus "temp".
		return getUserTempFromRootFolder(getUserFolder(pServiceUrl, pUserId));
	}
	
	public static String getUserTempFromRootFolder(String pUserFolder) {
		String lTempFolder =  FileUtil.constructPath(pUserFolder, "temp");
		FileUtil.CreateFolder(lTempFolder);
		return lTempFolder;
	}
	
	public String getMediaItemFolderById(String pBookId) {
		String lResult = getMediaItemFolderById(getServiceUrl(), getUserId(), pBookId);
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}

	public static String getMediaItemFolderById(String pServiceUrl, String pUserId, String pBookId) {
		// Resolves to books/<book id>/media_items under the user folder.
		String lResult = FileUtil.constructPath(getBookFullFolderById(pServiceUrl, pUserId, pBookId), "media_items");
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}
	
	public String getTempFolderById(String pBookId) {
		String lResult = getTempFolderById(getServiceUrl(), getUserId(), pBookId);
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}

	public static String getTempFolderById(String pServiceUrl, String pUserId, String pBookId) {
		// Each book gets its own folder, temp/<book id>, inside the user's temp folder.
		return getBookTempFolderByById(getUserTempFolder(pServiceUrl, pUserId), pBookId);
	}

	public static String getBookTempFolderByUserRootFolder(String pUserFolder, String pBookId) {
		return getBookTempFolderByById(getUserTempFromRootFolder(pUserFolder), pBookId);
	}

	public static String getBookTempFolderByById(String pUserTempFolder, String pBookId) {
		String lResult = FileUtil.constructPath(pUserTempFolder, pBookId);
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}

	public String getTempBookUnzipFolderById(String pBookId) {
		String lResult = getTempBookUnzipFolderById(getServiceUrl(), getUserId(), pBookId);
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}

	public static String getTempBookUnzipFolderById(String pServiceUrl, String pUserId, String pBookId) {
		// Resolves to temp/<book id>/book.
		String lResult = FileUtil.constructPath(getTempFolderById(pServiceUrl, pUserId, pBookId), "book");
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}

	public String getTempMediaFolderById(String pBookId) {
		String lResult = getTempMediaFolderById(getServiceUrl(), getUserId(), pBookId);
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}
	
	public static String getTempMediaFolderById(String pServiceUrl, String pUserId, String pBookId) {
		// Resolves to temp/<book id>/media_items.
		String lResult = FileUtil.constructPath(getTempFolderById(pServiceUrl, pUserId, pBookId), "media_items");
		if (lResult != null) {
			FileUtil.CreateFolder(lResult);
		}
		return lResult;
	}

	public String getMediaFileById(String pBookId, String pMediaUrl) {
		String lMediaFile = getMediaFileById(getServiceUrl(), getUserId(), pBookId, pMediaUrl);
		// The media URL may contain subfolders. Everything before the last '/' is created as a
		// folder, so "img/a/x.png" yields the folders up to .../img/a.
		FileUtil.CreateFolder(lMediaFile.substring(0, lMediaFile.lastIndexOf("/")));
		return lMediaFile;
	}

	public static String getMediaFileById(String pServiceUrl, String pUserId, String pBookId, String pMediaUrl) {
		String lMediaFile = FileUtil.constructPath(getBookFullFolderById(pServiceUrl, pUserId, pBookId), pMediaUrl);
		FileUtil.CreateFolder(lMediaFile.substring(0, lMediaFile.lastIndexOf("/")));
		return lMediaFile;
	}

	public String getTempMediaFileById(String pBookId, String pMediaUrl) {
		String lMediaFile = getTempMediaFileById(getServiceUrl(), getUserId(), pBookId, pMediaUrl);
		String lMediaFolder = lMediaFile.substring(0, lMediaFile.lastIndexOf("/"));
		
		// A folder that cannot be created is only logged; the file path is still returned, and the
		// failure shows up when the caller writes to it.
		if (FileUtil.CreateFolder(lMediaFolder) == false) {
			Log.w(LOG_TAG, "getTempMediaFileById() - create folder " + lMediaFolder + " failed.");
		}
		return lMediaFile;
	}


	public static String getTempMediaFileById(String pServiceUrl, String pUserId, String pBookId, String pMediaUrl) {
		String lMediaFile = FileUtil.constructPath(getTempMediaFolderById(pServiceUrl, pUserId, pBookId), pMediaUrl);
		
		String lMediaFolder = lMediaFile.substring(0, lMediaFile.lastIndexOf("/"));
		
		if (FileUtil.CreateFolder(lMediaFolder) == false) {
			Log.w(LOG_TAG, "static getTempMediaFileById() - create folder " + lMediaFolder + " failed.");
		}
		return lMediaFile;
	}

	static public String getMediaFileName() {
		return "media_items";
	}
	
	public String getBookDataTempFileById(String pBookId) {
		return getBookDataTempFileById(getServiceUrl(), getUserId(), pBookId);
	}
	
	static public String getBookDataTempFileById(String pServiceUrl, String pUserId, String pBookId) {
		// Builds temp/<book id>/<book id>.tmp; only the folders are created, not the file.
		return FileUtil.constructPath(getTempFolderById(pServiceUrl, pUserId, pBookId), 
				pBookId + ".tmp");
	}

	public String getMediaJsonTempById(String pBookId) {
		return getMediaJsonTempById(getServiceUrl(), getUserId(), pBookId);
	}

	/**
	 * Builds temp/<book id>/media_items/media_items.tmp.
	 */
	static public String getMediaJsonTempById(String pServiceUrl, String pUserId, String pBookId) {
		return FileUtil.constructPath(getTempMediaFolderById(pServiceUrl, pUserId, pBookId), 
				getMediaFileName() + ".tmp");
	}

	static public String getMediaJsonFileName() {
		// Gives "media_items.json".
		return getMediaFileName() + ".json";
	}
	
	/**
	 * @return this will construct the path: {root}/{service host}/{user id}/books/{book id}/book
	 */
	public String getBookDataFolderById(String pBookID) {
		String lFolder = getBookDataFolderById(getServiceUrl(), getUserId(), pBookID);
		FileUtil.CreateFolder(lFolder);
		return lFolder;
	}

	static public String getBookDataFolderById(String pServiceUrl, String pUserId, String pBookID) {
		// Matches the path in the Javadoc above: books/<book id>/book.
		String lFolder = FileUtil.constructPath(getBookFullFolderById(pServiceUrl, pUserId, pBookID), "book");
		FileUtil.CreateFolder(lFolder);
		return lFolder;
	}
	
    public void getMediaItemFolder(String bookId) {

    }
    
	public String getBookDataPathById(String pBookID) {
		return getBookDataPathById(getServiceUrl(), getUserId(), pBookID);
	}

	public static String getBookDataPathById(String pServiceUrl, String pUserId, String pBookID) {
		// Builds books/<book id>/<book id>.atb. The folder is created as a side effect of the path
		// lookup, but the file is not.
		return FileUtil.constructPath(getBookFullFolderById(pServiceUrl, pUserId, pBookID), pBookID + ".atb");
	}

	/**
	 * Login message received for the login request.
	 */
	public String getLoginMessage() {
		return mLoginMsg;
	}

	public void setLoginMessage(String pMsg) {
		mLoginMsg = pMsg;
	}

	/**
	 * Get the secure key of this user, generating a new one on first use.
	 * 
	 * @return Secure key.
	 * @throws NoSuchAlgorithmException 
	 * @throws UnsupportedEncodingException 
	 */
	public String getUserInfo() throws UnsupportedEncodingException, NoSuchAlgorithmException  {
		// A key is generated only once per object. Calling setUserInfo first with a stored key
		// keeps a new one from being generated.
		if (mUserInfo == null) {
			mUserInfo = ReaderSecurityUtil.calculateSecureKey();
			Log.d(LOG_TAG, "getUserInfo() - generate new key");
		}

		return mUserInfo;
	}

	public void setUserInfo(String pUserInfo) {
		mUserInfo = pUserInfo;
	}
	
	public boolean isOAuthAccount() {
		return mIsOAuthAccount;
	}

	public  void setIsOAuthAccount(boolean pIsOAuth) {
		mIsOAuthAccount = pIsOAuth;
	}

	public String getOAuthId() {
		return mOAuthId;
	}

	public void setOAuthId(String pId) {
		mOAuthId = pId;
	}

	public String getOAuthAccountName() {
		return mOAuthUserName;
	}

	public void setOAuthAccountName(String pUserName) {
		mOAuthUserName = pUserName;
	}

	public AtbConfiguration.SERVER_TYPE getServerType() {
		return mServerType;
	}

	public boolean isEncryptBookListJson() {
		return mIsEncryptBookListJson;
	}

	public void setEncryptBookListJson(boolean isEncryptBookListJson) {
		this.mIsEncryptBookListJson = isEncryptBookListJson;
	}

	public boolean isEncryptMediaJson() {
		return mIsEncryptMediaJson;
	}

	public void setEncryptMediaJson(boolean isEncryptMediaJson) {
		this.mIsEncryptMediaJson = isEncryptMediaJson;
	}

	public String getBookListFolder() {
		// Resolves to user folder plus "data"; constructPath may return null, which is checked
		// before the folder is created.
		String lFolder = FileUtil.constructPath(getUserFolder(), "data");
		if (lFolder != null) {
			FileUtil.CreateFolder(lFolder);
		}
		return lFolder;
	}

	public String getFirstListName() {
		return mFirstListName;
	}

	public void setFirstListName(String firstListName) {
		this.mFirstListName = firstListName;
	}

	public String getSecondListName() {
		return mSecondListName;
	}

	public void setSecondListName(String secondListName) {
		this.mSecondListName = secondListName;
	}

	public void setServerType(AtbConfiguration.SERVER_TYPE serverType) {
		this.mServerType = serverType;
	}

	public String getUserCacheFolder() {
		if (mUserCacheFolder == null) {
			// Cached once, so it keeps the user folder that was current on the first call.
			mUserCacheFolder = FileUtil.constructPath(getUserFolder(), "cache");
		}
		FileUtil.CreateFolder(mUserCacheFolder);
		return mUserCacheFolder;
	}
	
	public static boolean checkUser(String pServer, String pUserId, User pUser) {
		return (pUser != null) 
				&& pUser.getServiceUrl().equalsIgnoreCase(pServer)
				&& (pUserId == null ? pUser.getUserId() == null : pUserId.equals(pUser.getUserId()));
	}
	
	public byte[] getFirstMD5() {
		return mFirstMD5;
	}

	public void setFirstMD5(byte[] firstMD5) {
		this.mFirstMD5 = firstMD5;
	}

	public byte[] getSecondMD5() {
		return mSecondMD5;
	}

	public void setSecondMD5(byte[] secondMD5) {
		this.mSecondMD5 = secondMD5;
	}
	
	/**
	 * Clear out save data as much as possible. 
	 */
	public void clearData() {
		// Clears only the list hashes and the metadata, and with it the user id. Cached folder
		// paths, the cookie, the key and the credentials stay as they are.
		mFirstMD5 = null;
		mSecondMD5 = null;
		mUserMetaData = null;
	}
	
	/**
	 * Get store page URL.
	 * 
	 * @return Store page URL.
	 */
	public String getStoreUrl() {
		// Returns the same constant for every user.
		return NetworkConstants.STORE_ADDRESS;
	}
}
