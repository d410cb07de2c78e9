package com.velronor.activetextbook.reader.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderApplication;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.ReaderManager.ServiceErrorCode;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.configure.AtbConfiguration.SERVER_TYPE;
import com.velronor.activetextbook.reader.interfaces.listeners.LibraryLoadingListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LoginListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LoginProgressListener;
import com.velronor.activetextbook.reader.interfaces.listeners.RegistrationListener;
import com.velronor.activetextbook.reader.interfaces.listeners.ValidateClientVersionListener;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.library.DataBaseException;
import com.velronor.activetextbook.reader.model.BookMediaItem;
import com.velronor.activetextbook.reader.model.UserMetaData;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.model.library.OnlineBookData;
import com.velronor.activetextbook.reader.model.sync.SyncOfflineResult;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.network.client.BaseServiceCallHandler;
import com.velronor.activetextbook.reader.network.client.ErrorMessage;
import com.velronor.activetextbook.reader.network.client.MediaItemJsonRequest;
import com.velronor.activetextbook.reader.network.client.ResponseMessage;
import com.velronor.activetextbook.reader.network.client.ResponseMessageWithError;
import com.velronor.activetextbook.reader.network.client.ServiceCallException;
import com.velronor.activetextbook.reader.network.client.ServiceCallResponse;
import com.velronor.activetextbook.reader.network.client.ServiceRequestData;
import com.velronor.activetextbook.reader.network.client.ServiceRequestType;
import com.velronor.activetextbook.reader.network.client.SimpleServiceCall;
import com.velronor.activetextbook.reader.network.client.response.ValidateVersionResponse;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;
import com.velronor.activetextbook.reader.user.User.BookListType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;

/**
 * <p>
 * AtbUserManager Class.<br/>
 * The class is to manage user log in/out and user library.
 * </p>
 * 
 */
public class AtbUserManager implements BaseServiceCallHandler {

	private static final String LOG_TAG = AtbUserManager.class.getSimpleName();
	private static final String sdefaultUserName = "Offline User";

	// Singleton instance
	private static final AtbUserManager sInstance;

	// file name used to store user information in pref
	private static final String CREDENTIALS_PREFS = "com.velronor.activetextbook.reader.users";
	private static final String PASSWORD = "login_store";
	private static final String USER_INFO = "user_info";
	private static final String USER_NAME_KEY = "username";
	private static final String USER_ID_KEY = "user_id";
	private static final String URL_KEY = "url";
	private static final String COOKIE_KEY = "cookie";
	private static final String SERVER_TYPE_KEY = "server_type";

	// file name for request cache
	private static final String MEDIA_ITEMS_JSON_RESPONSE = "mediaItemsJsonResponse";
	private static final String LOG_IN_RESPONSE = "loginResponse";
	private static final String LOG_OUT_RESPONSE = "logOutResponse";
	private static final String CHECK_STATUS_RESPONSE = "checkStatusResponse";
	private static final String ACCEPT_EULA_RESPONSE = "acceptEulaResponse";
	/**
	 * Book list cache names. BOOK_LIST and OWN_BOOK_LIST use the club pair, and BOOK_AVAILABLE and
	 * BOOK_NOT_EXPIRED use the store pair.
	 */
	private static final String BOOK_LIST_RESPONSE = "clubFirst";
	private static final String BOOK_LIST_OWNED_RESPONSE = "clubSecond";
	private static final String BOOK_LIST_AVAILABLE = "storeFirst";
	private static final String BOOK_LIST_NOT_EXPIRED = "storeSecond";
	private static final String OFFLINE_SYNC_RESPONSE = "offlineSyncRespons";

	// file name for facebook request cache
	private static final String LOG_IN_FACEBOOK_RESPONSE = "loginFacebookResponse";

	// file name for request cache
	private static final String ADD_FREE_BOOK_RESPONSE = "addFreeBookResponse";

	// thread name for the request call
	private static final String VALIDATE_CLIENT_VERSION_THREAD = "ValidateClientVersionRequest";
	private static final String SEND_READ_EVENT_THREAD = "SendReadEvent";
	private static final String REQUEST_LOGIN_THREAD = "LoginRequest";
	private static final String REQUEST_REGISTRATION_THREAD = "RegistrationRequest";
	private static final String LOGOUT_THREAD = "LogoutRequest";
	private static final String INIT_LIBRARY_THREAD = "UserManagerInitLibrary";
	private static final String LOGIN_FACEBOOK_THREAD = "LoginFacebookRequest";
	private static final String CHECK_LOGIN_STATUS_THREAD = "CheckLoginStatusRequest";
	private static final String ACCEPT_EULA_THREAD = "AcceptEulaRequest";
	private static final String BOOK_LIST_THREAD = "BooklistRequest";
	private static final String ADD_FREE_BOOK_THREAD = "AddFreeBookRequest";

	// cookie items
	private static final String COOKIE_AUTH = "auth_token";

	// current user
	private final Object mCurrentUserLock = new Object();
	private User mCurrentUser = null;

	private AtbLibrary mLibrary;

	private final ReentrantLock mLoginListenerLock = new ReentrantLock();
	private final ReentrantLock mRegistratioListenerLock = new ReentrantLock();
	private final ReentrantLock mLoginProgressListenerLock = new ReentrantLock();
	private final ReentrantLock mLibraryLoadingListenerLock = new ReentrantLock();
	/**
	 * Set while loadUserLibrary runs, so concurrent calls do not load twice.
	 */
	private final AtomicBoolean mIsLoadingLibrary = new AtomicBoolean(false);

	private final CookieManager mCookieManager = new CookieManager();

	/**
	 * Set by the login response handler and cleared by checkStatusDone, which run on different
	 * threads; hence volatile.
	 */
	private volatile boolean isInLoginProcess = false;

	// webauth
	private transient WebAuthUser mAuthUser = null;

	/**
	 * Listeners are held weakly, so registering does not keep them alive. Cleared entries are
	 * skipped when notifying but stay in the list until removed.
	 */
	private final transient List<WeakReference<LoginListener>> mLoginListeners = new ArrayList<WeakReference<LoginListener>>();
	private final transient List<WeakReference<RegistrationListener>> mRegistrationListeners = new ArrayList<WeakReference<RegistrationListener>>();
	private final transient List<WeakReference<LoginProgressListener>> mLoginProgressListeners = new ArrayList<WeakReference<LoginProgressListener>>();
	private final transient List<WeakReference<LibraryLoadingListener>> mLibraryLoadingListeners = new ArrayList<WeakReference<LibraryLoadingListener>>();

	static {
		try {
			sInstance = new AtbUserManager();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExceptionInInitializerError(e);
		}
	}

	private AtbUserManager() {
		// Installs this manager as the JVM-wide default cookie handler, so HTTP code that consults
		// CookieHandler.getDefault() stores and sends cookies through mCookieManager.
		// setUserCookie, getCookieString and setWebviewCookie all read from its store.
		CookieHandler.setDefault(mCookieManager);
	}

	/**
	 * Get the AtbUserManager instance
	 * 
	 * @return AtbUserManager instance
	 */
	public static AtbUserManager getInstance() {
		return sInstance;
	}

	/**
	 * Get current user's full name, if none user logged in, "Offline User"
	 * string will return
	 * 
	 * @return string of user's full name
	 */
	public String getCurrentUserFullName() {
		return mCurrentUser != null ? mCurrentUser.getUserFullName()
				: sdefaultUserName;
	}

