/*
 * Relays the store page's transaction-complete notice from JavaScript to the
 * AtbJSBridgeStoreInterface given at construction. Unlike the book bridges, it extends no base
 * bridge, so the page gets no getVersion.
 */
package com.velronor.activetextbook.reader.model;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.velronor.activetextbook.reader.interfaces.AtbJSBridgeStoreInterface;

public class AtbStoreJSBridge {
	
	private static String LOG_TAG = AtbStoreJSBridge.class.getSimpleName();
	AtbJSBridgeStoreInterface mFunctions = null;
	
	public AtbStoreJSBridge(AtbJSBridgeStoreInterface implementation) {
		mFunctions = implementation;
	}
	
	@JavascriptInterface
	public void notifyTransactionComplete() {
		Log.d(LOG_TAG, "notifyTransactionComplete()");
		mFunctions.notifyTransactionComplete();
	}
}
