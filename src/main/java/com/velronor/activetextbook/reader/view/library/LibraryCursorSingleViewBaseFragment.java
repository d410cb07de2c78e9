/*
 * Base fragment for one library tab that shows book rows from a Cursor in a single list and loads
 * that Cursor off the main thread. onCreateView finds the list view, then onActivityCreated builds
 * the adapter from the subclass's columns and target ids and starts the first load. retrieveData
 * runs the subclass's loadData in an AsyncTask and finishRetrieveData hands the result to the
 * adapter, with mIsLoading letting only one load run at a time. Subclasses supply the row layout,
 * the column mapping, loadData and, if they want, a ViewBinder and a per-row bindView hook.
 */
package com.velronor.activetextbook.reader.view.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class LibraryCursorSingleViewBaseFragment extends
		LibraryBaseFragment implements AdapterView.OnItemClickListener {

	public static final String LOG_TAG = LibraryCursorSingleViewBaseFragment.class
			.getSimpleName();

	/**
	 * Both option sets cache covers in memory and on disc and decode as RGB_565; they differ only
	 * in the stub cover shown while loading.
	 */
	private static final DisplayImageOptions IMAGE_OPTION_ONLINE = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.blank_cover_online).cacheInMemory(true)
			.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	private static final DisplayImageOptions IMAGE_OPTION_OFFLINE = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.blank_cover_offline)
			.cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Chosen in setImageOption from the tab type; stays unchanged for tab types other than ONLINE,
	 * ACTIVITY and OFFLINE.
	 */
	protected DisplayImageOptions mOptions;

	protected AbsListView mListGridView = null;
	protected SimpleCursorAdapter mListGridAdapter = null;
	protected ImageLoader mImageLoader = null;

	public LibraryCursorSingleViewBaseFragment() {
		super();
		// Both calls run before any subclass constructor body, so the overrides they reach must
		// not depend on subclass fields.
		mListItemLayoutResId = getListItemLayoutResId();
		setImageOption();
	}

	// ***********************************************
	// * Abstract methods
	// ***********************************************
	/**
	 * @return the layout resource id of a list item
	 */
	public abstract int getListItemLayoutResId();

	/** @return the from column names for the adapter */
	protected abstract String[] createColumns();

	/** @return the to id for the adapter */
	protected abstract int[] createBindTo();

	// ***********************************************
	// * Public methods
	// ***********************************************
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		// onCreateView has already run, so the list view is in place before the adapter is built.
		String[] columns = createColumns();
		int[] bindTo = createBindTo();

		initListView(columns, bindTo);

		// Retrieve data
		retrieveData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		mListGridView = (ListView) rootView.findViewById(R.id.book_list);

		return rootView;
	}

	// ***********************************************
	// * Utility methods
	// ***********************************************
	protected void initListView(String[] columns, int[] bindTo) {
		Log.d(LOG_TAG, "initListView()");

		// Without a server URL, user id and list view no adapter is made; setAdapterData then
		// ignores any loaded cursor.
		if (mServerBaseUrl == null || mUserId == null
				|| mListGridView == null) {
			return;
		}

		// The adapter starts with no cursor; rows appear only once a load calls changeCursor.
		mListGridAdapter = new SingleViewCursorAdapter(getActivity(),
				mListItemLayoutResId, null, columns, bindTo, 0);

		SimpleCursorAdapter.ViewBinder viewBinder = createViewBinder();
		if (viewBinder != null) {
			mListGridAdapter.setViewBinder(viewBinder);
		}

		mListGridView.setAdapter(mListGridAdapter);
		mListGridView.setOnItemClickListener(this);

		mListGridAdapter.setFilterQueryProvider(mFilterQueryProvider);
	}

	protected void retrieveData() {
		Log.d(LOG_TAG, "retrieveData()");
		if (mServerBaseUrl != null && mUserId != null) {
			// If a load is already running, this request is dropped rather than queued; the flag
			// is cleared in finishRetrieveData.
			if (mIsLoading.compareAndSet(false, true)) {
				if (mLoadTask != null) {
					mLoadTask.cancel(true);
				}

				mLoadTask = new AsyncTask<String, Void, Cursor>() {
					@Override
					protected Cursor doInBackground(String... arg0) {
						Thread.currentThread()
								.setName(
										"retrieveData thread. "
												+ getClassName());

						Cursor cursor = null;

						// Condition again, since the fields may have
						// changed before the task runs
						if (mServerBaseUrl != null && mUserId != null
								&& mListGridView != null) {
							// loadData runs on a pool thread here, so it must not touch views.
							cursor = loadData();
						}

						return cursor;
					}

					@Override
					protected void onPostExecute(Cursor cursor) {
						finishRetrieveData(cursor);
					}
				};

				mLoadTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
			}
		}
	}

	protected void finishRetrieveData(Cursor cursor) {
		Log.d(LOG_TAG, "finishRetrieveData()");

		// The flag is cleared before the cursor is applied, so a refresh during the UI update can
		// start a new load.
		mIsLoading.set(false);
		mLoadTask = null;

		setAdapterData(cursor);
	}

	protected void setAdapterData(Cursor cursor) {
		Log.d(LOG_TAG, "setAdapterData()");

		if (mListGridAdapter != null) {
			// changeCursor closes the previous cursor; a null cursor empties the list.
			mListGridAdapter.changeCursor(cursor);
		}
	}

	/**
	 * @return the ViewBinder to set on the adapter.
	 */
	protected SimpleCursorAdapter.ViewBinder createViewBinder() {
		return null;
	}

	public class SingleViewCursorAdapter extends SimpleCursorAdapter {

		public SingleViewCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The superclass first fills the views named in the to ids from the from columns; the
			// fragment hook can then adjust or override them.
			super.bindView(view, context, cursor);

			LibraryCursorSingleViewBaseFragment.this.bindView(view, context,
					cursor);
		}
	}

	protected void bindView(View view, Context context, Cursor cursor) {

	}

	protected String getClassName() {
		// Gives the runtime subclass name, so each worker thread is named after the concrete tab.
		return LibraryCursorSingleViewBaseFragment.this.getClass()
				.getSimpleName();
	}

	/**
	 * The constraint text is ignored: filtering reloads the whole data set, or yields no cursor
	 * when no user is signed in. runQuery is called on the filter's worker thread.
	 */
	protected FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
		@Override
		public Cursor runQuery(CharSequence constraint) {

			User user = AtbUserManager.getInstance().getCurrentUser();
			if (user == null) {
				return null;
			}

			return loadData();
		}
	};

	@Override
	protected abstract Cursor loadData();

	@Override
	public void refresh() {
		super.refresh();

		// Hidden tabs skip reloading.
		if (mIsVisible.get()) {
			retrieveData();
		}
	}

	/**
	 * Only rows on screen are searched; child index i matches adapter position i plus the first
	 * visible position, so with first visible 10, child 2 is row 12. The loop stops at the first
	 * cursor lacking a "BookId" column, the id match ignores case, and any exception is printed
	 * and gives null.
	 */
	protected View findViewByBookId(String objectId) {
		View v = null;
		int firstVisiblePosition = mListGridView.getFirstVisiblePosition();

		try {
			for (int i = 0; i < mListGridView.getChildCount(); i++) {

				Cursor item = (Cursor) mListGridView
						.getItemAtPosition(i + firstVisiblePosition);

				int columnIndex = item.getColumnIndex("BookId");
				if (columnIndex == -1) {
					break;
				}

				String tmpId = item.getString(columnIndex);
				if (objectId.equalsIgnoreCase(tmpId)) {
					return mListGridView.getChildAt(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}

	private void setImageOption() {
		mImageLoader = ImageLoader.getInstance();

		// ONLINE and ACTIVITY share the online stub cover; OFFLINE uses the offline one.
		switch (this.getTabType()) {
		case ONLINE:
		case ACTIVITY:
			mOptions = IMAGE_OPTION_ONLINE;
			break;

		case OFFLINE:
			mOptions = IMAGE_OPTION_OFFLINE;
			break;

		default:

			break;
		}
	}
}
