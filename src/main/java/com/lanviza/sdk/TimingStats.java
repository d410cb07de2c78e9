/*
 * Plain counters: callers add elapsed time to them, and resetTimings sets them back to zero.
 */
package com.lanviza.sdk;

/**
 * Milliseconds spent in each capture stage since the last LanviZa.resetTimings.
 */
class TimingStats {

	long drawTime = 0;

	long screenshotTime = 0;

	long compressTime = 0;

	long sendTime = 0;

	long uiCaptureTime = 0;

}
