/*
 * Implements the IBookWebView contract on the platform WebView. The hosting Context must implement
 * BookWebviewListener, which receives JavaScript alerts, page start and finish events and exit
 * requests. In offline mode the listener also supplies book resources from a local package. Both
 * constructors run initSetting, while init installs the chrome and view clients and records
 * whether the book is read online, so call it before loading content. The remaining methods
 * forward loading, history and teardown calls to WebView.
 */
package com.velronor.activetextbook.reader.view.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.interfaces.IBookWebView;
import com.velronor.activetextbook.reader.interfaces.listeners.BookWebviewListener;
import com.velronor.activetextbook.reader.view.BookActivity;

import java.io.InputStream;

public class BookWebView extends WebView implements IBookWebView {

	private static final String LOG_TAG = BookWebView.class.getSimpleName();

	private BookWebviewListener mWebViewListener = null;

	private boolean mIsOnlineMode = false;

	public BookWebView(Context context) {
		super(context);

		// The cast throws ClassCastException unless the hosting context implements
		// BookWebviewListener.
		mWebViewListener = (BookWebviewListener) context;

		initSetting();
	}

	public BookWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mWebViewListener = (BookWebviewListener) context;

		initSetting();

	}

	public void initSetting() {
		WebSettings websetting = this.getSettings();
		if (websetting != null) {
			Log.d(LOG_TAG,
					"initSetting() - is hardware accelerated = "
							+ this.isHardwareAccelerated());

			// This cache mode is replaced a few lines below by LOAD_NO_CACHE, which is the mode in
			// effect once initSetting returns.
			websetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			websetting.setJavaScriptEnabled(true);
			websetting.setJavaScriptCanOpenWindowsAutomatically(true);

			// setAllowUniversalAccessFromFileURLs exists only from API level 16, so older devices
			// skip it.
			if (Build.VERSION.SDK_INT >= 16)
				websetting.setAllowUniversalAccessFromFileURLs(true);

			websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
			websetting.setUseWideViewPort(false);
			websetting.setBuiltInZoomControls(false);
			websetting.setSupportZoom(false);
		}
	}

	@Override
	public void init(boolean isOnlineMode) {
		Log.d(LOG_TAG, "init(" + isOnlineMode + ")");

		mIsOnlineMode = isOnlineMode;

		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				Log.d(LOG_TAG, "onJsAlert() - url = " + url + ", msg = "
						+ message);

				// The listener gets the message plus a localized title. The result is then
				// confirmed at once, so the page script's alert returns immediately, and returning
				// true suppresses WebView's own alert dialog.
				mWebViewListener.onWebViewJSAlert(
						message,
						ReaderManager
								.getResString(R.string.reading_book_alert),
						result);

				result.confirm();

				return true;
			}
		});

		setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(LOG_TAG, "Error loading URL");
				Log.e(LOG_TAG, "\terrorCode: " + errorCode);
				Log.e(LOG_TAG, "\tdescription: " + description);
				Log.e(LOG_TAG, "\tfailing URL: " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				WebResourceResponse response = null;

				// Returning null tells WebView to load the URL itself. That happens online through
				// the default client, and offline when the listener has no stream for the URL.
				if (mIsOnlineMode)
					response = super.shouldInterceptRequest(view, url);
				else {
					// check url with resource package
					InputStream in = mWebViewListener.onLoadResourceStream(url);
					if (in != null) {
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						// The extension is the text after the last dot, so "img/fig1.png" gives
						// "png" and then image/png; a URL with no dot passes the whole URL to the
						// lookup.
						String ext = url.substring(url.lastIndexOf(".") + 1);
						String type = mime.getMimeTypeFromExtension(ext);
						response = new WebResourceResponse(type, "UTF-8", in);
						Log.d(LOG_TAG,
								"shouldInterceptRequest() - finish load resource");

					} else {
						Log.d(LOG_TAG, "shouldInterceptRequest() - no new url. ");
					}
				}

				return response;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(LOG_TAG, "shouldOverrideUrlLoading() - url = " + url);
				boolean ret = false;

				// Exit URIs are checked before the mode, so in either mode they close the reader
				// and are never loaded.
				Uri uri = Uri.parse(url);
				if (BookActivity.isExit(uri)) {
					if (mWebViewListener != null) {
						mWebViewListener.onReadingClose();
					}

					ret = true;

				} else {
					if (mIsOnlineMode) {
						ret = super.shouldOverrideUrlLoading(view, url);
					} else if (mWebViewListener != null
							&& mWebViewListener.shouldOverrideUrlLoading(url)) {
						ret = true;
					} else {
						ret = super.shouldOverrideUrlLoading(view, url);
					}
				}

				return ret;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				Log.d(LOG_TAG, "onReceivedSslError() - error = " + error.toString());				
				// Cancelling makes any page with a certificate error fail to load instead of
				// proceeding.
				handler.cancel();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(LOG_TAG, "onPageStarted() - url = " + url);
				
				super.onPageStarted(view, url, favicon);
				
				// The listener is told after the default handling and receives no URL, only the
				// fact that a page started loading.
				if (mWebViewListener != null)
					mWebViewListener.onPageStartLoad();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(LOG_TAG, "onPageFinished() - url = " + url);
				
				super.onPageFinished(view, url);

				if (mWebViewListener != null)
					mWebViewListener.onPageFinishLoad();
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
		loadUrl(url);
	}

	@Override
	public void loadBookDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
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
		destroy();
	}

	@Override
	public boolean pageCanGoBack() {
		return canGoBack();
	}

	@Override
	public void pageGoBack() {
		// Goes back one entry only when history allows it, so calling this on the first page does
		// nothing.
		if (canGoBack()) {
			goBack();
		}
	}
}
