// Stand-in for the Crosswalk renderer (org.xwalk.core), which no package registry serves:
// the callbacks an XWalkView makes while it loads a page. The defaults change nothing.
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkResourceClient {
	public static final int ERROR_UNSUPPORTED_SCHEME = -10;
	public static final int ERROR_FILE_NOT_FOUND = -14;

	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadStarted(XWalkView view, String url) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description,
			String failingUrl) {
	}

	/** Returns the page for the url, or null to let the view fetch it. */
	public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
		return null;
	}

	/** Returns true when the app has handled a link the page followed. */
	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}
}
