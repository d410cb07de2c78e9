/*
 * Shows the online book catalogue of a store, club or school server from a database cursor, in a
 * list and a grid presentation built by the base fragment. onCreate reads the server type and
 * show-all flag from saved state or arguments. Those values pick the layout and column set, and
 * loadData passes them with the current filter text to AtbDBAdapter. Two view binders share a base
 * binder for the cover image and preview badge, and each renders its own status and corner-marker
 * views. Callbacks from LibraryActivity and AtbLibrary call retrieveData or refresh while visible;
 * while hidden they record pending work in mBookStatusUpdates and mListChanged, which
 * changeToVisible applies once the fragment is shown.
 */
package com.velronor.activetextbook.reader.view.library;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.configure.AtbConfiguration.SERVER_TYPE;
import com.velronor.activetextbook.reader.interfaces.listeners.BookDownloadChangeListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LibraryUpdateListener;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.resource.util.StringUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.user.User.BookListType;
import com.velronor.activetextbook.reader.view.ImageLoaderListener;
import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.velronor.activetextbook.reader.view.LibraryActivity.TabType;
import com.velronor.activetextbook.reader.view.library.dialogs.OnlineBookDetailDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibraryCursorOnlineDualViewFragment extends LibraryCursorDualViewBaseFragment implements
        LibraryActivity.SearchTextChangeListener, LibraryActivity.OnlineBookListTypeChangedListener,
        LibraryUpdateListener, BookDownloadChangeListener {
    private static final String LOG_TAG = LibraryCursorOnlineDualViewFragment.class.getSimpleName();
    /**
     * List-view columns for a store server, matched by position to FIRST_BINDTO, so the fourth
     * column, Price, lands in book_price.
     */
    private static final String[] STORE_FIRST_COLUMNS = { "CoverImageUrl", "BookName", "AuthorName",
            "Price", "DownloadStatus", "downloadType", "CurrentUserCanAccess" };

    /**
     * Club and school variant: identical except the fourth column is OfflineEstimatedSize, so the
     * same book_price view shows a formatted size instead of a price.
     */
    private static final String[] CLUB_FIRST_COLUMNS = { "CoverImageUrl", "BookName", "AuthorName",
            "OfflineEstimatedSize", "DownloadStatus", "downloadType", "CurrentUserCanAccess" };

    /**
     * Seven ids, one per entry of either first-view column array, and the order must match them.
     * downloadType drives the book_preview badge and CurrentUserCanAccess drives the
     * book_conner_mark image.
     */
    private static final int[] FIRST_BINDTO = new int[] { R.id.book_cover, R.id.book_title, R.id.book_author,
            R.id.book_price, R.id.book_status, R.id.book_preview, R.id.book_conner_mark };

    /**
     * Grid columns carry no price or size, and DownloadStatus is bound to the book_status_group
     * container rather than to a text view.
     */
    private static final String[] SECOND_COLUMNS = { "CoverImageUrl", "BookName", "AuthorName",
            "DownloadStatus", "downloadType", "CurrentUserCanAccess" };

    private static final int[] SECOND_BINDTO = new int[] { R.id.book_cover, R.id.book_title, R.id.book_author,
            R.id.book_status_group, R.id.book_preview, R.id.book_conner_mark };

    /**
     * True when the full catalogue is shown rather than owned books only; onCreate overwrites the
     * configured default and onOnlineBookListTypeChanged sets it to the inverse of isOwned.
     */
    protected AtomicBoolean mIsShowAll = new AtomicBoolean(AtbConfiguration.IS_SHOW_ONLINE_FIRST_VIEW);
    /**
     * Kept across recreation through the "server_type" bundle entry written in
     * onSaveInstanceState, not through serialization.
     */
    protected transient SERVER_TYPE mServerType = AtbConfiguration.CURRENT_SERVER_TYPE;

    /**
     * Ids of books whose status changed while hidden; only its size is checked before it is
     * cleared in changeToVisible, and the set collapses repeated ids.
     */
    protected Set<String> mBookStatusUpdates = new HashSet<String>();

    /**
     * Set when a matching online list update arrives while hidden, and consumed by
     * changeToVisible.
     */
    protected AtomicBoolean mListChanged = new AtomicBoolean(false);

    /**
     * Binder for list rows: formats the price or size, shows status text and the small corner
     * marker, and leaves the cover and preview badge to BaseViewBinder.
     */
    class ListViewBinder extends BaseViewBinder {
        private static final int FULL_SMALL_RES_ID = R.drawable.downloaded_marker_small;
        private static final int PREVIEW_SMALL_RES_ID = R.drawable.preview_marker_small;

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean isHandled;
            // Price formatting applies only on store servers; club and school rows take the
            // OfflineEstimatedSize branch below instead.
            if ((columnIndex == cursor.getColumnIndex("Price"))
                    && (mServerType == SERVER_TYPE.STORE)
                    && (mServerType == SERVER_TYPE.STORE)) {
                float price = cursor.getFloat(columnIndex);
                String value = StringUtil.formatePrice(price);
                ((TextView) view).setText(value);
                isHandled = true;
            } else if ((columnIndex == cursor.getColumnIndex("OfflineEstimatedSize"))
                    && mServerType != SERVER_TYPE.STORE) {
                // Example: a size of 0 or more is passed to StringUtil.formatedSize and the result
                // replaces the row's book_price text.
                long size = cursor.getLong(columnIndex);
                String value = StringUtil.formatedSize(size);
                ((TextView) view).setText(value);
                isHandled = true;
            } else if (columnIndex == cursor.getColumnIndex("DownloadStatus")) {
                // Status text is hidden when the code does not parse or is NOT_START; any other
                // status, DONE included, shows its toString text.
                int downloadStatusCode = cursor.getInt(columnIndex);
                BookStatus status = BookStatus.parse(downloadStatusCode);
                if (status == null || status == BookStatus.NOT_START) {
                    view.setVisibility(View.GONE);
                } else {
                    String value = status.toString();
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(value);
                }
                isHandled = true;
            } else if (columnIndex == cursor.getColumnIndex("CurrentUserCanAccess")) {
                // The CurrentUserCanAccess value itself is never read; DownloadStatus and
                // downloadType decide the marker. getColumnIndexOrThrow throws
                // IllegalArgumentException if the cursor lacks those columns.
                int downloadStatusCode = cursor
                        .getInt(cursor.getColumnIndexOrThrow("DownloadStatus"));
                BookStatus status = BookStatus.parse(downloadStatusCode);
                // Only DONE shows the marker. Example: status DONE with downloadType equal to
                // PREVIEW_DOWNLOAD's ordinal shows preview_marker_small, and any other type value
                // shows downloaded_marker_small.
                boolean isAllDone = (status != null) && (status == BookStatus.DONE);
                if (isAllDone) {
                    int activityType = cursor.getInt(cursor
                            .getColumnIndexOrThrow("downloadType"));
                    int resId = FULL_SMALL_RES_ID;
                    if (activityType == ActivityType.PREVIEW_DOWNLOAD.ordinal()) {
                        resId = PREVIEW_SMALL_RES_ID;
                    }
                    ((ImageView) view).setImageResource(resId);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                isHandled = true;
            } else {
                // Cover and downloadType columns go to the base binder; when it returns false,
                // SimpleCursorAdapter applies its own default binding.
                isHandled = super.setViewValue(view, cursor, columnIndex);
            }

            return isHandled;
        }
    }

    /**
     * Grid counterpart using the big marker drawables; its status column targets a group view
     * rather than a text view.
     */
    class GridViewBinder extends BaseViewBinder {
        private static final int FULL_BIG_RES_ID = R.drawable.downloaded_marker_big;

        private static final int PREVIEW_BIG_RES_ID = R.drawable.preview_marker_big;

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean isHandled;
            if (columnIndex == cursor.getColumnIndex("DownloadStatus")) {
                int downloadStatusCode = cursor.getInt(columnIndex);
                BookStatus status = BookStatus.parse(downloadStatusCode);
                if (status == null) {
                    view.setVisibility(View.GONE);
                } else {
                    // Unlike the list binder, DONE also hides the status group here, so a finished
                    // book shows only the corner marker set in the next branch.
                    switch (status) {
                    case NOT_START:
                    case DONE:
                        view.setVisibility(View.GONE);
                        break;

                    default:
                        // The bound view is the group, so the text goes to its book_status child;
                        // the group is made visible even if that child is absent.
                        TextView statusText = (TextView) view.findViewById(R.id.book_status);
                        if (statusText != null) {
                            statusText.setText(status.toString());
                        }
                        view.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                isHandled = true;
            } else if (columnIndex == cursor.getColumnIndex("CurrentUserCanAccess")) {
                int downloadStatusCode = cursor
                        .getInt(cursor.getColumnIndexOrThrow("DownloadStatus"));
                BookStatus status = BookStatus.parse(downloadStatusCode);
                // Same marker rule as the list binder: DONE plus the PREVIEW_DOWNLOAD ordinal
                // selects the preview drawable; otherwise the full-download drawable is used.
                boolean isAllDone = (status != null) && (status == BookStatus.DONE);
                if (isAllDone) {
                    int activityType = cursor.getInt(cursor
                            .getColumnIndexOrThrow("downloadType"));
                    int resId = FULL_BIG_RES_ID;
                    if (activityType == ActivityType.PREVIEW_DOWNLOAD.ordinal()) {
                        resId = PREVIEW_BIG_RES_ID;
                    }
                    ((ImageView) view).setImageResource(resId);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                isHandled = true;
            } else {
                isHandled = super.setViewValue(view, cursor, columnIndex);
            }

            return isHandled;
        }

    }

    /**
     * Returns true for the cover and downloadType columns, and false for every other column so the
     * adapter binds those itself.
     */
    abstract class BaseViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean isHandled = true;
            if (columnIndex == cursor.getColumnIndex("CoverImageUrl")) {
                String coverPath = cursor.getString(columnIndex);
                // The stored cover path is appended to mServerBaseUrl with no separator added, so
                // the two parts must join correctly as stored.
                String url = mServerBaseUrl + coverPath;
                InputStream is = null;
                boolean needClosed = false;
                try {
                    // Loading is handed to mImageLoader with mOptions; an exception from this call
                    // is logged and the row still binds.
                    mImageLoader.displayImage(url, (ImageView) view, mOptions,
                            new ImageLoaderListener());
                    needClosed = false;
                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                } finally {
                    if (needClosed) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (columnIndex == cursor.getColumnIndex("downloadType")) {
                // The preview badge shows only when a download has started and its type is
                // preview. Example: NOT_START or an unparsable status hides it whatever the type,
                // while DOWNLOADING or DONE with the preview ordinal shows it.
                int downloadStatusCode = cursor.getInt(cursor
                        .getColumnIndexOrThrow("DownloadStatus"));
                BookStatus status = BookStatus.parse(downloadStatusCode);
                boolean isNotStart = (status == null || status == BookStatus.NOT_START);
                int intValue = cursor.getInt(columnIndex);
                boolean isPreview = intValue == ActivityType.PREVIEW_DOWNLOAD.ordinal();
                if (!isNotStart && isPreview) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            } else {
                isHandled = false;
            }
            return isHandled;
        }

    }

    /**
     * Stores the server type by enum name so onCreate can restore it with valueOf. The
     * server_url_id, user_id and show_list_view_id entries are not read in this class.
     */
    public static LibraryCursorOnlineDualViewFragment newInstance(boolean showOnlineFirst, boolean showList,
            String serverUrl, String userId, SERVER_TYPE serverType) {
        LibraryCursorOnlineDualViewFragment fragment = new LibraryCursorOnlineDualViewFragment();
        Bundle args = new Bundle(5);
        args.putString("server_url_id", serverUrl);
        args.putString("user_id", userId);
        args.putBoolean("is_online_show_all", showOnlineFirst);
        args.putBoolean("show_list_view_id", showList);
        args.putString("server_type", serverType.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android re-creates fragments through this public no-argument constructor, so configuration
     * must travel in the argument bundle built by newInstance.
     */
    public LibraryCursorOnlineDualViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = null;
        // Saved state wins over arguments, so a show-all value toggled at runtime survives
        // recreation. Missing keys fall back to the current field values, and valueOf throws
        // IllegalArgumentException for an unknown name.
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }
        if (args != null) {
            mIsShowAll.set(args.getBoolean("is_online_show_all", mIsShowAll.get()));
            mServerType = SERVER_TYPE.valueOf(args.getString("server_type",
                    mServerType.name()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes exactly the two keys onCreate reads back.
        outState.putBoolean("is_online_show_all", mIsShowAll.get());
        outState.putString("server_type", mServerType.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getRootLayoutResId() {
        // Club layout is the default; only STORE switches to the dual store layout.
        int resId = R.layout.online_library_fragment_club;
        switch (mServerType) {
        case CLUB:
        case SCHOOL:
            resId = R.layout.online_library_fragment_club;
            break;
        case STORE:
            resId = R.layout.online_library_fragment_dual_store;
            break;
        }
        return resId;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a LibraryActivity or the cast throws. Activity listeners are paired
        // with onPause, but library listeners are removed only in onDestroy, so library callbacks
        // keep arriving while paused and rely on mIsVisible checks.
        LibraryActivity parentActivity = (LibraryActivity) getActivity();
        if (parentActivity != null) {
            parentActivity.addSearchTextChangeListener(this);
            parentActivity.addViewTypeChangeListener(this);
            parentActivity.setOnlineTypeListener(this);
            AtbLibrary lib = AtbUserManager.getInstance().getUserLibrary();
            if (lib != null) {
                lib.addLibraryUpdateListener(this);
                lib.addDownloadListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LibraryActivity parentActivity = (LibraryActivity) getActivity();
        if (parentActivity != null) {
            parentActivity.removeSearchTextChangeListener(this);
            parentActivity.removeViewTypeChangeListener(this);
            // The online-type listener is a single slot, so it is cleared with null rather than
            // removed.
            parentActivity.setOnlineTypeListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the library listener registration made in each onResume.
        AtbLibrary lib = AtbUserManager.getInstance().getUserLibrary();
        if (lib != null) {
            lib.removeLibraryUpdateListener(this);
            lib.removeDownloadListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View reView, int position, long id) {
        Log.d(LOG_TAG, "onItemClick()");
        // The row is read from whichever view is current; its cursor is positioned at the clicked
        // item, and a missing BookId column throws.
        AbsListView gridView = getCurrentListGridView();
        Cursor item = (Cursor) gridView.getItemAtPosition(position);
        if (item != null) {
            String bookId = item.getString(item.getColumnIndexOrThrow("BookId"));
            // Opens the detail dialog for that book under the tag "book-info", passing the same
            // server URL, user and server type this fragment uses.
            OnlineBookDetailDialog infoDialog = OnlineBookDetailDialog.newInstance(
                    mServerBaseUrl, mUserId, bookId, mServerType);
            infoDialog.show(getFragmentManager(), "book-info");
        }
    }

    @Override
    public int getListItemLayoutResId() {
        return R.layout.online_book_list_item_store;
    }

    @Override
    protected int getSecondItmeLayoutResId() {
        return R.layout.online_book_grid_item;
    }

    @Override
    protected Cursor loadData() {
        // The query gets a store flag, the show-all flag and the filter text; a null cursor is
        // logged as a warning and still returned.
        Cursor c = AtbDBAdapter.getInstance().fetchOnlineBooks(
                mServerBaseUrl, mUserId, mServerType == SERVER_TYPE.STORE,
                mIsShowAll.get(), getFilterText());
        if (c != null) {
            Log.d(LOG_TAG, "loadData() - is all = " + mIsShowAll.get()
                    + ", count = " + c.getCount());
        } else {
            Log.w(LOG_TAG, "loadData() - cursor == null, is all = "
                    + mIsShowAll.get());
        }
        return c;
    }

    @Override
    protected String[] createColumns() {
        String[] columns = null;
        // Picks the column set by server type, with the same split as getRootLayoutResId.
        switch (mServerType) {
        case CLUB:
        case SCHOOL:
            columns = CLUB_FIRST_COLUMNS;
            break;
        case STORE:
            columns = STORE_FIRST_COLUMNS;
            break;
        }
        return columns;
    }

    @Override
    protected int[] createBindTo() {
        // One bind-to array serves both first-view column sets because both hold seven columns in
        // matching roles.
        return FIRST_BINDTO;
    }

    @Override
    protected String[] createSecondViewColumns() {
        return SECOND_COLUMNS;
    }

    @Override
    protected int[] createSecondViewBindTo() {
        return SECOND_BINDTO;
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createViewBinder() {
        // The first (list) view uses ListViewBinder and the second (grid) view uses
        // GridViewBinder.
        return new ListViewBinder();
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createSecondViewBinder() {
        return new GridViewBinder();
    }

    @Override
    public void onSearchTextChange(String searchText) {
        // The filter text is stored before filtering is posted to the UI thread, and the runnable
        // reads getFilterText when it runs, so the latest text wins.
        setFilterText(searchText);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentAdapter().getFilter().filter(getFilterText());
            }

        });
    }

    @Override
    public TabType getTabType() {
        return TabType.ONLINE;
    }

    @Override
    public void onOnlineBookListTypeChanged(boolean isOwned) {
        // Owned list gives false and full list gives true; retrieveData runs whenever the
        // compare-and-set against the value just read succeeds.
        if (mIsShowAll.compareAndSet(mIsShowAll.get(), !isOwned)) {
            retrieveData();
        }
    }
    
    @Override
    public void onLocalLibraryItemUpdated(User user, int reason) {
    	/**Nothing will happen.**/
    }

    @Override
    public void onOnlineLibraryItemUpdated(User user, int reason, String msg,
            BookListType bookListType, boolean isLoadFromDB) {
        // ATB_AVAILABLE and READING_CLUB_ALL count as full-catalogue lists and every other type as
        // owned. Example: while showing all, a READING_CLUB_ALL update reloads or is marked
        // pending, and an owned-list update is ignored.
        boolean isAll = false;
        if (bookListType == BookListType.ATB_AVAILABLE
                || bookListType == BookListType.READING_CLUB_ALL) {
            isAll = true;
        }
        if (mIsShowAll.get() == isAll) {
            if (mIsVisible.get()) {
                retrieveData();
            } else {
                mListChanged.set(true);
            }
        }
    }

    @Override
    public void onRemoveBook(User user, String bookId) {
        // Removing a book triggers refresh regardless of visibility.
        refresh();
    }

    @Override
    public void onBookProgress(String userId, String bookId,
            int currentPercent, long currentDownloadedLength, long newLength) {
        /**Do nothing.*/
    }

    @Override
    public void onAddOneBookToDownload(String bookId) {
        // Queueing a download also triggers refresh regardless of visibility.
        refresh();
    }

    @Override
    public void onBookStatusChanged(String bookId, BookStatus newStatus) {
        // While hidden, only the book id is recorded; one refresh covers all of them later.
        if (mIsVisible.get()) {
            refresh();
        } else {
            mBookStatusUpdates.add(bookId);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Every visibility change reported to the fragment goes through changeToVisible.
        super.setUserVisibleHint(isVisibleToUser);
        changeToVisible(isVisibleToUser);
    }

    private void changeToVisible(boolean isVisible) {
        // On becoming visible, one refresh covers any number of queued status changes and the
        // list-changed flag; note that a pending list change is handled by refresh, not
        // retrieveData.
        if (isVisible) {
            Log.d(LOG_TAG, "changeToVisible() - visible. "
                    + "mBookStatusUpdates size = " + mBookStatusUpdates.size()
                    + ", mListChanged: " + mListChanged);
            // go over the updates
            if (mBookStatusUpdates.size() > 0 || mListChanged.get()) {
                refresh();
            }
        }
        // Clearing happens on both transitions, so only changes recorded since the last visibility
        // change can trigger a refresh.
        mBookStatusUpdates.clear();
        mListChanged.set(false);
    }
}
