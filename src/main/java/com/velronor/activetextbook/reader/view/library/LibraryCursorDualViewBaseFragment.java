package com.velronor.activetextbook.reader.view.library;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.view.LibraryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LibraryCursorDualViewBaseFragment extends LibraryCursorSingleViewBaseFragment implements
        LibraryActivity.ViewTypeChangeListener {

    private static final String LOG_TAG = LibraryCursorDualViewBaseFragment.class.getSimpleName();

    /** First view (list view) */
    protected View mFirstView = null;

    protected View mSecondView = null;

    /** Whether first view is visible */
    protected AtomicBoolean mShowFirstView = new AtomicBoolean(AtbConfiguration.IS_PREFER_LIST_VIEW);

    /** Second view */
    protected AbsListView mSecondListGridView = null;

    /** Second Adapter */
    protected SimpleCursorAdapter mSecondListGridAdapter = null;

    /** Second item layout resource ID */
    protected int mSecondItemLayoutResId = 0;

    /** Constructor */
    public LibraryCursorDualViewBaseFragment() {
        // This runs during the base constructor, before subclass fields are initialized, so an
        // override must not depend on its own instance fields.
        mSecondItemLayoutResId = getSecondItmeLayoutResId();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the fragment arguments. If neither holds the key, the
        // flag keeps its configured default.
        final Bundle args = (savedInstanceState != null ? savedInstanceState : getArguments());
        if (args != null) {
            // The key must match the one written in onSaveInstanceState and read in
            // onActivityCreated.
            mShowFirstView.set(args.getBoolean("show_list_view_id", mShowFirstView.get()));
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mShowFirstView.set(savedInstanceState.getBoolean("show_list_view_id",
                    mShowFirstView.get()));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mFirstView = rootView.findViewById(R.id.list_view);
        mSecondView = rootView.findViewById(R.id.book_grid);
        // Cast second view as grid view
        mSecondListGridView = (GridView) mSecondView;

        return rootView;

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The flag is saved under the same key that onCreate and onActivityCreated restore from.
        outState.putBoolean("show_list_view_id", mShowFirstView.get());
        super.onSaveInstanceState(outState);
    }

    /** Initialize list view. */
    @Override
    protected void initListView(final String[] listColumns, final int[] listBindTo) {
        Log.d(LOG_TAG, "initListView()");
        // First view
        super.initListView(listColumns, listBindTo);

        // Second view
        final String[] secondColumns = createSecondViewColumns();
        final int[] secondBindTo = createSecondViewBindTo();
        initSecondView(secondColumns, secondBindTo);

    }

    /** Initialize second view. */
    protected void initSecondView(final String[] secondColumns, final int[] secondBindTo) {
        // The second adapter is built only when the server URL, user ID and first list view are
        // all set. Otherwise it stays null, and setAdapterData skips it.
        if (mServerBaseUrl != null && mUserId != null && mListGridView != null) {
            // Using second item layout supplied by sub-class.
            mSecondListGridAdapter = new SimpleCursorAdapter(getActivity(), mSecondItemLayoutResId, null,
                    secondColumns, secondBindTo, 0);

            final SimpleCursorAdapter.ViewBinder viewBinder = createSecondViewBinder();
            // With no binder, SimpleCursorAdapter uses its default column-to-view binding.
            if (viewBinder != null) {
                mSecondListGridAdapter.setViewBinder(viewBinder);
            }
            mSecondListGridView.setAdapter(mSecondListGridAdapter);
            // Both views share this fragment as their click listener.
            mSecondListGridView.setOnItemClickListener(this);
            // Filtering happens here
            mSecondListGridAdapter.setFilterQueryProvider(mFilterQueryProvider);
        }
    }

    /**
     * Create second view binder. Override by sub-class if any.
     */
    protected SimpleCursorAdapter.ViewBinder createSecondViewBinder() {
        return null;
    }

    /**
     * Create set second list columns. Create array of columns to be set to list
     * view.
     * 
     * @return view columns.
     */
    protected abstract String[] createSecondViewColumns();

    /**
     * Create second BindTo. Create second BindTo to bind second view.
     */
    protected abstract int[] createSecondViewBindTo();

    /** Set adapter data. */
    @Override
    protected void setAdapterData(final Cursor result) {
        // Only the visible adapter holds the cursor. The hidden one is given null, so changeCursor
        // closes the cursor it held before.
        if (mShowFirstView.get()) {
            // Show first view
            super.setAdapterData(result);
            // Clear second view
            if (mSecondListGridAdapter != null) {
                mSecondListGridAdapter.changeCursor(null);
            }
        } else {
            // Clear list view
            if (mListGridAdapter != null) {
                mListGridAdapter.changeCursor(null);
            }
            // Set second view cursor
            if (mSecondListGridAdapter != null) {
                mSecondListGridAdapter.changeCursor(result);
            }
        }
        // Visibility is switched after the cursors are swapped, so the shown view already has its
        // data.
        setViewsVisibility();
    }

    /** Set views visibility. */
    protected void setViewsVisibility() {
        if (mShowFirstView.get()) {
            if (mFirstView != null) {
                mFirstView.setVisibility(AbsListView.VISIBLE);
            }
            if (mSecondView != null) {
                mSecondView.setVisibility(AbsListView.GONE);
            }
        } else {
            if (mFirstView != null) {
                mFirstView.setVisibility(AbsListView.GONE);
            }
            if (mSecondView != null) {
                mSecondView.setVisibility(AbsListView.VISIBLE);
            }
        }
    }
    
    /**
     * Get current cursor adapter.
     */
    protected SimpleCursorAdapter getCurrentAdapter(){
        // This may return null when initSecondView did not create the second adapter.
        return mShowFirstView.get() ? mListGridAdapter : mSecondListGridAdapter;
    }
    
    /**
     * Get current ListGrid view.
     */
    protected AbsListView getCurrentListGridView(){
        return mShowFirstView.get() ? mListGridView : mSecondListGridView;
    }

    /**
     * Get second item layout resource ID
     */
    protected abstract int getSecondItmeLayoutResId();

    /**
     * Callback when view type changed.
     * 
     * @param showListView
     *            - whether show list view type.
     */
    @Override
    public void onViewTypeChanged(final boolean showListView) {
        // The expected value is read just before the swap, so this succeeds and reloads even when
        // the view type is unchanged. It fails only if another thread changes the flag in between.
        if (mShowFirstView.compareAndSet(mShowFirstView.get(), showListView)) {
            retrieveData();
        }
    }

}
