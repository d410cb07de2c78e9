// Stand-in for the Crosswalk renderer (org.xwalk.core.internal), which no package registry
// serves: the settings of one XWalkView.
package org.xwalk.core.internal;

public class XWalkSettings {
	/**
	 * The flags are only stored and nothing reads them, whereas Crosswalk applies each one to the
	 * view's renderer.
	 */
	private boolean mJavaScriptEnabled = false;
	private boolean mDatabaseEnabled = false;
	private boolean mUseWideViewPort = false;
	private boolean mAllowUniversalAccessFromFileURLs = false;
	private boolean mSupportMultipleWindows = false;

	public void setJavaScriptEnabled(boolean flag) {
		mJavaScriptEnabled = flag;
	}

	public void setDatabaseEnabled(boolean flag) {
		mDatabaseEnabled = flag;
	}

	public void setUseWideViewPort(boolean use) {
		mUseWideViewPort = use;
	}

	public void setAllowUniversalAccessFromFileURLs(boolean flag) {
		mAllowUniversalAccessFromFileURLs = flag;
	}

	public void setSupportMultipleWindows(boolean support) {
		mSupportMultipleWindows = support;
	}
}
