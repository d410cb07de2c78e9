// Stand-in for the Crosswalk renderer (org.xwalk.core), which no package registry serves:
// process-wide renderer switches, kept by key.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	public static final String REMOTE_DEBUGGING = "remote-debugging";

	private static final Map<String, Boolean> sValues = new HashMap<String, Boolean>();

	public static synchronized void setValue(String key, boolean enabled) {
		// Only stored here; Crosswalk applies the switch to its renderers.
		sValues.put(key, enabled);
	}
}
