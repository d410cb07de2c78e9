/*
 * The calls arrive on the thread that runs the LogcatReader.
 */
package com.lanviza.sdk.logcat;

/**
 * Receives the entries a LogcatReader reads, then onEnd once the log can't be read any further.
 */
public interface LogcatListener {

    void onLine(String level, String tag, String message);

    void onEnd();
}
