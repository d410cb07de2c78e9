/*
 * Callback that gets one map of battery values for each battery-changed broadcast.
 */
package com.lanviza.sdk;

import java.util.Map;

public interface BatteryListener {

	public void onBatteryInfo(Map batteryInfo);

}
