/*
 * Hosts the online bookstore inside the library screen, using either a native WebView or a
 * Crosswalk XWalkView as the configuration selects, and switches between that store page and the
 * owned-book list or grid inherited from the parent fragment. On every resume the fragment loads a
 * login page, filled with the current user's login name and auth token, which submits to the
 * store's mobile_login URL. The load callbacks then walk three flags (mHasError,
 * mIsSubmitLoginForm, mIsSubmitLoginDone) until the submit succeeds. HTTP auth challenges from the
 * store host are answered from saved WebAuthUser credentials or a WebAuthDialog. Pages call back
 * through two JavaScript bridges to report purchases and request video playback.
 */
package com.velronor.activetextbook.reader.view.library;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeOnlineInterface;
import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeStoreInterface;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.AtbOnlineJSBridge;
import com.velronor.activetextbook.reader.model.AtbOnlineXWalkJSBridge;
import com.velronor.activetextbook.reader.model.AtbStoreJSBridge;
import com.velronor.activetextbook.reader.model.AtbStoreXWalkJSBridge;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.user.WebAuthUser;
import com.velronor.activetextbook.reader.view.BaseActivity;
import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.library.dialogs.WarningDialog;
import com.velronor.activetextbook.reader.view.library.dialogs.WebAuthDialog;
import com.lanviza.sdk.LanviZa;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkWebChromeClient;

/**
 * Acts as the dialog listener for the auth dialog and as the receiver for both JavaScript bridge
 * interfaces, so callbacks from dialogs and web pages all land on this instance.
 */
