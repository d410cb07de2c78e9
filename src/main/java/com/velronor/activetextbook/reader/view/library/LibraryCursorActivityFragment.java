/*
 * Shows the user's in-progress and paused book downloads as a cursor-backed list, one row per book
 * with status text, cover, preview marker, progress bar and cancel, pause and resume buttons.
 * After each load, finishRetrieveData walks the cursor to cache every book's status and to count
 * paused and active books, which the has* queries report. Download events from the user's library,
 * registered in onResume and removed in onDestroy, either patch one row on the UI thread or reload
 * the list. While the fragment is hidden they only set a flag, and setUserVisibleHint refreshes
 * once on becoming visible. Row buttons forward the book id and preview flag to the hosting
 * LibraryActivity.
 */
package com.velronor.activetextbook.reader.view.library;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.interfaces.listeners.BookDownloadChangeListener;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.resource.util.StringUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.ImageLoaderListener;
import com.velronor.activetextbook.reader.view.LibraryActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LibraryCursorActivityFragment extends LibraryCursorSingleViewBaseFragment implements BookDownloadChangeListener {
    /**
     * Progress bars run from 0 to 1000 so a fraction of a download shows finely; for example 300
     * of 1200 bytes gives 250.
     */
    private static final int sProgressMax = 1000;
    /**
     * Paired by position with BIND_TO: DownloadStatus fills the status text, CoverImageUrl the
     * cover, bookTitle the title, downloadType the preview marker and OfflineEstimatedSize the
     * progress bar.
     */
    private static final String[] BIND_FROM = new String[]{"DownloadStatus",
            "CoverImageUrl", "bookTitle", "downloadType", "OfflineEstimatedSize"};
    private static final int[] BIND_TO = new int[]{R.id.activity_status, R.id.book_cover, R.id.book_title, R.id.book_preview, R.id.activity_progress};


    /**
     * Last known status per book id, so that a status change can remove the old status from the
     * counters before adding the new one.
     */
    private Map<String, BookStatus> mBooksStatus = new HashMap<String, BookStatus>();

    /**
     * Counts of books whose status checkStatusType classes as ACTIVE or PAUSE; rebuilt on every
     * load and adjusted on status changes.
     */
    private AtomicInteger mActiveDownloadingCount = new AtomicInteger(0);
    private AtomicInteger mPausedActivityCount = new AtomicInteger(0);
    /**
     * Set when an event arrives while the fragment is hidden, so the list is refreshed once when
     * it is shown again.
     */
    private final AtomicBoolean mIsBookChanged = new AtomicBoolean(false);

    /**
     * Stores the server base URL and user id in the argument bundle under the keys "server_url_id"
     * and "user_id".
     */
    public static LibraryCursorActivityFragment newInstance(String serverBaseUrl, String userId) {
        LibraryCursorActivityFragment fragment = new LibraryCursorActivityFragment();
        Bundle args = new Bundle(2);
        args.putString("server_url_id", serverBaseUrl);
        args.putString("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    public LibraryCursorActivityFragment() {
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createViewBinder() {
        return new ListViewBinder();
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // The status is read from the database adapter, not from the cursor, so the buttons match
        // the book's current state even if the cursor is older.
        final String bookId = cursor.getString(cursor.getColumnIndexOrThrow("BookId"));
        final BookStatus status = AtbDBAdapter.getInstance().getBookStatus(mServerBaseUrl, mUserId, bookId);
        // A row is a preview download when downloadType equals the ordinal of PREVIEW_DOWNLOAD;
        // this flag goes with the book id to every button action.
        final boolean isPreview = cursor.getInt(cursor.getColumnIndexOrThrow("downloadType")) ==
                ActivityType.PREVIEW_DOWNLOAD.ordinal();

        Button resume = (Button) view.findViewById(R.id.activity_resume);
        Button pause = (Button) view.findViewById(R.id.activity_pause);
        Button control = (Button) view.findViewById(R.id.activity_control);
        TextView statusText = (TextView) view.findViewById(R.id.activity_status);

        updateStatus(resume, pause, statusText, status);
        // Listeners are set on each bind, so a reused row view acts on the book it now shows.
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload(bookId, isPreview);
            }
        });

        resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryDownload(bookId, isPreview);
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseDownload(bookId, isPreview);
            }
        });
    }


    @Override
    protected Cursor loadData() {
        // Only the active books of this server and user are loaded, narrowed by the current filter
        // text.
        return AtbDBAdapter.getInstance().fetchActiveBooks(mServerBaseUrl, mUserId, getFilterText());
    }

    @Override
    protected String[] createColumns() {
        return BIND_FROM;
    }

    @Override
    protected int[] createBindTo() {
        return BIND_TO;
    }

    @Override
    public LibraryActivity.TabType getTabType() {
        return LibraryActivity.TabType.ACTIVITY;
    }

    @Override
    public int getListItemLayoutResId() {
        return R.layout.activity_list_item;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row opens the list of the book's media items with their download state.
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        startActivity(AtbIntents.createMediaDownloadIntent(getActivity(),
                cursor.getString(cursor.getColumnIndexOrThrow("BookId"))));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change reloads the list and counters.
        retrieveData();
    }

    @Override
    public void onBookProgress(String url, final String bookId, final int mediaId,
                               final long totalMediaSize, final long totalBytesRead) {
        // Called from the download side with byte counts; view changes are posted to the UI
        // thread, and when hidden only the changed flag is set.
        if (!mIsVisible.get()) {
            mIsBookChanged.set(true);
        } else {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = findViewByBookId(bookId);
                    if (v != null) {
                        ProgressBar bar = (ProgressBar) v.findViewById(R.id.activity_progress);
                        if (bar != null) {
                            bar.setMax(sProgressMax);
                            // Unknown total size gives no ratio
                            int progress = totalMediaSize != 0
                                    ? (int) (totalBytesRead * sProgressMax / totalMediaSize) : 0;
                            // -1 means no media file is being downloaded
                            if (mediaId != AtbLibrary.BOOK_DATA_MEDIA_ID) {
                                // For a media file the secondary progress is filled to show the
                                // book data is done, and the primary bar shows the media fraction.
                                bar.setIndeterminate(false);
                                bar.setSecondaryProgress(sProgressMax);
                                bar.setProgress(progress);
                            } else {

                                // For book data with a known size the ratio is shown; with an
                                // unknown size the bar shows kilobytes read, for example 5120
                                // bytes gives 5, capped by the bar's maximum.
                                if (totalMediaSize != 0) {
                                    bar.setProgress(progress);
                                } else {
                                    bar.setProgress((int) (totalBytesRead / 1024));
                                }
                            }
                        }
                    }

                }
            });

        }
    }

    @Override
    public void onAddOneBookToDownload(String bookId) {
        // Adding or removing a book changes which rows exist, so the whole list is refreshed
        // rather than one row.
        if (mIsVisible.get()) {
            refresh();
        } else {
            mIsBookChanged.set(true);
        }
    }

    @Override
    public void onBookStatusChanged(final String bookId, final BookStatus status) {
        if (!mIsVisible.get()) {
            mIsBookChanged.set(true);
        } else {
            Log.d(LOG_TAG, "onBookStatusChanged() - status = " + status);
            // DONE and NOT_START reload the list and counters from the database instead of
            // patching one row.
            if (status == BookStatus.DONE || status == BookStatus.NOT_START) {
                retrieveData();
            } else {
                // put returns the previous status, or null for a book not seen before, which
                // counts as NONE and so decrements nothing; for example PAUSED to DOWNLOADING
                // moves one book from the paused count to the active count.
                BookStatus oldStatus = mBooksStatus.put(bookId, status);
                removeBookStatusToCount(oldStatus);
                addBookStatusToCount(status);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = findViewByBookId(bookId);
                        if (v != null) {
                            ProgressBar bar = (ProgressBar) v.findViewById(R.id.activity_progress);
                            updateStatus(v.findViewById(R.id.activity_resume), v.findViewById(R.id.activity_pause), v.findViewById(R.id.activity_status), status);
                            updateStatusProgressBar(bar, status);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRemoveBook(User user, String bookId) {
        if (mIsVisible.get()) {
            refresh();
        } else {
            mIsBookChanged.set(true);
        }
    }


    /**
     * A null bar is ignored. Downloading states show a determinate bar reset to zero, media
     * download also fills the secondary progress to the bar's maximum, PROCESSING shows an
     * indeterminate bar, and every other status hides it.
     */
    public void updateStatusProgressBar(ProgressBar bar, BookStatus status) {
        if (bar != null) {


            switch (status) {
                case START_DOWNLOADING:
                case DOWNLOADING:
                    bar.setVisibility(View.VISIBLE);
                    bar.setIndeterminate(false);
                    bar.setProgress(0);
                    break;

                case DOWNLOADING_MEDIA:
                    bar.setVisibility(View.VISIBLE);
                    bar.setIndeterminate(false);
                    bar.setSecondaryProgress(bar.getMax());
                    bar.setProgress(0);
                    break;
                case PROCESSING:
                    bar.setVisibility(View.VISIBLE);
                    bar.setIndeterminate(true);
                    break;
                default:
                    bar.setVisibility(View.GONE);
                    break;
            }

        }

    }

    /**
     * The status view must be a TextView. Active states show only pause, PAUSED and FAILED show
     * only resume, and any other status hides both buttons.
     */
    public void updateStatus(View mResume, View mPause, View mStatus, BookStatus status) {
        ((TextView) mStatus).setText(status.toString());

        switch (status) {
            case SERVER_PROCESS:
            case START_DOWNLOADING:
            case DOWNLOADING:
            case DOWNLOADING_MEDIA:
            case PROCESSING:
            case INQUEUE:
                mResume.setVisibility(View.GONE);
                mPause.setVisibility(View.VISIBLE);
                break;
            case PAUSED:
            case FAILED:
                mResume.setVisibility(View.VISIBLE);
                mPause.setVisibility(View.GONE);
                break;
            case NOT_START:
            default:
                mResume.setVisibility(View.GONE);
                mPause.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
        if (library != null) {
            library.addDownloadListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
        if (library != null) {
            library.removeDownloadListener(this);
        }

    }


    /**
     * Binds the listed columns by hand; returning true tells the adapter the view is done, false
     * leaves the adapter's default binding.
     */
    class ListViewBinder implements SimpleCursorAdapter.ViewBinder {


        public ListViewBinder() {
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean isSet = false;

            if (columnIndex == cursor.getColumnIndex("DownloadStatus")) {
                String bookId = cursor.getString(cursor.getColumnIndexOrThrow("BookId"));
                // If the database has no status for the book, the text is left as it was.
                BookStatus status = AtbDBAdapter.getInstance().getBookStatus(mServerBaseUrl, mUserId, bookId);
                if (status != null) {
                    ((TextView) view).setText(status.toString());
                }


                isSet = true;
            } else if (columnIndex == cursor.getColumnIndex("downloadType")) {
                boolean isPreview = cursor.getInt(columnIndex) == ActivityType.PREVIEW_DOWNLOAD.ordinal();
                if (isPreview) {
                    view.setVisibility(View.VISIBLE);

                } else {
                    view.setVisibility(View.GONE);
                }
                isSet = true;
            } else if (columnIndex == cursor.getColumnIndex("ActualSize")) {
                long size = cursor.getLong(columnIndex);
                ((TextView) view).setText(StringUtil.formatedSize(size));
                isSet = true;
            } else if (columnIndex == cursor.getColumnIndex("CoverImageUrl")) {

                String url = cursor.getString(columnIndex);
                InputStream in = null;
                try {
                    // The cover URL from the cursor is relative and is prefixed with the server
                    // base URL; loading into the ImageView runs through the image loader with the
                    // shared options.
                    mImageLoader.displayImage(mServerBaseUrl + url, (ImageView) view, mOptions, new ImageLoaderListener());
                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                isSet = true;
            } else if (columnIndex == cursor.getColumnIndex("OfflineEstimatedSize")) {
                // The column's value is not used; the bar's maximum is set first so
                // DOWNLOADING_MEDIA fills the secondary progress to 1000.
                String bookId = cursor.getString(cursor.getColumnIndexOrThrow("BookId"));
                BookStatus status = AtbDBAdapter.getInstance().getBookStatus(mServerBaseUrl, mUserId, bookId);
                ((ProgressBar) view).setMax(sProgressMax);
                updateStatusProgressBar(((ProgressBar) view), status);
                isSet = true;
            }

            return isSet;

        }

    }


    @Override
    protected int getRootLayoutResId() {
        return R.layout.activity_list;
    }

    @Override
    protected void retrieveData() {
        // Counters are zeroed here only while visible; finishRetrieveData zeroes them again for
        // every completed load.
        if (mIsVisible.get()) {
            mActiveDownloadingCount.set(0);
            mPausedActivityCount.set(0);
        }

        super.retrieveData();
    }

    @Override
    protected void finishRetrieveData(Cursor result) {
        Log.d(LOG_TAG, "finishRetrieveData()");
        // Status cache and counters are rebuilt from scratch, so a book no longer in the result
        // drops out of them.
        mBooksStatus.clear();
        mActiveDownloadingCount.set(0);
        mPausedActivityCount.set(0);

        if (result != null && result.getCount() > 0) {
            result.moveToFirst();
            do {


                int colIndex = result.getColumnIndex("DownloadStatus");
                // DownloadStatus is stored as an integer and turned into a BookStatus with parse.
                BookStatus bookStatus = BookStatus.parse(result.getInt(colIndex));

                Log.d(LOG_TAG, "finishRetrieveData() - status = " + bookStatus);
                addBookStatusToCount(bookStatus);

                String bookId = result.getString(result.getColumnIndex("BookId"));
                mBooksStatus.put(bookId, bookStatus);
            } while (result.moveToNext());
            // The cursor is rewound so the base class receives it at its first row after this
            // walk.
            result.moveToFirst();
        }

        // An empty or null result leaves the cache and counters empty before the base class
        // handles it.
        super.finishRetrieveData(result);
    }

    /**
     * NONE changes no counter, so DONE and null statuses are never counted.
     */
    protected void addBookStatusToCount(BookStatus status) {
        switch (checkStatusType(status)) {
            case PAUSE:
                mPausedActivityCount.incrementAndGet();
                break;
            case ACTIVE:
                mActiveDownloadingCount.incrementAndGet();
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors addBookStatusToCount so that a put followed by remove and add keeps the counts equal
     * to the number of books in each class.
     */
    protected void removeBookStatusToCount(BookStatus status) {

        switch (checkStatusType(status)) {
            case PAUSE:
                mPausedActivityCount.decrementAndGet();
                break;
            case ACTIVE:
                mActiveDownloadingCount.decrementAndGet();
                break;
            default:
                break;
        }
    }

    /**
     * Null maps to NONE. NOT_START, PAUSED and FAILED count as PAUSE, the queued, server,
     * downloading and processing states as ACTIVE, and DONE or anything else as NONE.
     */
    protected StatusType checkStatusType(BookStatus status) {
        StatusType result;
        if (status == null) {
            result = StatusType.NONE;
        } else {
            switch (status) {
                case NOT_START:
                case PAUSED:
                case FAILED:
                    result = StatusType.PAUSE;
                    break;
                case SERVER_PROCESS:
                case START_DOWNLOADING:
                case DOWNLOADING:
                case DOWNLOADING_MEDIA:
                case PROCESSING:
                case INQUEUE:
                    result = StatusType.ACTIVE;
                    break;
                case DONE:
                default:
                    result = StatusType.NONE;
                    break;
            }
        }

        return result;
    }


    public boolean hasActiveDownloading() {
        return mActiveDownloadingCount.get() > 0;
    }

    /**
     * True when at least one book is either paused or active.
     */
    public boolean hasActivity() {
        return mPausedActivityCount.get() + mActiveDownloadingCount.get() > 0;
    }

    public boolean hasPausedActivity() {
        return mPausedActivityCount.get() > 0;
    }

    protected void cancelDownload(String bookId, boolean isPreview) {

        // The host must be a LibraryActivity; when the fragment is detached getActivity is null
        // and the click does nothing.
        LibraryActivity activity = (LibraryActivity) getActivity();
        if (activity != null) {
            activity.cancelDownload(bookId, isPreview);
        }
    }

    protected void retryDownload(String bookId, boolean isPreview) {
        LibraryActivity activity = (LibraryActivity) getActivity();
        if (activity != null) {
            activity.retryDownloadBook(bookId, isPreview);
        }
    }

    protected void pauseDownload(String bookId, boolean isPreview) {
        LibraryActivity activity = (LibraryActivity) getActivity();
        if (activity != null) {
            activity.pauseDownloadBook(bookId, isPreview);
        }
    }

    /**
     * Coarse class of a BookStatus used only to choose which counter to change.
     */
    enum StatusType {
        NONE, PAUSE, ACTIVE;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // compareAndSet clears the flag while reading it, so several events received while hidden
        // cause a single refresh.
        if (isVisibleToUser && mIsBookChanged.compareAndSet(true, false)) {
            refresh();
        }
    }
}
