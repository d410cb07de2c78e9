/*
 * Exposes the device's Android API level to page JavaScript as getVersion.
 */
package com.velronor.activetextbook.reader.model;

import android.os.Build;
import android.webkit.JavascriptInterface;

public class AtbBaseJSBridge {
	
	@JavascriptInterface
	public int getVersion() {
		return Build.VERSION.SDK_INT;
	}
	
}
