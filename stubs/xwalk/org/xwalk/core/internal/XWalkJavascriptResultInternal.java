// Stand-in for the Crosswalk renderer (org.xwalk.core.internal), which no package registry
// serves: the answer to a page's alert, which lets the page's script go on.
package org.xwalk.core.internal;

public interface XWalkJavascriptResultInternal {
	void confirm();
}
