/*
 * Abstract base for the library screen's tab fragments: it keeps the server base URL, user id and
 * filter text across recreation, records itself with the hosting LibraryActivity under its tab
 * type, and shows or hides a progress frame from its layout. Subclasses supply the root layout and
 * tab type and may override refresh, which onStart calls only when the fragment was rebuilt from
 * saved state. mIsRecreate is set from saved state in onCreate, onActivityCreated and
 * onViewCreated and cleared in onPause, so ordinary pause and restart cycles do not trigger
 * refresh.
 */
package com.velronor.activetextbook.reader.view.library;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.lanviza.sdk.LanviZa;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LibraryBaseFragment extends Fragment {
	
	private static final String LOG_TAG = LibraryBaseFragment.class.getSimpleName();
	
	protected String mServerBaseUrl = null;
	protected String mUserId = null;
	
	private String mFilterText = null;
	
	protected int mListItemLayoutResId = 0;
	private transient View mProgressView = null;
	
	/**
	 * Tracks whether the progress frame is visible; it is checked on the calling thread but only
	 * changed inside the UI-thread runnables.
	 */
	protected AtomicBoolean mIsProgressShow = new AtomicBoolean(false);
	
	/**
	 * live flag. Use to check flow if fragment is destroyed and re-created
	 */
	protected volatile boolean mIsRecreate = false;
	
	/**
	 * live flag: whether this fragment is visible to the user
	 */
	protected AtomicBoolean mIsVisible = new AtomicBoolean();
	
	/**
	 * The current load task.
	 */
	protected transient AsyncTask<String, Void, Cursor> mLoadTask = null;
	
	/**
	 * Indicates whether this fragment is currently loading data
	 */
	protected final AtomicBoolean mIsLoading = new AtomicBoolean(false);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over arguments: after rotation the three values come from the bundle
		// written by onSaveInstanceState, while on a first creation they come from the arguments.
		Bundle bdl = null;
		if(savedInstanceState != null) {
			mIsRecreate = (savedInstanceState != null);
			bdl = savedInstanceState;
		} else {
			mIsRecreate = false;
			bdl = getArguments();
		}
		if(bdl != null) {
			mServerBaseUrl= bdl.getString("server_url_id", mServerBaseUrl);
			mUserId= bdl.getString("user_id", mUserId);
			// Unlike the other two reads, a missing filter key resets the filter to null rather
			// than keeping the current value.
			mFilterText = bdl.getString("filter_string_id", null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			mIsRecreate = true;
			Log.d(LOG_TAG, "onActivityCreated() - savedInstanceState != null");
			mServerBaseUrl = savedInstanceState.getString("server_url_id",
					mServerBaseUrl);
			mUserId = savedInstanceState.getString("user_id", mUserId);
			mFilterText = savedInstanceState.getString(
					"filter_string_id", getFilterText());
		}
		// The cast requires the host to be a LibraryActivity; this fragment's tag is recorded
		// there against its tab type.
		LibraryActivity act= (LibraryActivity) this.getActivity();
		act.setTag(getTabType(), this.getTag());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//Inflate the layout for this fragment
		return inflater.inflate(getRootLayoutResId(), container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set again because the view can be rebuilt with saved state; onStart reads this flag to
		// decide on refresh.
		mIsRecreate = (savedInstanceState != null);
		//have progress view
		mProgressView = view.findViewById(R.id.fragment_progress_frame);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (mIsRecreate) {
			this.refresh();// call refresh() in child class
		}
	}
	
	/**
	 * after this callback, the following onStart only calls refresh if the
	 * fragment is re-created
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Clearing here means a later onStart after a plain stop and restart skips refresh.
		mIsRecreate = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the ones onCreate and onActivityCreated read back.
		outState.putString("filter_string_id", getFilterText());
		outState.putString("server_url_id", mServerBaseUrl);
		outState.putString("user_id", mUserId);
		
		super.onSaveInstanceState(outState);
	}
	
	protected abstract Cursor loadData();
	
	protected abstract int getRootLayoutResId();
	
	public abstract LibraryActivity.TabType getTabType();
	
	public void showProgressView() {
		final String className = this.getClass().getSimpleName();
		Log.d(LOG_TAG, "showProgressView() - class name = " + className);
		FragmentActivity activity = getActivity();
		// Skips the post when there is no activity, no progress frame in the layout, or the frame
		// is already shown.
		if (activity != null && mProgressView != null && mIsProgressShow.get() == false) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mProgressView != null) {
						Log.d(LOG_TAG, "showProgressView() - run() - class name = " + className);
						mProgressView.setVisibility(View.VISIBLE);
						mIsProgressShow.set(true);
					}
				}
			});
		}
	}

	public void hideProgressView() {
		final String className = this.getClass().getSimpleName();
		Log.d(LOG_TAG, "hideProgressView() - class name = " + className);
		FragmentActivity activity = getActivity();

		if (activity != null && mProgressView != null
				&& mIsProgressShow.get() == true) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mProgressView != null) {
						Log.d(LOG_TAG, "hideProgressView() - run() - name = " + className);
						mProgressView.setVisibility(View.GONE);
						mIsProgressShow.set(false);
					}
				}
			});
		}
	}
	
	public boolean isProgressShown() {
		return mIsProgressShow.get();
	}
	
	public String getFilterText() {
		return mFilterText;
	}
	
	public void setFilterText(String text) {
		this.mFilterText = text;
	}
	
	/**
	 * Call to reload content. Child classes may override; does nothing by default
	 */
	public void refresh() {
		
	}
	
	/**
	 * Defaults to false, so callers checking it first never reach the no-op naviBack unless a
	 * subclass overrides both.
	 */
	public boolean canNaviBack() {
		return false;
	}
	
	/**
	 * Child class must carefully overwrite this
	 */
	public void naviBack() {//default nothing
		
	}
	
	
	/**
	 * Records whether this fragment is visible to the user
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Stored before delegating so mIsVisible reflects the hint as soon as the framework sets
		// it.
		mIsVisible.set(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onResume() {
		// Reports the resume to the imported LanviZa SDK before the framework's own onResume runs.
		LanviZa.onFragmentResumed(this);
		super.onResume();
	}
}
