/*
 * Callback interface for the entries that pass LogReader's background check.
 */
package com.lanviza.sdk.log;

/**
 * Receives the log entries a LogReader reads, and onLogFailure once the log can't be read.
 */
public interface LogListener {

    void onLog(String level, String tag, String text);

    void onLogFailure();
}
