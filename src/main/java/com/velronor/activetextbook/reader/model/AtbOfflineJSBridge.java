/*
 * Forwards calls from an offline book page's JavaScript to the AtbJSBridgeOfflineInterface
 * supplied at construction, logging each call first. Only methods marked @JavascriptInterface can
 * be called from the page. Every method except hasInternetConnectivity delegates straight to the
 * interface; that one asks the NetWorkMonitor singleton instead. Return values, such as the last
 * viewed page number or the EPUB bookmark string, pass back to the script unchanged.
 */
package com.velronor.activetextbook.reader.model;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeOfflineInterface;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;

/** JavaScript bridge for offline book */ 
public class AtbOfflineJSBridge extends AtbBaseJSBridge {
	
	private static String LOG_TAG = AtbOfflineJSBridge.class.getSimpleName();
	/**
	 * Every bridge method except hasInternetConnectivity dereferences this field without a check,
	 * so it must be non-null before the page calls in.
	 */
	private AtbJSBridgeOfflineInterface mFunctiions = null;
	
	/** Create a javascript bridge. */ 
	public AtbOfflineJSBridge(AtbJSBridgeOfflineInterface implementation){
		mFunctiions =  implementation;
	}


	/**
	 * WebView calls these methods on its own background thread rather than the UI thread, so the
	 * implementation must handle calls arriving there.
	 */
	@JavascriptInterface 
	public void playVideoFile(String url) {
		Log.d(LOG_TAG, "playVideoFile() - url = " + url);
		mFunctiions.playOfflineVideoFile(url);
	}
	
	@JavascriptInterface
	public void playAudioFile(String url) {
		Log.d(LOG_TAG, "playAudioFile() - url = " + url);
		mFunctiions.playOfflineAudioFile(url);
	}
	
	@JavascriptInterface
	public boolean hasInternetConnectivity() {
		Log.d(LOG_TAG, "hasInternetConnectivity()");
		// Connectivity comes from the shared monitor and not from the delegate, so every book gets
		// the same answer.
		return NetWorkMonitor.getInstance().hasConnetion();
	}
	
	@JavascriptInterface
	public void closeAtBook() {
		Log.d(LOG_TAG, "closeAtBook()");
		mFunctiions.exitReading();
	}

	@JavascriptInterface
	public int getLastViewedPage() {
		Log.d(LOG_TAG, "getLastViewedPage()");
		// The page number is whatever the delegate holds; this bridge neither checks nor converts
		// it.
		return mFunctiions.getLastViewedPage();
	}

	@JavascriptInterface
	public void setLastViewedPage(int pageNum) {
		Log.d(LOG_TAG, "setLastViewedPage() new page = " + pageNum);
		mFunctiions.setLastViewedPage(pageNum);
	}
	
	@JavascriptInterface
	public void playYoutubeVideo(String url) {
		Log.d(LOG_TAG, "playYoutubeVideo() url = " + url);
		mFunctiions.playYoutubeVideo(url);
	}

	@JavascriptInterface
	public void openAttachment(String url) {
		Log.d(LOG_TAG, "openAttachment() url = " + url);
		mFunctiions.openOfflineAttachment(url);
	}
	
	@JavascriptInterface
	public void openHyperlink(String linkUrl) {
		Log.d(LOG_TAG, "openHyperlink() url = " + linkUrl);
		mFunctiions.openHyperlinkOffline(linkUrl);
	}
	
	@JavascriptInterface
	public boolean isMediaItemAvailable(String mediaUrl) {
		Log.d(LOG_TAG, "isMediaItemAvailable() url = " + mediaUrl);
		return mFunctiions.isMediaItemAvailable(mediaUrl);
	}
	
	@JavascriptInterface
	public String getLastViewedEpubBookmark() {
		Log.d(LOG_TAG, "getLastViewedEpubBookmarke() ");
		// The bookmark is an opaque string here, and it is handed back to the script as the
		// delegate returns it.
		return mFunctiions.getLastViewedEpubBookmark();
	}
	
	@JavascriptInterface
	public void setLastViewedEpubBookmark(String bookMark) {
		Log.d(LOG_TAG, "getLastViewedEpubBookmarke() - bookMark = " + bookMark);
		mFunctiions.setLastViewedEpubBookmark(bookMark);
	}
	
}
