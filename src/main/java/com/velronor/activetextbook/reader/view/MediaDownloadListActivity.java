package com.velronor.activetextbook.reader.view;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.BookRemoveBookListener;
import com.velronor.activetextbook.reader.interfaces.listeners.ItemDownloadListener;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.BookDataInfo;
import com.velronor.activetextbook.reader.model.library.BookItemStatusInfo;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.resource.util.StringUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the media items of one book with their download state and keeps the book-data row and each
 * visible media row in step with download events. Tapping a row stops an active download or
 * retries a failed or paused one.
 */
public class MediaDownloadListActivity extends BaseActivity
implements ItemDownloadListener, BookRemoveBookListener, AdapterView.OnItemClickListener {

	private static final String LOG_TAG = MediaDownloadListActivity.class.getSimpleName();
	
	/**
	 * These names pair by index with BIND_TO. ListViewBinder, however, switches on cursor column
	 * indexes 3 and 4 and reads the media id from column 0, so reordering the query's columns
	 * changes which view gets which handling.
	 */
	private static final String [] BIND_FROM = new String [] {
		"mediaType", "mediaName", "mediaSize",
		"DownloadStatus"	// Reserved for media status
	};
	private static final int [] BIND_TO = new int [] {
		R.id.media_type,
		R.id.media_name,
		R.id.media_size,
		R.id.media_current_size
	};

	protected String mServerBaseUrl = null;
	protected String mUserId = null;

	private String mBookId;	// book's ID
	private AtbLibrary mLibrary = null;
	private ListView mListView = null;
	private SimpleCursorAdapter mAdapter = null;
	private User mUser = null;
	private ProgressBar mBookDataProgressBar = null;
	private TextView mCurrentSize = null;
	private TextView mBookSize = null;
	private BookDataInfo mBookDataInfo = null;
	protected AsyncTask<String, Void, Cursor> mLoadTask = null;
	protected final AtomicBoolean mIsLoading = new AtomicBoolean(false);
	
	/*
	 * Launch the Activity
	 * @param savedInstanceState model.Bundle - Object that contains the Activity's data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set correct view layout
		switch (AtbConfiguration.CURRENT_SPECIAL_VIEW_TYPE) {
			case EGE:
				setContentView(R.layout.media_list_activity_ege);
				break;
			default:
				setContentView(R.layout.media_list_activity);
				break;
		}

		// Get the ID of downloading book
		mBookId = getIntent().getStringExtra("book_id");

		// Finishing here keeps mBookId non-null everywhere else, since the listener callbacks call
		// equalsIgnoreCase on it without a check. After finish() in onCreate, onResume and onPause
		// are skipped, so they can rely on mLibrary.
		if ( null==mBookId ) {
			finish();
			return;
		}
		
		// get the singleton data
		mUser = AtbUserManager.getInstance().getCurrentUser();
		mLibrary = AtbUserManager.getInstance().getUserLibrary();
		if ( null==mUser || null==mLibrary ) {
			finish();
			return;
		}

		mServerBaseUrl = mUser.getServiceUrl();
		mUserId = mUser.getUserId();
		// A missing record ends the screen here. onResume retries the load only if it is still
		// null.
		mBookDataInfo = AtbDBAdapter.getInstance().loadBookDataInfo(mServerBaseUrl, mUserId, mBookId);

		if ( null==mBookDataInfo ) {
			finish();
			return;
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.media_activity_title);

		mListView = (ListView)findViewById(R.id.media_file_list);
		mListView.setOnItemClickListener(this);
		
		TextView bookName = (TextView)findViewById(R.id.media_book_name);
		bookName.setText(mBookDataInfo.mTitle);
		
		mBookSize = (TextView)findViewById(R.id.media_book_size);
		mBookSize.setText(StringUtil.formatedSize(mBookDataInfo.mSize));
		
		mCurrentSize = (TextView)findViewById(R.id.media_book_current_size);
		
		mBookDataProgressBar = (ProgressBar)findViewById(R.id.media_book_data_progress_bar);


		// Get Media list from local cache.
		retrieveData();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean isSuccessful = true;
    	
    	switch ( item.getItemId() ) {
	    	case android.R.id.home:
	    		finish();
	    		break;
	    	
	    	default:
	    		isSuccessful = super.onOptionsItemSelected(item);
	    		break;
    	}
    	
    	return isSuccessful;
    }


	@Override
	public void onLoggedOut(User user, ReaderManager.ServiceErrorCode errorCode, String errorMessage) {
		super.onLoggedOut(user, errorCode, errorMessage);

		finish();
	}

	/*
	 * onResume
	 * The method when the activity become visible to the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if ( null==mBookDataInfo ) {
			mBookDataInfo = AtbDBAdapter.getInstance().loadBookDataInfo(mServerBaseUrl, mUserId, mBookId);
			if ( null==mBookDataInfo ) {
				finish();
				return;
			}
		}
		
		// The listener is registered only while resumed and paired with removal in onPause. Events
		// that arrive while paused are missed, so the book-data row is re-read from the database
		// below.
		mLibrary.addItemListener(this);
		
		// update bookData part's new display.
		updateBookDataView();
	}

	/*
	 * onPause
	 * The method invoked during the Activity's normal life cycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mLibrary.removeItemListener(this);
	}

	private void updateListViewItem(final int mediaId) {
		// get media item's status from local database
		final BookItemStatusInfo statusInfo =
					AtbDBAdapter.getInstance().getOneItemStatus(mServerBaseUrl, mUserId, mBookId, mediaId);
		
		if ( null==statusInfo ) {
			return;
		}
		
		// Download callbacks may arrive off the UI thread. The database read stays on the calling
		// thread and only the view work is posted.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				View itemView = findViewByRowId(mediaId);
				if ( null==itemView ) {
					// can not get media item view from listview
					return;
				}
				 
				boolean isShowProgress = false;
				boolean isIndeterminate = true;
				BookStatus status = statusInfo.mStatus;

				// PAUSED and START_DOWNLOADING show a spinning bar, DOWNLOADING shows a
				// percentage, and every other state hides the bar.
				switch(status) {
					case PAUSED:
					case START_DOWNLOADING:
						isShowProgress = true;
						if ( status != BookStatus.DOWNLOADING ) {
							break;
						}
					case DOWNLOADING:
						isShowProgress = true;
						isIndeterminate = false;
						break;
					default:
						break;
				}
				
				// update ProgressBar display
				ProgressBar downloadWaiting = (ProgressBar)itemView.findViewById(R.id.media_item_download_progress_bar);
				if ( null!=downloadWaiting ) {
					downloadWaiting.setVisibility(isShowProgress ? View.VISIBLE : View.GONE);

					if ( isShowProgress ) {
						downloadWaiting.setIndeterminate(isIndeterminate);
					}
					
					if ( !isIndeterminate ) {
						downloadWaiting.setMax(100);
						// Percentage of the item received, for example 250 of 1000 bytes gives 25.
						downloadWaiting.setProgress((int) ((statusInfo.mCurrentSize * 100) / statusInfo.mSize));
					}
				}
				
				// update download file size/process percentage info
				TextView currentSize = (TextView)itemView.findViewById(R.id.media_current_size);
				if ( null!=currentSize ) {
					if ( status == BookStatus.DOWNLOADING ) {
						// status is "downloading"
						currentSize.setText(StringUtil.formatedSize(statusInfo.mCurrentSize));
					} else {
						// Outside DOWNLOADING the row shows the status name instead of a byte
						// count.
						currentSize.setText(status.toString());
					}
				}
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The adapter's row id is the cursor's _id column, narrowed to the int media id.
		int mediaId = (int)id;

		BookItemStatusInfo dataInfo = AtbDBAdapter.getInstance().
				getOneItemStatus(mServerBaseUrl, mUserId, mBookId, mediaId);
		
		if ( null==dataInfo ) {
			return;
		}

		BookStatus status = dataInfo.mStatus;

		// Tapping toggles the item: one not yet downloaded (its row keeps NOT_START or INQUEUE
		// while it waits in the book's download) is stopped, while a failed or paused one is
		// retried. Other states ignore the tap.
		switch( status ) {
			case NOT_START:
			case INQUEUE:
			case DOWNLOADING:
			case START_DOWNLOADING:
				// stop item download
				mLibrary.stopDownloadMediaItem(mUser, mBookId, mediaId);
				break;
			case FAILED:
			case PAUSED:
				// retry this download item
				mLibrary.retryDownloadItem(mBookId, mediaId);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemProgress(String bookId, int itemId, long currentSize) {
		if ( mBookId.equalsIgnoreCase(bookId) ) {
			// item id -1 stands for the book data part
			if ( itemId == AtbLibrary.BOOK_DATA_MEDIA_ID ) {
				updateBookDataProgressView(currentSize);
			} else {
				updateItemView(bookId, itemId);
			}
		}
	}

	@Override
	public void onItemStatusChanged(String bookId, int itemId, BookStatus status) {
		Log.d(LOG_TAG, "onItemStatusChanged() - bookId = " + bookId + ", itemId = " + itemId);
		// This callback does not check the book id itself; updateItemView drops events for other
		// books.
		updateItemView(bookId, itemId);
	}

	@Override
	public void onItemDownloaded(String bookId, int itemId, int itemSize) {
		Log.d(LOG_TAG, "onItemDownloaded() - bookId = " + bookId + ", itemId = " + itemId);
		
		if ( mBookId.equalsIgnoreCase(bookId) ) {
			// update downloaded book information
			if ( itemId == AtbLibrary.BOOK_DATA_MEDIA_ID ) {
				// update bookData part's new display.
				updateBookDataView();
			} else {
				updateItemView(bookId, itemId);
			}
		}
	}

	@Override
	public void onItemStartDownload(String bookId, int itemId, int itemSize) {
		Log.d(LOG_TAG, "onItemStartDownload() - bookId = " + bookId + ", itemId = " + itemId);
		updateItemView(bookId, itemId);
	}

	@Override
	public void onItemListChanged(User user, String bookId, final BookStatusData statusData) {
		// The book's media rows were written anew, so the list is loaded again.
		if ( mBookId.equalsIgnoreCase(bookId) ) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					retrieveData();
				}
			});
		}
	}

	@Override
	public void onRemoveBook(User user, String bookId) {
		// Events about another user's library are ignored.
		if ( user != AtbUserManager.getInstance().getCurrentUser() ) {
			return;
		}

		if ( mBookId.equalsIgnoreCase(bookId) ) {
			finish();
		}
	}
	
	private void updateItemView(String bookId, int itemId) {
		
		if ( !mBookId.equalsIgnoreCase(bookId) ) {
			// sure it is the same book
			return;
		}
		
		if ( itemId == AtbLibrary.BOOK_DATA_MEDIA_ID ) {
			// update bookData part's new display.
			updateBookDataView();
		} else {
			// update media item's new display
			updateListViewItem(itemId);
		}
	}
	
	/*
	 * update bookData's display part
	 * 
	 * <p>	If the bookId's bookData on downloading. it will display like this:			<br/>
	 * 			downloadTitle --- size: 10g	cur: 1g	 progressBar: 20%					</br>
	 * <p>	If the bookId's bookData is downloading complete. it will display like this:</br>
	 * 			downloadTitle --- size:10g											</br>
	 */
	private void updateBookDataView() {
		
		if ( null==mBookDataInfo ) {
			Log.w(LOG_TAG, "updateBookDataView() - mBookDataInfo = null.");
			mBookDataInfo = AtbDBAdapter.getInstance().loadBookDataInfo(mServerBaseUrl, mUserId, mBookId);
			if ( null==mBookDataInfo ) {
				return;
			}
		}

		// Update BookData ProgressBar
		final BookItemStatusInfo statusData = 
				AtbDBAdapter.getInstance().getBookDataStatus(mServerBaseUrl, mUserId, mBookId);
		
		if ( null==statusData ) {
			return;
		}
		
		final BookStatus status = statusData.mStatus;
		long size = statusData.mSize;

		boolean isShow = false;
		boolean indeterminate = true;
		String statusText;
		
		// The first switch chooses the text, a byte count only while downloading. The second
		// switch decides whether the bar is shown.
		switch(status) {
			case DOWNLOADING:
				indeterminate = false;
				statusText = StringUtil.formatedSize(statusData.mCurrentSize); 
				break;
			default:
				statusText = status.toString();
				break;
		}

		switch(status) {
			case SERVER_PROCESS:
			case PROCESSING:
			case START_DOWNLOADING:
			case DOWNLOADING:
				isShow = true;
				break;
			default:
				isShow = false;
				break;
		}

		// Final copies let the Runnable capture the values computed on the calling thread.
		final long totalsize = size;
		final long currentSize = statusData.mCurrentSize;
		final int progressVisibility = (isShow ? View.VISIBLE : View.GONE);
		final boolean indeterminate2 = indeterminate;
		final String statusText2 = statusText;

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mBookDataProgressBar.setVisibility(progressVisibility);
				
				if ( progressVisibility == View.VISIBLE ) {
					// Download mode
					mBookDataProgressBar.setIndeterminate(indeterminate2);
					if ( !indeterminate2 ) {
						mBookDataProgressBar.setMax(100);
						mBookDataProgressBar.setProgress((int)((currentSize * 100)  / totalsize));
					}
				}
				
				mCurrentSize.setText(statusText2);
				
				// The total size label is refreshed only in PROCESSING or DONE. Otherwise it keeps
				// the size set in onCreate.
				if ( (status == BookStatus.PROCESSING) || (status == BookStatus.DONE) ) {
					mBookSize.setText(StringUtil.formatedSize(totalsize));
				}
			}
		});
	}

	/**
	 * update book data progress view with new size
	 * @param newSize
	 */
	private void updateBookDataProgressView(final long newSize) {
		// get current item status, size, currentSize
		final BookItemStatusInfo dataInfo =
				AtbDBAdapter.getInstance().getBookDataStatus(mServerBaseUrl, mUserId, mBookId);
		
		if ( null!=dataInfo ) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// update ProgressBar display
					mBookDataProgressBar.setIndeterminate(false);
					mBookDataProgressBar.setMax(100);
					// Uses the size reported by the callback rather than the stored current size,
					// so the bar follows the latest event.
					mBookDataProgressBar.setProgress((int) (newSize * 100 / dataInfo.mSize));
					
					// update download file size/process percentage info
					mCurrentSize.setText(StringUtil.formatedSize(newSize));
				}
			});
		}
	}

	/**
	 * Returns null when the list is not loaded yet or the row is scrolled off screen, since only
	 * visible rows have child views. For example, position 12 with first visible position 10 is
	 * child 2.
	 */
	protected View findViewByRowId(int itemId) {
		View view = null;

		if ( null==mAdapter ) {
			// list data is not loaded yet
			return view;
		}
		
		for ( int i=0; i<mAdapter.getCount(); i++  ) {
			if ( mAdapter.getItemId(i) == itemId ) {
				// child views only exist for the visible rows
				view = mListView.getChildAt(i - mListView.getFirstVisiblePosition());
				break;
			}
		}
		
		return view;
	}

	protected void retrieveData() {
		Log.d(LOG_TAG, "retrieveData()");

		if ( ( null==mServerBaseUrl) || ( null==mUserId )) {
			// serverUrl or userId is not valid
			return;
		}

		// Make sure only one retrieve data task worked.
		if ( mIsLoading.compareAndSet(false, true) ) {
			if ( null!=mLoadTask ) {
				// cancel current loading task
				mLoadTask.cancel(true);
			}
			
			mLoadTask = new AsyncTask<String, Void, Cursor>() {
				
				@Override
				protected Cursor doInBackground(String... params) {
					Cursor cursor = null;
					
					if ( (null!=mServerBaseUrl) &&
							(null!=mUserId) && (null!=mListView) ) {
						// load data only when data source and display are valid
						cursor = loadMediaData();
					}

					return cursor;
				}

				@Override
				protected void onPostExecute(Cursor result) {
					finishRetrieveData(result);
				}
			};
			
			// The thread pool keeps this load from queuing behind other AsyncTasks on the default
			// serial executor.
			mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)null);
		}
	}

	/**
	 * onPostExecute runs on the UI thread. The flag is reset before binding so a new retrieve can
	 * start.
	 */
	protected void finishRetrieveData(Cursor result) {
		Log.d(LOG_TAG, "finishRetrieveData()");
		mIsLoading.set(false);
		mLoadTask = null;
		
		setAdapterData(result);
	}

	protected void setAdapterData(Cursor result) {
		Log.d(LOG_TAG, "setAdapterData()");
		
		if ( null==mAdapter ) {
			// create a new adapter and set it to ListView
			mAdapter = new SimpleCursorAdapter(this, R.layout.media_file_item,
					null, BIND_FROM, BIND_TO, 0);
			if ( null!=mAdapter ) {
				SimpleCursorAdapter.ViewBinder binder = new ListViewBinder();
				mAdapter.setViewBinder(binder);
				mListView.setAdapter(mAdapter);
			} else {
				Log.w(LOG_TAG, "setAdapterData() - could not create SimpleCursorAdapter.");
				finish();
			}
		}

		// changeCursor closes the previous cursor. A null result leaves the list empty.
		mAdapter.changeCursor(result);
	}
	
	protected Cursor loadMediaData() {
		AtbDBAdapter adapter = AtbDBAdapter.getInstance();
		return adapter.fetchMediaInfo(mServerBaseUrl, mUserId, mBookId);
	}

	class ListViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			boolean isHandled = true;
			
			switch(columnIndex) {
				// Sizes are stored as byte counts and formatted for display. Returning true skips
				// the adapter's default text binding.
				case 3: {	// Bind media size
					long size = cursor.getLong(columnIndex);
					((TextView)view).setText(StringUtil.formatedSize(size));
				}	break;
				
				// The status text and bar are filled from the item's stored status, keyed by the
				// media id in column 0.
				case 4: {	// Bind process percentage (fill this item by updateListViewItem)
					// The row is looked up once the list has finished laying out its children.
					final int mediaId = cursor.getInt(0);
					mListView.post(new Runnable() {
						
						@Override
						public void run() {
							updateListViewItem(mediaId);
						}
					});
				}	break;
				
				default:
					// Returning false lets SimpleCursorAdapter bind the column as plain text.
					isHandled = false;
					break;
			}
			
			return isHandled;
		}
		
	}

}
