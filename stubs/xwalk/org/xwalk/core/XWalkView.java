// Stand-in for the Crosswalk renderer (org.xwalk.core), which no package registry serves:
// a view that loads pages the way the renderer does for the app (resource client callbacks,
// interception, navigation history, script objects by name) but draws nothing and runs no script.
package org.xwalk.core;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkWebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private final XWalkSettings mSettings = new XWalkSettings();
	private final XWalkNavigationHistory mHistory = new XWalkNavigationHistory(this);
	private final Map<String, Object> mJavascriptInterfaces = new HashMap<String, Object>();
	private XWalkResourceClient mResourceClient = new XWalkResourceClient(this);
	private XWalkWebChromeClient mChromeClient = new XWalkWebChromeClient(this);
	private String mPageContent = null;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XWalkSettings getSettings() {
		return mSettings;
	}

	public void setResourceClient(XWalkResourceClient client) {
		mResourceClient = (client != null) ? client : new XWalkResourceClient(this);
	}

	public void setXWalkWebChromeClient(XWalkWebChromeClient client) {
		mChromeClient = (client != null) ? client : new XWalkWebChromeClient(this);
	}

	public void addJavascriptInterface(Object object, String name) {
		// Kept by name only, so no page can call the object, unlike Crosswalk, which exposes its
		// annotated methods to page script.
		mJavascriptInterfaces.put(name, object);
	}

	/**
	 * Loads a page: the given content with url as its address, or else what the resource client
	 * gives for url, or else the file or asset the url names. A javascript: url would run in the
	 * page shown; the stand-in has no script engine, so it leaves page and history as they are.
	 */
	public void load(String url, String content) {
		if (url != null && url.startsWith("javascript:")) {
			return;
		}
		mHistory.add(url);
		show(url, content);
	}

	/** Loads the page shown again; the mode does not matter here. */
	public void reload(int mode) {
		String url = mHistory.current();
		if (url != null) {
			show(url);
		}
	}

	/** Pages load within load(), so none is ever in progress. */
	public void stopLoading() {
	}

	/** The stand-in keeps no cache: every load asks the resource client again. */
	public void clearCache(boolean includeDiskFiles) {
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return mHistory;
	}

	public void onDestroy() {
		mJavascriptInterfaces.clear();
		// Only drops these, and later loads still work here, while Crosswalk destroys the renderer
		// and the view is no longer usable.
		mPageContent = null;
	}

	public String getUrl() {
		return mHistory.current();
	}

	/** The text of the page shown, or null if none loaded. */
	public String getPageContent() {
		return mPageContent;
	}

	/** Shows an entry of the history again. */
	void show(String url) {
		show(url, null);
	}

	private void show(String url, String content) {
		XWalkResourceClient client = mResourceClient;
		// Here the callbacks come synchronously inside load(), while Crosswalk makes them later,
		// after load() has returned.
		client.onLoadStarted(this, url);
		mPageContent = content;
		if (content == null && url != null) {
			try {
				mPageContent = fetch(client, url);
				if (mPageContent == null) {
					client.onReceivedLoadError(this, XWalkResourceClient.ERROR_UNSUPPORTED_SCHEME,
							"The stand-in renderer fetches only file: urls", url);
				}
			} catch (IOException e) {
				client.onReceivedLoadError(this, XWalkResourceClient.ERROR_FILE_NOT_FOUND,
						e.toString(), url);
			}
		}
		client.onLoadFinished(this, url);
	}

	private String fetch(XWalkResourceClient client, String url) throws IOException {
		WebResourceResponse response = client.shouldInterceptLoadRequest(this, url);
		if (response != null && response.getData() != null) {
			String encoding = response.getEncoding();
			return readText(response.getData(), encoding != null ? encoding : "UTF-8");
		}
		// Crosswalk fetches network urls too, but here anything but a file: url gives the
		// unsupported-scheme error.
		if (!url.startsWith("file:")) {
			return null;
		}
		if (url.startsWith(ASSET_PREFIX)) {
			return readText(getContext().getAssets().open(url.substring(ASSET_PREFIX.length())),
					"UTF-8");
		}
		return readText(new FileInputStream(new File(Uri.parse(url).getPath())), "UTF-8");
	}

	private static String readText(InputStream in, String encoding) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString(encoding);
		} finally {
			in.close();
		}
	}
}
