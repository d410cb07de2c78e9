/*
 * Copies the battery extras of each battery-changed broadcast into a new map under short keys and
 * passes it to the one registered listener.
 */
package com.lanviza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns each battery-changed broadcast into a map of its values for the listener.
 */
class BatteryReceiver extends BroadcastReceiver {

	/**
	 * Stays null until setListener is called, and broadcasts that arrive before then are dropped.
	 */
	private BatteryListener listener = null;

	public void setListener(BatteryListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action, or a missing listener, ends the call before a map is built.
		if (listener == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			return;
		}

		// A new map is built for each broadcast, so the listener may keep it.
		Map info = new HashMap(8);
		// An extra missing from the intent is stored as -1, so the listener can tell it apart from
		// a real reading.
		info.put("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
		info.put("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
		info.put("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
		info.put("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
		info.put("health", intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
		info.put("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
		info.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
		listener.onBatteryInfo(info);
	}

}
