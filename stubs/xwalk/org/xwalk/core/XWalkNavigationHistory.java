// Stand-in for the Crosswalk renderer (org.xwalk.core), which no package registry serves:
// the list of pages an XWalkView has loaded and the one it shows.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {

	public enum Direction {
		BACKWARD, FORWARD
	}

	private final XWalkView mView;
	private final List<String> mUrls = new ArrayList<String>();
	private int mCurrent = -1;

	XWalkNavigationHistory(XWalkView view) {
		mView = view;
	}

	public boolean canGoBack() {
		return mCurrent > 0;
	}

	/**
	 * Moves the given number of steps through the history (as far as it goes) and shows that page
	 * again without adding an entry.
	 */
	public void navigate(Direction direction, int steps) {
		int target = (direction == Direction.BACKWARD) ? mCurrent - steps : mCurrent + steps;
		target = Math.max(0, Math.min(target, mUrls.size() - 1));
		if (target != mCurrent) {
			mCurrent = target;
			mView.show(mUrls.get(mCurrent));
		}
	}

	/** Drops every entry but the page shown. */
	public void clear() {
		if (mCurrent >= 0) {
			String current = mUrls.get(mCurrent);
			mUrls.clear();
			mUrls.add(current);
			mCurrent = 0;
		}
	}

	/** A new page: entries ahead of the current one are dropped. */
	void add(String url) {
		while (mUrls.size() > mCurrent + 1) {
			mUrls.remove(mUrls.size() - 1);
		}
		mUrls.add(url);
		mCurrent = mUrls.size() - 1;
	}

	String current() {
		return mCurrent >= 0 ? mUrls.get(mCurrent) : null;
	}
}
