/*
 * Runs the library screen: three action-bar tabs (online, offline, activity) kept in step with a
 * swipeable pager, plus an options menu whose items change with the selected tab. A spinner
 * switches the online tab between its first and second list, and menu items switch every page
 * between list and grid layouts. Fragments register their fragment-manager tags through setTag and
 * register as weakly held listeners, so the activity can find them and push view-type, search-text
 * and online-list changes to them. Local books open in a reader activity, and an atomic flag stops
 * a second launch until that activity returns. Tab, list, layout and reading state are saved and
 * restored across recreation, and download actions are passed on to the current user's library.
 */
package com.velronor.activetextbook.reader.view;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;

import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.NoPermissionListener;
import com.velronor.activetextbook.reader.interfaces.listeners.OnlineBookActionListener;
import com.velronor.activetextbook.reader.interfaces.listeners.TwoButtonDialogListener;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.ReadBookData;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.dialog.BaseDialog;
import com.velronor.activetextbook.reader.view.library.LibraryBaseFragment;
import com.velronor.activetextbook.reader.view.library.LibraryCursorSingleViewBaseFragment;
import com.velronor.activetextbook.reader.view.library.LibrarySectionPagerAdapter;
import com.velronor.activetextbook.reader.view.library.dialogs.DebugToolDialog;
import com.velronor.activetextbook.reader.view.library.dialogs.WarningDialog;
import com.velronor.activetextbook.reader.view.library.libraryCursorOnlineWebViewFragment;
import com.velronor.activetextbook.reader.view.login.SimpleTwoButtonDialog;
import com.velronor.activetextbook.reader.view.views.LibraryViewPager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibraryActivity extends BaseActivity implements SearchView.OnQueryTextListener, ActionBar.TabListener,
        NoPermissionListener, TwoButtonDialogListener, OnlineBookActionListener {

    /**
     * Bundle keys used by onSaveInstanceState and onCreate; BUNDLE_IS_SHOW_ALL holds the inverse
     * of mIsSecondList rather than the flag itself.
     */
    public static final String BUNDLE_TAB_ID = "tab_id";
    public static final String BUNDLE_TYPE_ID = "type_id";
    public static final String BUNDLE_SHOW_LIST_VIEW_ID = "show_list_view_id";
    public static final String BUNDLE_IS_SHOW_ALL = "is_online_show_all";
    public static final String BUNDLE_FILTER_TEXT_ID = "filter_string_id";
    public static final String BUNDLE_BOOK_ID = "book_id";
    public static final String BUNDLE_READING_BOOK_ID = "reading_book_id";
    public static final String BUNDLE_IS_READING = "is_reading";
    public static final String BUNDLE_WEB_AUTH_USER = "web_auth_user";
    public static final String BUNDLE_IS_STORE_IN_WEB = "is_store_in_web";
    public static final String BUNDLE_SERVER_TYPE = "server_type";
    public static final String BUNDLE_USER_ID = "user_id";
    public static final String BUNDLE_SERVER_URL_ID = "server_url_id";
    public static final String BUNDLE_BOOK_ACTION_LISTENER_ID = "book_action_listener_id";

    private static final String LOG_TAG = LibraryActivity.class.getSimpleName();
    private Spinner mSpinner;
    /**
     * Builds the tab pages; its count decides how many action-bar tabs onCreate adds, and it is
     * told the list/grid choice and which online list to show first.
     */
    LibrarySectionPagerAdapter mPagerAdapter;
    LibraryViewPager mViewPager;
    /**
     * Set when the spinner is attached to a window and cleared by the first item selection after
     * that, so that selection re-applies the spinner position.
     */
    protected boolean mIsJustAttached;

    /**
     * Becomes true only at the end of onCreateOptionsMenu; setMenuView and the spinner callback do
     * nothing until then, because the menu item fields are still null.
     */
    protected boolean mMenuCreated;
    /**
     * Fragment-manager tags indexed by TabType ordinal, filled in by fragments through setTag; an
     * entry stays null until its fragment registers, and lookups by tag then return null.
     */
    String[] mFragTag = new String[TabType.values().length];

    /**
     * Index of the selected tab; TabType.getTab maps 0, 1 and 2 to ONLINE, OFFLINE and ACTIVITY.
     */
    protected int mTabPosition = 0;
    /**
     * True when the spinner shows position 1, the second online list; its start value comes from
     * mSavedIsSecondList in onCreate.
     */
    protected boolean mIsSecondList = false;
    /**
     * Default comes from configuration: when the online first view is preferred this is false, so
     * the first online list is shown.
     */
    protected boolean mSavedIsSecondList = !AtbConfiguration.IS_SHOW_ONLINE_FIRST_VIEW;
    protected boolean mShowList = AtbConfiguration.IS_PREFER_LIST_VIEW;

    private MenuItem mFilterItem = null;
    private MenuItem mSearchItem = null;
    private MenuItem mGridViewItem = null;
    private MenuItem mListViewItem = null;
    private MenuItem mDeleteBookItem = null;

    private MenuItem mPauseAllItem = null;
    private MenuItem mResumeAllItem = null;
    private MenuItem mDeleteAllItem = null;

    private static final int sReadBookRequestCode = 10;

    private final Object mViewTypeChangeLock = new Object();
    private final transient List<WeakReference<ViewTypeChangeListener>> mViewTypeChangeListeners = new LinkedList<WeakReference<ViewTypeChangeListener>>();

    private final Object mSearchTextChangeLock = new Object();
    private final transient List<WeakReference<SearchTextChangeListener>> mSearchUpdateListeners = new LinkedList<WeakReference<SearchTextChangeListener>>();


    private transient WeakReference<OnlineBookListTypeChangedListener> mOnlineTypeListener = null;

    private AtomicBoolean mIsReading = new AtomicBoolean(false);
    private volatile String mReadingBookId = null;

    /**
     * Records that setMenuView disabled pager swiping for the online web view, so the next
     * setMenuView call turns swiping back on before applying the rules for the new tab.
     */
    private boolean mWebViewLockedViewPager = false;

    private static void logd (final String message) {
        Log.d(LOG_TAG, message);
    }

    private static void logw (final String message) {
        Log.w(LOG_TAG, message);
    }
    

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // State is restored before the adapter is built, because the adapter is set up from
        // mShowList and mSavedIsSecondList right after.
        logd("onCreate()");
        super.onCreate(savedInstanceState);
        // Only NORMAL and EGE pick a layout here; the code below looks up R.id.view_pager, so the
        // chosen layout has to contain it.
        switch (AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
            case NORMAL:
                setContentView(R.layout.library_activity_viewpager);
                break;

            case EGE:
                setContentView(R.layout.library_activity_viewpager_ege);
                break;

            default:
                break;
        }

        if ( savedInstanceState != null ) {
            mTabPosition = savedInstanceState.getInt(BUNDLE_TAB_ID, 0);
            // The key holds the inverse flag, so it is inverted back: a saved mIsSecondList of
            // true was written as false and reads back as !false = true. When the key is missing
            // the default !(!mSavedIsSecondList) leaves the field unchanged.
            mSavedIsSecondList = !savedInstanceState.getBoolean(BUNDLE_IS_SHOW_ALL, !mSavedIsSecondList);
            mShowList = savedInstanceState.getBoolean(BUNDLE_SHOW_LIST_VIEW_ID, mShowList);
            mIsReading.set(savedInstanceState.getBoolean(BUNDLE_IS_READING, mIsReading.get()));
            // The book id is only read back when a reader launch was still marked in progress at
            // save time.
            if ( mIsReading.get() ) {
                mReadingBookId = savedInstanceState.getString(BUNDLE_READING_BOOK_ID, mReadingBookId);
            }
        }

        final ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A mask of DISPLAY_SHOW_TITLE with value 0 clears only the title option and leaves the
        // others as they are.
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        mPagerAdapter = new LibrarySectionPagerAdapter(getSupportFragmentManager(), this);
        // The adapter gets the restored layout choice and online-list order before it is attached
        // to the pager, so the first pages are built with them.
        mPagerAdapter.setShowList(mShowList);
        mPagerAdapter.setShowOnlineFirst(!mSavedIsSecondList);
        mIsSecondList = mSavedIsSecondList;

        mViewPager = (LibraryViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // Swiping the pager selects the matching tab, and onTabSelected moves the pager in return;
        // this two-way link keeps tab and page on the same index.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                logd("onPageSelected() - position = " + position);
                bar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mPagerAdapter.getCount(); ++i) {
            final ActionBar.Tab tab = bar.newTab();
            bar.addTab(tab.setText(mPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        // Restores the saved tab, or the first tab on a fresh start.
        mViewPager.setCurrentItem(mTabPosition);


    }

    @Override
    protected void onStart () {
        super.onStart();
        // openLocalBook only launches a reader when its compareAndSet finds mIsReading false, so
        // the flag decides whether this call starts anything.
        if ( mIsReading.get() && mReadingBookId != null ) {
            openLocalBook(mReadingBookId);
        }
    }

    @Override
    protected void onResume() {
        logd("onResume()");
        super.onResume();
        // When the library is not loaded yet, loadUserLibrary is called and onLoadingLibraryDone
        // later attaches the permission listener and starts the purchase timer, so both paths end
        // in the same setup.
        if ( AtbUserManager.getInstance().getUserLibrary() != null ) {
            AtbUserManager.getInstance().getUserLibrary().setNoPermissionListener(this);
            AtbUserManager.getInstance().getUserLibrary().startCheckPurchaseTimer();
        }
        else {
            AtbUserManager.getInstance().loadUserLibrary();
        }
        //refresh the view window
        Fragment frag = getCurrentFragment();
        // Every tab except ONLINE is refreshed when the screen returns, so offline and activity
        // lists show changes made while the screen was hidden.
        if ( frag != null && frag instanceof LibraryBaseFragment ) {
            LibraryBaseFragment lFrag = (LibraryBaseFragment) frag;
            if ( lFrag.getTabType() != TabType.ONLINE ) {
                lFrag.refresh();
            }
        }

        // Registered here and removed in onPause, so connection callbacks such as onConnected only
        // arrive while the screen is in the foreground.
        NetWorkMonitor.getInstance().addListener(this);

    }

    @Override
    protected void onPause() {
        logd("onPause()");
        super.onPause();

        // Undoes the onResume setup, but only for a logged-in user whose library is loaded.
        if ( AtbUserManager.getInstance().isLoggedIn() ) {
            AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
            if ( library != null ) {
                library.setNoPermissionListener(null);
                library.stopCheckPurchaseTimer();
            }
        }

        NetWorkMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
        // mTabPosition has to change before setMenuView and setSearchView run, since both read it
        // to decide the current tab.
        mTabPosition = tab.getPosition();
        setMenuView();

        // mSearchItem stays null until the options menu exists; before that there is no search
        // view to sync.
        if (mSearchItem != null) {
            setSearchView();
        }

        mViewPager.setCurrentItem(mTabPosition);

    }

    private void setSearchView() {
        // Copies the filter text of the current tab's search fragment into the shared SearchView
        // without submitting it, and collapses the view when the text is null or empty. Tabs whose
        // fragment is not a LibraryCursorSingleViewBaseFragment, including ACTIVITY, are left
        // alone.
        Fragment fragment = findCurrentFragForSearch();
        if ( fragment instanceof LibraryCursorSingleViewBaseFragment ) {
            LibraryCursorSingleViewBaseFragment frag = (LibraryCursorSingleViewBaseFragment) fragment;

            if ( frag != null ) {
                String text = frag.getFilterText();
                SearchView searchView = (SearchView) mSearchItem.getActionView();
                searchView.setQuery(text, false);
                searchView.setIconified(text == null || text.isEmpty());
                searchView.clearFocus();
            }

        }

    }

    /**
     * Sets which menu items are visible for the current tab; it is called on tab changes, from
     * onPrepareOptionsMenu and after an online-list switch when the store web view is on.
     */
    private void setMenuView () {
        // Swiping is re-enabled first, so a lock set for the online web view does not carry over
        // into another tab.
        if (mMenuCreated) {
            if ( mWebViewLockedViewPager ) {
                mViewPager.setEnableScroll(true);
            }

            // The pause, resume and delete-all items are hidden on every tab here.
            hideActivityControlButtons();

            TabType currentTab = TabType.getTab(mTabPosition);
            switch (currentTab) {
                case ONLINE:
                    // The first online list shown as a web view gets pager swiping turned off and
                    // only the filter spinner visible; the second list, or any list when the web
                    // view is off, gets filter, search and layout items but no delete.
                    if ( AtbConfiguration.IS_STORE_WEBVIEW && !mIsSecondList) {

                        mViewPager.setEnableScroll(false);
                        mWebViewLockedViewPager = true;

                        if (mFilterItem != null) {
                            mFilterItem.setVisible(true);
                        }

                        if (mSearchItem != null) {
                            mSearchItem.setVisible(false);
                        }
                        if (mGridViewItem != null) {
                            mGridViewItem.setVisible(false);
                        }
                        if (mListViewItem != null) {
                            mListViewItem.setVisible(false);
                        }
                        if (mDeleteBookItem != null) {
                            mDeleteBookItem.setVisible(false);
                        }
                    }
                    else{
                        if( mFilterItem != null ){
                            mFilterItem.setVisible(true);
                        }
                        if ( mSearchItem != null ) {
                            mSearchItem.setVisible(true);
                        }
                        if ( mGridViewItem != null ) {
                            mGridViewItem.setVisible(true);
                        }
                        if ( mListViewItem != null ) {
                            mListViewItem.setVisible(true);
                        }
                        if ( mDeleteBookItem != null ) {
                            mDeleteBookItem.setVisible(false);
                        }
                    }
                    break;

                case OFFLINE:
                    // The offline tab is the only one that shows the delete-book item; it has no
                    // filter spinner.
                    if( mFilterItem != null ){
                        mFilterItem.setVisible(false);
                    }
                    if ( mSearchItem != null ) {
                        mSearchItem.setVisible(true);
                    }
                    if ( mGridViewItem != null ) {
                        mGridViewItem.setVisible(true);
                    }
                    if ( mListViewItem != null ) {
                        mListViewItem.setVisible(true);
                    }
                    if ( mDeleteBookItem != null ) {
                        mDeleteBookItem.setVisible(true);
                    }
                    break;

                case ACTIVITY:
                    // The activity tab hides all five tab-dependent items.
                    if( mFilterItem != null ){
                        mFilterItem.setVisible(false);
                    }
                    if ( mSearchItem != null ) {
                        mSearchItem.setVisible(false);
                    }
                    if ( mGridViewItem != null ) {
                        mGridViewItem.setVisible(false);
                    }
                    if ( mListViewItem != null ) {
                        mListViewItem.setVisible(false);
                    }
                    if ( mDeleteBookItem != null ) {
                        mDeleteBookItem.setVisible(false);
                    }
                    break;

                default:
                    break;

            }
        }
    }

    private void hideActivityControlButtons() {
        if ( mPauseAllItem != null ) {
            mPauseAllItem.setVisible(false);
        }
        if ( mResumeAllItem != null ) {
            mResumeAllItem.setVisible(false);
        }
        if ( mDeleteAllItem != null ) {
            mDeleteAllItem.setVisible(false);
        }
    }
    
    /**
     * Show purchased book list.
     * 
     *  This function must be call when mSpinner filled with list item.
     *  (e.g. after of onCreateOptionsMenu())
     */
    public void showPurchasedList() {
        // Position 1 is the second entry of the filter array; the spinner callback then sets
        // mIsSecondList to true and tells the adapter and the online listener.
        mSpinner.setSelection(1);
    }

    @Override
    public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	final MenuInflater inflater = getMenuInflater();
        // Picks the menu resource from the view type and, for NORMAL, the server type; menus
        // without some items simply leave the matching fields null.
        switch (AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
            case NORMAL:
            {
                switch (AtbConfiguration.CURRENT_SERVER_TYPE) {
                    case CLUB:
                        inflater.inflate(R.menu.library_menu_club, menu);
                        break;

                    case STORE:
                        inflater.inflate(R.menu.library_menu_store, menu);
                        break;

                    default:
                        break;
                }
            }
                break;
            case EGE:
            {
                inflater.inflate(R.menu.library_menu_ege, menu);
            }
                break;

            default:
                break;
        }

        mFilterItem = menu.findItem(R.id.action_filter_spinner);

        if (mFilterItem != null) {
        	Log.i(LOG_TAG, "onCreateOptionsMenu() - create.");
            mFilterItem.setVisible(true);
            // The filter spinner is the action view of the filter item; the CLUB server type uses
            // a different label array from the default.
            mSpinner =  (Spinner) mFilterItem.getActionView();
            int textResId = R.array.atb_library_book_filter;
            switch (AtbConfiguration.CURRENT_SERVER_TYPE) {
                case CLUB:
                    textResId = R.array.library_book_filter;
                    break;
                default:
                    break;
            }
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            		mSpinner.getContext(), textResId,
            			android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);
            // Tracks attachment so the first selection after the spinner joins a window is handled
            // by the mIsJustAttached branch below.
            mSpinner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewDetachedFromWindow(final View view) {
                	mIsJustAttached = false;
                }
                @Override
                public void onViewAttachedToWindow(final View view) {
                	mIsJustAttached = true;
                }
            });

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                	

                    // Selection events that come before the menu is fully built are ignored.
                    if (mMenuCreated) {
                        // XOR of the old flag and the new choice: old false with position 1 gives
                        // true (changed), old true with position 1 gives false (unchanged).
                        final boolean isChanged = mIsSecondList ^ (position == 1);
                        
                        mIsSecondList = ( position == 1 );

                        // Right after attachment the spinner is set to the position just stored,
                        // and the code goes on so a real change is still passed on; without
                        // attachment an unchanged choice returns here.
                        if (mIsJustAttached) {
                            mIsJustAttached = false;
                            mSpinner.setSelection(mIsSecondList ? 1 : 0);
                        }else if (!isChanged) {
                            return;
                        }
                        // A change updates the adapter's online-first setting, redraws the menu
                        // when the web view is in use, and tells the online listener if it is
                        // still reachable.
                        if (isChanged) {

                            if(mPagerAdapter != null) {
                                mPagerAdapter.setShowOnlineFirst(!mIsSecondList);
                            }
                            
                            if ( AtbConfiguration.IS_STORE_WEBVIEW ) {
                                setMenuView();
                            }

                            if (mOnlineTypeListener != null && mOnlineTypeListener.get() != null) {
                                mOnlineTypeListener.get().onOnlineBookListTypeChanged(mIsSecondList);
                            }
                        }

                    }                    
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                    // nothing to do
                }
            });
            // default selection
            mSpinner.setSelection(mIsSecondList ? 1 : 0);
        }

        mSearchItem = menu.findItem(R.id.action_search);
        // The action view is cast to SearchView and used without a null check, so the inflated
        // menu has to provide action_search with a SearchView action view.
        final SearchView searchView = (SearchView) mSearchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        mGridViewItem = menu.findItem(R.id.action_grid_view);
        mListViewItem = menu.findItem(R.id.action_list_view);
        mDeleteBookItem = menu.findItem(R.id.action_delete_book);

        mPauseAllItem = menu.findItem(R.id.action_pause_all);
        mResumeAllItem = menu.findItem(R.id.action_resume_all);
        mDeleteAllItem = menu.findItem(R.id.action_delete_all);

        // Set last so the spinner callback and setMenuView only work once every menu item field
        // has been looked up.
        mMenuCreated = true;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	// Runs each time the menu is prepared, for example after invalidateOptionsMenu, so icons
    	// and visibility follow the current layout and tab.
    	setViewTypeIcon();
        // Refresh is shown only on the first (online) tab with the store web view, and is enabled
        // only while the network monitor reports a connection.
        if ( mTabPosition == 0 && AtbConfiguration.IS_STORE_WEBVIEW ) {
            final MenuItem item = menu.findItem(R.id.action_refresh);
            if ( item != null ) {
                item.setVisible(true);
                item.setEnabled( NetWorkMonitor.getInstance().hasConnetion() );
            }
        }
        else {
            final MenuItem item = menu.findItem(R.id.action_refresh);
            if ( item != null ) {
                item.setVisible(false);
            }
        }
        
        setMenuView();
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as true so each case below counts as handled unless it passes the item on.
        boolean handled = true;
        Log.i(LOG_TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.action_delete_book:
                // Delete is passed to the offline tab's fragment, found by its registered tag, and
                // only while the pager shows that tab; on other pages the item counts as handled
                // and nothing happens.
                if ( mViewPager.getCurrentItem() == TabType.OFFLINE.ordinal() ) {
                    Fragment frag = getSupportFragmentManager().findFragmentByTag(mFragTag[TabType.OFFLINE.ordinal()]);
                    handled = frag.onOptionsItemSelected(item);
                }
                break;

            case R.id.action_list_view:
            case R.id.action_grid_view:
                // Both layout items go to changeViewType; the list item asks for the list layout
                // and the grid item for the grid.
                changeViewType(item.getItemId() == R.id.action_list_view);
                break;
                
            case R.id.action_setttings:
                startSettingActivity();
                break;

            case R.id.action_refresh:
            {
                Fragment frag = getCurrentFragment();
                // Only the online web-view fragment can be force-refreshed; other fragments ignore
                // the refresh item.
                if ( frag instanceof libraryCursorOnlineWebViewFragment ) {
                    ((libraryCursorOnlineWebViewFragment) frag).forceRefresh();
                }
                break;
            }
            
            case R.id.action_debug_tools: {
                final DebugToolDialog dialog = new DebugToolDialog();
                addToStackAndShowDialog(dialog, "Debug tools dialog");
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }

    protected void setViewTypeIcon() {
        // Sets the icon and checked state of both items so that exactly one of them shows as
        // selected, following mShowList.
        if ( mGridViewItem != null || mListViewItem != null ) {
            if ( mShowList ) {
                mGridViewItem.setIcon(R.drawable.ic_view_as_grid);
                mGridViewItem.setChecked(false);
                mListViewItem.setIcon(R.drawable.ic_view_as_list_selected);
                mListViewItem.setChecked(true);
            }else {
                mGridViewItem.setIcon(R.drawable.ic_view_as_grid_selected);
                mGridViewItem.setChecked(true);
                mListViewItem.setIcon(R.drawable.ic_view_as_list);
                mListViewItem.setChecked(false);
            }
        }
    }

    private void changeViewType(final boolean showList) {
        Log.d(LOG_TAG, "changeViewType() - showList = " + showList);
        // Nothing happens when the requested layout is already active, so listeners are not told
        // about a change that did not happen.
        if ( mShowList != showList ) {
            mShowList = showList;
            // 1. update pager adapter, notify pagers to display views
            mPagerAdapter.setShowList(mShowList);
            // 2. change menu item's view type
            setViewTypeIcon();

            // 3. notify all pagers which are listened and listening now.
            notifyViewTypeChanged(mShowList);
            
        }
    }

    private void notifyViewTypeChanged(final boolean showList) {
        // Listeners are held weakly; cleared references are skipped but stay in the list until
        // removed.
        synchronized (mViewTypeChangeLock) {
            final Iterator<WeakReference<ViewTypeChangeListener>> iter = mViewTypeChangeListeners.iterator();
            while (iter.hasNext()) {
                final WeakReference<ViewTypeChangeListener> one = iter.next();
                final ViewTypeChangeListener l = one.get();
                if (l != null) {
                    l.onViewTypeChanged(showList);
                }

            }//while
        }//synchronized
    }

    public TabType getCurrentTabType() {
        return TabType.getTab(mTabPosition);
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit handling to the SearchView; filtering is driven only by
        // text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        notifySearchTextChanged(newText);

        return false;
    }

    private void notifySearchTextChanged(final String newText) {
        final TabType type = getCurrentTabType();
        // Text is sent only to listeners registered for the current tab; on the ACTIVITY tab no
        // listener is told.
        if ( type != TabType.ACTIVITY ) {
            synchronized (mSearchTextChangeLock) {
                final Iterator<WeakReference<SearchTextChangeListener>> iter = mSearchUpdateListeners.iterator();
                while (iter.hasNext()) {
                    final WeakReference<SearchTextChangeListener> one = iter.next();
                    final SearchTextChangeListener l = one.get();
                    if (l != null && l.getTabType() == type) {
                        l.onSearchTextChange(newText);
                    }

                }//while
            }//synchronized
        }
    }

    /**
     * Adds a listener once: the same object already in the list, compared by identity, is not
     * added again.
     */
    public void addViewTypeChangeListener(final ViewTypeChangeListener l) {
        synchronized (mViewTypeChangeLock) {
            final WeakReference<ViewTypeChangeListener> old = findViewTypeChangeListener(l);
            if ( old == null ) {
                mViewTypeChangeListeners.add(new WeakReference<ViewTypeChangeListener>(l));
            }

        }
    }

    /**
     * Callers hold mViewTypeChangeLock around this search. It returns the reference whose target
     * is this exact object, or null when none matches; references whose target is gone never
     * match.
     */
    private WeakReference<ViewTypeChangeListener> findViewTypeChangeListener(final ViewTypeChangeListener listener) {
        WeakReference<ViewTypeChangeListener> one = null;
        final Iterator<WeakReference<ViewTypeChangeListener>> iter = mViewTypeChangeListeners.iterator();
        while (iter.hasNext()) {
            one = iter.next();
            final ViewTypeChangeListener l = one.get();
            if (l != null && l == listener) {
                return one;
            }
            else {
                one = null;
            }

        }//while
        return one;
    }

    public void removeViewTypeChangeListener(final ViewTypeChangeListener l) {
        synchronized (mViewTypeChangeLock) {
            final WeakReference<ViewTypeChangeListener> old = findViewTypeChangeListener(l);
            if ( old != null ) {
                mViewTypeChangeListeners.remove(old);
            }
        }
    }

    /**
     * Drops every view-type listener at once, including references whose target is already gone.
     */
    public void removeAllViewTypeChangeListener() {
        synchronized (mViewTypeChangeLock) {
            mViewTypeChangeListeners.clear();
        }
    }

    /**
     * Same once-only rule as addViewTypeChangeListener, guarded by the search-text lock.
     */
    public void addSearchTextChangeListener(final SearchTextChangeListener l) {
        synchronized (mSearchTextChangeLock) {
            final WeakReference<SearchTextChangeListener> old = findSearchTextChangeListener(l);
            if ( old == null ) {
                mSearchUpdateListeners.add(new WeakReference<SearchTextChangeListener>(l));
            }
        }
    }

    /**
     * Callers hold mSearchTextChangeLock; returns the matching reference or null, with the same
     * identity rule as findViewTypeChangeListener.
     */
    private WeakReference<SearchTextChangeListener> findSearchTextChangeListener(final SearchTextChangeListener listener) {
        WeakReference<SearchTextChangeListener> one = null;
        final Iterator<WeakReference<SearchTextChangeListener>> iter = mSearchUpdateListeners.iterator();
        while (iter.hasNext()) {
            one = iter.next();
            final SearchTextChangeListener l = one.get();
            if (l != null && l == listener) {
                return one;
            }
            else {
                one = null;
            }

        }//while
        return one;
    }

    public void removeSearchTextChangeListener(final SearchTextChangeListener l) {
        synchronized (mSearchTextChangeLock) {
            final WeakReference<SearchTextChangeListener> old = findSearchTextChangeListener(l);
            if ( old != null ) {
                mSearchUpdateListeners.remove(old);
            }
        }
    }

    public void removeAllSearchTextChangeListener() {
        synchronized (mSearchTextChangeLock) {
            mSearchUpdateListeners.clear();
        }
    }

    /**
     * Returns the first registered search listener for the current tab, cast to Fragment, so
     * search listeners are expected to be Fragments. Returns null on the ACTIVITY tab or when no
     * live listener matches.
     */
    public Fragment findCurrentFragForSearch() {
        final TabType type = getCurrentTabType();
        if ( type != TabType.ACTIVITY ) {
            synchronized (mSearchTextChangeLock) {
                final Iterator<WeakReference<SearchTextChangeListener>> iter = mSearchUpdateListeners.iterator();
                while (iter.hasNext()) {
                    final WeakReference<SearchTextChangeListener> one = iter.next();
                    final SearchTextChangeListener l = one.get();
                    if (l != null && l.getTabType() == type) {
                        return (Fragment) l;
                    }
                }//while
            }//synchronized

            return null;
        }
        else {
            return null;
        }

    }

    public void setOnlineTypeListener(final OnlineBookListTypeChangedListener listener) {
        // Only one online-list listener is kept, and it is told the current list choice at once so
        // it does not wait for the next spinner change.
        mOnlineTypeListener = new WeakReference<LibraryActivity.OnlineBookListTypeChangedListener>(listener);
        if ( listener != null ) {
            listener.onOnlineBookListTypeChanged(mIsSecondList);
        }
    }

    /**
     * Implemented by pages that filter by search text; getTabType decides which tab's text they
     * receive.
     */
    public static interface SearchTextChangeListener {
        public void onSearchTextChange(final String newText);
        public TabType getTabType();
    }

    /**
     * Implemented by pages that switch between list and grid layouts.
     */
    public static interface ViewTypeChangeListener {
        public void onViewTypeChanged(final boolean showList);
        public TabType getTabType();
    }

    /**
     * Told whether the online tab shows its second list, both when it is set and on each spinner
     * change.
     */
    public static interface OnlineBookListTypeChangedListener {
        public void onOnlineBookListTypeChanged(final boolean isSecondList);
        public TabType getTabType();
    }

    public static enum TabType {
        ONLINE, OFFLINE, ACTIVITY;
        /**
         * Maps a pager position to its tab; any position outside 0 to 2 logs a warning and returns
         * null.
         */
        public static TabType getTab(final int position){
            TabType type = null;
            switch (position) {
                case 0:
                    type = ONLINE;
                    break;
                case 1:
                    type = OFFLINE;
                    break;
                case 2:
                    type = ACTIVITY;
                    break;
                default:
                    Log.w(LOG_TAG, "Unsupport tab postion.");
                    break;
            }
            return type;
        }
        /**
         * Inverse of getTab; both follow declaration order, so the result matches ordinal().
         */
        public static int getTabId(final TabType type){
            int pos = -1;
            switch (type) {
                case ONLINE:
                    pos = 0;
                    break;
                case OFFLINE:
                    pos = 1;
                    break;
                case ACTIVITY:
                    pos = 2;
                    break;
                default:
                    Log.w(LOG_TAG, "Unsupport tab type, return -1.");
                    break;
            }
            return pos;
        }
    }

    public void setTag(final TabType tabType, final String tag) {
        // Fragments report their tags here; getCurrentFragment and the delete and logout handlers
        // look fragments up by these tags.
        mFragTag[tabType.ordinal()] = tag;
    }

    public void lockViewPager() {
        // Switching the action bar to standard navigation takes the tabs away and swiping is
        // turned off, so the user stays on the current page; posting to the UI thread lets any
        // thread call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ActionBar bar = getActionBar();
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                mViewPager.setEnableScroll(false);
            }
        });
    }

    public void unlockViewPager() {
        // Restores tab navigation and swiping; it undoes lockViewPager.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ActionBar bar = getActionBar();
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                mViewPager.setEnableScroll(true);
            }
        });
    }

    @Override
    public void openLocalBook(final String bookId) {
        // A reader opens only when the library is loaded, a user is signed in, and no reader
        // launch is already in progress.
        if ( AtbUserManager.getInstance().getUserLibrary() != null ) {
            User user = AtbUserManager.getInstance().getCurrentUser();
            // compareAndSet lets one caller at a time switch the flag from false to true; every
            // path that does not start the reader sets it back to false.
            if ( user != null && mIsReading.compareAndSet(false, true) ) {

                ReadBookData book = null;
                try {
                    book = AtbLibrary.LoadReadBookData(user.getServiceUrl(),
                            user.getUserId(), bookId);
                }
                catch (Exception e) {
                    logw("startReadLocalBook() - DB exception - could not load read book data.");
                    e.printStackTrace();
                    mIsReading.set(false);
                    return;
                }

                if ( book != null ) {
                    // Encrypted books open with the user cipher and others with no encryption; the
                    // preview flag comes from the stored book data.
                    Intent intent = AtbIntents.createReadingIntent(this, null, false,
                            (book.mIsEncrypted ? ReaderSecurityUtil.CipherType.User
                                    : ReaderSecurityUtil.CipherType.NoEncryption),
                            bookId, book.mIsPreview);
                    // Stored before the launch so onSaveInstanceState can keep the id while the
                    // reader is open.
                    mReadingBookId = bookId;
                    startActivityForResult(intent, sReadBookRequestCode);
                }
                else {
                    mIsReading.set(false);
                }
            }// if
        }
    }

    @Override
    protected void onLoadingLibraryDone(final boolean isSuccess) {
        // Attaches this screen as the no-permission listener and starts the purchase timer once
        // loading ends, whatever the result, provided a library exists.
        super.onLoadingLibraryDone(isSuccess);
        if ( AtbUserManager.getInstance().getUserLibrary() != null ) {
            AtbUserManager.getInstance().getUserLibrary().setNoPermissionListener(this);
            AtbUserManager.getInstance().getUserLibrary().startCheckPurchaseTimer();
        }
    }

    @Override
    public void onNoPermissionDownload(final String bookTitle, final String message) {
        // Posting through runOnUiThread lets this callback come from any thread while the dialog
        // is still shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WarningDialog dialog = WarningDialog.newInstance(bookTitle, message);
                addToStackAndShowDialog(dialog, "no-permission-download");
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Writes the inverse of mIsSecondList under the show-all key; onCreate inverts it back.
        outState.putBoolean(BUNDLE_IS_SHOW_ALL, !mIsSecondList);
        outState.putBoolean(BUNDLE_SHOW_LIST_VIEW_ID, mShowList);
        outState.putInt(BUNDLE_TAB_ID, mTabPosition);
        outState.putBoolean(BUNDLE_IS_READING, mIsReading.get());
        outState.putString(BUNDLE_READING_BOOK_ID, mReadingBookId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Finds the current tab's fragment through its registered tag; returns null before the adapter
     * exists or before that tab's fragment has called setTag.
     */
    protected Fragment getCurrentFragment() {
        Fragment f = null;
        if ( mPagerAdapter != null ) {
            final String tag = mFragTag[mTabPosition];
            if ( tag != null ) {
                f = getSupportFragmentManager().findFragmentByTag(tag);
            }
        }

        return f;
    }


    @Override
    public void onBackPressed() {
        //first go back to top of the book list
        final Fragment f = getCurrentFragment();
        // A page that can step back inside its own navigation takes the back press first.
        if ( f != null && f instanceof LibraryCursorSingleViewBaseFragment ) {
            LibraryCursorSingleViewBaseFragment frag = (LibraryCursorSingleViewBaseFragment) f;
            if ( frag.canNaviBack() ) {
                frag.naviBack();
                return;
            }
        }

        // With more than one back-stack entry the default back handling runs; otherwise a yes/no
        // dialog with id 401 asks whether to leave the app.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        }
        else {
            SimpleTwoButtonDialog dialog = SimpleTwoButtonDialog.newInstance(BaseDialog.DialogType.POPUP, 401, true,
                    true, R.string.exit_app_title, R.string.exit_app_msg, BaseDialog.DialogIconType.NONE);
            dialog.setPositiveBtnText(android.R.string.yes);
            dialog.setNegativeBtnText(android.R.string.no);
            addToStackAndShowDialog(dialog, "exit_app");
        }

    }

    @Override
    public void onNegativeBtnClick(final BaseDialog dialog) {

    }

    @Override
    public void onPositiveBtnClick(final BaseDialog dialog) {
        // Only the exit dialog, id 401, leads to the default back handling; other dialogs'
        // positive buttons do nothing here.
        if ( dialog.getDialogId() == 401 ) {
            super.onBackPressed();
        }
    }

    @Override
    public void downloadBook(final String bookId, final boolean isPreview) {
        // A null user makes this a no-op, and any exception from the library is printed and
        // swallowed, so the caller gets no sign of failure.
        try {
            User user = AtbUserManager.getInstance().getCurrentUser();
            if ( user != null ) {
                AtbUserManager.getInstance().getUserLibrary()
                        .downloadBookSync(AtbUserManager.getInstance().getCurrentUser(), bookId, isPreview);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void retryDownloadBook(final String bookId, final boolean isPreview) {
        // Same null-user and exception rules as downloadBook, but the library is asked to retry.
        try {
            User user = AtbUserManager.getInstance().getCurrentUser();
            if ( user != null ) {
                AtbUserManager.getInstance().getUserLibrary()
                        .retryDownload(AtbUserManager.getInstance().getCurrentUser(), bookId, isPreview);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDownload(final String bookId, final boolean isPreview) {
        // Cancelling is done by removing the book's activity entry from the user's library;
        // exceptions are printed and swallowed.
        try {
            User user = AtbUserManager.getInstance().getCurrentUser();
            if ( user != null ) {
                AtbUserManager.getInstance().getUserLibrary().removeActivity(user, bookId, isPreview);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseDownloadBook(final String bookId, final boolean isPreview) {
        try {
            // Pauses the book's download in the user's library; a null user does nothing and
            // exceptions are swallowed.
            User user = AtbUserManager.getInstance().getCurrentUser();
            if ( user != null ) {
                AtbUserManager.getInstance().getUserLibrary().pasueBookDownload(user, bookId, isPreview);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case sReadBookRequestCode:
                // The reader has returned, so the flag is cleared whatever the result code, and
                // openLocalBook can launch again.
                mIsReading.set(false);
                break;

            default:
                break;
        }

    }

    public void refreshOptionMenu () {
        logd("refreshOptionMenu()");
        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which re-applies icons, refresh
        // visibility and setMenuView; posting makes this callable from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onConnected() {
        // Captured before super.onConnected() runs, so the refresh below happens only when the
        // stored flag was false at the start of this call.
        final boolean prevHasConnection = mHasConnection.get();
        logd("onConnected() - prev has connetion = " + prevHasConnection);
        super.onConnected();

        // Only the first online list on tab 0 shown as a store web view is force-refreshed when a
        // connection comes back.
        if ( !prevHasConnection && mTabPosition == 0
                && AtbConfiguration.IS_STORE_WEBVIEW && !mIsSecondList ) {
            Fragment frag = getCurrentFragment();
            if ( frag != null && frag instanceof libraryCursorOnlineWebViewFragment ) {
                ((libraryCursorOnlineWebViewFragment) frag).forceRefresh();
            }
        }

    }

    @Override
    public void onLoggedOut(final User user, final ReaderManager.ServiceErrorCode errorCode, final String errorMsg) {
        if (AtbConfiguration.CURRENT_SERVER_TYPE == AtbConfiguration.SERVER_TYPE.STORE
                && AtbConfiguration.IS_STORE_WEBVIEW) {
            // The online tab's tag is cast straight to the web-view fragment type in the store
            // web-view setup; its web cache is cleared before the base class handles the logout.
            final libraryCursorOnlineWebViewFragment f = (libraryCursorOnlineWebViewFragment) getSupportFragmentManager().findFragmentByTag(mFragTag[0]);
            if (f != null) {
                f.clearWebCache();
            }
        }
        super.onLoggedOut(user, errorCode, errorMsg);
    }
    
    /**
     * Really change the selected content of tab, and the paged view.
     * 
     * @param index
     *            the target content's index.
     */
    public void selectViewTab(final int index) {
        // Selecting the action-bar item triggers onTabSelected, which updates mTabPosition, the
        // menu and the pager; asking for the tab already shown does nothing.
        if (mTabPosition != index) {
            ActionBar bar = getActionBar();
            bar.setSelectedNavigationItem(index);
        }
    }
}
