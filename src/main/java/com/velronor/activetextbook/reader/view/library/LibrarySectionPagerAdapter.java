/*
 * Supplies the library pager with its three tab fragments and their titles. getItem maps a page
 * position to a tab type and builds that tab's fragment from the current user's service URL and
 * user id and from static configuration flags. The two flags set through the setters are copied
 * into a fragment only when it is created. Page titles come from a string array chosen by the
 * configured server type.
 */
package com.velronor.activetextbook.reader.view.library;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.LibraryActivity;

public class LibrarySectionPagerAdapter extends FragmentPagerAdapter {
	boolean mShowOnlineFirst = true;
	boolean mShowList = true;
	/**
	 * Indexed by tab ordinal; its length matches the three pages reported by getCount.
	 */
	long[] ids = new long[3];
	Context mContext;

	public LibrarySectionPagerAdapter(FragmentManager fm, Context context) {
		super(fm);

		mContext = context;
	}

	@Override
	public Fragment getItem(final int i) {
		LibraryActivity.TabType e;
		e = LibraryActivity.TabType.getTab(i);
		Fragment fragment = null;

		User user = AtbUserManager.getInstance().getCurrentUser();
		// With no signed-in user no fragment is created.
		if (user == null) {
			return fragment;
		}

		String serverUrl = user.getServiceUrl();
		String userId = user.getUserId();

		switch (e) {
		case ONLINE:
			// The online tab has a fragment only in the DUAL view type; any other view type yields
			// null. Within DUAL, a store server with the web view flag gets the web view fragment
			// and every other case the dual view one.
			switch (AtbConfiguration.CURRENT_LIBRARY_VIEW_TYPE) {
			case DUAL:
				if (AtbConfiguration.CURRENT_SERVER_TYPE == AtbConfiguration.SERVER_TYPE.STORE
						&& AtbConfiguration.IS_STORE_WEBVIEW) {
					fragment = libraryCursorOnlineWebViewFragment.newInstance_2(
							mShowOnlineFirst, mShowList, serverUrl, userId,
							user.getServerType());
				} else {
					fragment = LibraryCursorOnlineDualViewFragment.newInstance(
							mShowOnlineFirst, mShowList, serverUrl, userId,
							user.getServerType());
				}
				break;

			default:
				return fragment;
			}

			break;

		case OFFLINE:
			fragment = LibraryCursorLocalFragment.newInstance(mShowList,
					serverUrl, userId);
			break;

		case ACTIVITY:
			fragment = LibraryCursorActivityFragment.newInstance(serverUrl,
					userId);
			break;

		default:
			return fragment;
		}

		ids[e.ordinal()] = fragment.getId();
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int i) {
		Resources res = mContext.getResources();
		String[] titles = null;

		switch (AtbConfiguration.CURRENT_SERVER_TYPE) {
		case CLUB:
			titles = res.getStringArray(R.array.club_library_tab);
			break;

		case STORE:
			titles = res.getStringArray(R.array.store_library_tab);
			break;

		default:
			return null;
		}

		// The position indexes straight into the array, so each array needs at least three
		// entries.
		return titles[i];
	}

	/**
	 * FragmentPagerAdapter reuses fragments it has already created, so this flag and the next one
	 * reach only fragments that getItem builds afterwards.
	 */
	public void setShowList(boolean show) {
		mShowList = show;
	}

	public void setShowOnlineFirst(boolean isFirst) {
		mShowOnlineFirst = isFirst;
	}

}
