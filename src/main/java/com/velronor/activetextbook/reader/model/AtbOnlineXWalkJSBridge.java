/*
 * Lets online book page JavaScript under the org.xwalk.core runtime start video and
 * playYoutubeVideo playback. It logs each URL and hands it to the AtbJSBridgeOnlineInterface given
 * at construction. It inherits getVersion from the XWalk base bridge, and the delegate is
 * dereferenced unchecked.
 */
package com.velronor.activetextbook.reader.model;

import android.util.Log;

import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeOnlineInterface;

import org.xwalk.core.JavascriptInterface;

/** JavaScript bridge for online book */ 
public class AtbOnlineXWalkJSBridge extends AtbBaseXWalkJSBridge {
	
	private static String LOG_TAG = AtbOnlineXWalkJSBridge.class.getSimpleName();
	private AtbJSBridgeOnlineInterface mFunctiions = null;

	/** Create a javascript bridge. */
	public AtbOnlineXWalkJSBridge(AtbJSBridgeOnlineInterface implementation){
		mFunctiions =  implementation;
	}


	@JavascriptInterface 
	public void playVideoFile(String url) {
		Log.d(LOG_TAG, "playVideoFile() - url = " + url);
		mFunctiions.playOnlineVideoFile(url);
	}

	@JavascriptInterface
	public void playYoutubeVideo(String url) {
		Log.d(LOG_TAG, "playYoutubeVideo() - url = " + url);
		mFunctiions.playOnlineYoutubeVideo(url);
	}
}
