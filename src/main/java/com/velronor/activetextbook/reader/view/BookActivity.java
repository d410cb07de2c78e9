/*
 * Runs the book reader screen. It takes its reading mode from the saved state or the launch
 * intent, sets up the layout's IBookWebView with a JavaScript bridge, and then does one of two
 * things: online it loads a remote URL; offline it builds a BookResourceResolver and
 * BookRequestHandler on a worker thread, starts the shared BookServerManager and loads the book's
 * local HTML loader. Page and bookmark positions reported through the bridge go to a background
 * ReadEventHandler, which writes them to AtbLibrary and the OfflineSyncManager. On pause or exit
 * the server is stopped and offline changes are synced. When the server is busy, the stop is
 * retried from onHandlerFinishWorking, coordinated by the mIsExiting and mIsSyncAnno flags.
 */
package com.velronor.activetextbook.reader.view;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderApplication;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeOfflineInterface;
import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeOnlineInterface;
import com.velronor.activetextbook.reader.interfaces.IBookWebView;
import com.velronor.activetextbook.reader.interfaces.listeners.BookRemoveBookListener;
import com.velronor.activetextbook.reader.interfaces.listeners.BookWebviewListener;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.interfaces.listeners.WebHandlerFinishWorkingListener;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.library.DataBaseException;
import com.velronor.activetextbook.reader.model.AtbOfflineJSBridge;
import com.velronor.activetextbook.reader.model.AtbOfflineXWalkJSBridge;
import com.velronor.activetextbook.reader.model.AtbOnlineJSBridge;
import com.velronor.activetextbook.reader.model.AtbOnlineXWalkJSBridge;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.OnlineBookData;
import com.velronor.activetextbook.reader.model.library.ReadBookData;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.servers.BookRequestHandler;
import com.velronor.activetextbook.reader.network.servers.BookServerManager;
import com.velronor.activetextbook.reader.resource.BookResourceResolver;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.resource.util.OfflineSyncManager;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.dialog.WebViewJSAlert;
import com.velronor.activetextbook.reader.view.library.dialogs.WarningDialog;
import com.velronor.activetextbook.reader.view.login.SimpleTwoButtonDialog;
import com.velronor.activetextbook.reader.view.views.BookCrossWalkView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

/**
 * Implements both the offline and the online bridge interfaces, so whichever bridge object is
 * attached calls back into this one instance. Web view events, book removal, dialog buttons and
 * server idle notices are also routed here.
 */
