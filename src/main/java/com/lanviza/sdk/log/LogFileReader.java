/*
 * Gives LogReader a following LogcatReader on a log device, so entries come through the binary
 * entry parser instead of logcat text.
 */
package com.lanviza.sdk.log;

import com.lanviza.sdk.logcat.LogcatReader;

import java.io.File;

/**
 * Reads the kernel log device /dev/log/main directly (devices that have it).
 */
public class LogFileReader extends LogReader {

    public LogFileReader(LogListener listener) {
        super(listener);
    }

    @Override
    protected LogcatReader createReader() {
        return new LogcatReader(this, true, new File("/dev/log/main"));
    }
}
