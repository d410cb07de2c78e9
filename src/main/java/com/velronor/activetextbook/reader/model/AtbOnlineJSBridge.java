/*
 * Lets online book page JavaScript start playback by logging each URL and forwarding it to the
 * AtbJSBridgeOnlineInterface passed to the constructor. It inherits getVersion, so the page can
 * also read the API level. The delegate is dereferenced unchecked and must be non-null.
 */
package com.velronor.activetextbook.reader.model;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeOnlineInterface;

public class AtbOnlineJSBridge extends AtbBaseJSBridge {

    private static String LOG_TAG = AtbOnlineJSBridge.class.getSimpleName();
    private AtbJSBridgeOnlineInterface mFunctiions = null;

    public AtbOnlineJSBridge(AtbJSBridgeOnlineInterface implementation) {
        mFunctiions = implementation;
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