public class BookActivity extends BaseActivity implements AtbJSBridgeOfflineInterface, AtbJSBridgeOnlineInterface,
        BookWebviewListener, BookRemoveBookListener, TwoButtonDialogListener, WebHandlerFinishWorkingListener {
    private static final String LOG_TAG = BookActivity.class.getSimpleName();
    private static final String READ_INIT_LOCAL_THREAD = "ReadingInitLocal";

    /**
     * Message codes for ReadEventHandler: PDF_VIEW_PAGE carries the page number in arg1,
     * EPUB_VIEW_BOOKMARK carries the bookmark string in obj.
     */
    public static final int PDF_VIEW_PAGE = 11;
    public static final int EPUB_VIEW_BOOKMARK = 12;

    private IBookWebView mWebView = null;
    private BookResourceResolver mResResolver = null;
    private BookRequestHandler mBookRequestHandler = null;
    private OfflineSyncManager mOfflineSyncManager = null;
    private FrameLayout mBookFrame = null;

    /**
     * The initial true is always replaced in onCreate, where both the saved state and the intent
     * fall back to false.
     */
    private boolean mIsOnlineReading = true;
    private String mUrl = null;
    /**
     * When true, the book is read straight from the mUrl folder with no library record, and the
     * position setters return without storing anything.
     */
    private boolean mLocalTest = false;
    private boolean mIsEupb = false;
    /**
     * Page numbers start at 1; a negative stored value is replaced by 1 in onCreate.
     */
    private int mLastViewedPage = 1;
    private String mLastViewedEpubBookMark = null;
    private String mBookId = null;
    private ReaderSecurityUtil.CipherType mCipherType = ReaderSecurityUtil.CipherType.NoEncryption;
    private ReadBookData mBookData = null;
    /**
     * Set by exitReading's delayed runnable and cleared in onResume; onHandlerFinishWorking
     * finishes the activity after a deferred stop only while this is set.
     */
    private final AtomicBoolean mIsExiting = new AtomicBoolean(false);
    /**
     * Marks a server stop and sync that is still pending. onPause sets it with compareAndSet so
     * only one stop is started, stopServerAndSyncWithServer clears it once the server really
     * stops, and onResume clears it to cancel a deferred stop.
     */
    private final AtomicBoolean mIsSyncAnno = new AtomicBoolean(false);
    private String mServerUrl;
    private String mUserId;

    /**
     * Volatile because these are rebuilt on the main thread in each onResume and read by the
     * position setters, which the JavaScript bridge can call from another thread.
     */
    private volatile Looper mReadEventLooper;
    private volatile ReadEventHandler mReadEventHandler;

    /**
     * Milliseconds the progress spinner is shown before the exit sequence starts.
     */
    private static final int DELAY_EXIT = 3000;
    /**
     * Created while the activity is constructed, so it is bound to the main looper and its
     * runnables run on the UI thread.
     */
    Handler mHideHandler = new Handler();

    /**
     * Milliseconds onHandlerFinishWorking waits before retrying the server stop.
     */
    private static final int DELAY_STOP_HANDLER_SERVER = 300;

    /**
     * Bound to the ReadEventThread looper, so database writes for reading positions stay off the
     * UI thread. Codes other than the two position codes are ignored.
     */
    private class ReadEventHandler extends Handler {
        public ReadEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "handleMessage() - msg.what = " + msg.what);
            switch (msg.what) {
                case PDF_VIEW_PAGE:
                    handlePdfLastPage(msg.arg1);
                    break;
                case EPUB_VIEW_BOOKMARK:
                    String bookMark = (String) msg.obj;
                    handleEpubBookMark(bookMark);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Restored state takes precedence over the intent; the keys match those written in
        // onSaveInstanceState. mBookData is not saved, so it is reloaded from the library further
        // down.
        if (savedInstanceState != null) {
            mLocalTest = savedInstanceState.getBoolean("is_local_book", false);
            mIsOnlineReading = savedInstanceState.getBoolean("is_online_reading", false);
            mUrl = savedInstanceState.getString("online_url");
            mBookId = savedInstanceState.getString("book_id");
            // The cipher type is stored as an enum ordinal and parsed back, defaulting to
            // NoEncryption.
            mCipherType = ReaderSecurityUtil.CipherType.parse(savedInstanceState.getInt("book_encrypt_type",
                    ReaderSecurityUtil.CipherType.NoEncryption.ordinal()));
        } else {
            final Intent intent = getIntent();

            mLocalTest = intent.getBooleanExtra("is_local_book", false);
            mIsOnlineReading = intent.getBooleanExtra("is_online_reading", false);
            mUrl = intent.getStringExtra("online_url");
            mBookId = intent.getStringExtra("book_id");

            mCipherType = ReaderSecurityUtil.CipherType
                    .parse(intent.getIntExtra("book_encrypt_type", ReaderSecurityUtil.CipherType.NoEncryption.ordinal()));
        }

        // Local test books have no library entry, so only library books listen for removal.
        if (mLocalTest == false && AtbUserManager.getInstance().isLoggedIn()) {
            final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
            if (library != null) {
                library.addBookRemoveListener(this);
            }
        }

        // The EGE special view type overrides the choice between the XWalk layout and the plain
        // layout.
        int layoutResId;
        if (AtbConfiguration.IS_READING_USE_XWALK) {
            layoutResId = R.layout.book_activity_xwalk;
        } else {
            layoutResId = R.layout.book_activity;
        }

        switch (AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
            case EGE:
                layoutResId = R.layout.book_activity_ege;
                break;
        }

        setContentView(layoutResId);

        // The view with id webview must implement IBookWebView; init gets the online flag before
        // any bridge is attached.
        mWebView = (IBookWebView) findViewById(R.id.webview);
        mWebView.init(mIsOnlineReading);

        mBookFrame = (FrameLayout) findViewById(R.id.book_frame);
        // Remote debugging is enabled only in debug builds; the WebView switch needs SDK 19 or
        // later.
        if (ReaderManager.getInstance().isDebugBuild()) {
            if (mWebView instanceof WebView) {
                if (Build.VERSION.SDK_INT >= 19) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            } else if (mWebView instanceof XWalkView) {
                XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);
            }
        }

        // Three paths follow. Online reading copies the user's cookies and loads mUrl directly. A
        // local test builds a sync manager with no user, using mUrl as the book root. Otherwise
        // the book is loaded from the user's library.
        if (mIsOnlineReading) {
            AtbUserManager.getInstance().setWebviewCookie(CookieManager.getInstance());
            if (mWebView instanceof WebView) {
                mWebView.addViewJavascriptInterface(new AtbOnlineJSBridge(this), "androidJSBridge");
            } else {
                mWebView.addViewJavascriptInterface(new AtbOnlineXWalkJSBridge(this), "androidJSBridge");
            }
            mWebView.loadBookUrl(mUrl);

        } else if (mLocalTest == true) {
            mOfflineSyncManager = new OfflineSyncManager(null, mBookId, mUrl, false, mLocalTest, false);
            initLocalAsync();

        } else if (mBookId == null) {
            // Without a book id there is no library record to load, so the screen closes.
            Log.w(LOG_TAG, "onCreate() - bookId == -1, finish.");
            finish();

        } else {
            final User user = AtbUserManager.getInstance().getCurrentUser();
            if (user == null) {
                Log.w(LOG_TAG, "onCreate() - user == null, finish.");
                finish();
            } else {
                mServerUrl = user.getServiceUrl();
                mUserId = user.getUserId();
                try {
                    // If this load fails the activity finishes and returns at once; every later
                    // use of mBookData depends on it having succeeded here.
                    mBookData = AtbLibrary.LoadReadBookData(mServerUrl, mUserId, mBookId);
                } catch (final Exception e1) {
                    Log.d(LOG_TAG, "onLoadingLibraryDone() - DB exception - could not load book data for id = "
                            + mBookId);
                    e1.printStackTrace();

                    finish();
                    return;
                }

                // The document type decides whether the position is kept as an EPUB bookmark
                // string or as a PDF page number.
                mIsEupb = OnlineBookData.isEpub(mBookData.mDocType);

                mOfflineSyncManager = new OfflineSyncManager(user, mBookId, mBookData.mRootPath,
                        mBookData.mIsEncrypted, mLocalTest, mIsEupb);

                try {
                    if (mIsEupb) {
                        mLastViewedEpubBookMark = AtbLibrary.getLastViewBookmark(mServerUrl, mUserId, mBookId);
                    } else {
                        mLastViewedPage = AtbLibrary.getLastViewPage(mServerUrl, mUserId, mBookId);

                        // A negative result means no page has been stored. It is reset to 1 and
                        // written back directly, because mReadEventHandler does not exist until
                        // onResume.
                        if (mLastViewedPage < 0) {
                            mLastViewedPage = 1;
                            handlePdfLastPage(mLastViewedPage);
                        }
                    }

                } catch (final Exception e) {
                    Log.d(LOG_TAG, "onLoadingLibraryDone() - DB exception - could not load last view page.");
                    e.printStackTrace();

                    // On a database error reading restarts at the beginning: no bookmark for EPUB,
                    // page 1 for PDF.
                    if (mIsEupb) {
                        mLastViewedEpubBookMark = null;
                    } else {
                        mLastViewedPage = 1;
                    }
                }

                // Sync anno/bookmark/
                syncWithServerAsync();

                // If the library is already loaded, setup continues at once. Otherwise it is left
                // to the onLoadingLibraryDone callback, except after a restore, where loadingData
                // runs directly.
                if (mHasLibrary.get() == true) {
                    onLoadingLibraryDone(true);
                } else if (savedInstanceState != null) {
                    // Restored instance: load data right away instead of
                    // waiting for the library callback.
                    loadingData();
                }
            }
        }

    }

    @Override
    protected void onLoadingLibraryDone(final boolean success) {
        Log.d(LOG_TAG, "onLoadingLibraryDone()");

        super.onLoadingLibraryDone(success);
        if (success) {
            final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
            Log.d(LOG_TAG, "onLoadingLibraryDone() - login = " + AtbUserManager.getInstance().isLoggedIn());
            if (library == null) {
                finish();
                return;
            }

            // From here mUrl is the book's root folder, so media and attachment paths resolve
            // against it and the isInsideFolder checks use it as their base.
            mUrl = mBookData.mRootPath;

            // Check if media files have been downloaded.
            final BookStatus bookStatus = mBookData.mBookStatus;

            // Dialog choice for a book that is not DONE. With a connection, NOT_START, PAUSED or
            // FAILED gets dialog 123, whose positive button retries the download in
            // onPositiveBtnClick; any other status gets dialog 125. With no connection, dialog 124
            // is shown whatever the status.
            if (bookStatus != BookStatus.DONE) {
                if (mHasConnection.get() == true) {
                    switch (bookStatus) {
                        case NOT_START:
                        case PAUSED:
                        case FAILED:
                            final SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(null, 123, true,
                                    true, R.string.reading_book_bookmedias_not_download_start_title,
                                    R.string.reading_book_bookmedias_not_download_start_msg,
                                    BaseDialog.DialogIconType.WARNING);
                            addToStackAndShowDialog(dialog, "start_download_medias");
                            break;

                        default:
                            final SimpleTwoButtonDialog dialog2 = SimpleTwoButtonDialog.newInstance(null, 125, true,
                                    false, R.string.reading_book_bookmedias_not_download_title,
                                    R.string.reading_book_bookmedias_not_download_msg, BaseDialog.DialogIconType.WARNING);
                            addToStackAndShowDialog(dialog2, "start_download_medias");
                            break;
                    }
                } else {
                    final SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(null, 124, false, true,
                            R.string.reading_book_bookmedias_not_download_no_connection_title,
                            R.string.reading_book_bookmedias_not_download_no_connection_msg,
                            BaseDialog.DialogIconType.WARNING);
                    addToStackAndShowDialog(dialog, "missing_medias_no_connection");
                }
            }

            library.addBookRemoveListener(this);

            library.startCheckPurchaseTimer();
            initLocalAsync();

            AtbUserManager.getInstance().getUserLibrary().startCheckPurchaseTimer();
        }
    }

    /**
     * Resolver setup and the server start run on a named worker thread; only the bridge setup and
     * page load are posted back to the UI thread. Any exception is printed and nothing is loaded.
     */
    private void initLocalAsync() {
        Log.d(LOG_TAG, "initLocalAsync()");

        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "initLocalAsync() - run() ");

                try {
                    // init resource resolver.
                    mResResolver = new BookResourceResolver();
                    // A local test resolves from the mUrl folder, a library book from its stored
                    // root path.
                    if (mLocalTest == true) {
                        mResResolver.init(BookActivity.this, mUrl, mCipherType);
                    } else {
                        mResResolver.init(BookActivity.this, mBookData.mRootPath, mCipherType);
                    }

                    mBookRequestHandler = new BookRequestHandler(mResResolver, mOfflineSyncManager);

                    // Start the server.
                    final BookServerManager serverManager = BookServerManager.getInstance();
                    serverManager.startServer(mBookRequestHandler);
                    final String htmlFile = FileUtil.constructPath(mResResolver.getBookDataFolder(),
                            mResResolver.getBookMetaData().getHtmlLoaderPath());
                    final String htmlUrl = "file://" + htmlFile;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The web view is null if onDestroy ran before this worker finished.
                            if (mWebView != null) {
                                // The bridge class follows the view class: a BookCrossWalkView
                                // gets the XWalk offline bridge, any other view the plain offline
                                // bridge.
                                if (mWebView instanceof BookCrossWalkView) {
                                    mWebView.addViewJavascriptInterface(new AtbOfflineXWalkJSBridge(BookActivity.this),
                                            "androidJSBridge");
                                } else {
                                    mWebView.addViewJavascriptInterface(new AtbOfflineJSBridge(BookActivity.this),
                                            "androidJSBridge");
                                }
                                mWebView.loadBookUrl(htmlUrl);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.setName(READ_INIT_LOCAL_THREAD);
        t.start();
    }

    @Override
    protected void onResume() {
        mIsSyncAnno.set(false);
        Log.d(LOG_TAG, "onResume()");
        super.onResume();

        mIsExiting.set(false);

        if (mIsOnlineReading) {
            CookieSyncManager.getInstance().startSync();

            final NetWorkMonitor netMonitor = NetWorkMonitor.getInstance();
            netMonitor.addListener(this);
            setConnectivity(netMonitor.hasConnetion());
        } else {
            // Offline mode restarts the book server and creates a new ReadEventThread on every
            // resume, because onPause quits the previous looper.
            BookServerManager.getInstance().startServer(mBookRequestHandler);

            final HandlerThread thread = new HandlerThread("ReadEventThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            // Registers for the server's idle notice, which drives a deferred stop in
            // onHandlerFinishWorking.
            BookServerManager.getInstance().addHandlerWorkListener(BookActivity.this);
            mReadEventLooper = thread.getLooper();
            mReadEventHandler = new ReadEventHandler(mReadEventLooper);

            final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
            if (library != null) {
                library.startCheckPurchaseTimer();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause()");
        super.onPause();

        if (mIsOnlineReading == true) {
            CookieSyncManager.getInstance().stopSync();

            final NetWorkMonitor netMonitor = NetWorkMonitor.getInstance();
            netMonitor.removeListener(this);
            setConnectivity(netMonitor.hasConnetion());

        } else {
            mReadEventLooper.quit();
            // During an exit, exitReading's runnable performs the stop itself, so pause skips it.
            if (!mIsExiting.get()) {
                if (mIsSyncAnno.compareAndSet(false, true)) {
                    stopServerAndSyncWithServer();
                }
            }

            if (AtbUserManager.getInstance().isLoggedIn()) {
                final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
                if (library != null) {
                    library.stopCheckPurchaseTimer();
                    library.removeBookRemoveListener(this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        super.onDestroy();

        mWebView.stopViewLoading();
        mWebView.destroyViewDrawingCache();

        mBookFrame.removeAllViews();
        mBookFrame = null;

        mWebView.viewDestroy();
        mWebView = null;

        if (mResResolver != null) {
            mResResolver.clear();
            mResResolver = null;
        }

        mOfflineSyncManager = null;

        BookServerManager.getInstance().addHandlerWorkListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("is_local_book", mLocalTest);
        outState.putBoolean("is_online_reading", mIsOnlineReading);
        outState.putString("online_url", mUrl);
        outState.putString("book_id", mBookId);
        outState.putInt("book_encrypt_type", mCipherType.ordinal());

        super.onSaveInstanceState(outState);

        Log.d(LOG_TAG, "onSaveInstanceState()");
    }

    @Override
    public void onBackPressed() {
        if (mWebView.pageCanGoBack()) {
            mWebView.pageGoBack();
        } else {
            exitReading();
        }
    }

    private void playMediaFile(final String url, final String mineType, final boolean isOnline,
            final boolean isAbsolute) {
        // Offline, the existence check itself shows the not-downloaded dialog and returns false,
        // so nothing further happens.
        if (mIsOnlineReading || isMediaFileExistAndOpenWarning(url, isAbsolute)) {
            Uri uri = null;

            if (isOnline) {
                Uri pageuri = Uri.parse(mUrl);

                final String newUrl;
                if (isAbsolute) {
                    newUrl = url;
                } else {
                    newUrl = pageuri.getScheme() + "://" + pageuri.getHost() + url;
                }

                pageuri = Uri.parse(newUrl);
                uri = pageuri;

            } else {
                final String mediaPath;

                if (isAbsolute) {
                    mediaPath = url;
                } else {
                    mediaPath = FileUtil.constructPath(mUrl, url);
                }

                final File mediaFile = new File(mediaPath);
                // The canonical-path check stops relative paths containing .. from reaching files
                // outside the book folder.
                if (isAbsolute || isInsideFolder(mUrl, mediaFile)) {
                    uri = Uri.fromFile(mediaFile);
                } else {
                    Log.w(LOG_TAG, "playMediaFile() - media path is outside of the book folder: " + url);
                }
            }

            if (uri != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mineType);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onReadingClose() {
        Log.d(LOG_TAG, "onReadingClose()");
        exitReading();
    }

    @Override
    public void onPageStartLoad() {
        Log.d(LOG_TAG, "onPageStartLoad()");
    }

    @Override
    public void onPageFinishLoad() {
        Log.d(LOG_TAG, "onPageFinishLoad()");

        if (mIsOnlineReading) {
            final NetWorkMonitor netMonitor = NetWorkMonitor.getInstance();
            netMonitor.addListener(this);
            setConnectivity(netMonitor.hasConnetion());
        }

    }

    @Override
    public void onDialogDismiss(final BaseDialog dialog) {
        // Dismissing the book-removed dialog from onRemoveBook closes the reader; any other dialog
        // is just popped.
        final String tag = dialog.getTag();
        if (tag != null && tag.equals("book-removed")) {
            onReadingClose();
        } else {
            closeTopDialogFragment(dialog);
        }
    }

    @Override
    public void onLostConnection() {
        super.onLostConnection();
        setConnectivity(false);
    }

    @Override
    public void onConnected() {
        super.onConnected();
        setConnectivity(true);
    }

    /**
     * Acts only offline and only while a view exists. It sets a JavaScript global to 1 or 0
     * through a javascript: URL, posted to the UI thread because network callbacks can arrive on
     * other threads.
     */
    private void setConnectivity(final boolean hasConnection) {
        if (mWebView != null && mIsOnlineReading == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String script = "javascript:window.hasNetworkConnectivity = " + (hasConnection ? "1;" : "0;");
                    mWebView.loadBookUrl(script);
                }
            });
        }
    }

    @Override
    public void onExternalPage(String url) {

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);

    }

    @Override
    public void onMissingMediaItem(String mediaItem) {

        // Both variants use dialog id 126 and differ only in text and tag.
        if (mHasConnection.get() == true) {
            final SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(null, 126, false, true,
                    R.string.reading_book_mediaitem_not_download_title, R.string.reading_book_mediaitem_not_download_msg,
                    BaseDialog.DialogIconType.WARNING);
            addToStackAndShowDialog(dialog, "media_item_missed");
        } else {
            final SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(null, 126, false, true,
                    R.string.reading_book_mediaitem_not_download_no_connection_title,
                    R.string.reading_book_mediaitem_not_download_no_connection_msg, BaseDialog.DialogIconType.WARNING);
            addToStackAndShowDialog(dialog, "media_item_missed_no_connection");
        }
    }

    @Override
    public void onOpenAttachmentUri(Uri uri) {
        // The URI path is mapped to a local file by the resolver; attachments are opened only in
        // offline mode.
        String newUrl = mResResolver.getMediaFullPath(uri.getPath());
        if (newUrl != null && !mIsOnlineReading) {
            openOfflineAttachment(newUrl);
        }
    }

    @Override
    public void onWebViewJSAlert(String message, String title, JsResult jsResult) {
        final WebViewJSAlert dialog = WebViewJSAlert.newInstance(title, message);
        dialog.setJSResult(jsResult);
        addToStackAndShowDialog(dialog, "javascript_alert");
    }

    @Override
    public InputStream onLoadResourceStream(final String url) {
        InputStream stream = null;

        Log.d(LOG_TAG, "getResourceInputStream() - url = " + url);

        // An exit URL starts the exit sequence but still returns null.
        if (url.endsWith("/exit")) {
            onReadingClose();
            Log.d(LOG_TAG, "getResourceInputStream() - eixt.");

        } else if (url.endsWith("/set_impression") || url.endsWith("/record_read_event")) {
            Log.d(LOG_TAG, "getResourceInputStream() - skip get resource.");
        } else if (url.startsWith("http://127.0.0.1:12345")) {
            // Local server requests are left to the web view.
        } else if (mResResolver != null && (url.startsWith("file://") || url.startsWith("atb://"))) {
            final Uri newUri = Uri.parse(url);

            final String path = newUri.getPath()
                    + (newUri.getQuery() != null ? ("?" + newUri.getQuery())
                            : (newUri.getFragment() != null ? ("#" + newUri.getFragment()) : ""));
            if (path.startsWith("/media_items/")) {
                stream = mResResolver.getMediaItemStream(path, false);
            } else {
                stream = mResResolver.getResourceStream(path);
            }
        } else {
            Log.d(LOG_TAG, "getResourceInputStream() - no need to get resource stream.");
        }

        return stream;
    }

    @Override
    public void openOfflineAttachment(String url) {

        // Null or empty URLs are rejected before any file is built.
        if (url == null || url.isEmpty()) {
            Log.w(LOG_TAG, "onOpenAttachment() - could not open empty url.");
            return;
        }

        if (mIsOnlineReading || isMediaFileExistAndOpenWarning(url, false)) {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // The attachment path is url appended directly to mUrl; the result must stay inside
            // the mUrl folder before it is opened.
            final File file = new File(FileUtil.constructPath(mUrl + url));
            if (!isInsideFolder(mUrl, file)) {
                Log.w(LOG_TAG, "onOpenAttachment() - attachment path is outside of the book folder: " + url);
                return;
            }
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension is the text after the last dot, or the whole name when there is no
            // dot; an extension unknown to MimeTypeMap gives the unknown-type warning.
            final String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
            final String type = mime.getMimeTypeFromExtension(ext);

            if (type == null) {
                final WarningDialog warnDialog = WarningDialog.newInstance(
                        getString(R.string.reading_book_unknown_file_type_title),
                        String.format(getString(R.string.reading_book_unknown_file_type_msg_format), ext));
                addToStackAndShowDialog(warnDialog, "unknown_file_type");

            } else if (mIsOnlineReading == false) {
                intent.setDataAndType(Uri.fromFile(file), type);

                // Checking for a matching activity first turns the case of no installed viewer
                // into a warning dialog instead of an ActivityNotFoundException from
                // startActivity.
                final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                final boolean isAvailable = list.size() > 0;
                if (isAvailable) {
                    startActivity(intent);

                } else {
                    final WarningDialog warnDialog = WarningDialog.newInstance(
                            getString(R.string.reading_book_no_app_title),
                            String.format(getString(R.string.reading_book_no_app_msg_format), ext));
                    addToStackAndShowDialog(warnDialog, "no_app_to_open");
                }
            }
        }
    }

    @Override
    public void onRemoveBook(User user, final String bookId) {
        // isDestroyed exists only from SDK 17, so older devices skip that part of the test. Only
        // removal of the book currently open shows the non-cancelable dialog tagged book-removed.
        if ((Build.VERSION.SDK_INT < 17 || isDestroyed() == false) && isFinishing() == false
                && mBookData != null && bookId != null && bookId.equals(mBookData.mBookId)) {
            final WarningDialog warnDialog = WarningDialog.newInstance(
                    getString(R.string.reading_book_remove_dialog_title),
                    String.format(getString(R.string.reading_book_remove_msg_format), mBookData.mBookName));
            warnDialog.setCancelable(false);
            warnDialog.show(getSupportFragmentManager(), "book-removed");
        }
    }

    /**
     * Both paths are made canonical so .. segments and links are resolved before comparing. The
     * base gets a trailing separator, so /books/a does not claim /books/ab/x while /books/a/x
     * matches. A null base or an IOException gives false.
     */
    private static boolean isInsideFolder(final String baseFolder, final File file) {
        if (baseFolder == null) {
            return false;
        }
        try {
            final String base = new File(baseFolder).getCanonicalPath();
            final String target = file.getCanonicalPath();
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Relative URLs are resolved against the resolver's root folder, not mUrl. A missing file, or
     * a resolver that is not ready yet, counts as absent and shows the not-downloaded warning
     * dialog.
     */
    private boolean isMediaFileExistAndOpenWarning(final String url, final boolean isAbsolute) {
        boolean isExist = false;

        if (mResResolver != null) {
            final String filePath;

            if (isAbsolute) {
                filePath = url;
            } else {
                filePath = FileUtil.constructPath(mResResolver.getRootFolder(), url);
            }

            if (FileUtil.fileExists(filePath)) {
                isExist = true;
            }
        }

        if (isExist == false) {
            final WarningDialog dialog = WarningDialog.newInstance(0, R.string.reading_book_media_not_download_msg);
            addToStackAndShowDialog(dialog, "not_download_yet");
        }

        return isExist;
    }

    @Override
    public void playOfflineVideoFile(String url) {
        Log.d(LOG_TAG, "playVideoFile() - url: " + url);

        if (url != null)
            try {
                if (url.contains("/media_items/$ATB")) {
                    final String videoPath = mResResolver.getMediaFullPath(url.replace("atb://", ""));
                    Log.d(LOG_TAG, "playVideoFile() - resolved atb video path: " + videoPath);
                    playMediaFile(videoPath, "video/*", false, true);
                } else {
                    playMediaFile(url, "video/*", false, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void playOfflineAudioFile(String url) {
        Log.d(LOG_TAG, "playAudioFile() - url:" + url);

        if (url != null)
            try {
                playMediaFile(url, "audio/*", false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Shows the spinner and then continues on the main looper after DELAY_EXIT ms. Both flags are set
     * before the stop, so a stop deferred by a busy server still ends in finish() from
     * onHandlerFinishWorking.
     */
    @Override
    public void exitReading() {
        Log.d(LOG_TAG, "exitReading()");
        showProgressSpinner();

        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity finishes here only if the server stopped at once; otherwise the
                // flags set above make onHandlerFinishWorking finish it later.
                mIsExiting.set(true);
                mIsSyncAnno.set(true);
                if (stopServerAndSyncWithServer()) {
                    finish();
                }
            }
        }, DELAY_EXIT);
    }

    @Override
    public int getLastViewedPage() {
        Log.d(LOG_TAG, "getLastViewedPage() - last page = " + mLastViewedPage);
        return mLastViewedPage;
    }

    /**
     * Local test and online reading do not persist positions. Otherwise the page is kept in memory
     * and its storage is handed to the ReadEventHandler created in onResume.
     */
    @Override
    public void setLastViewedPage(int pageNum) {
        Log.d(LOG_TAG, "setLastViewedPage() - page number = " + pageNum);
        if (mLocalTest || mIsOnlineReading) {
            return;
        }

        mLastViewedPage = pageNum;
        final Message msg = new Message();
        msg.what = PDF_VIEW_PAGE;
        msg.arg1 = mLastViewedPage;
        mReadEventHandler.sendMessage(msg);
    }

    @Override
    public String getLastViewedEpubBookmark() {
        Log.d(LOG_TAG, "getLastViewedEpubBookmarke() - last bookMark = " + mLastViewedEpubBookMark);
        return mLastViewedEpubBookMark;
    }

    /**
     * Same rules as setLastViewedPage, for the EPUB bookmark string.
     */
    @Override
    public void setLastViewedEpubBookmark(String bookMark) {
        Log.d(LOG_TAG, "setLastViewedEpubBookmarke() - last bookMark = " + bookMark);
        if (mLocalTest || mIsOnlineReading) {
            return;
        }

        mLastViewedEpubBookMark = bookMark;
        final Message msg = new Message();
        msg.what = EPUB_VIEW_BOOKMARK;
        msg.obj = mLastViewedEpubBookMark;
        mReadEventHandler.sendMessage(msg);
    }

    /**
     * A database failure is only logged; the bookmark is still queued in the sync manager for the
     * server.
     */
    private void handleEpubBookMark(String lastBookMark) {
        try {
            AtbLibrary.setLastViewBookmark(lastBookMark, mServerUrl, mUserId, mBookId);
        } catch (final DataBaseException e) {
            Log.d(LOG_TAG, "setLastViewedEpubBookmark() - failed with exception =  " + e.getMessage());
            e.printStackTrace();
        }

        if (mOfflineSyncManager != null) {
            mOfflineSyncManager.addEpubViewBookMark(lastBookMark);
        }
    }

    /**
     * Runs on the ReadEventThread, or on the UI thread when onCreate resets a missing page. A
     * database failure is only logged; the page is still queued for server sync.
     */
    private void handlePdfLastPage(int lastPage) {
        try {
            AtbLibrary.setLastViewPage(lastPage, mServerUrl, mUserId, mBookId);
        } catch (final DataBaseException e) {
            Log.d(LOG_TAG, "setLastViewedPage() - failed with exception =  " + e.getMessage());
            e.printStackTrace();
        }

        if (mOfflineSyncManager != null) {
            mOfflineSyncManager.addPdfViewPage(lastPage);
        }
    }

    @Override
    public void playYoutubeVideo(final String videoId) {
        Log.d(LOG_TAG, "playYoutubeVideo() - video Id = " + videoId);
        // Tries the app's vnd.youtube scheme with the fullscreen extra first; if startActivity
        // throws, it retries with the web watch URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        intent.putExtra("force_fullscreen", true);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            startActivity(intent);
        }
    }

    @Override
    public void openHyperlinkOffline(String linkUrl) {
        onExternalPage(linkUrl);
    }

    /**
     * Online video playback is not supported here; a warning dialog is shown instead.
     */
    @Override
    public void playOnlineVideoFile(String url) {
        final WarningDialog dialog = WarningDialog.newInstance(R.string.reading_book_open_online_video_title,
                R.string.reading_book_open_online_video_not_support_msg);
        addToStackAndShowDialog(dialog, "not_support_online_video");
    }

    @Override
    public void playOnlineYoutubeVideo(String videoId) {
        playYoutubeVideo(videoId);
    }

    @Override
    public boolean isMediaItemAvailable(String mediaUrl) {
        boolean retValue = false;
        if (mResResolver != null) {
            retValue = mResResolver.isMediaItemExist(mediaUrl);
        }

        return retValue;
    }

    /**
     * Returns the sync thread, or null when there is no sync manager or no logged-in user; the
     * callers in this class ignore the result.
     */
    private Thread syncWithServerAsync() {
        final Thread thread;

        final User user = AtbUserManager.getInstance().getCurrentUser();
        if (mOfflineSyncManager != null && user != null) {
            thread = mOfflineSyncManager.syncOfflineChangesAsync(user, mBookId);
        } else {
            thread = null;
        }

        return thread;
    }

    @Override
    public void onNegativeBtnClick(BaseDialog dialog) {
        // do nothing
    }

    @Override
    public void onPositiveBtnClick(BaseDialog dialog) {
        // Dialog 123 is the start-download prompt from onLoadingLibraryDone, so the positive
        // button retries the book download. This happens only with a user, a library and a
        // ReaderApplication.
        if (dialog.getDialogId() == 123) {
            final User user = AtbUserManager.getInstance().getCurrentUser();
            final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
            if (library != null && user != null) {
                try {
                    Application app = getApplication();
                    if (app != null && app instanceof ReaderApplication) {
                        library.retryDownload(user, mBookId, mBookData.mIsPreview);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * True for any URI with a scheme whose path ends in /exit.
     */
    public static boolean isExit(Uri uri) {
        boolean retValue = false;
        if (uri != null && uri.getScheme() != null && uri.getPath() != null && uri.getPath().endsWith("/exit")) {
            retValue = true;
        }

        return retValue;
    }

    public static boolean isAttachment(Uri uri) {
        boolean retValue = false;

        if (uri != null && uri.getScheme() != null && uri.getQuery() != null && uri.getScheme().equalsIgnoreCase("file")
                && uri.getQuery().equalsIgnoreCase("disposition=attachment")) {
            retValue = true;
        }

        return retValue;
    }

    /**
     * HTTP and HTTPS links count as external only in offline mode; online reading follows them
     * inside the web view.
     */
    public static boolean isExternalLink(Uri uri, boolean isOnlineMode) {
        boolean retValue = false;
        if (isOnlineMode == false && uri != null && uri.getScheme() != null
                && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
            retValue = true;
        }

        return retValue;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final String url) {
        boolean handled = false;

        final Uri uri = Uri.parse(url);

        if (isExternalLink(uri, mIsOnlineReading)) {
            onExternalPage(url);
            handled = true;
        } else if (isAttachment(uri)) {
            onOpenAttachmentUri(uri);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onHandlerFinishWorking() {
        Log.d(LOG_TAG, "onHandlerFinishWorking()");
        if (mIsSyncAnno.get()) {
            try {
                Thread.sleep(DELAY_STOP_HANDLER_SERVER);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            if (mIsSyncAnno.get()) {
                stopServerAndSyncWithServer();
                hideProgressSpinner();
                if (!mIsDestroying.get()) {
                    mIsSyncAnno.set(false);
                    if (mIsExiting.get()) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * While the server is working this only shows the spinner and leaves mIsSyncAnno untouched, so
     * the idle callback retries. Otherwise it clears the flag, stops the server, starts the
     * offline sync and returns true.
     */
    private boolean stopServerAndSyncWithServer() {
        boolean stopped = false;
        if (BookServerManager.getInstance().isWorking()) {
            showProgressSpinner();
            Log.d(LOG_TAG, "exitReading() - server is working.");
        } else {
            mIsSyncAnno.set(false);
            BookServerManager.getInstance().stopServer();
            syncWithServerAsync();
            stopped = true;
        }
        return stopped;
    }
}
