/*
 * Puts a Crosswalk XWalkView behind the IBookWebView interface used for book pages. The hosting
 * Context must implement BookWebviewListener, which supplies resource streams and may claim link
 * navigations. init installs the resource client whose behaviour depends on online mode, so
 * offline interception only works after init has run. Offline, each request is first offered to
 * the listener as a packaged resource; otherwise the engine's default loading is used. Navigation
 * and teardown calls map directly onto XWalkView methods.
 */
package com.velronor.activetextbook.reader.view.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.velronor.activetextbook.reader.interfaces.IBookWebView;
import com.velronor.activetextbook.reader.interfaces.listeners.BookWebviewListener;

import java.io.InputStream;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;

public class BookCrossWalkView extends XWalkView implements IBookWebView {

	private static final String LOG_TAG = BookCrossWalkView.class
			.getSimpleName();

	private BookWebviewListener mWebViewListener = null;

	private boolean mIsOnlineMode = false;

	public BookCrossWalkView(Context context) {
		this(context, (AttributeSet) null);
	}

	public BookCrossWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearCache(false);
		
		// The cast throws ClassCastException unless the hosting context implements
		// BookWebviewListener, so the view can only be built from such a context.
		mWebViewListener = (BookWebviewListener) context;

		initSetting();
	}

	public void initSetting() {
		XWalkSettings websetting = this.getSettings();
		if (websetting != null) {
			Log.d(LOG_TAG,
					"initSetting() - is hardware accelerated = "
							+ this.isHardwareAccelerated());

			websetting.setJavaScriptEnabled(true);
			websetting.setDatabaseEnabled(false);
			websetting.setUseWideViewPort(false);
			websetting.setAllowUniversalAccessFromFileURLs(true);
			websetting.setSupportMultipleWindows(false);
		}
	}

	@Override
	public void init(boolean isOnlineMode) {
		Log.d(LOG_TAG, "init(" + isOnlineMode + ")");

		mIsOnlineMode = isOnlineMode;

		// The anonymous client reads mIsOnlineMode at request time, so the mode recorded by the
		// latest init call applies to every later request.
		setResourceClient(new XWalkResourceClient(this) {

			@Override
			public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
				Log.d(LOG_TAG, "shouldInterceptRequest() - url = " + url);

				WebResourceResponse response = null;

				if (mIsOnlineMode) {
					Log.d(LOG_TAG, "shouldInterceptRequest() - use default resolver");
					response = super.shouldInterceptLoadRequest(view, url);
				} else {
					// check url with resource package
					InputStream in = mWebViewListener.onLoadResourceStream(url);
					if (in != null) {
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						// The MIME type comes from the text after the last dot, so
						// ".../ch1/page.xhtml" gives "xhtml"; an unknown extension gives a null
						// type, and every stream is declared as UTF-8.
						String ext = url
								.substring(url.lastIndexOf(".") + 1);
						String type = mime.getMimeTypeFromExtension(ext);
						response = new WebResourceResponse(type, "UTF-8", in);
						Log.d(LOG_TAG,
								"shouldInterceptRequest() - finish load resource");

					} else {
						Log.d(LOG_TAG, "shouldInterceptRequest() - no new url. ");
						// A null stream falls back to the engine's default loading, so URLs that
						// are not in the package still load.
						response = super.shouldInterceptLoadRequest(view, url);
					}
				}

				return response;
			}

			@Override
			public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
				boolean ret = false;

				// Online, navigation is left to default handling; offline, the listener may claim
				// the URL, and returning true keeps the view from loading it.
				if (mIsOnlineMode) {
					ret = super.shouldOverrideUrlLoading(view, url);
				} else if (mWebViewListener != null
						&& mWebViewListener.shouldOverrideUrlLoading(url)) {
					ret = true;
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}

				return ret;
			}
		});

		Log.d(LOG_TAG, "init() - end");
	}

	@Override
	public void addViewJavascriptInterface(Object object, String name) {
		addJavascriptInterface(object, name);
	}

	@Override
	public void loadBookUrl(String url) {
		load(url, null);
	}

	@Override
	public void loadBookDataWithBaseURL(String baseUrl, String data, String mimeType,
			String encoding, String historyUrl) {
	}

	@Override
	public void stopViewLoading() {
		stopLoading();
	}

	@Override
	public void destroyViewDrawingCache() {
		destroyDrawingCache();
	}

	@Override
	public void viewDestroy() {
		onDestroy();
	}

	@Override
	public boolean pageCanGoBack() {
		return getNavigationHistory().canGoBack();
	}

	@Override
	public void pageGoBack() {
		// Moves back exactly one history entry, and only when the history reports that a back step
		// exists.
		if (pageCanGoBack()) {
			getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
		}
	}
}
