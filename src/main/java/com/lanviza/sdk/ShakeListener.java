/*
 * Callback that ShakeDetector invokes when its computed movement speed passes its threshold.
 */
package com.lanviza.sdk;

public interface ShakeListener {

	public void onShake();
	
}
