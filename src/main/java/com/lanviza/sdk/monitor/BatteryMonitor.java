/*
 * Keeps one start reading, as a percentage, together with the boot-clock time. stop compares a
 * fresh reading with it, logs the difference and clears the start, so a stop without a new start
 * logs nothing.
 */
package com.lanviza.sdk.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Measures the battery drain while an activity is in the foreground: start notes the level,
 * stop logs how far it fell and over how long. The level is read from the sticky
 * battery-changed broadcast, so no receiver stays registered.
 */
public class BatteryMonitor {

	private final Context context;

	private int startPercent = -1;

	private long startTime = 0;

	public BatteryMonitor(Context context) {
		// Prefers the application context, so that an activity passed in is not held when an
		// application context exists.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void start(Context activity) {
		startPercent = readPercent();
		startTime = SystemClock.elapsedRealtime();
	}

	public void stop(Context activity) {
		int percent = readPercent();
		if (startPercent >= 0 && percent >= 0) {
			// elapsedRealtime keeps counting through deep sleep, so time with the screen off is
			// included; the integer division drops fractions of a second.
			long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
			Log.v("LanviZaSDK", "Battery went from " + startPercent + "% to " + percent + "% in " + seconds + " s");
		}
		startPercent = -1;
	}

	/**
	 * The current level in percent, or -1 when it is not known.
	 */
	private int readPercent() {
		try {
			Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null) {
				int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if (level >= 0 && scale > 0) {
					// Scaled to 0-100 with integer division; for example, level 45 of scale 50
					// gives 90.
					return level * 100 / scale;
				}
			}
		} catch (Exception e) {
			// a context that cannot register receivers reads as unknown
		}
		return -1;
	}

}
