// Stand-in for the Crosswalk renderer (org.xwalk.core.internal), which no package registry
// serves: the callbacks for what page script reports. The stand-in runs no script, so it makes
// none of them.
package org.xwalk.core.internal;

import android.webkit.ConsoleMessage;

import org.xwalk.core.XWalkView;

public class XWalkWebChromeClient {

	public XWalkWebChromeClient(XWalkView view) {
	}

	/** Returns true when the app has handled the message. */
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return false;
	}
}
