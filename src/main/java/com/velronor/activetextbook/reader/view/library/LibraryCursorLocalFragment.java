/*
 * Shows the books stored on the device for one server and user as a list or a grid, both filled
 * from one database cursor. Tapping a book opens the reader. A long press or the delete menu item
 * switches to multi-select, where a contextual action mode keeps a running total of the checked
 * books' sizes and can remove them from the local library. Library and download events refresh the
 * views at once while the fragment is visible; otherwise a flag is set and setUserVisibleHint
 * refreshes later. Library listeners are added in onResume and removed only in onDestroy, while
 * activity listeners are removed in onPause.
 */
package com.velronor.activetextbook.reader.view.library;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.interfaces.listeners.BookDownloadChangeListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LibraryUpdateListener;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.resource.util.StringUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.ImageLoaderListener;
import com.velronor.activetextbook.reader.view.LibraryActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The views, adapters, mImageLoader, mOptions, mIsVisible, mServerBaseUrl, mUserId, refresh and
 * retrieveData are all inherited; this class supplies the column mappings, binders, layouts and
 * the query.
 */
public class LibraryCursorLocalFragment extends LibraryCursorDualViewBaseFragment
        implements AdapterView.OnItemLongClickListener, LibraryActivity.SearchTextChangeListener,
        BookDownloadChangeListener, LibraryUpdateListener {

    private final static String LOG_TAG = LibraryCursorLocalFragment.class.getSimpleName();

    /**
     * List-view columns, matched index by index with FIRST_BINDTO, so both arrays must keep the
     * same length and order; for example entry 3, "ActualSize", fills R.id.book_size.
     */
    private final static String[] FIRST_COLUMNS = new String[]{
            //Local columns
            "DownloadStatus",
            "CoverLocalUrl",
            "downloadType",
            "ActualSize",
            "bookTitle",
            "bookAuthor"
    };
    /**
     * Grid-view columns: the same as the list minus "ActualSize", so the grid shows no size;
     * matched index by index with SECOND_BINDTO.
     */
    private final static String[] SECOND_COLUMNS = new String[]{
            //Local columns
            "DownloadStatus",
            "CoverLocalUrl",
            "downloadType",
            "bookTitle",
            "bookAuthor"
    };
    private static final int[] FIRST_BINDTO = new int[]{
            R.id.book_conner_mark,
            R.id.book_cover,
            R.id.book_preview,
            R.id.book_size,
            R.id.book_title,
            R.id.book_author
    };

    /**
     * The "downloadType" column lands on R.id.book_preview in both layouts, where BaseViewBinder
     * turns it into a visibility toggle instead of text.
     */
    private static final int[] SECOND_BINDTO = new int[]{
            R.id.book_conner_mark,
            R.id.book_cover,
            R.id.book_preview,
            R.id.book_title,
            R.id.book_author
    };

    private static final String DESTROY_ACTION_MODE_THREAD = "DestroyActionMode";
    /**
     * One callback instance serves every action mode: created in onActivityCreated, reused, and
     * nulled in onDestroy, so its running size must be reset whenever a mode starts.
     */
    private ModeCallback mDeleteCallback;
    /**
     * Non-null while a contextual action mode is running; onItemLongClick starts a mode only when
     * this is null, and the delayed shutdown compares against it.
     */
    private ActionMode mActionMode = null;
    /**
     * Tells onItemClick whether a tap toggles a check or opens the book; setSelectedMode keeps it
     * in step with the view's choice mode.
     */
    private final AtomicBoolean mInSelectMode = new AtomicBoolean(false);
    /**
     * Set when a relevant change arrives while the fragment is hidden; setUserVisibleHint consumes
     * it to refresh once.
     */
    private final AtomicBoolean mIsBookChanges = new AtomicBoolean(false);

    /**
     * The three values go into the fragment arguments under fixed keys, so the framework can hand
     * them back when it re-creates the fragment.
     */
    public static LibraryCursorLocalFragment newInstance(boolean isListVisible, String serverUrlId, String userId) {
        LibraryCursorLocalFragment fragment = new LibraryCursorLocalFragment();
        Bundle args = new Bundle(3);
        args.putString("server_url_id", serverUrlId);
        args.putString("user_id", userId);
        args.putBoolean("show_list_view_id", isListVisible);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Runs after super.onActivityCreated because both views must already exist; each view gets
        // the long-click listener, so selection works whichever view is shown.
        mDeleteCallback = new ModeCallback();
        mSecondListGridView.setOnItemLongClickListener(this);
        mListGridView.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long apaterId) {
        Log.d(LOG_TAG, "onItemClick()");
        AbsListView listView = getCurrentListGridView();
        // The item at a position is the shared cursor already moved to that row, so the columns
        // are read straight from it.
        Cursor bookDownloadCursor = (Cursor) listView.getItemAtPosition(position);
        if (null != bookDownloadCursor) {
            // In multiple-choice mode the list has already flipped the row's checked state before
            // calling this method, so isChecked is the new state. Checking a 2,000-byte book adds
            // 2,000 to the running total; unchecking it subtracts the same amount.
            if (mInSelectMode.get()) {
                final SparseBooleanArray checked = listView.getCheckedItemPositions();
                final boolean isChecked = checked.get(position);
                final long bookSize = bookDownloadCursor.getLong(
                        bookDownloadCursor.getColumnIndexOrThrow("ActualSize"));
                if (isChecked) {
                    mDeleteCallback.selectBook(bookSize);
                } else {
                    mDeleteCallback.deselectBook(bookSize);
                }
            } else /* Not selection mode*/{
                // LocalIsEncrypted equal to 1 selects the user cipher; 0 or any other value opens
                // the book unencrypted.
                int isEncryptedInt = bookDownloadCursor.getInt(
                        bookDownloadCursor.getColumnIndexOrThrow("LocalIsEncrypted"));
                final boolean isEncrypted = 1 == isEncryptedInt;
                final ReaderSecurityUtil.CipherType cipherType = isEncrypted
                        ? ReaderSecurityUtil.CipherType.User
                        : ReaderSecurityUtil.CipherType.NoEncryption;
                // downloadType holds an enum ordinal, so this test depends on the declaration
                // order of ActivityType.
                boolean isPreview =
                        bookDownloadCursor.getInt(
                                bookDownloadCursor.getColumnIndexOrThrow("downloadType"))
                                == ActivityType.PREVIEW_DOWNLOAD.ordinal();
                final String bookId = bookDownloadCursor.getString(
                        bookDownloadCursor.getColumnIndexOrThrow("BookId"));
                final Intent intent = AtbIntents.createReadingIntent(
                        getActivity(), null, false, cipherType, bookId, isPreview);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean retval = true;
        Log.d(LOG_TAG, "onItemLongClick() - id = " + id);
        if (null == mActionMode) {
            Log.d(LOG_TAG, "onItemLongClick() - not in action mode.");
            // Enable multi-selection mode
            setSelectedMode(true);

            AbsListView listView = getCurrentListGridView();
            // Set the item as checked
            listView.setItemChecked(position, true);
            final Cursor bookDownloadCursor = (Cursor) listView.getItemAtPosition(position);
            final long bookSize = bookDownloadCursor.getLong(bookDownloadCursor
                    .getColumnIndexOrThrow("ActualSize"));
            mDeleteCallback.selectBook(bookSize);
        } else {
            retval = false;
        }
        return retval;
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createViewBinder() {
        return new ListViewBinder();
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createSecondViewBinder() {
        return new GridViewBinder();
    }

    /* LibraryActivity.SearchTextChangeListener */
    @Override
    public void onSearchTextChange(String searchText) {
        // The stored filter text is also what loadData passes to the query, so later reloads keep
        // the search. The filter itself runs through runOnUiThread and reads getFilterText when it
        // runs.
        setFilterText(searchText);
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SimpleCursorAdapter adapter = getCurrentAdapter();
                adapter.getFilter().filter(getFilterText());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AtbLibrary userLibrary = AtbUserManager.getInstance().getUserLibrary();
        if (null != userLibrary) {
            // These registrations are undone only in onDestroy, so library events keep arriving
            // while the fragment is paused and either refresh it or set mIsBookChanges.
            userLibrary.addLibraryUpdateListener(this);
            userLibrary.addDownloadListener(this);
        }

        LibraryActivity libActivity = (LibraryActivity) getActivity();
        if (null != libActivity) {
            libActivity.addSearchTextChangeListener(this);
            libActivity.addViewTypeChangeListener(this);
        }
        // Reloads the cursor on every resume, picking up changes made while the fragment was away.
        retrieveData();
    }

    @Override
    public void onPause() {
        super.onPause();
        LibraryActivity libActivity = (LibraryActivity) getActivity();
        if (null != libActivity) {
            libActivity.removeSearchTextChangeListener(this);
            libActivity.removeViewTypeChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDeleteCallback = null;
        AtbLibrary userLibrary = AtbUserManager.getInstance().getUserLibrary();
        if (null != userLibrary) {
            userLibrary.removeLibraryUpdateListener(this);
            userLibrary.removeDownloadListener(this);
        }
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.</p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete item only enters selection mode with nothing checked; the user then picks
        // books. Every other item goes to the base class.
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.action_delete_book: {
                setSelectedMode(true);
                break;
            }
            default: {
                retValue = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retValue;
    }

    // sync to make sure it's modified once per time
    protected synchronized void setSelectedMode(final boolean isSelectionMode) {
        // The expected value is the flag just read, so the swap fails only if another thread
        // changes it between the read and the swap. Setting the same value again still goes ahead:
        // a second call with true finishes the running mode and starts a fresh one.
        final boolean isCompareContinue = mInSelectMode.compareAndSet(mInSelectMode.get(), isSelectionMode);
        if (isCompareContinue) {
            LibraryActivity activity = (LibraryActivity) getActivity();
            AbsListView absListView = getCurrentListGridView();
            if (mInSelectMode.get()) {
                // Enable selection mode
                activity.lockViewPager();
                // Switched to multiple choice before the mode starts, so the checks made by
                // onItemLongClick and later taps are recorded.
                absListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                // If the mode was previously started
                if (mActionMode != null) {
                    // Reset the mode
                    mActionMode.finish();
                }
                // Start Mode
                mActionMode = getActivity().startActionMode(mDeleteCallback);
            } else {
                activity.unlockViewPager();
                // Cleared so the next long press starts a new action mode.
                mActionMode = null;
                absListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
        }
    }

    public void deleteSelectedBooks() {
        Log.d(LOG_TAG, "deleteSelectedBooks()");
        final AbsListView listView = getCurrentListGridView();
        final SimpleCursorAdapter adapter = getCurrentAdapter();
        final List<Pair<String, Boolean>> removeBooksList =
                new ArrayList<Pair<String, Boolean>>();
        // The array keeps entries for rows that were checked and then unchecked, holding false, so
        // each value is tested. For example, {0:true, 1:false, 3:true} gives two books, for
        // adapter positions 0 and 3.
        SparseBooleanArray checkItems = listView.getCheckedItemPositions();

        if (null != checkItems) {
            //loop over entire range collecting values that are checked
            for (int i = 0; i < checkItems.size(); i++) {
                if (checkItems.valueAt(i)) {
                    //book is checked, add to list to delete later.
                    final Cursor bookDownloadCursor =
                            (Cursor) adapter.getItem(checkItems.keyAt(i));
                    boolean isPreview =
                            bookDownloadCursor.getInt(
                                    bookDownloadCursor.getColumnIndexOrThrow("downloadType"))
                                    == ActivityType.PREVIEW_DOWNLOAD.ordinal();
                    final String bookId = bookDownloadCursor.getString(
                            bookDownloadCursor.getColumnIndexOrThrow("BookId"));
                    // Each book is removed by id together with its preview flag, since a preview
                    // and a full download are stored separately.
                    removeBooksList.add(Pair.create(bookId, isPreview));
                }
            }
        }

        // When nothing is checked, nothing is removed and the checks are left as they are.
        if (!removeBooksList.isEmpty()) {
            Log.d(LOG_TAG, "deleteSelectedBooks() - 1");
            final AtbLibrary lib = AtbUserManager.getInstance().getUserLibrary();
            lib.removeLocalLibraryBooks(removeBooksList);
            // Unchecking every row means the next setSubtitle sees a count of zero, which clears
            // the subtitle and resets the size total.
            clearSelection(); // uncheck checked item
        }
    }

    public void clearSelection() {
        AbsListView listView = getCurrentListGridView();
        // The loop runs only when something is checked. It walks every adapter position because
        // checked states are kept by adapter position; the size total is not touched here, so
        // callers reset it.
        int checkedCount = listView.getCheckedItemCount();
        SimpleCursorAdapter adapter = getCurrentAdapter();
        // uncheck every item in the adapter
        if (checkedCount > 0) {
            final int totalCount = adapter.getCount();
            for (int i = 0; i < totalCount; i++) {
                listView.setItemChecked(i, false);
            }
        }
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
    protected Cursor loadData() {
        AtbDBAdapter dbAdapter = AtbDBAdapter.getInstance();
        // Loads the local books for this server URL and user, narrowed by the current search text.
        return dbAdapter.fetchLocalBooks(mServerBaseUrl, mUserId, getFilterText());
    }

    @Override
    protected String[] createColumns() {
        return FIRST_COLUMNS;
    }

    @Override
    protected int[] createBindTo() {
        return FIRST_BINDTO;
    }

    @Override
    protected int getSecondItmeLayoutResId() {
        return R.layout.online_book_grid_item;
    }

    @Override
    public LibraryActivity.TabType getTabType() {
        return LibraryActivity.TabType.OFFLINE;
    }

    @Override
    public int getListItemLayoutResId() {
        return R.layout.local_book_list_item;
    }

    @Override
    public void onOnlineLibraryItemUpdated(User user, final int errCode, final String errMsg,
                                           User.BookListType listStyleType, boolean isLoadFromDB) {
    }

    @Override
    public void onLocalLibraryItemUpdated(User user, final int errCode) {
        // Only a zero error code counts as a change; a failed update leaves the views and the flag
        // as they are.
        if (errCode == 0) {
            if (mIsVisible.get()) {
                refresh();
            } else {
                mIsBookChanges.set(true);
            }
        }
    }

    @Override
    public void onRemoveBook(User user, final String bookId) {
        // Refreshes even while hidden, unlike the other events, which defer through
        // mIsBookChanges.
        refresh();
    }

    @Override
    public void onBookProgress(String userId, String bookId,
                               int mediaItemCount, long progress, long currentSize) {
    }

    @Override
    public void onAddOneBookToDownload(String bookId) {
    }

    @Override
    public void onBookStatusChanged(String bookId, BookStatus bookStatus) {
        // The statuses listed here either refresh at once or mark the data as stale; any status
        // not listed is ignored.
        switch (bookStatus) {
            case NOT_START:
            case START_DOWNLOADING:
            case DOWNLOADING:
            case DOWNLOADING_MEDIA:
            case DELETE_OLD:
            case DONE:
                if (mIsVisible.get()) {
                    refresh();
                } else {
                    mIsBookChanges.set(true);
                }
                break;
            default:
                break;

        }
        return;
    }

    @Override
    protected int getRootLayoutResId() {
        return R.layout.local_library_fragment_dual_store;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // method may be called out of lifecycle order with other lifecycle methods
        super.setUserVisibleHint(isVisibleToUser);
        // The compare-and-set clears the flag in the same step that reads it, so one batch of
        // hidden changes causes exactly one refresh. The flag is checked only when the fragment
        // becomes visible.
        if (isVisibleToUser && mIsBookChanges.compareAndSet(true, false)) {
            refresh();
        }
    }

    /**
     * Binds the two columns both layouts share, the cover image and the preview badge, looking up
     * their indexes by name on each call. Returning false hands any other column to the adapter's
     * default binding, such as title and author text.
     */
    abstract class BaseViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean retval = true;
            // getColumnIndex gives -1 for a missing column, and the adapter never passes -1, so an
            // absent column never matches.
            int covreColumnIdx = cursor.getColumnIndex("CoverLocalUrl");
            int previewColumnId = cursor.getColumnIndex("downloadType");
            if (columnIndex == covreColumnIdx) {
                final String bookFolder = cursor.getString(
                        cursor.getColumnIndexOrThrow("bookRootFolder"));
                final String locationUrl = cursor.getString(columnIndex);
                String filePath = FileUtil.constructPath(bookFolder, "book", locationUrl);
                InputStream stream = null;
                try {
                    mImageLoader.displayImage("file://" + filePath, (ImageView) view,
                            mOptions, new ImageLoaderListener());
                } catch (Exception e) {
                    // A failure is logged and the ImageView keeps whatever it showed before.
                    Log.e("Error reading file", e.toString());
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (columnIndex == previewColumnId) {
                boolean isPreview =
                        cursor.getInt(columnIndex) == ActivityType.PREVIEW_DOWNLOAD.ordinal();
                // The preview badge appears only for preview downloads; GONE removes it from the
                // layout instead of leaving a blank gap.
                view.setVisibility(isPreview ? View.VISIBLE : View.GONE);
            } else {
                retval = false;
            }
            return retval;
        }
    }

    /**
     * For the list layout the corner mark uses small drawables, and the size column is formatted
     * before the base binder handles the rest.
     */
    class ListViewBinder extends BaseViewBinder {
        private final static int PREVIEW_SMALL_RES_ID = R.drawable.preview_marker_small;
        private final static int FULL_SMALL_RES_ID = R.drawable.downloaded_marker_small;

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean retval = true;
            int bookStatusIdx = cursor.getColumnIndex("DownloadStatus");
            int actualSizeIdx = cursor.getColumnIndex("ActualSize");
            // Preview takes priority. A full download shows the downloaded mark only when its
            // status ordinal equals BookStatus.DONE; any other state hides the mark, so the DONE
            // test depends on the enum's declaration order.
            if (columnIndex == bookStatusIdx) {
                boolean isPreview =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("downloadType"))
                                == ActivityType.PREVIEW_DOWNLOAD.ordinal();
                if (isPreview) {
                    ((ImageView) view).setImageResource(PREVIEW_SMALL_RES_ID);
                    view.setVisibility(View.VISIBLE);
                } else {
                    boolean isAllDone =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("DownloadStatus"))
                                    == BookStatus.DONE.ordinal();
                    if (isAllDone) {
                        ((ImageView) view).setImageResource(FULL_SMALL_RES_ID);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            } else if (columnIndex == actualSizeIdx) {
                long bookSize = cursor.getLong(columnIndex);
                // The byte count stored in ActualSize is turned into readable text by
                // StringUtil.formatedSize before it is shown.
                String sizeStr = StringUtil.formatedSize(bookSize);
                TextView textView = (TextView) view;
                textView.setText(sizeStr);
            } else {
                retval = super.setViewValue(view, cursor, columnIndex);
            }
            return retval;
        }
    }

    /**
     * Grid counterpart of ListViewBinder: the same corner-mark rules with the large drawables. It
     * has no size branch because the grid columns leave size out.
     */
    class GridViewBinder extends BaseViewBinder {
        private final static int PREVIEW_BIG_RES_ID = R.drawable.preview_marker_big;
        private final static int FULL_BIG_RES_ID = R.drawable.downloaded_marker_big;

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean retval;
            int bookStatusIdx = cursor.getColumnIndex("DownloadStatus");
            if (columnIndex == bookStatusIdx) {
                retval = true;
                boolean isPreview =
                        cursor.getInt(
                                cursor.getColumnIndexOrThrow("downloadType"))
                                == ActivityType.PREVIEW_DOWNLOAD.ordinal();
                if (isPreview) {
                    ((ImageView) view).setImageResource(PREVIEW_BIG_RES_ID);
                    view.setVisibility(View.VISIBLE);
                } else {
                    boolean isAllDone =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow("DownloadStatus"))
                                    == BookStatus.DONE.ordinal();
                    if (isAllDone) {
                        ((ImageView) view).setImageResource(FULL_BIG_RES_ID);
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            } else {
                retval = super.setViewValue(view, cursor, columnIndex);
            }
            return retval;
        }
    }

    /**
     * Drives the contextual action bar during selection. The size total is kept up to date by
     * selectBook and deselectBook instead of being summed again from the cursor. The menu fields
     * are set in onCreateActionMode, so selectBook and deselectBook may be called only after a
     * mode has been created.
     */
    private class ModeCallback implements ActionMode.Callback {
        // keep track of checked books size.
        private long mSize = 0;
        private MenuItem mRun = null;
        private MenuItem mClear = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Reset here because the same callback outlives each mode.
            mSize = 0;
            // Inflate the menu for the CAB
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.library_local_remove_menu, menu);
            mode.setTitle(R.string.lib_delete_title);
            setSubtitle(mode);
            // Both items must be looked up before setMenu runs; at first no book is checked, so
            // both are disabled.
            mRun = menu.findItem(R.id.delete_book_process);
            mClear = menu.findItem(R.id.delete_book_clear);
            setMenu();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean retVal = true;
            switch (item.getItemId()) {
                case R.id.delete_book_process: {
                    deleteSelectedBooks();
                    setSubtitle(mode);
                    setMenu();
                    break;
                }
                case R.id.delete_book_clear: {
                    // Zeroed before the checks are cleared, since clearSelection does not touch
                    // the total.
                    mSize = 0;
                    clearSelection();
                    setSubtitle(mode);
                    setMenu();
                    break;
                }
                default: {
                    retVal = false;
                    break;
                }
            }
            return retVal;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSize = 0;
            clearSelection(); // clear all selections before another mode
            // The selection mode is switched off after a 300 ms delay, waited out on a separate
            // thread and then posted back to the UI thread, not inside this callback.
            // clearSelection above runs first, while the view is still in multiple-choice mode.
            // The late call is skipped if a new action mode has started in the meantime.
            final ActionMode destroyedMode = mode;
            // Captured now so that the delayed post goes to the view that was active when this
            // mode ended.
            final AbsListView destroyedListView = getCurrentListGridView();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // An interruption only cuts the wait short; the shutdown is still posted.
                        e.printStackTrace();
                    }
                    destroyedListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mActionMode == destroyedMode) {
                                setSelectedMode(false);
                            }
                        }
                    });
                }
            });
            t.setName(DESTROY_ACTION_MODE_THREAD);
            t.start();
        }

        public void selectBook(long actualSize) {
            // Each check adds that book's size: checking books of 1,500 and 2,500 bytes gives
            // 4,000, and unchecking the first leaves 2,500. It needs a non-null mActionMode for
            // the subtitle.
            mSize += actualSize;
            setSubtitle(mActionMode);
            setMenu();
        }

        public void deselectBook(long actualSize) {
            mSize -= actualSize;
            setSubtitle(mActionMode);
            setMenu();
        }

        private void setSubtitle(ActionMode mode) {
            AbsListView listView = getCurrentListGridView();
            int checkedCount = listView.getCheckedItemCount();
            // With zero checked, the subtitle is cleared and the total forced back to 0, which
            // also cancels any drift from earlier changes.
            switch (checkedCount) {
                case 0:
                    mSize = 0;
                    mode.setSubtitle(null);
                    break;
                default:
                    // The subtitle resource takes the checked count first and the formatted total
                    // second, so its placeholders must follow that order; two books totalling
                    // 4,000 bytes pass 2 and the formatted 4,000.
                    mode.setSubtitle(
                            String.format(
                                    ReaderManager.getAppContext().getString(
                                            R.string.lib_delete_subtitle),
                                    checkedCount, StringUtil.formatedSize(mSize)));
                    break;
            }
        }

        private void setMenu() {
            AbsListView listView = getCurrentListGridView();
            int checkedCount = listView.getCheckedItemCount();
            // Delete and clear are enabled only while at least one book is checked.
            mRun.setEnabled(checkedCount > 0);
            mClear.setEnabled(checkedCount > 0);
        }
    }
}
