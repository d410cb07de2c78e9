/*
 * Gives the same API level call as the WebView bridge, marked with the org.xwalk.core annotation.
 */
package com.velronor.activetextbook.reader.model;

import android.os.Build;

import org.xwalk.core.JavascriptInterface;

public class AtbBaseXWalkJSBridge {
	
	@JavascriptInterface
	public int getVersion() {
		return Build.VERSION.SDK_INT;
	}
	
}