	/**
	 * Send login request to the server
	 * 
	 * @param loginName
	 *            log in name
	 * @param password
	 *            log in password
	 * @param serviceUrl
	 *            service server base url, if null, {@code NetworkConstants
	 *            .SERVER_ADDRESS} will be used
	 * @param serverType
	 *            current server type
	 * @return started and running thread object used to send request
	 */
	public Thread requestLoginAsync(final String loginName,
			final String password, String serviceUrl,
			AtbConfiguration.SERVER_TYPE serverType) {
		final String s = serviceUrl != null ? serviceUrl
				: NetworkConstants.SERVER_ADDRESS;
		final User user = new User(loginName, password, s, serverType);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				requestLoginSync(user);
			}
		});
		thread.setName(REQUEST_LOGIN_THREAD);
		thread.start();
		return thread;
	}

	/**
	 * Send registration request to the server asynchronously, result via
	 * {@code RegistrationListener}
	 *
	 * @param loginName
	 *            log in name
	 * @param password
	 *            log in password
	 * @param emailAddress
	 *            email address for registration
	 * @param serviceUrl
	 *            service server base url, if null, {@code NetworkConstants
	 *            .SERVER_ADDRESS} will be used
	 * @param serverType
	 *            current server type
	 * @param authUserName
	 *            web auth user name, may be null
	 * @param authUserPassword
	 *            web auth password
	 * @return started and running thread object used to send request
	 */
	public Thread requestRegistrationAsync(final String loginName,
			final String password, final String emailAddress,
			String serviceUrl, AtbConfiguration.SERVER_TYPE serverType,
			final String authUserName, final String authUserPassword) {
		final String s = serviceUrl != null ? serviceUrl
				: NetworkConstants.SERVER_ADDRESS;
		final User user = new User(loginName, password, s, serverType);
		user.setUserMetaData(new UserMetaData() {
			{
				// The login name doubles as the full name.
				this.email = emailAddress;
				this.full_name = loginName;
			}
		});

		final WebAuthUser webAuthUser;
		// A web auth user is built only when a name is given; its password may be null.
		if (authUserName != null) {
			webAuthUser = new WebAuthUser();
			webAuthUser.userName = authUserName;
			webAuthUser.password = authUserPassword;
		} else {
			webAuthUser = null;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				requestRegistrationSync(user, webAuthUser);
			}
		});
		thread.setName(REQUEST_REGISTRATION_THREAD);
		thread.start();
		return thread;
	}

	/**
	 * Add log in/out listener to listen corresponding event
	 * 
	 * @param listener
	 *            listener to received log in/out event
	 */
	public void addLoginListener(LoginListener listener) {
		mLoginListenerLock.lock();
		try {
			// findListenerExist takes the same lock again. ReentrantLock allows that, so the check
			// and the add form one step.
			WeakReference<LoginListener> one = findListenerExist(listener);
			if (one == null) {
				mLoginListeners.add(new WeakReference<LoginListener>(listener));
			}
		} finally {
			mLoginListenerLock.unlock();
		}
	}

	/**
	 * Add registration listener to listen corresponding event
	 * 
	 * @param listener
	 *            listener to received registration event
	 */
	public void addRegistrationListener(RegistrationListener listener) {
		mRegistratioListenerLock.lock();
		try {
			WeakReference<RegistrationListener> one = findListenerExist(listener);
			if (one == null) {
				mRegistrationListeners.add(new WeakReference<RegistrationListener>(
						listener));
			}
		} finally {
			mRegistratioListenerLock.unlock();
		}
	}

	/**
	 * Remove log in/out listener
	 * 
	 * @param listener
	 *            listener object
	 */
	public void removeLoginListener(LoginListener listener) {
		mLoginListenerLock.lock();
		try {
			WeakReference<LoginListener> someListener = findListenerExist(listener);
			if (someListener != null) {
				mLoginListeners.remove(someListener);
			}
		} finally {
			mLoginListenerLock.unlock();
		}
	}

	/**
	 * Remove all log in/out listeners
	 */
	public void removeAllLoginListener() {
		mLoginListenerLock.lock();
		try {
			mLoginListeners.clear();
		} finally {
			mLoginListenerLock.unlock();
		}
	}

	/**
	 * search whether listener already exist
	 * 
	 * @param listener
	 *            LoginListener to search
	 * @return existed listener object related to same listener, null will be
	 *         returned if not exist
	 */
	protected WeakReference<LoginListener> findListenerExist(
			LoginListener listener) {
		mLoginListenerLock.lock();
		try {
			Iterator<WeakReference<LoginListener>> iter = mLoginListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LoginListener> one = iter.next();
				LoginListener l = one.get();
				// Matches by identity, not by equals.
				if (l != null && l == listener) {
					return one;
				}
			}
		} finally {
			mLoginListenerLock.unlock();
		}
		return null;
	}

	/**
	 * search whether listener already exist
	 * 
	 * @param listener
	 *            RegistrationListener to search
	 * @return existed listener object related to same listener, null will be
	 *         returned if not exist
	 */
	protected WeakReference<RegistrationListener> findListenerExist(
			RegistrationListener listener) {
		mRegistratioListenerLock.lock();
		try {
			Iterator<WeakReference<RegistrationListener>> iter = mRegistrationListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<RegistrationListener> one = iter.next();
				RegistrationListener l = one.get();
				if (l != null && l == listener) {
					return one;
				}
			}
		} finally {
			mRegistratioListenerLock.unlock();
		}
		return null;
	}

	/**
	 * Add user login progress listener when user log in request sent
	 * 
	 * @param listener
	 *            LoginProgressListener object to add
	 */
	public void addLoginProgressListener(LoginProgressListener listener) {
		WeakReference<LoginProgressListener> one = findProgressListenerExist(listener);
		if (one == null) {
			mLoginProgressListenerLock.lock();
			try {
				mLoginProgressListeners
						.add(new WeakReference<LoginProgressListener>(listener));
			} finally {
				mLoginProgressListenerLock.unlock();
			}
		}
	}

	/**
	 * Remove user login progress listener
	 * 
	 * @param listener
	 *            object
	 */
	public void removeLoginProgressListener(LoginProgressListener listener) {
		mLoginProgressListenerLock.lock();
		try {
			WeakReference<LoginProgressListener> someListener = findProgressListenerExist(listener);
			if (someListener != null) {
				mLoginProgressListeners.remove(someListener);
			}
		} finally {
			mLoginProgressListenerLock.unlock();
		}
	}

	/**
	 * Remove all login progress listeners
	 */
	public void removeAllLoginProgressListener() {
		mLoginProgressListenerLock.lock();
		try {
			mLoginProgressListeners.clear();
		} finally {
			mLoginProgressListenerLock.unlock();
		}
	}

	/**
	 * search whether listener already exist
	 * 
	 * @param listener
	 *            LoginProgressListener to search
	 * @return existed listener object related to same listener, null will be
	 *         returned if not exist
	 */
	protected WeakReference<LoginProgressListener> findProgressListenerExist(
			LoginProgressListener listener) {
		mLoginProgressListenerLock.lock();
		try {
			Iterator<WeakReference<LoginProgressListener>> iter = mLoginProgressListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LoginProgressListener> one = iter.next();
				LoginProgressListener l = one.get();
				if (l != null && l == listener) {
					return one;
				}
			}
		} finally {
			mLoginProgressListenerLock.unlock();
		}
		return null;
	}

	/**
	 * Send login request to the server synchronized, will block until request
	 * finished
	 * 
	 * @param user
	 *            User object to send request
	 */
	public synchronized void requestLoginSync(User user) {
		// Synchronized on the manager, as is requestRegistrationSync, so logins and registrations
		// run one at a time. Listeners get the server message on success and the error string
		// otherwise.
		Log.d(LOG_TAG, "logInSync");
		String base = user.getServiceUrl() == null ? NetworkConstants.SERVER_ADDRESS
				: user.getServiceUrl();
		String requestUrl = base + ServiceRequestType.LOG_IN.getRequestPath()
				+ user.getLoginRequestParams();
		// start to send the log in service API request
		ServiceCallResponse resp = SimpleServiceCall.sendRequest(requestUrl,
				ServiceRequestType.LOG_IN, this, new ServiceRequestData(user,
						null));
		if (resp.isSuccess()) {
			// Kept on the user because notifyLoginSuccess later passes it to onLoginSuccess.
			user.setLoginMessage((String) resp.getData());
		}
		notifySendLoginDone(user, resp.getErrorCode(),
				resp.isSuccess() ? (String) resp.getData() : resp
						.getErrorString());
	}

	/**
	 * Send registration request to the server synchronized, will block until
	 * request finished
	 * 
	 * @param user
	 *            User object to send request
	 * @param webAuthUser
	 *            web auth user for store registration, may be null
	 */
	public synchronized void requestRegistrationSync(User user,
			final WebAuthUser webAuthUser) {
		Log.d(LOG_TAG, "requestRegistrationSync()");
		ServiceCallResponse resp = null;
		String url;
		ServiceRequestType type;
		ServiceRequestData serviceData;

		// STORE registrations go to the store address with the web auth user attached. Other
		// servers get no web auth user.
		if (user.getServerType() == SERVER_TYPE.STORE) {
			url = (user.getStoreUrl() == null ? NetworkConstants.STORE_ADDRESS
					: user.getStoreUrl())
					+ ServiceRequestType.STORE_SIGNUP.getRequestPath();
			type = ServiceRequestType.STORE_SIGNUP;
			serviceData = new ServiceRequestData(user, webAuthUser);
		} else {
			url = (user.getServiceUrl() == null ? NetworkConstants.SERVER_ADDRESS
					: user.getServiceUrl())
					+ ServiceRequestType.SIGNUP.getRequestPath();
			type = ServiceRequestType.SIGNUP;
			serviceData = new ServiceRequestData(user, null);
		}

		// STORE sends a JSON body and other servers send the registration parameters. The same
		// text is used for the MD5 and for every attempt.
		String requestContent = user.getServerType() == SERVER_TYPE.STORE ? user
				.getStoreRegistrationRequestJSON() : user
				.getRegistrationRequestParams();
		String md5 = null;
		ByteArrayInputStream byteIn;
		// The MD5 is computed only when store auth is off; otherwise null is passed.
		if (!AtbConfiguration.IS_STORE_NEED_AUTH) {
			try {
				md5 = FileUtil.getStringMD5String(requestContent,
						ReaderSecurityUtil.CipherType.NoEncryption);
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// Up to 5 attempts. A success stops the loop, and a redirect switches the URL and retries
		// at once. Any other failure waits 1 s, so five plain failures cost five requests and
		// about 5 s of sleep.
		for (int i = NetworkConstants.MAX_RETRY; i > 0; i--) {
			byteIn = null;
			try {
				// A new stream is built for each attempt because the previous one has been
				// consumed.
				byteIn = new ByteArrayInputStream(requestContent.getBytes());
				resp = SimpleServiceCall.sendRequest(url, byteIn, md5, type,
						this, serviceData);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (byteIn != null) {
						byteIn.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (resp != null) {
				if (resp.isSuccess()) {
					break;
				} else if (resp.isRedirect()) {
					url = resp.getRedirectTo();
				} else {
					try {
						Thread.sleep(NetworkConstants.DELAY_BETWEEN_RETRY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (resp != null && resp.isSuccess()) {
			// The web auth user is kept only after a successful STORE registration that had one.
			if (user.getServerType() == SERVER_TYPE.STORE && webAuthUser != null) {
				setWebAuthUser(webAuthUser);
			}
			notifyRegistrationDone(user, resp.getData().toString());
		} else {
			// The failure message is the response data as text, or null when there was no response
			// or no data.
			notifyRegistrationFailed(resp == null || resp.getData() == null ? null
					: resp.getData().toString());
		}
	}

	/**
	 * Log out the user locally and notify logout done event to corresponding
	 * listeners
	 * 
	 * @param user
	 *            User object
	 * @param errorCode
	 *            error code
	 * @param reason
	 *            error reason
	 */
	private void logoutDone(User user, ServiceErrorCode errorCode, String reason) {
		// In-memory state is reset first, then the saved credentials. Failures while clearing them
		// are only printed, so listeners are always told.
		userLogout(user);
		// clear the credentials
		try {
			persistUser(null);
			ReaderSecurityUtil.userLogout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyLogoutDone(user, errorCode, reason);
	}

	/**
	 * Book list file loading done notification
	 * 
	 * @param user
	 *            User that requested the book list
	 * @param errorCode
	 *            error code
	 * @param bookListType
	 *            book list type in file
	 */
	private void bookListLoadDone(User user, ServiceErrorCode errorCode,
			BookListType bookListType) {
		// Flags change only while the user is still the current one.
		if (mCurrentUser == user) {
			boolean isSecond = bookListType == BookListType.READING_CLUB_AUTHORED
					|| bookListType == BookListType.ATB_NOT_EXPIRED;
			if (isSecond) {
				user.mIsDownloadingSecondBookList = false;
			} else {
				user.mIsDownloadingFirstBookList = false;
			}
		}
	}

	/**
	 * Accept EULA done notification, and call onAcceptEula for
	 * LoginProgressListener
	 * 
	 * @param user
	 *            User object
	 * @param errorCode
	 *            error code
	 * @param reason
	 *            error reason
	 */
	private void notifyAcceptEulaDone(User user, ServiceErrorCode errorCode,
			String reason) {
		// Callbacks here and in the other notify methods run on the caller's thread while the list
		// lock is held. A callback that adds or removes a listener of the same list would break
		// the iteration with ConcurrentModificationException.
		mLoginProgressListenerLock.lock();
		try {
			Iterator<WeakReference<LoginProgressListener>> iter = mLoginProgressListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LoginProgressListener> one = iter.next();
				LoginProgressListener l = one.get();
				if (l != null) {
					l.onAcceptEula(user, errorCode, reason);
				}
			}
		} finally {
			mLoginProgressListenerLock.unlock();
		}
	}

	/**
	 * Notify login status check result to LoginProgressListeners
	 *
	 * @param user
	 *            User object checked
	 * @param errorCode
	 *            error code
	 * @param loginMessage
	 *            message of the check
	 */
	private void notifyStatusDone(User user, ServiceErrorCode errorCode,
			String loginMessage) {
		Log.d(LOG_TAG, "notifyStatusDone()");
		mLoginProgressListenerLock.lock();
		try {
			Iterator<WeakReference<LoginProgressListener>> iter = mLoginProgressListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LoginProgressListener> one = iter.next();
				LoginProgressListener l = one.get();
				if (l != null) {
					l.onStatusChecked(user, 0, errorCode, loginMessage);
				}
			}
		} finally {
			mLoginProgressListenerLock.unlock();
		}
	}

	/**
	 * Store user into database and its credentials into SharedPreferences,
	 * credentials are cleared when user is null
	 * 
	 * @param user
	 *            User object to persist, or null
	 */
	public void persistUser(User user) throws Exception {
		SharedPreferences credentials = ReaderManager.getInstance()
				.getContext()
				.getSharedPreferences(CREDENTIALS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor credentialsEdit = credentials.edit();
		// Credentials are cleared unless a user with name, cookie, service URL and id is given.
		// Clearing these four is enough for loadUserFromPref to find no saved user.
		boolean clean = true;
		if (user != null) {
			// add user into database
			ReaderManager.getDBAdapter().addUser(user);
			String userName = user.getUserLoginName();
			// OAuth accounts may have no login name; the preferred name from the metadata is used
			// instead.
			if (user.isOAuthAccount() && userName == null) {
				user.setOAuthAccountName(user.getUserMetaData().preferred_name);
				userName = user.getUserLoginName();
			}
			String cookie = user.getCookie();
			String url = user.getServiceUrl();
			String id = user.getUserId();
			if ((userName != null) && (cookie != null) && (url != null)
					&& id != null) {
				credentialsEdit.putString(USER_INFO, user.getUserInfo());
				// use simple encryption to encrypt the user name and service url
				String encrptedName = ReaderSecurityUtil.encryptString(userName,
						ReaderSecurityUtil.CipherType.Simple);
				String encrptedUrl = ReaderSecurityUtil.encryptString(url,
						ReaderSecurityUtil.CipherType.Simple);
				String encrptedId = ReaderSecurityUtil.encryptString(id,
						ReaderSecurityUtil.CipherType.Simple);
				credentialsEdit.putString(USER_NAME_KEY, encrptedName);
				// Stored without further encryption because setUserCookie has already encrypted
				// this value with the simple cipher. restoreCookiesFromString decrypts it again.
				credentialsEdit.putString(COOKIE_KEY, user.getCookie());
				credentialsEdit.putString(URL_KEY, encrptedUrl);
				credentialsEdit.putString(USER_ID_KEY, encrptedId);
				clean = false;
			}
		}
		if (clean) {
			credentialsEdit.putString(USER_NAME_KEY, null);
			credentialsEdit.putString(COOKIE_KEY, null);
			credentialsEdit.putString(URL_KEY, null);
			credentialsEdit.putString(USER_ID_KEY, null);
		}
		// commit writes synchronously, so the credentials are on disk when this returns.
		credentialsEdit.commit();
	}

	/**
	 * Check user log in status asynchronously, will notify result by {@code
	 * LoginProgressListener.onStatusChecked}
	 * 
	 * @param serverUrl
	 *            service server base url, if null, {@code NetworkConstants
	 *            .SERVER_ADDRESS} will be used
	 * @param user
	 *            User object related to the log in user, the User object store
	 *            user log in name
	 */
	public void requestCheckLoginStatusAsync(final String serverUrl,
			final User user) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				requestCheckLoginStatusSync(serverUrl, user);
			}
		});
		thread.setName(CHECK_LOGIN_STATUS_THREAD);
		thread.start();
	}

	/**
	 * Send check login status request to the server synchronized, will block
	 * until request finished
	 * 
	 * @param serviceUrl
	 *            service server base url, if null, {@code NetworkConstants
	 *            .SERVER_ADDRESS} will be used
	 * @param user
	 *            User object related to the log in user, the User object store
	 *            user log in name
	 */
	public void requestCheckLoginStatusSync(String serviceUrl, User user) {
		Log.d(LOG_TAG, "checkLoginStatusSync");
		String base = serviceUrl == null ? NetworkConstants.SERVER_ADDRESS
				: serviceUrl;
		String requestUrl = base
				+ ServiceRequestType.CHECK_STATUS.getRequestPath();
		ServiceCallResponse resp = SimpleServiceCall.sendRequest(requestUrl,
				ServiceRequestType.CHECK_STATUS, this, new ServiceRequestData(
						user, null));
		// An error string is passed only on failure; a success passes null as the reason.
		String m = resp.isSuccess() ? null : resp.getErrorString();
		checkStatusDone(user, resp.getErrorCode(), m);
	}

	public User getCurrentUser() {
		synchronized (mCurrentUserLock) {
			return mCurrentUser;
		}
	}

	/**
	 * Accept user EULA to the server asynchronized, result via {@code
	 * LoginProgressListener}
	 * 
	 * @param user
	 *            User object
	 */
	public void requestAcceptEulaAsync(final User user) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				requestAcceptEulaSync(user);
			}
		});
		thread.setName(ACCEPT_EULA_THREAD);
		thread.start();
	}

	/**
	 * Accept user EULA to the server synchronized, i.e. block until request
	 * finished
	 * 
	 * @param user
	 *            User object
	 */
	public void requestAcceptEulaSync(User user) {
		// The user's service URL is used as is, with no default address. On success handleResponse
		// marks the EULA accepted on the user and in the database.
		String requestUrl = user.getServiceUrl()
				+ ServiceRequestType.ACCEPT_EULA.getRequestPath();
		ServiceCallResponse resp = SimpleServiceCall.sendRequest(requestUrl,
				ServiceRequestType.ACCEPT_EULA, this, new ServiceRequestData(
						user, null));
		notifyAcceptEulaDone(user, resp.getErrorCode(),
				resp.isSuccess() ? (String) resp.getData() : resp
						.getErrorString());
	}

	/**
	 * Send book list download request to the server asynchronized
	 * 
	 * @param user
	 *            the user that send the request
	 * @param serviceUrl
	 *            service url, if null, current user service url will be used
	 * @param bookListType
	 *            a <tt>BookListType</tt> object represents book list download
	 *            type
	 * @return started thread, or null if no request was started
	 */
	public Thread requestBookListAsync(final User user,
			final String serviceUrl, final BookListType bookListType) {
		// READING_CLUB_AUTHORED and ATB_NOT_EXPIRED are second lists and the rest are first lists.
		// Each kind has its own in-progress flag on the user.
		boolean isSecond = bookListType == BookListType.ATB_NOT_EXPIRED
				|| bookListType == BookListType.READING_CLUB_AUTHORED;
		Thread thread = null;
		// A list that is already downloading is not requested again, and null is returned. The
		// flag set below is cleared by bookListLoadDone when requestBookListSync ends.
		if (!(isSecond && user.mIsDownloadingSecondBookList)
				&& !(!isSecond && user.mIsDownloadingFirstBookList)) {
			if (NetWorkMonitor.getInstance().hasConnetion()) {
				if (isSecond) {
					user.mIsDownloadingSecondBookList = true;
				} else {
					user.mIsDownloadingFirstBookList = true;
				}
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						requestBookListSync(user, serviceUrl, bookListType);
					}
				});
				thread.setName(BOOK_LIST_THREAD);
				thread.start();
			} else if (isSecond) {
				user.mIsDownloadingSecondBookList = false;
			} else {
				user.mIsDownloadingFirstBookList = false;
			}
		}
		return thread;
	}

	/**
	 * Send book list download request to the server synchronized, i.e. block
	 * until request finished
	 * 
	 * @param user
	 *            the user that sends the request
	 * @param serviceUrl
	 *            service url, if null, user service url will be used
	 * @param bookListType
	 *            a <tt>BookListType</tt> object represents book list download
	 *            type
	 * @return book list updated or not, true - updated, false - not updated
	 */
	public boolean requestBookListSync(User user, String serviceUrl,
			BookListType bookListType) {
		Log.d(LOG_TAG, "requestBookListSync() - listType = " + bookListType);
		boolean isUpdated = false;
		ServiceRequestType serviceType;
		switch (bookListType) {
		case ATB_AVAILABLE:
			serviceType = ServiceRequestType.BOOK_AVAILABLE;
			break;
		case ATB_NOT_EXPIRED:
			serviceType = ServiceRequestType.BOOK_NOT_EXPIRED;
			break;
		case READING_CLUB_ALL:
			serviceType = ServiceRequestType.BOOK_LIST;
			break;
		case READING_CLUB_AUTHORED:
			serviceType = ServiceRequestType.OWN_BOOK_LIST;
			break;
		default:
			Log.w(LOG_TAG, "requestBookListSync() - unknown BookListType: "
					+ bookListType);
			return isUpdated;
		}
		String requestUrl = (serviceUrl != null ? serviceUrl : user
				.getServiceUrl())
				+ serviceType.getRequestPath()
				+ User.getBookListParams(bookListType);

		ServiceCallResponse resp = SimpleServiceCall.sendRequest(requestUrl,
				serviceType, this, new ServiceRequestData(user, null));
		if (resp.getErrorCode() == ServiceErrorCode.OK) {
			List<OnlineBookData> bookList = (List<OnlineBookData>) resp
					.getData();
			Log.d(LOG_TAG, "requestBookListSync() - get list success from server, list size = "
					+ (bookList == null ? 0 : bookList.size()));
			// This is the path handleResponse moved the new list to. Its ".md5" sidecar holds the
			// digest of that response.
			String fileName = getFilenameByType(user, serviceType);
			String dstFile = fileName + ".md5";
			byte[] md5;
			try {
				md5 = FileUtil.readMD5FromFile(dstFile);
				byte[] oldMD5;
				switch (bookListType) {
				case READING_CLUB_ALL:
				case ATB_AVAILABLE:
					oldMD5 = user.getFirstMD5();
					// Counts as updated only when the new digest differs from the one stored on
					// the user for this slot. For example, an identical response gives false and
					// leaves the library as is.
					isUpdated = !Arrays.equals(md5, oldMD5);
					user.setFirstListName(fileName);
					break;
				case READING_CLUB_AUTHORED:
				case ATB_NOT_EXPIRED:
					oldMD5 = user.getSecondMD5();
					isUpdated = !Arrays.equals(md5, oldMD5);
					user.setSecondListName(fileName);
					break;
				default:
					Log.w(LOG_TAG,
							"requestBookListSync() - unknown BookListType: "
									+ bookListType);
					return false;
				}
				// The library is touched only on a change and only when one exists. isUpdated is
				// still returned when there is no library.
				if (isUpdated && mLibrary != null) {
					Log.d(LOG_TAG, "requestBookListSync() - hasUpdate");
					if (!mLibrary.updateOnlineBooks(user,
							resp.getErrorCode(),
							(List<OnlineBookData>) resp.getData(), bookListType, md5)) {
						Log.w(LOG_TAG,
								"requestBookListSync() - update DB failed");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Runs on every path past the first switch, so the in-progress flag is cleared even when
		// the request failed.
		bookListLoadDone(user, resp.getErrorCode(), bookListType);
		Log.w(LOG_TAG, "requestBookListSync() - BookListType: " + bookListType
				+ ", has updated = " + isUpdated);
		return isUpdated;
	}

	@SuppressLint("CommitPrefEdits")
	protected User logLocally() throws Exception {
		Log.d(LOG_TAG, "logLocally()");
		// The saved user is returned even when the database lacks it. The server check then runs
		// in the background and reports through onStatusChecked.
		User user = loadUserFromPref();
		if (user == null) {
			return null;
		} else {
			boolean hasFound = ReaderManager.getDBAdapter().findUserData(user);
			if (!hasFound) {
				// User in pref not found in database, should check from server
				this.requestCheckLoginStatusAsync(user.getServiceUrl(), user);
			} else if (!user.getUserMetaData().accepted_eula) {
				// EULA not accepted yet, report status so it can be accepted
				notifyStatusDone(user, ServiceErrorCode.OK, null);
			}
		}
		return user;
	}

	/**
	 * Load user basic information from SharedPreferences
	 * 
	 * @return User object representing previous log in user if have valid user
	 *         information in pref user object will be return, otherwise null
	 *         will be returned
	 */
	protected User loadUserFromPref() {
		Log.d(LOG_TAG, "loadUserFromPref()");
		User user = null;
		try {
			SharedPreferences credentials = ReaderManager.getInstance()
					.getContext()
					.getSharedPreferences(CREDENTIALS_PREFS, Context.MODE_PRIVATE);
			String userInfo = credentials.getString(USER_INFO, null);
			String userName = credentials.getString(USER_NAME_KEY, null);
			String cookie = credentials.getString(COOKIE_KEY, null);
			String url = credentials.getString(URL_KEY, null);
			String id = credentials.getString(USER_ID_KEY, null);
			SERVER_TYPE serverType = AtbConfiguration.SERVER_TYPE.parse(credentials
					.getString(SERVER_TYPE_KEY, null));

			// All five values must be present, otherwise no user is restored.
			if ((userInfo != null) && (userName != null) && (cookie != null)
					&& (url != null) && (id != null)) {
				// No password is saved, so the restored user has none and relies on the saved
				// cookie.
				user = new User(ReaderSecurityUtil.decryptString(userName,
						ReaderSecurityUtil.CipherType.Simple), null,
						ReaderSecurityUtil.decryptString(url,
								ReaderSecurityUtil.CipherType.Simple),
						serverType);
				user.setUserId(ReaderSecurityUtil.decryptString(id,
						ReaderSecurityUtil.CipherType.Simple));
				// Load user info from DB
				ReaderManager.getDBAdapter().findAndLoadUserData(user);
				ReaderSecurityUtil.setUser(user);

				// save cookie to session
				user.setCookie(cookie);
				// Puts the saved cookies back into the shared cookie store, so requests made for
				// this user send them again.
				restoreCookiesFromString(user, cookie);

			}
		} catch (Exception e) {
			// Any failure while decoding or loading is treated as no saved user.
			user = null;
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Get whether have previous log in user information stored log in user
	 * information
	 * 
	 * @return true if have log in user information, false if no log in user
	 *         information
	 * @throws Exception
	 */
	public boolean isLogInBefore() throws Exception {
		User user = this.logLocally();
		boolean isLogInBefore = false;
		if (user != null) {
			isLogInBefore = true;
			// The user must be current before initLibrary is called, since initLibrary does
			// nothing for any other user.
			userLoggedIn(user);
			// init library
			initLibrary(user);
		}
		return isLogInBefore;
	}

	/**
	 * Get whether there are user logged in
	 * 
	 * @return true if their is user logged in, false -- no user logged in
	 */
	public boolean isLoggedIn() {
		return mCurrentUser != null;
	}

	/**
	 * Log out asynchronized, result will be reported via
	 * {@code LoginListener.onLoggedOut}
	 * 
	 * @return Current running log out thread object
	 */
	public Thread requestLogoutAsync() {
		Thread t = null;
		if (mCurrentUser == null) {
			Log.w(LOG_TAG,
					"logoutAsync() is called when there is no user logged in.");
		} else {
			// The user is captured now, so the logout applies to that user even if another logs in
			// before the thread runs.
			final User user = mCurrentUser;
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					requestlogoutSync(user);
				}
			});
			t.setName(LOGOUT_THREAD);
			t.start();
		}
		return t;
	}

	/**
	 * Log out current user
	 * 
	 * @param user
	 *            User object to log out
	 */
	protected void requestlogoutSync(User user) {
		String requestUrl = user.getServiceUrl()
				+ ServiceRequestType.LOG_OUT.getRequestPath();
		ServiceCallResponse resp = SimpleServiceCall.sendRequest(requestUrl,
				ServiceRequestType.LOG_OUT, this, new ServiceRequestData(
						user, null));
		logoutDone(user, resp.getErrorCode(), resp.getErrorString());
	}

	/**
	 * Get current logged in user id
	 * 
	 * @return id for current logged in user
	 */
	public String getCurrentUserId() {
		return mCurrentUser == null ? null : mCurrentUser.getUserId();
	}

	/**
	 * Get folder for current logged in user stored data
	 * 
	 * @return current logged in user stored data folder, null if no user logged
	 *         in
	 */
	public String getCurrentUserFolder() {
		return mCurrentUser != null ? mCurrentUser.getUserFolder() : null;
	}

	/**
	 * Finish clean up operation when user logged out
	 * 
	 * @param user
	 *            User object that logged out
	 */
	protected void userLogout(User user) {
		synchronized (mCurrentUserLock) {
			if (mCurrentUser != null) {
				mCurrentUser.clearData();
			}
			mCurrentUser = null;
			mAuthUser = null;
		}
		// Outside the lock, downloads, the library and both cookie stores (the Java one and the
		// WebView one) are cleared, so the next user starts without this session's cookies.
		ReaderApplication.getDownloadSevice().cancelDownloadAll();
		// clean up user and library
		if (user != null) {
			user.clearData();
		}
		if (mLibrary != null) {
			mLibrary.clearData();
		}
		CookieStore cs = mCookieManager.getCookieStore();
		cs.removeAll();
		android.webkit.CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * Finish preparation work when user logged in
	 * 
	 * @param user
	 *            User object that logged in
	 */
	protected void userLoggedIn(User user) {
		synchronized (mCurrentUserLock) {
			mCurrentUser = user;
		}
	}

	/**
	 * Initialize <code>AtbLibrary</code> of specified <code>User</code>
	 * asynchronously
	 * 
	 * @param user
	 *            <code>User</code>
	 */
	public void initLibraryAsync(final User user) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				initLibrary(user);
			}
		});
		t.setName(INIT_LIBRARY_THREAD);
		t.start();
	}

	/**
	 * Initialize <code>AtbLibrary</code> of specified <code>User</code>
	 * synchronously
	 * 
	 * @param user
	 *            <code>User</code>
	 */
	public void initLibrary(final User user) {
		// Ignored unless the user is the current one. The old library's data is cleared before a
		// new library replaces it.
		if (user != null && user == mCurrentUser) {
			if (mLibrary != null) {
				mLibrary.clearData();
			}
			mLibrary = new AtbLibrary(user);
			mLibrary.init();
		}
	}

	/**
	 * Get the save file path by the service type
	 *
	 * @param user
	 *            user owning the file
	 * @param serviceType
	 *            service request type
	 * @return the file name, null if the type is not saved
	 */
	public String getFilenameByType(User user, ServiceRequestType serviceType) {
		String path = null;
		if (user != null) {
			String suffix = null;
			// Book list and offline sync responses live in the user cache folder without an
			// extension; for example BOOK_AVAILABLE gives <cache folder>/storeFirst. Other saved
			// types go to the user folder with ".txt"; for example ACCEPT_EULA gives <user
			// folder>/acceptEulaResponse.txt. LOG_IN and CHECK_STATUS are not saved and give null.
			switch (serviceType) {
			case BOOK_MEDIA_ITEMS:
				suffix = MEDIA_ITEMS_JSON_RESPONSE;
				break;
			case LOG_IN:
				suffix = null;
				break;
			case CHECK_STATUS:
				suffix = null;
				break;
			case ACCEPT_EULA:
				suffix = ACCEPT_EULA_RESPONSE;
				break;
			case BOOK_LIST:
				path = FileUtil
						.constructPath(user.getUserCacheFolder(),
								BOOK_LIST_RESPONSE);
				return path;
			case OWN_BOOK_LIST:
				path = FileUtil.constructPath(user.getUserCacheFolder(),
						BOOK_LIST_OWNED_RESPONSE);
				return path;
			case BOOK_AVAILABLE:
				path = FileUtil.constructPath(user.getUserCacheFolder(),
						BOOK_LIST_AVAILABLE);
				return path;
			case BOOK_NOT_EXPIRED:
				path = FileUtil.constructPath(user.getUserCacheFolder(),
						BOOK_LIST_NOT_EXPIRED);
				return path;
			case LOG_IN_FACEBOOK:
				suffix = LOG_IN_FACEBOOK_RESPONSE;
				break;
			case ADD_FREE_BOOK:
				suffix = ADD_FREE_BOOK_RESPONSE;
				break;
			case OFFLINE_SYNC:
				path = FileUtil.constructPath(user.getUserCacheFolder(),
						OFFLINE_SYNC_RESPONSE);
				return path;
			default:
				suffix = null;
				break;
			}
			if (suffix != null) {
				// response file in the user folder
				path = FileUtil.constructPath(user.getUserFolder(), suffix
						+ ".txt");
			}
		}
		return path;
	}

	/**
	 * Get current user service URL base address
	 * 
	 * @return service URL base address, null when no user logged in
	 */
	public String getCurrentServerBase() {
		return mCurrentUser == null ? null : mCurrentUser.getServiceUrl();
	}

	@Override
	public ServiceCallResponse handleResponse(InputStream inStream,
			ServiceRequestType requestType, User user, Object passData)
			throws ServiceCallException, IOException {
		Log.d(LOG_TAG, "handle response - " + requestType.name());
		ServiceCallResponse resp = new ServiceCallResponse(user, requestType);
		boolean isEncryptLocalMediaJson = false; // default
		if (passData != null && passData instanceof MediaItemJsonRequest) {
			MediaItemJsonRequest reqData = (MediaItemJsonRequest) passData;
			isEncryptLocalMediaJson = reqData.mIsEncrypt;
		}
		ResponseMessage message = null;
		String responseStr = null;
		String targetFile = getFilenameByType(user, requestType);
		String tmpFilePath = null;
		ReaderSecurityUtil.CipherType bookListCipherType;
		// Chosen once per response, so saving and reading back the book list file always use the
		// same cipher. It is CipherType.User when the user asks for encrypted book list JSON.
		if (user != null && user.isEncryptBookListJson()) {
			bookListCipherType = ReaderSecurityUtil.CipherType.User;
		} else {
			bookListCipherType = ReaderSecurityUtil.CipherType.NoEncryption;
		}
		if (inStream != null) {
			InputStream targetStream = null;
			try {
				// Save response to file if can
				switch (requestType) {
				case ADD_FREE_BOOK:
				case ACCEPT_EULA:
				case LOG_IN_FACEBOOK:
				case OFFLINE_SYNC:
					if (AtbConfiguration.IS_SAVE_SERVICE_CALL) {
						FileUtil.saveStreamToFileByType(targetFile, inStream,
								AtbConfiguration.DEFAULT_SERVICE_BUFFER_SIZE, ReaderSecurityUtil.CipherType.NoEncryption);
						targetStream = FileUtil.openFileStreamByType(
								targetFile, ReaderSecurityUtil.CipherType.NoEncryption);
					}
					break;
				case BOOK_LIST:
				case OWN_BOOK_LIST:
				case BOOK_AVAILABLE:
				case BOOK_NOT_EXPIRED:
					String parentFolder = user.getBookListFolder();
					// First lists (BOOK_AVAILABLE, BOOK_LIST) and second lists use separate
					// temporary files, so one list of each kind can arrive without overwriting the
					// other.
					boolean isFirstList = (requestType == ServiceRequestType.BOOK_AVAILABLE || requestType == ServiceRequestType.BOOK_LIST);
					tmpFilePath = FileUtil.constructPath(parentFolder,
							isFirstList ? "first.txt" : "seconde.txt");
					// The response is first written, with its MD5 sidecar, to a temporary file in
					// the book list folder. The cached target file is replaced only in the move
					// step after parsing.
					FileUtil.saveStreamToFileByTypeWithMD5(tmpFilePath,
							inStream, AtbConfiguration.DEFAULT_SERVICE_BUFFER_SIZE, bookListCipherType, tmpFilePath
									+ ".md5");
					targetStream = FileUtil.openFileStreamByType(tmpFilePath,
							bookListCipherType);
					break;
				case BOOK_MEDIA_ITEMS:
					if (passData != null
							&& passData instanceof MediaItemJsonRequest) {
						MediaItemJsonRequest reqData = (MediaItemJsonRequest) passData;
						isEncryptLocalMediaJson = reqData.mIsEncrypt;
					}
					if (passData != null
							&& passData instanceof MediaItemJsonRequest) {
						MediaItemJsonRequest reqData = (MediaItemJsonRequest) passData;
						CipherType cipherType = isEncryptLocalMediaJson ? CipherType.User
								: CipherType.NoEncryption;
						FileUtil.saveStreamToFileByType(reqData.mMediaPath,
								inStream, AtbConfiguration.DEFAULT_SERVICE_BUFFER_SIZE, cipherType);
						targetStream = FileUtil.openFileStreamByType(
								reqData.mMediaPath, cipherType);
					}
					break;
				default:
					// do nothing
				}
				// The network stream has been drained into the file, so parsing has to continue
				// from the saved copy.
				if (targetStream != null) {
					// Has stored response to local file
					inStream = targetStream;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A BOOK_MEDIA_ITEMS call with no body counts as success with null data.
			switch (requestType) {
			case BOOK_MEDIA_ITEMS:
				resp.setData(null);
				resp.setIsSuccess(true);
				return resp;
			default:
			}
		}
		// LOG_OUT needs no body, so it is let through even with a null stream.
		if (inStream != null || requestType == ServiceRequestType.LOG_OUT) {
			try {
				switch (requestType) {
				case LOG_IN:
					// Captures the session cookies the login response left in the cookie store,
					// encrypted onto the user, before the body is parsed. persistUser later saves
					// this value as is.
					setUserCookie(user);
					message = GsonUtil.readJsonStream(inStream,
							ResponseMessage.class, "UTF-8",
							ReaderSecurityUtil.CipherType.NoEncryption);
					// Marks that a login response has been handled, so the next successful
					// CHECK_STATUS is taken by checkStatusDone as the first check of a new login
					// (persist the user, announce success) and not as a plain status refresh.
					// checkStatusDone consumes the flag once.
					isInLoginProcess = true;
					resp.setData(message.message);
					break;
				case LOG_OUT:
					break;
				case SIGNUP:
					ResponseMessageWithError messageError = GsonUtil
							.readJsonStream(inStream,
									ResponseMessageWithError.class, "UTF-8",
									ReaderSecurityUtil.CipherType.NoEncryption);
					// A body with an error field counts as a failure. Its text becomes the
					// response data, which requestRegistrationSync passes to the failure
					// listeners.
					if (messageError.error != null) {
						resp.setData(messageError.error);
						resp.setIsSuccess(false);
					} else {
						resp.setData(messageError.message);
						resp.setIsSuccess(true);
					}
					return resp;
				case STORE_SIGNUP:
					responseStr = "";
					Scanner scanner = new Scanner(inStream, "UTF-8");
					while (scanner.hasNextLine()) {
						responseStr += scanner.nextLine();
					}
					Log.d(LOG_TAG, "handleResponse() - resp = " + responseStr);
					// Success only when the joined lines equal "OK" exactly. nextLine drops line
					// breaks, so a body "OK\n" passes while "ok" or "OK\nmore" fail.
					resp.setIsSuccess(responseStr.equals("OK"));
					resp.setData(responseStr);
					return resp;
				case READ_EVENT:
					break;
				case LOG_IN_FACEBOOK:
					setUserCookie(user);
					message = GsonUtil.readJsonStream(inStream,
							ResponseMessage.class, "UTF-8",
							ReaderSecurityUtil.CipherType.NoEncryption);
					isInLoginProcess = true;
					resp.setData(message.message);
					user.setLoginMessage(message.message);
					break;
				case ACCEPT_EULA:
					message = GsonUtil.readJsonStream(inStream,
							ResponseMessage.class, "UTF-8",
							ReaderSecurityUtil.CipherType.NoEncryption);
					// assume has accepted EULA
					user.getUserMetaData().accepted_eula = true;
					resp.setData(message.message);
					// Update accept EULA status for user
					acceptUserEULA(user);
					break;
				case CHECK_STATUS:
					UserMetaData userData = GsonUtil.readJsonStream(inStream,
							UserMetaData.class, "UTF-8",
							ReaderSecurityUtil.CipherType.NoEncryption);
					Log.w(LOG_TAG,
							"handleResponse() - CHECK_STATUS , usr id = "
									+ userData.id);
					resp.setData(userData);
					// The checked metadata replaces the user's own, which checkStatusDone then
					// reads for accepted_eula.
					user.setUserMetaData(userData);
					break;
				case BOOK_LIST:
					List<OnlineBookData> libraryDataList = GsonUtil
							.readJsonStreamToList(inStream,
									OnlineBookData.class, "UTF-8",
									bookListCipherType);
					// Entries from BOOK_LIST are flagged public and those from OWN_BOOK_LIST
					// owned. The two store lists carry neither flag.
					for (OnlineBookData one : libraryDataList) {
						one.mIsPublicBook = true;
					}
					resp.setData(libraryDataList);
					break;
				case OWN_BOOK_LIST:
					libraryDataList = GsonUtil
							.readJsonStreamToList(inStream,
									OnlineBookData.class, "UTF-8",
									bookListCipherType);
					for (OnlineBookData one : libraryDataList) {
						one.mIsOwnedBook = true;
					}
					resp.setData(libraryDataList);
					break;
				case BOOK_AVAILABLE:
					libraryDataList = GsonUtil
							.readJsonStreamToList(inStream,
									OnlineBookData.class, "UTF-8",
									bookListCipherType);
					resp.setData(libraryDataList);
					break;
				case BOOK_NOT_EXPIRED:
					libraryDataList = GsonUtil
							.readJsonStreamToList(inStream,
									OnlineBookData.class, "UTF-8",
									bookListCipherType);
					resp.setData(libraryDataList);
					break;
				case BOOK_MEDIA_ITEMS:
					CipherType cipherType = isEncryptLocalMediaJson ? CipherType.User
							: CipherType.NoEncryption;
					List<BookMediaItem> items = GsonUtil
							.readJsonStreamToList(inStream,
									BookMediaItem.class, "UTF-8", cipherType);
					resp.setData(items);
					break;
				case ADD_FREE_BOOK:
					responseStr = "";
					Scanner inStr = null;
					try {
						inStr = new Scanner(inStream, "UTF-8");
						while (inStr.hasNextLine()) {
							responseStr += inStr.nextLine();
						}
					} finally {
						if (inStr != null) {
							try {
								inStr.close();
								inStr = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Compared case-insensitively, so "ok" and "OK" both pass. Any other text is
					// recorded as a service error carrying that text.
					if (!responseStr.equalsIgnoreCase("ok")) {
						resp.setServiceError(new ServiceCallException(user
								.getServiceUrl(), user.getUserId(), requestType,
								new Exception(responseStr)));
					}
					break;
				case OFFLINE_SYNC:
					// passData is the caller's list. It is cleared and refilled here because
					// sendOfflineSync reads its results from that list, not from the response
					// data.
					List<SyncOfflineResult> result = (List<SyncOfflineResult>) passData;
					result.clear();
					List<SyncOfflineResult> syncResults = GsonUtil
							.readJsonStreamToList(inStream,
									SyncOfflineResult.class, "UTF-8",
									ReaderSecurityUtil.CipherType.NoEncryption);
					if (syncResults != null) {
						result.addAll(syncResults);
					}
					Log.d(LOG_TAG, "handleResponse() - OFFLINE_SYNC, res = " + GsonUtil.getJsonStringFromObject(result));
					break;
				case VALIDATE_VERSION:
					ValidateVersionResponse respData = GsonUtil.readJsonStream(
							inStream, ValidateVersionResponse.class, "UTF-8",
							ReaderSecurityUtil.CipherType.NoEncryption);
					// A missing error_code means success. The parsed values are copied into the
					// caller's object passed as passData, which is how
					// requestValidteClientVersionSync receives them.
					respData.mIsSuccess = respData.error_code == null;
					ValidateVersionResponse data = (ValidateVersionResponse) passData;
					data.copyFrom(respData);
					break;
				default:
					// read response data as string
					responseStr = "";
					Scanner scan = null;
					try {
						scan = new Scanner(inStream, "UTF-8");
						while (scan.hasNextLine()) {
							responseStr += scan.nextLine();
						}
					} finally {
						if (scan != null) {
							try {
								scan.close();
								scan = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					Log.d(LOG_TAG, "handleResponse() - default res = "
							+ responseStr);
					message = GsonUtil.readJsonStream(inStream,
							ResponseMessage.class, "UTF-8",
							ReaderSecurityUtil.CipherType.NoEncryption);
					return resp;
				}
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
						inStream = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// move temporary file to the target file
			switch (requestType) {
			case BOOK_LIST:
			case OWN_BOOK_LIST:
			case BOOK_AVAILABLE:
			case BOOK_NOT_EXPIRED:
				// Held under the per-file lock that loadOnlineBookFromJsonFile also takes, so a
				// reader never opens the list while it is being replaced. This step is reached
				// only when parsing above did not throw, so an unparseable response leaves the
				// previous cache in place.
				ReentrantLock tmpLock = ReaderManager
						.getFileLock(targetFile);
				tmpLock.lock();
				try {
					FileUtil.moveFile(tmpFilePath, targetFile);
					String srcMD5 = tmpFilePath + ".md5";
					// targetFile is reused for the sidecar name. For example ".../storeFirst"
					// becomes ".../storeFirst.md5", the file requestBookListSync reads to detect
					// changes.
					targetFile = targetFile + ".md5";
					FileUtil.moveFile(srcMD5, targetFile);
				} finally {
					tmpLock.unlock();
				}
				break;
			default:
				// default, do not save to local file
				break;
			}
			resp.setIsSuccess(true);
			return resp;
		}
		// Reached only when no stream arrived and the type is neither LOG_OUT nor
		// BOOK_MEDIA_ITEMS. An empty response is reported as an exception.
		throw new ServiceCallException(user.getServiceUrl(), user.getUserId(),
				requestType, new Exception(ReaderManager
						.getResString(R.string.exception_service_empty_response)));
	}

	private void checkStatusDone(User user, ServiceErrorCode errorCode,
			String reason) {
		// An OK check takes one of two paths. Right after a login response it persists the user
		// and, when the EULA is accepted, completes the login. Otherwise it only refreshes the
		// stored status. Every path that does not return early reaches notifyStatusDone.
		if (errorCode == ServiceErrorCode.OK) {
			// first time log in, need persist user information to database
			if (isInLoginProcess) {
				// Cleared before persisting, so one login response triggers the first-login path
				// at most once, even if persisting throws.
				isInLoginProcess = false;
				try {
					ReaderSecurityUtil.setUser(user);
					// persist user information to SharedPreferences
					persistUser(user);
				} catch (Exception e) {
					e.printStackTrace();
					reason = e.getLocalizedMessage();
					errorCode = ServiceErrorCode.OTHERS;
				}
				if (user.getUserMetaData().accepted_eula) {
					// userLoggedIn must come first, because notifyLoginSuccess only notifies when
					// the user is already the current user. The return skips notifyStatusDone, so
					// an accepted EULA is reported through onLoginSuccess alone.
					userLoggedIn(user);
					notifyLoginSuccess(user);
					return;
				}
			} else {
				try {
					updateUserStatus(user);
				} catch (UnsupportedEncodingException e) {
					errorCode = ServiceErrorCode.UNSUPPORT_ENCODING;
					reason = e.getLocalizedMessage();
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					errorCode = ServiceErrorCode.NO_SUCH_ALGORITHM;
					reason = e.getLocalizedMessage();
					e.printStackTrace();
				}
			}
			// Also reached on a first login whose EULA is not accepted. The user becomes current,
			// and listeners get onStatusChecked with OK, so they can ask for acceptance.
			if (errorCode == ServiceErrorCode.OK) {
				userLoggedIn(user);
			}
		}
		notifyStatusDone(user, errorCode, reason);
	}

	/**
	 * Accept user EULA operation
	 * 
	 * @param user
	 *            User object
	 */
	private void acceptUserEULA(User user) {
		ReaderManager.getDBAdapter().acceptUserEULA(user);
	}

	/**
	 * Update user status to database
	 * 
	 * @param user
	 *            User object Checked
	 */
	private void updateUserStatus(User user)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		ReaderManager.getDBAdapter().updateUserStatus(user);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ErrorMessage handleError(InputStream inStream,
			ServiceRequestType requestType, User user) {
		// Returns null when there is no body or it cannot be parsed; the stream is always closed.
		ErrorMessage errMsg = null;
		if (inStream != null) {
			try {
				errMsg = GsonUtil.readJsonStream(inStream,
						ErrorMessage.class, "UTF-8",
						ReaderSecurityUtil.CipherType.NoEncryption);
				Log.e(LOG_TAG, "check Status error : " + errMsg.error);
			} catch (Exception e) {
				// unreadable error response, return what was parsed
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
						inStream = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return errMsg;
	}

	private void setUserCookie(User user) {
		CookieStore cs = mCookieManager.getCookieStore();
		URI uri = null;
		try {
			uri = new URI(user.getServiceUrl());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Cookies for the service URL are serialized to JSON and encrypted with the simple cipher.
		// The result becomes the user's cookie string, which persistUser stores. If encryption
		// fails, the user's cookie stays unchanged.
		List<HttpCookie> cookies = cs.get(uri);
		Gson gs = new Gson();
		Type collectionType = new TypeToken<Collection<HttpCookie>>() {
		}.getType();
		String cookie = gs.toJson(cookies, collectionType);
		try {
			Cipher cipher = ReaderSecurityUtil.getSimpleCipher(true);
			cookie = ReaderSecurityUtil.encryptString(cookie, cipher);
			user.setCookie(cookie);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void restoreCookiesFromString(User user, String cookie) {
		CookieStore cs = mCookieManager.getCookieStore();
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Collection<HttpCookie>>() {
		}.getType();
		List<HttpCookie> cookies = null;
		try {
			// Reverses setUserCookie: decrypt with the simple cipher, then parse the JSON list.
			cookie = ReaderSecurityUtil
					.decryptString(cookie, ReaderSecurityUtil
							.getSimpleCipher(false));
			cookies = gson.fromJson(cookie, collectionType);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With a null URI the store keeps each cookie unattached to any URI, so later lookups by
		// the service URI match it by domain.
		for (HttpCookie ck : cookies) {
			cs.add(null, ck); // currently just use null for URI.
		}
	}

	/**
	 * Return AtbLibrary object corresponding to the logged in user not logged
	 * in, return null
	 * 
	 * @return AtbLibrary object
	 */
	public AtbLibrary getUserLibrary() {
		return mCurrentUser == null ? null : mLibrary;
	}

	public String setWebviewCookie(android.webkit.CookieManager manager) {
		if (mCurrentUser != null) {
			String cookieStr = null;
			manager.setAcceptFileSchemeCookies(false);
			boolean defaultAccepted = manager.acceptCookie();
			if (!defaultAccepted) {
				manager.setAcceptCookie(true);
			}
			// The WebView store is emptied and refilled with name=value for each cookie held for
			// the service URL; attributes such as path and expiry are not copied. The result is
			// what the WebView reports for that URL, or null when nobody is logged in or the URL
			// does not parse.
			manager.removeAllCookie();
			CookieStore cs = mCookieManager.getCookieStore();
			URI uri;
			try {
				uri = new URI(mCurrentUser.getServiceUrl());
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return cookieStr;
			}
			List<HttpCookie> cookies = cs.get(uri);
			String url = new String();

			for (HttpCookie i : cookies) {
				String cook = i.getName() + "=" + i.getValue();
				manager.setCookie(mCurrentUser.getServiceUrl(), cook);
			}
			cookieStr = manager.getCookie(mCurrentUser.getServiceUrl());
			Log.d(LOG_TAG, "setWebviewCookie() - cookie set = " + (cookieStr != null));

			return cookieStr;
		}
		return null;
	}

	/**
	 * Notify login progress event to listeners
	 * 
	 * @param user
	 *            User object for log in user
	 * @param errorCode
	 *            error code for this operation
	 * @param reason
	 *            the failed reason if fail, or the response if succeed
	 */
	private void notifySendLoginDone(User user, ServiceErrorCode errorCode,
			String reason) {
		mLoginProgressListenerLock.lock();
		try {
			Iterator<WeakReference<LoginProgressListener>> iter = mLoginProgressListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LoginProgressListener> one = iter.next();
				LoginProgressListener l = one.get();
				if (l != null) {
					l.onSendLoginDone(user, errorCode, reason);
				}
			}
		} finally {
			mLoginProgressListenerLock.unlock();
		}
	}

	/**
	 * Notify registration event success to listeners
	 *
	 * @param user
	 *            User object for registered user
	 * @param message
	 *            response message
	 */
	private void notifyRegistrationDone(User user, String message) {
		mRegistratioListenerLock.lock();
		try {
			Iterator<WeakReference<RegistrationListener>> iter = mRegistrationListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<RegistrationListener> one = iter.next();
				RegistrationListener l = one.get();
				if (l != null) {
					l.onRegistrationDone(user, message);
				}
			}
		} finally {
			mRegistratioListenerLock.unlock();
		}
	}

	/**
	 * Notify registration event failed to listeners
	 *
	 * @param message
	 *            failure message, may be null
	 */
	private void notifyRegistrationFailed(String message) {
		mRegistratioListenerLock.lock();
		try {
			Iterator<WeakReference<RegistrationListener>> iter = mRegistrationListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<RegistrationListener> one = iter.next();
				RegistrationListener l = one.get();
				if (l != null) {
					l.onRegistrationFailed(message);
				}
			}
		} finally {
			mRegistratioListenerLock.unlock();
		}
	}

	/**
	 * Notify log out done event to listeners
	 * 
	 * @param user
	 *            user to log out
	 * @param errorCode
	 *            error code for this operation
	 * @param reason
	 *            the failed reason
	 */
	private void notifyLogoutDone(User user, ServiceErrorCode errorCode,
			String reason) {
		mLoginListenerLock.lock();
		try {
			Iterator<WeakReference<LoginListener>> iter = mLoginListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LoginListener> one = iter.next();
				LoginListener l = one.get();
				if (l != null) {
					l.onLoggedOut(user, errorCode, reason);
				}
			}
		} finally {
			mLoginListenerLock.unlock();
		}
	}

	/**
	 * Notify log in success event to listeners
	 * 
	 * @param user
	 *            user logged in
	 */
	private void notifyLoginSuccess(User user) {
		if (mCurrentUser == user) {
			mLoginListenerLock.lock();
			try {
				Iterator<WeakReference<LoginListener>> iter = mLoginListeners
						.iterator();
				while (iter.hasNext()) {
					WeakReference<LoginListener> one = iter.next();
					LoginListener l = one.get();
					if (l != null) {
						l.onLoginSuccess(user, user.getLoginMessage());
					}
				}
			} finally {
				mLoginListenerLock.unlock();
			}
		}
	}

	/**
	 * Request log in with Facebook ID and token
	 * 
	 * @param fbToken
	 *            Facebook token
	 * @param fbId
	 *            Facebook user ID
	 * @param fbName
	 *            Facebook user full name
	 * @param serviceUrl
	 *            service server base url, if null, {@code NetworkConstants
	 *            .SERVER_ADDRESS} will be used
	 * @param serverType
	 *            current server type
	 * @return started and running thread object used to send request
	 */
	public Thread loginWithFacebookAsync(String fbToken, String fbId,
			String fbName, String serviceUrl,
			AtbConfiguration.SERVER_TYPE serverType) {
		final String s = serviceUrl != null ? serviceUrl
				: NetworkConstants.SERVER_ADDRESS;
		final User user = new User(fbName, fbId, fbToken, s, serverType);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loginWithFBSync(user);
			}
		});
		thread.setName(LOGIN_FACEBOOK_THREAD);
		thread.start();
		return thread;
	}

	/**
	 * Log in with Facebook ID and token Will block until request sent
	 * 
	 * @param user
	 *            User object to log in
	 */
	protected void loginWithFBSync(User user) {
		Log.d(LOG_TAG, "loginWithFBSync");
		String base = user.getServiceUrl() == null ? NetworkConstants.SERVER_ADDRESS
				: user.getServiceUrl();
		String requestUrl = base
				+ ServiceRequestType.LOG_IN_FACEBOOK.getRequestPath()
				+ user.getLoginRequestParams();
		// start to send the log in service API request
		ServiceCallResponse resp = SimpleServiceCall.sendRequest(requestUrl,
				ServiceRequestType.LOG_IN_FACEBOOK, this,
				new ServiceRequestData(user, null));
		notifySendLoginDone(user, resp.getErrorCode(),
				resp.isSuccess() ? (String) resp.getData() : resp
						.getErrorString());
	}

	/**
	 * Request <code>BookMediaItem</code> of specified <code>BookStatusData
	 * <code> synchronously.<br/>
	 * will block until response accepted
	 * 
	 * @param bookStatus
	 *            <code>BookStatusData</code>
	 */
	public ServiceCallResponse requestBookMediaItemJsonSync(BookStatusData bookStatus,
			String url, List<BookMediaItem> items) throws ServiceCallException {
		ServiceCallResponse response = null;
		// A null url or book status empties items and returns null. Otherwise a user must be
		// logged in, since the current user's URL and id are read.
		if (url != null && bookStatus != null) {
			String filePath = User.getMediaJsonFileName();
			MediaItemJsonRequest data = new MediaItemJsonRequest(mCurrentUser
					.getServiceUrl(), mCurrentUser.getUserId(), bookStatus
					.getBookId(), filePath, bookStatus.isEncryptMediaListJson());
			// The URL is the book's server URL plus url. handleResponse saves the body to
			// filePath, encrypted when the book asks for it.
			response = SimpleServiceCall.sendRequest(bookStatus.getServerUrl()
					+ url, ServiceRequestType.BOOK_MEDIA_ITEMS, this,
					new ServiceRequestData(null, data));
			if (response.getErrorCode() == ServiceErrorCode.OK) {
				List<BookMediaItem> response_items = (List<BookMediaItem>) response
						.getData();
				bookStatus.setHasMediaItem(response_items == null ? false
						: !response_items.isEmpty());
				bookStatus.setLocalMediaItemsFilePath(filePath);
				try {
					ReaderManager.getDBAdapter().updateBookLocalMediaJsonPath(
							bookStatus);
				} catch (DataBaseException e) {
					e.printStackTrace();
				}
				// items is replaced with the response contents, and the response's own list is
				// emptied afterwards.
				items.clear();
				if (response_items != null) {
					items.addAll(response_items);
					response_items.clear();
				}
			}
			else {
				// Any non-OK result is thrown as the response's service error.
				throw response.getSeriveError();
			}
		} else {
			items.clear();
		}
		return response;
	}

	public List<OnlineBookData> loadOnlineBookFromJsonFile(boolean isFirst) {
		// Null when nobody is logged in. The file names are the ones set by requestBookListSync.
		return mCurrentUser == null ? null : (isFirst ? loadOnlineBookFromJsonFile(
				mCurrentUser.getFirstListName(),
				mCurrentUser.isEncryptBookListJson())
				: loadOnlineBookFromJsonFile(mCurrentUser.getSecondListName(),
						mCurrentUser.isEncryptBookListJson()));
	}

	public static List<OnlineBookData> loadOnlineBookFromJsonFile(
			String fileName, boolean isEncryptFile) {
		List<OnlineBookData> libraryDataList = null;
		CipherType cipherType = isEncryptFile ? CipherType.User
				: CipherType.NoEncryption;
		ReentrantLock fileLock = ReaderManager.getFileLock(fileName);
		fileLock.lock();
		try {
			libraryDataList = GsonUtil.readJsonFileToList(fileName,
					OnlineBookData.class, "UTF-8", cipherType);
		} finally {
			fileLock.unlock();
		}
		return libraryDataList;
	}

	public static List<BookMediaItem> loadMedisItemFromJson(String jsonPath,
			CipherType cipherType) {
		List<BookMediaItem> itemList = null;
		ReentrantLock lock = ReaderManager.getFileLock(jsonPath);
		lock.lock();
		try {
			itemList = GsonUtil.readJsonFileToList(
					jsonPath, BookMediaItem.class, "UTF-8", cipherType);
		} finally {
			lock.unlock();
			lock = null;
			// The file's lock entry is dropped after reading. loadOnlineBookFromJsonFile keeps its
			// lock because handleResponse takes the same lock when replacing book lists.
			ReaderManager.removeFileLock(jsonPath);
		}
		return itemList;
	}

	/**
	 * Load user library synchronized
	 *
	 * @return <b>true</b> when have user log in before(can keep log in), else
	 *         <b>false</b>
	 */
	public boolean loadUserLibrary() {
		Log.d(LOG_TAG, "loadUserLibrary()");
		// Only one caller loads at a time. A caller that loses the race gets true at once, without
		// waiting for the load to finish.
		if (mIsLoadingLibrary.compareAndSet(false, true)) {
			// make sure no one is logged in at present
			Log.d(LOG_TAG, "loadUserLibrary() - 1");
			if (mCurrentUser == null) {
				try {
					// try to load user from preference
					User tmpUser = loadUserFromPref();
					if (tmpUser != null) {
						// prepare for login user
						userLoggedIn(tmpUser);
						initLibrary(tmpUser);
						notifyUserLibraryLoaded(true);
						return true;
					}
					return false;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mIsLoadingLibrary.set(false);
				}
			} else {
				// Someone is already logged in, so nothing is loaded.
				mIsLoadingLibrary.set(false);
				return true;
			}
		}
		return true;
	}

	/**
	 * Notify event: user library loading finished to all
	 * <code>LibraryLoadingListener</code>s
	 */
	private void notifyUserLibraryLoaded(boolean finished) {
		Log.d(LOG_TAG, "notifyUserLibraryLoaded()");
		mLibraryLoadingListenerLock.lock();
		try {
			Iterator<WeakReference<LibraryLoadingListener>> iter = mLibraryLoadingListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LibraryLoadingListener> one = iter.next();
				LibraryLoadingListener l = one.get();
				if (l != null) {
					l.onLibraryLoaded(finished);
				}
			}
		} finally {
			mLibraryLoadingListenerLock.unlock();
		}
	}

	/**
	 * Add a <code>LibraryLoadingListener</code> to the delegate set
	 * 
	 * @param listener
	 *            <code>LibraryLoadingListener</code>
	 */
	public void addLibraryLoadingListener(LibraryLoadingListener listener) {
		mLibraryLoadingListenerLock.lock();
		try {
			WeakReference<LibraryLoadingListener> one = findLibraryLoadingListenerExist(listener);
			if (one == null) {
				mLibraryLoadingListeners
						.add(new WeakReference<LibraryLoadingListener>(listener));
			}
		} finally {
			mLibraryLoadingListenerLock.unlock();
		}
	}

	/**
	 * Remove the specified <code>LibraryLoadingListener</code> from the
	 * delegate set
	 * 
	 * @param listener
	 *            <code>LibraryLoadingListener</code>
	 */
	public void removeLibraryLoadingListener(LibraryLoadingListener listener) {
		mLibraryLoadingListenerLock.lock();
		try {
			WeakReference<LibraryLoadingListener> one = findLibraryLoadingListenerExist(listener);
			if (one != null) {
				mLibraryLoadingListeners.remove(one);
			}
		} finally {
			mLibraryLoadingListenerLock.unlock();
		}
	}

	/**
	 * Remove all <code>LibraryLoadingListener</code> from the delegate
	 * set
	 */
	public void removeAllLibraryLoadingListener() {
		mLibraryLoadingListenerLock.lock();
		try {
			mLibraryLoadingListeners.clear();
		} finally {
			mLibraryLoadingListenerLock.unlock();
		}
	}

	/**
	 * Find whether specified <code>LibraryLoadingListener</code> listener
	 * is existed
	 * 
	 * @param listener
	 *            <code>LibraryLoadingListener</code>
	 * @return existed listener reference, null if not exist
	 */
	protected WeakReference<LibraryLoadingListener> findLibraryLoadingListenerExist(
			LibraryLoadingListener listener) {
		mLibraryLoadingListenerLock.lock();
		try {
			Iterator<WeakReference<LibraryLoadingListener>> iter = mLibraryLoadingListeners
					.iterator();
			while (iter.hasNext()) {
				WeakReference<LibraryLoadingListener> one = iter.next();
				LibraryLoadingListener l = one.get();
				if (l != null && l == listener) {
					return one;
				}
			}
		} finally {
			mLibraryLoadingListenerLock.unlock();
		}
		return null;
	}

	public List<SyncOfflineResult> sendOfflineSync(User user, String bookId,
			String data) throws IOException, NoSuchAlgorithmException {
		Log.d(LOG_TAG, "sendOfflineSync()");
		List<SyncOfflineResult> result = null;
		if (user != null && user == mCurrentUser && data != null) {
			// Up to 5 attempts. A redirect retries at once on the new URL, other failures wait 1
			// s, and an exception also uses up one attempt.
			int i = NetworkConstants.MAX_RETRY;
			InputStream inStream = null;
			// The request path is a format pattern that takes bookId.
			String url = user.getServiceUrl()
					+ String.format(
							ServiceRequestType.OFFLINE_SYNC.getRequestPath(),
							bookId);
			// The MD5 of the text and its UTF-8 bytes are computed once and reused by every
			// attempt.
			String strMd5 = FileUtil.getStringMD5String(data,
					ReaderSecurityUtil.CipherType.NoEncryption);
			byte[] byData = data.getBytes("UTF-8");
			while (i > 0) {
				try {
					Log.d(LOG_TAG, "sendOfflineSync() - sending.");
					inStream = new ByteArrayInputStream(byData);
					// A fresh list is made for each attempt and filled by handleResponse through
					// passData. The returned list is the successful attempt's; it is null when
					// every attempt failed, the user is not current or data is null.
					result = new ArrayList<SyncOfflineResult>();
					ServiceCallResponse resp = SimpleServiceCall.sendRequest(
							url, inStream, strMd5,
							ServiceRequestType.OFFLINE_SYNC, this,
							new ServiceRequestData(user, result));
					if (resp.getErrorCode() == ServiceErrorCode.OK) {
						for (SyncOfflineResult one : result) {
							// Items whose status is not "success" are only logged; the call still
							// counts as done.
							if (!one.status.equalsIgnoreCase("success")) {
								Log.e(LOG_TAG,
										"sendOfflineSync() - error for sync "
												+ GsonUtil
														.getJsonStringFromObject(one));
							}
						}
						break;
					}
					i--;
					if (resp.isRedirect()) {
						url = resp.getRedirectTo();
					} else {
						try {
							Thread.sleep(NetworkConstants.DELAY_BETWEEN_RETRY);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					i--;
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						inStream = null;
					}
				}
			}
			// i reaches 0 only when no attempt succeeded
			if (i <= 0) {
				result = null;
			}
		}
		return result;
	}

	public Thread requestValidteClientVersionAsync(final String serverUrl,
			final ValidateClientVersionListener listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				requestValidteClientVersionSync(serverUrl, listener);
			}
		});
		t.setName(VALIDATE_CLIENT_VERSION_THREAD);
		t.start();
		return t;
	}

	protected void requestValidteClientVersionSync(String serverUrl,
			ValidateClientVersionListener listener) {
		Log.d(LOG_TAG, "requestValidteClientVersionSync()");
		// The path is a format pattern filled with the client access id and the app version name,
		// then appended to serverUrl.
		String requestUrl = String.format(
				ServiceRequestType.VALIDATE_VERSION.getRequestPath(),
				ReaderManager.CLIENT_ACCESS_ID, ReaderManager.getAppVersionName());
		ValidateVersionResponse resp = new ValidateVersionResponse();
		ServiceCallResponse call = SimpleServiceCall.sendRequest(serverUrl
				+ requestUrl, ServiceRequestType.VALIDATE_VERSION, this,
				new ServiceRequestData(null, resp));
		// On failure the response code and error message of the call are copied in. Either way the
		// listener is called once, on this thread, and must not be null.
		if (!call.isSuccess()) {
			resp.mRespCode = call.getResponseCode();
			resp.message = call.getSeriveError().getErrorMessage();
			resp.mIsSuccess = false;
		}
		listener.onValidateDone(resp);
	}

	public Thread sendReadEventAsync(final User user, final String contentId,
			final String data) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sendReadEventSync(user, contentId, data);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.setName(SEND_READ_EVENT_THREAD);
		t.start();
		return t;
	}

	public boolean sendReadEventSync(User user, String contentId, String data)
			throws IOException, NoSuchAlgorithmException {
		Log.d(LOG_TAG, "sendReadEventAsync()");
		boolean result = false;
		// Returns true only after an OK response, and false when the user is not current or all 5
		// attempts fail. Exceptions from sending are not caught here and end the loop, while the
		// finally block still closes the stream.
		if (user != null && user == mCurrentUser) {
			int retry = NetworkConstants.MAX_RETRY;
			InputStream inStream = null;
			String url = user.getServiceUrl()
					+ String.format(
							ServiceRequestType.READ_EVENT.getRequestPath(),
							contentId);
			// Same retry rule as sendOfflineSync.
			while (retry > 0) {
				try {
					String strMd5 = FileUtil.getStringMD5String(data,
							ReaderSecurityUtil.CipherType.NoEncryption);
					byte[] byData = data.getBytes("UTF-8");
					inStream = new ByteArrayInputStream(byData);
					ServiceCallResponse resp = SimpleServiceCall.sendRequest(
							url, inStream, strMd5,
							ServiceRequestType.READ_EVENT, this,
							new ServiceRequestData(user,null));
					inStream.close();
					inStream = null;
					if (resp.getErrorCode() == ServiceErrorCode.OK) {
						result = true;
						break;
					}
					retry--;
					if (resp.isRedirect()) {
						url = resp.getRedirectTo();
					} else {
						try {
							Thread.sleep(NetworkConstants.DELAY_BETWEEN_RETRY);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						inStream = null;
					}
				}
			}
		}
		return result;
	}

	public Thread requestAddFreeBookAsync(final User user, final String bookId) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				requestAddFreeBookSync(user, bookId);
			}
		});
		t.setName(ADD_FREE_BOOK_THREAD);
		t.start();
		return t;
	}

	/**
	 * Asks the server to put a free book on the user's shelf, signed in by the auth token cookie.
	 * On success the purchased list is loaded again, so the book shows as owned.
	 * 
	 * @return true when the server answered "ok"
	 */
	public boolean requestAddFreeBookSync(User user, String bookId) {
		Log.d(LOG_TAG, "requestAddFreeBookSync() - book id = " + bookId);
		if (user == null || user != mCurrentUser) {
			return false;
		}
		String authToken = getCookieString(user);
		if (authToken == null) {
			return false;
		}
		String requestUrl;
		try {
			requestUrl = user.getServiceUrl() + String.format(ServiceRequestType.ADD_FREE_BOOK.getRequestPath(),
					URLEncoder.encode(bookId, "UTF-8"), URLEncoder.encode(user.getUserLoginName(), "UTF-8"),
					URLEncoder.encode(authToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		ServiceCallResponse resp = SimpleServiceCall.sendRequest(requestUrl,
				ServiceRequestType.ADD_FREE_BOOK, this, new ServiceRequestData(user, null));
		boolean added = resp.getErrorCode() == ServiceErrorCode.OK;
		if (added && mLibrary != null) {
			mLibrary.loadOnlineBookList(BookListType.ATB_NOT_EXPIRED, false);
		}
		return added;
	}

	public String getCookieString(User user) {
		CookieStore cs = mCookieManager.getCookieStore();
		URI uri = null;
		if (user != null) {
			try {
				uri = new URI(user.getServiceUrl());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			List<HttpCookie> cookies = cs.get(uri);
			String cookieStr = null;
			// Only the auth_token cookie's value is returned. The result is null when the user is
			// null or no such cookie exists.
			Iterator<HttpCookie> interator = cookies.iterator();
			while (interator.hasNext()) {
				HttpCookie one = interator.next();
				if (one.getName().equals(COOKIE_AUTH)) {
					cookieStr = one.getValue();
					break;
				}
			}
			if (cookieStr == null) {
				Log.e(LOG_TAG, "requestAddFreeBookSync() failed, cookie is null.");
				return null;
			}
			return cookieStr;
		}
		return null;
	}

    /**
     * Get current WebAuthUser object that user try to log in
     *
     * @return WebAuthUser object, or null
     */
    public WebAuthUser getWebAuthUser() {
        return mAuthUser;
    }

    /**
     * Set new webauth user
     *
     * @param newWebAuthUser WebAuthUser object that try to log in
     */
    public void setWebAuthUser(WebAuthUser newWebAuthUser) {
        mAuthUser = newWebAuthUser;
    }
}
