/*
 * Reads device facts: total memory from /proc/meminfo, CPU count from /sys/devices/system/cpu, the
 * os.version property, a simple root check, and display size and density from an Activity. Memory,
 * CPU count and display metrics are computed on the first call and cached in fields, so each
 * object reads those sources at most once. Read failures return fallback values instead of
 * throwing.
 */
package com.lanviza.sdk;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

	/**
	 * -1 means not computed yet; any value of 0 or more is returned as is.
	 */
	private int cachedCpuCount = -1;

	private int cachedMemoryKb = -1;

	private int widthPixels = 0;

	private int heightPixels = 0;

	private int densityDpi = 0;

	private DisplayMetrics displayMetrics = null;

	public int getTotalMemoryKb() {
		try {
			if (cachedMemoryKb < 0) {
				// Set to 0 before reading, so if no MemTotal line matches, or reading fails
				// partway, 0 is cached and the file is not read again.
				cachedMemoryKb = 0;

				// examine /proc/meminfo output
				Pattern readMemPattern = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");

				BufferedReader memInfoReader = new BufferedReader(new FileReader("/proc/meminfo"));

				String line;
				while ((line = memInfoReader.readLine()) != null) {
					Matcher readMemMatcher = readMemPattern.matcher(line);
					if (readMemMatcher.matches()) {
						// The whole line must match; e.g. "MemTotal:        3891592 kB" yields
						// 3891592.
						cachedMemoryKb = Integer.valueOf(readMemMatcher.group(1));
						break;
					}
				}

				memInfoReader.close();
			}

			return cachedMemoryKb;
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "failed to get memory size");
		}

		return 0;
	}

	public int getCpuCount() {
		try {
			if (cachedCpuCount >= 0) {
				return cachedCpuCount;
			}

			File dir = new File("/sys/devices/system/cpu/");
            // CpuDirectoryFilter keeps only cpu0 to cpu9, so the count is at most 10. If listFiles
            // returns null, reading its length throws and the catch below caches 1.
            File[] files = dir.listFiles(new CpuDirectoryFilter());
            cachedCpuCount = files.length;
            return cachedCpuCount;
		} catch (Exception e) {
			// swallow
			cachedCpuCount = 1;
		}

        return 1;
	}

	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * True if the build tags contain test-keys or a file exists at /system/app/Superuser.apk.
	 * Errors from the file check are ignored and count as not found.
	 */
	public boolean isRooted() {
        boolean rooted = false;

        // check for test-keys
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        try {
            // check for /system/app/Superuser.apk
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        }
        catch (Throwable e1) {}

        return rooted;
	}

	/**
	 * Metrics are read only once per DeviceInfo; later calls return the first values, even when
	 * given another Activity or after the display changes size.
	 */
	private void loadDisplayMetrics(Activity activity) {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			widthPixels = displayMetrics.widthPixels;
			heightPixels = displayMetrics.heightPixels;
			densityDpi = displayMetrics.densityDpi;
		}
	}

	public int getWidthPixels(Activity activity) {
		loadDisplayMetrics(activity);
		return widthPixels;
	}

	public int getHeightPixels(Activity activity) {
		loadDisplayMetrics(activity);
		return heightPixels;
	}

	public int getDensityDpi(Activity activity) {
		loadDisplayMetrics(activity);
		return densityDpi;
	}
}