public class libraryCursorOnlineWebViewFragment extends LibraryCursorOnlineDualViewFragment
        implements TwoButtonDialogListener, AtbJSBridgeStoreInterface, AtbJSBridgeOnlineInterface {

    private static final String LOG_TAG = libraryCursorOnlineWebViewFragment.class.getSimpleName();

    /**
     * Dialog id given to the WebAuthDialog; the three dialog callbacks compare against it to tell
     * auth dialogs from other dialogs.
     */
    protected static final int sAuthDialogId = 501;

    /**
     * Either a WebView or an XWalkView, depending on the layout that getRootLayoutResId picked;
     * every use checks or casts according to mIsXwalkView or instanceof.
     */
    protected transient View mWebView = null;
    /**
     * Gates hideProgressView in changeBookType; the progress view is hidden only while this is
     * true.
     */
    private AtomicBoolean mIsWebViewDone = new AtomicBoolean(false);
    /**
     * Pending WebKit auth challenge, kept while the WebAuthDialog is shown so that
     * onPositiveBtnClick can answer it; cleared when the dialog is dismissed or cancelled.
     */
    private transient HttpAuthHandler mAuthHandler = null;

    /**
     * Set only on the Crosswalk path and loaded by loginStore; shouldInterceptLoadRequest answers
     * requests for it with the generated login HTML.
     */
    protected String mStoreLoginUrl = null;
    /**
     * Starts true and is replaced from configuration in onCreate, so getRootLayoutResId and the
     * view setup follow AtbConfiguration only once onCreate has run.
     */
    private AtomicBoolean mIsXwalkView = new AtomicBoolean(true);

    /**
     * HTTP auth credentials for the store host. They are filled from the auth dialog, saved in
     * onSaveInstanceState under "web_auth_user" and restored in onCreate.
     */
    protected WebAuthUser mStoreWebUser = null;
    protected WebAuthDialog mWebAuthDialog = null;

    /**
     * Login progress: this flag is true once the login form is in place or being submitted, and it
     * waits for the next clean load to mark the login as done.
     */
    private boolean mIsSubmitLoginForm = false;
    /**
     * True after a login submit finished without a load error. forceRefresh reloads the page when
     * this is true and redoes the login when it is false.
     */
    private boolean mIsSubmitLoginDone = false;
    /**
     * Set by load errors that occur only before the login is done, so a failed submit never counts
     * as a finished login.
     */
    private boolean mHasError = false;

    /**
     * Returns the same fragment as newInstance_2, typed as the parent class for callers.
     */
    public static LibraryCursorOnlineDualViewFragment newInstance(final boolean  isOnlineShowAll
            , final boolean showListView
            , final String serverUrl
            , final String userId
            , final AtbConfiguration.SERVER_TYPE serverType)
    {
        return newInstance_2(isOnlineShowAll, showListView, serverUrl, userId, serverType);
    }


    /** Create libraryCursorOnlineWebViewFragment service with initialising arguments */
    public static libraryCursorOnlineWebViewFragment newInstance_2(final boolean  isOnlineShowAll
            , final boolean showListView
            , final String serverUrl
            , final String userId
            , final AtbConfiguration.SERVER_TYPE serverType)
    {
        libraryCursorOnlineWebViewFragment fragment = new libraryCursorOnlineWebViewFragment();

        // The bundle keys here are the ones the parent fragment reads. serverType must be non-null
        // because its name() is stored, not the enum itself.
        Bundle args = new Bundle(5);
        args.putString("server_url_id", serverUrl);
        args.putString("user_id", userId);
        args.putBoolean("is_online_show_all", isOnlineShowAll);
        args.putBoolean("show_list_view_id", showListView);
        args.putString("server_type", serverType.name());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(LOG_TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Saved state is preferred, so web_auth_user credentials stored by onSaveInstanceState
        // survive recreation. Fresh arguments never carry that key, so mStoreWebUser stays null
        // for a new fragment.
        Bundle args = null;
        if(savedInstanceState != null)
        { // Restore value of resource from saved state
            args = savedInstanceState;
        }
        else
        { // Check if resource URL was passed in from another activity/fragment
            args = getArguments();
        }

        mIsXwalkView = new AtomicBoolean(AtbConfiguration.IS_STORE_USE_XWALK);
        Log.d(LOG_TAG, "onCreate() - is use crosswalk: " + mIsXwalkView.get());

        if (args != null)
        {
            Serializable obj = args.getSerializable("web_auth_user");
            mStoreWebUser = obj == null ? null : (WebAuthUser)obj;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater
            , ViewGroup container
            , Bundle savedInstanceState)
    {
        Log.d(LOG_TAG, "onCreateView()");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The same id is looked up in both store layouts, so the view found here is a WebView or
        // an XWalkView to match the layout the parent inflated.
        mWebView = view.findViewById(R.id.store_webview);

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Log.d(LOG_TAG, "onViewCreated() - mIsRecreate = " + mIsRecreate);
        // The layout choice and this branch both follow mIsXwalkView. A mismatched view type only
        // logs an error and leaves the view without clients or bridges.
        if(!mIsXwalkView.get())
        { // Use native WebKit
            if( ! (mWebView instanceof WebView))
            {
                Log.e(LOG_TAG, "onViewCreated() - store view is not WebView");
            }
            else
            {
                // Setup WebKit
                WebView webView = (WebView)mWebView;
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onReceivedError(WebView view, int errorCode
                            , String description
                            , String failingUrl)
                    {
                        Log.e(LOG_TAG, "Error loading URL");
                        Log.e(LOG_TAG, "\terrorCode: " + errorCode);
                        Log.e(LOG_TAG, "\tdescription: " + description);
                        Log.e(LOG_TAG, "\tfailing URL: " + failingUrl);

                        // handle internet error
                        checkConnectionAndShowDialog();
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        // Errors after login is done are ignored for the state machine, so later
                        // navigation failures don't undo a completed login.
                        if(!mIsSubmitLoginDone)
                        { // Set error if it is before submitting login form
                            mHasError = true;
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Returns true, which tells WebView not to load the url, only when there
                        // is no connection (the check then also shows the warning dialog). When
                        // connected it returns false and the WebView loads the url itself.
                        boolean isNotSkipHandle = !checkConnectionAndShowDialog();

                        return isNotSkipHandle;
                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view
                            , HttpAuthHandler handler
                            , String host
                            , String realm)
                    {
                        Log.d(LOG_TAG, "onReceivedHttpAuthRequest()");
                        // Only challenges from the store host are answered here. Any other host
                        // falls through to the default WebViewClient handling.
                        if(host.contains(NetworkConstants.getStoreServerHost()))
                        {
                            Log.e(LOG_TAG, "onReceivedHttpAuthRequest() - 1");
                            // Saved credentials are reused only when the handler reports it may
                            // use stored username and password. Otherwise the user is asked again.
                            if(mStoreWebUser != null && handler.useHttpAuthUsernamePassword())
                            {
                                handler.proceed(mStoreWebUser.userName, mStoreWebUser.password);
                            }
                            else
                            {
                                // The handler is kept so the positive button can answer the
                                // challenge after the user types credentials.
                                mAuthHandler = handler;

                                // Show WebAuth dialog to ask user store web account info
                                WebAuthDialog dialog =
                                        WebAuthDialog.newInstance(sAuthDialogId
                                                , getString(R.string.web_auth_title));

                                dialog.setTwoButtonDialogListener(libraryCursorOnlineWebViewFragment.this);
                                dialog.show(getFragmentManager(), "web-auth");
                            }
                        }
                        else
                        { // Pass down to super
                            super.onReceivedHttpAuthRequest(view, handler, host, realm);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);

                        Log.d(LOG_TAG, "onPageFinished() - url = " + url);
                        // WebKit login sequence: loginStore loads the form as data, and its finish
                        // sets mIsSubmitLoginForm. The next finished page that is not a data URL,
                        // with no error since loginStore, marks login done. For example, the data
                        // URL finishes first, then ".../mobile_login" finishes, and done becomes
                        // true.
                        if(!mIsSubmitLoginDone)
                        { // Login form submitted
                          // or finished filling html to login form (URL contains "data:text/html")
                            if(url.startsWith("data:text/html"))
                            { // Just finished filling html to login form
                                mIsSubmitLoginForm = true;
                            }
                            else if(mIsSubmitLoginForm && !mHasError)
                            { // Done submitting login form
                                mIsSubmitLoginForm = false;
                                mIsSubmitLoginDone = true;
                            }
                        }
                    }
                });
                webView.setWebChromeClient(new WebChromeClient()
                {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm)
                    {
                        super.onConsoleMessage(cm);
                        // Formats as message @ line number: source id, so the format order puts
                        // the message first and the source last.
                        Log.d(LOG_TAG, String.format("%s @ %d: %s"
                                , cm.message()
                                , cm.lineNumber()
                                , cm.sourceId()));

                        return true;
                    }
                });

                WebSettings websetting = webView.getSettings();
                if(websetting != null)
                {
                    // Log hardware acceleration state
                    Log.d(LOG_TAG, "initSetting() - is hardware accelerated = " + mWebView.isHardwareAccelerated());

                    // Don't use HTTP cache
                    websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

                    // Enable JavaScript
                    websetting.setJavaScriptEnabled(true);
                    websetting.setJavaScriptCanOpenWindowsAutomatically(true);
                    websetting.setDomStorageEnabled(true);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // Pages loaded from file URLs may not read other file or cross-origin
                        // content; the setters exist only from JELLY_BEAN, hence the version
                        // check.
                        websetting.setAllowUniversalAccessFromFileURLs(false);
                        websetting.setAllowFileAccessFromFileURLs(false);
                    }

                    // Register JS interface
                    webView.addJavascriptInterface(new AtbStoreJSBridge(this), "NativeClient");
                    webView.addJavascriptInterface(new AtbOnlineJSBridge(this), "androidJSBridge");

                    // Cookie syncing is started here and again in each onResume, and stopped in
                    // onPause.
                    CookieSyncManager.getInstance().startSync();
                }
            }
        }
        else
        { // Use Crosswalk
            if(!(mWebView instanceof XWalkView))
            {
                Log.e(LOG_TAG, "onViewCreated() - store view is not WebView");
            }
            else
            {
                XWalkView webView = (XWalkView)mWebView;
                // Setup Crosswalk
                webView.setResourceClient(new XWalkResourceClient(webView)
                {
                    @Override
                    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view
                            , String url)
                    {
                        Log.d(LOG_TAG, "shouldInterceptLoadRequest() - url = " + url);

                        WebResourceResponse response = null;
                        // getString needs an attached activity; when detached, null is returned
                        // with no interception.
                        if(getActivity() != null)
                        {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            // MIME type comes from the text after the last dot. For example,
                            // ".../store_login.html" gives ext "html" and type "text/html".
                            String ext = url.substring(url.lastIndexOf(".") + 1);
                            String type = mime.getMimeTypeFromExtension(ext);

                            String encoding = "UTF-8";
                            // Requests ending with the login page name get the HTML built by
                            // getStoreLoginHtml, with user and token already inserted, instead of
                            // the raw asset.
                            if(url.endsWith(getString(R.string.const_store_login_page)))
                            {
                                String login = getStoreLoginHtml();

                                response = new WebResourceResponse(type
                                        , encoding
                                        , new ByteArrayInputStream(login.getBytes()));
                            }
                            else
                            {
                                response = super.shouldInterceptLoadRequest(view, url);
                            }
                        }

                        return response;
                    }

                    @Override
                    public void onReceivedLoadError(XWalkView view, int errorCode
                            , String description
                            , String failingUrl)
                    {
                        Log.d(LOG_TAG, "onReceivedLoadError() - " + failingUrl);
                        super.onReceivedLoadError(view, errorCode, description, failingUrl);

                        // Same rule as the WebKit client: only errors before login is done mark
                        // the attempt as failed.
                        if(!mIsSubmitLoginDone)
                        { // Set error if it is before submitting login form
                            mHasError = true;
                        }
                    }

                    @Override
                    public void onLoadStarted(XWalkView view, String url)
                    {
                        Log.d(LOG_TAG, "onLoadStarted() - " + url);
                        super.onLoadStarted(view, url);

                        if(!mIsSubmitLoginDone)
                        { // Just submitted login form
                            // Crosswalk sequence: the login page posts to the store url plus
                            // "/mobile_login", and starting that load means the form was
                            // submitted.
                            if(url.endsWith("/mobile_login"))
                            {
                                mIsSubmitLoginForm = true;
                            }
                        }
                    }

                    @Override
                    public void onLoadFinished(XWalkView view, String url)
                    {
                        Log.d(LOG_TAG, "onLoadFinished() - " + url);
                        super.onLoadFinished(view, url);

                        // Done submitting login form
                        if ((url != null) && !url.isEmpty())
                        {
                            if (!mIsSubmitLoginDone && mIsSubmitLoginForm && !mHasError)
                            {
                                mIsSubmitLoginForm = false;
                                mIsSubmitLoginDone = true;
                            }
                        }
                    }
                });

                webView.setXWalkWebChromeClient(new XWalkWebChromeClient(webView)
                {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                    {
                        Log.d(LOG_TAG, String.format("%s @ %d: %s"
                                , consoleMessage.message()
                                , consoleMessage.lineNumber()
                                , consoleMessage.sourceId()));

                        return true;
                    }
                });

                // Crosswalk variants of the same two bridges, registered under the same JavaScript
                // names as on the WebKit path.
                webView.addJavascriptInterface(new AtbStoreXWalkJSBridge(this), "NativeClient");
                webView.addJavascriptInterface(new AtbOnlineXWalkJSBridge(this), "androidJSBridge");
                CookieSyncManager.getInstance().startSync();

                // Login page url built from the asset name; its ending matches the check in
                // shouldInterceptLoadRequest, which serves the generated HTML instead.
                mStoreLoginUrl = "file:///assets/" + getString(R.string.const_store_login_page);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloads the store page only when the store is showing and the parent marks this as a
        // recreated fragment. onResume still runs loginStore afterwards.
        if(mIsShowAll.get())
        {
            // Always reload on-line store web page.
            if(mIsRecreate)
            {
                if(mIsXwalkView.get())
                {
                    ((XWalkView)mWebView).reload(0);
                }
                else
                {
                    ((WebView)mWebView).reload();
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        Log.d(LOG_TAG, "onResume()");
        super.onResume();

        CookieSyncManager.getInstance().startSync();

        // Each resume resets the login flags and reloads the login page, then applies the current
        // store/owned-list visibility.
        loginStore();
        changeBookType();
    }

    @Override
    public void onPause()
    {
        Log.d(LOG_TAG, "onPause()");
        super.onPause();

        // Pairs with the startSync in onResume, so cookie syncing runs only while the fragment is
        // resumed.
        CookieSyncManager.getInstance().stopSync();
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                    Private/Protected Methods [BEGIN]                  /////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    private String getStoreLoginHtml()
    {
        Log.d(LOG_TAG, "getStoreLoginHtml()");
        String html = null;
        // Returns null when no user is signed in, and the template is not loaded in that case.
        final User user = AtbUserManager.getInstance().getCurrentUser();
        if(user != null)
        { // Update user login name/password web view
            String login = FileUtil.loadAssetFileToString(getString(R.string.const_store_login_page));
            String userEmail = user.getUserLoginName();
            String authToken = AtbUserManager.getInstance().getCookieString(user);

            // LoginName and AuthToken need to be enquoted in html
            if(!mIsXwalkView.get())
            { // Native WebKit requires LoginName need to be encoded
                try
                {
                    userEmail = URLEncoder.encode(userEmail, "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }

            // This suffix is the one onLoadStarted watches for to detect the submit on Crosswalk.
            String loginUrl = new StringBuilder(getString(R.string.const_store_url)).append("/mobile_login").toString();

            // Fills the three placeholders in the asset template. A placeholder that is missing
            // from the template is left unchanged, with no error.
            html = login.replace("%user_email%", "\""+userEmail+"\"")
                    .replace("%auth_token%", "\""+authToken+"\"")
                    .replace("%action_url%", "\""+loginUrl+"\"");
        }

        return html;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                    Private/Protected Methods [END]                    /////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                    Callback interface implementation [BEGIN]            ///////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Callback for book list type changed event,
     * e.g. on-line bookstore <-> on-line library.
     *
     * @param showOwned TRUE show on-line owned book list, FALSE show book store list.
     */
    @Override
    public void onOnlineBookListTypeChanged(final boolean showOwned)
    {
        // The expected value is read in the same call, so the swap succeeds unless another thread
        // changes the flag in between. changeBookType therefore runs even when the type did not
        // change. For example, showOwned=true stores false, which shows the owned list.
        if(mIsShowAll.compareAndSet(mIsShowAll.get(), !showOwned))
        {
            changeBookType();
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                    Callback interface implementation [END]              ///////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void changeBookType()
    {
        // In store mode the web view is shown and the list and grid are hidden. In owned mode the
        // parent's views are set up, data is fetched, and the web view is gone.
        if(mIsShowAll.get())
        {
            if(mWebView != null)
            {
                if(mIsWebViewDone.get())
                {
                    hideProgressView();
                }

                mWebView.setVisibility(View.VISIBLE);
            }
            hidListGridView();
        }
        else
        {
            setViewsVisibility();
            retrieveData();

            if(mWebView != null)
            {
                mWebView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides both of the parent's list/grid views so that only the web store is visible.
     */
    protected void hidListGridView()
    {
        Log.d(LOG_TAG, "hidListGridView()");
        if(mFirstView != null)
        {
            mFirstView.setVisibility(View.GONE);
        }

        if(mSecondView != null)
        {
            mSecondView.setVisibility((View.GONE));
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                TwoButtonDialogListener Callback interface         /////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDialogDismiss(BaseDialog dialog)
    {
        // Dropping the handler means a later positive click cannot answer a challenge whose dialog
        // is already gone.
        if(dialog.getDialogId() == sAuthDialogId)
        { // In case dialog dismissed because rotation/screen off
            mAuthHandler = null;
        }
    }

    @Override
    public void onNegativeBtnClick(BaseDialog dialog)
    {
        // Cancelling drops the pending challenge without answering it.
        if(dialog.getDialogId() == sAuthDialogId)
        {
            mAuthHandler = null;
        }
    }

    @Override
    public void onPositiveBtnClick(BaseDialog dialog)
    {
        switch (dialog.getDialogId())
        {
            case sAuthDialogId:
                // Credentials are stored for both engines, so later WebKit challenges and saved
                // state can reuse them. Only WebKit has a pending handler to answer right away.
                if (mAuthHandler != null
                        && dialog instanceof WebAuthDialog)
                {
                    if (mStoreWebUser == null)
                    {
                        mStoreWebUser = new WebAuthUser();
                    }

                    mStoreWebUser.userName = ((WebAuthDialog) dialog).getUserString();
                    mStoreWebUser.password = ((WebAuthDialog) dialog).getPassString();

                    if(!mIsXwalkView.get())
                    { // WebKit
                        if(mAuthHandler != null)
                        {
                            // The handler is answered once and then cleared, so a second click
                            // cannot proceed again on the same challenge.
                            mAuthHandler.proceed(mStoreWebUser.userName, mStoreWebUser.password);
                            mAuthHandler = null;
                        }
                    }
                }

            // The auth case falls into default, which only breaks, so the fall-through has no
            // effect.
            default:
                break;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                End TwoButtonDialogListener Callback implementation    /////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////



    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                            AtbJSBridgeInterface Callback           /////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void notifyTransactionComplete()
    {
        // Ask reader to refresh library list (on-line purchased books list).
        final LibraryActivity activity = (LibraryActivity)getActivity();
        if(activity != null)
        {
            // The not-expired online list is reloaded first, so the purchase shows up whichever
            // button the user picks.
            final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
            if(library != null)
            {
                library.loadOnlineBookList(User.BookListType.ATB_NOT_EXPIRED, false);
            }

            // The bridge callback may arrive off the UI thread, so the dialog is built on the UI
            // thread through runOnUiThread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.store_webview_purchased_msg)
                            .setTitle(R.string.store_webview_purchased_title);

                    // Ask user to continue shopping/view purchased book list.
                    builder.setPositiveButton(R.string.store_webview_purchased_view_purachased_list
                            , new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // The positive button switches the activity to the purchased
                                    // list; the negative one leaves the user on the store page.
                                    activity.showPurchasedList();
                                }
                            });
                    builder.setNegativeButton(R.string.store_webview_purchased_continue_shopping
                            , new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // do nothing
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    LanviZa.onShow(dialog);
                }
            });
        }
    }

    @Override
    public void playOnlineVideoFile(String url)
    {
        final LibraryActivity activity = (LibraryActivity)getActivity();
        // Does nothing if the activity is gone or finishing; otherwise it shows a notice that this
        // video cannot be played here.
        if(activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.reading_book_open_online_video_not_support_msg_preview)
                            .setTitle(R.string.reading_book_open_online_video_title);
                    builder.setPositiveButton(android.R.string.ok
                            , new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog
                                        , int id)
                                {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    LanviZa.onShow(dialog);
                }
            });
        }
    }

    @Override
    public void playOnlineYoutubeVideo(final String videoId)
    {
        // Launch native Android Youtube component
        final LibraryActivity activity = (LibraryActivity) getActivity();
        if (activity != null
                && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(LOG_TAG, "playYoutubeVideo() - video Id = " + videoId);
                    // The vnd.youtube scheme opens an installed YouTube app with a fullscreen
                    // extra. If startActivity throws, for example because no app handles the
                    // scheme, the catch opens the watch URL in a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    intent.putExtra("force_fullscreen",true);

                    try
                    {
                        startActivity(intent);
                    } catch (Exception e)
                    {
                        e.printStackTrace();

                        // Launch web browser
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                        startActivity(intent);
                    }
                }
            });
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                End AtbJSBridgeInterface Callback                      /////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////



    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////                    Navigation Methods Implementation                  /////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("deprecation")
    @Override
    public boolean canNaviBack()
    {
        // In store mode the answer comes from the web view's own history. A web view of the wrong
        // type, or owned-list mode, falls back to the parent.
        if(mIsShowAll.get())
        { // on-line bookstore
            // Check nested frame first
            if (!mIsXwalkView.get())
            {
                if (mWebView instanceof WebView)
                {
                    WebView webView = (WebView) mWebView;
                    return webView.canGoBack();
                }
            }
            else if (mWebView instanceof XWalkView)
            {
                XWalkView webView = (XWalkView) mWebView;
                return webView.getNavigationHistory().canGoBack();
            }
        }

        return super.canNaviBack();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void naviBack()
    {
        //! Check connection first
        if(this.checkConnectionAndShowDialog())
        {
            if (mIsShowAll.get() && mWebView != null)
            { // Back one page in un-nested frames
                if (!mIsXwalkView.get())
                {
                    if (mWebView instanceof WebView)
                    {
                        WebView webView = (WebView) mWebView;
                        if (webView.canGoBack())
                        {
                            webView.goBack();
                            return;
                        }
                    }
                }
                else if (mWebView instanceof XWalkView)
                {
                    XWalkView webView = (XWalkView) mWebView;
                    if (webView.getNavigationHistory().canGoBack())
                    {
                        // Steps exactly one entry back in Crosswalk history, the same as goBack on
                        // WebKit.
                        webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                        return;
                    }
                }
            }

            // Reached only when the web view has no history to go back, or when the owned list is
            // showing.
            super.naviBack();
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////              End Navigation Methods Implementation                    /////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back in onCreate from the saved-state bundle, so the entered auth credentials
        // survive rotation.
        outState.putSerializable("web_auth_user", mStoreWebUser);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getRootLayoutResId()
    {
        // Chooses the layout by engine, which decides whether store_webview is an XWalkView or a
        // WebView.
        return mIsXwalkView.get() ? R.layout.online_library_fragment_xwalk_web_store
                                 : R.layout.online_library_fragment_web_store;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(LOG_TAG, "onDestroy()");
        if(mWebView != null)
        {
            // Crosswalk also gets its history cleared and onDestroy called. WebKit gets its cache,
            // history and form data cleared.
            if(mWebView instanceof XWalkView)
            {
                Log.d(LOG_TAG, "onDestroy() - clear for XWalkView");
                XWalkView webView = (XWalkView) mWebView;

                webView.clearCache(true);
                if(webView.getNavigationHistory() != null)
                {
                    webView.getNavigationHistory().clear();
                }

                webView.onDestroy();
            }
            else if (mWebView instanceof WebView)
            {
                Log.d(LOG_TAG, "onDestroy() - clear for WebView");
                WebView webView = (WebView) mWebView;

                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
            }
        }
    }

    /**
     * Re-fresh content even for WebView.
     */
    public void forceRefresh()
    {
        //! Check connection first
        if(this.checkConnectionAndShowDialog())
        {
            // Store mode reloads the current page if login finished, and otherwise restarts the
            // login, since reloading a page that never logged in would not sign the user in.
            if (mIsShowAll.get())
            {
                if (mIsSubmitLoginDone)
                {
                    if(mWebView instanceof WebView)
                    { // Native WebKit
                        ((WebView) mWebView).reload();
                    }
                    else
                    { // Crosswalk
                        ((XWalkView)mWebView).reload(0);
                    }
                }
                else
                { // Initiate login form if no data received yet
                    loginStore();
                }
            }
            else
            {
                final User user = AtbUserManager.getInstance().getCurrentUser();
                if(user != null)
                {
                    final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
                    if(library != null)
                    {
                        // Empty user's 2nd GUID to get updated list from on-line server
                        user.setSecondMD5(null);
                        library.loadOnlineBookList(User.BookListType.ATB_NOT_EXPIRED, false);
                    }
                }
            }
        }
    }

    /**
     * Resets all three login flags before loading, so the callbacks treat the new load as a fresh
     * login attempt.
     */
    private void loginStore()
    {
        mHasError = false;
        mIsSubmitLoginForm = false;
        mIsSubmitLoginDone = false;

        //! Check connection first
        if(this.checkConnectionAndShowDialog())
        {
            if(mWebView instanceof WebView)
            { // Native WebKit
                // WebKit loads the HTML directly as data, which gives the data:text/html URL that
                // onPageFinished looks for.
                String login = getStoreLoginHtml();
                ((WebView)mWebView).loadData(login, "text/html", "UTF-8");
            }
            else
            { // Crosswalk
                // Force re-fresh every time
                ((XWalkView)mWebView).clearCache(true);
                ((XWalkView)mWebView).load(mStoreLoginUrl, null);
            }
        }
    }

    public void clearWebCache()
    {
        // Runs on the UI thread so callers on any thread can use it; it needs an attached
        // activity.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mWebView instanceof WebView)
                {
                    ((WebView) mWebView).clearCache(true);
                }
                else
                {
                    ((XWalkView)mWebView).clearCache(true);
                }
            }
        });
    }

    /**
     * Returns true when connected. When offline it shows the warning dialog, switches the
     * activity's tab, and returns false, so callers skip their network work.
     */
    private boolean checkConnectionAndShowDialog()
    {
        boolean isShowDialog = false;
        if(!NetWorkMonitor.getInstance().hasConnetion())
        {
            WarningDialog warnDialog = WarningDialog.newInstance(R.string.store_connection_no_title
                    , R.string.store_connection_no_all);

            ((BaseActivity) getActivity()).addToStackAndShowDialog(warnDialog, "lost-connection");

            final LibraryActivity activity = (LibraryActivity) getActivity();
            activity.selectViewTab(1); // force to select on-line tab
            isShowDialog = true;
        }

        // TRUE when connected
        return !isShowDialog;
    }
}
