/*
 * Gives LogReader a following LogcatReader with no device, so run takes the readLogcat path
 * through the logcat process.
 */
package com.lanviza.sdk.log;

import com.lanviza.sdk.logcat.LogcatReader;

/**
 * Follows the log through the logcat tool (the SDK's messages call it the logcat reader).
 */
public class LogReader2 extends LogReader {

    public LogReader2(LogListener listener) {
        super(listener);
    }

    @Override
    protected LogcatReader createReader() {
        return new LogcatReader(this, true, null);
    }
}
