/*
 * Adapts a LogcatReader to a LogListener. The subclass chooses the source in createReader, start
 * runs it, and onLine drops entries while the flag set by resume is on.
 */
package com.lanviza.sdk.log;

import com.lanviza.sdk.logcat.LogcatListener;
import com.lanviza.sdk.logcat.LogcatReader;

/**
 * Records the device log during a session: a LogcatReader follows the log on its own thread and
 * the entries go on to the LogListener.
 * <p/>
 * pause and resume are called from LanviZa.pauseSession and resumeSession (see HookManager):
 * pauseSession ends the background pause when an activity resumes, so entries are passed on
 * after pause; after resume, while the app is in the background, they are held back.
 */
public abstract class LogReader implements LogcatListener {

    private final LogListener listener;

    /**
     * Written on the lifecycle path and read on the reader thread, hence volatile.
     */
    private volatile boolean inBackground = false;

    protected LogReader(LogListener listener) {
        this.listener = listener;
    }

    /**
     * The reader of this kind of log, reporting to this.
     */
    protected abstract LogcatReader createReader();

    public void start() {
        // Each call builds a new reader and thread. The thread is a daemon so that a reader
        // blocked on a followed log does not keep the process alive.
        Thread thread = new Thread(createReader(), "lanviza-log-reader");
        thread.setDaemon(true);
        thread.start();
    }

    public void pause() {
        inBackground = false;
    }

    public void resume() {
        inBackground = true;
    }

    @Override
    public void onLine(String level, String tag, String message) {
        if (!inBackground) {
            listener.onLog(level, tag, message);
        }
    }

    @Override
    public void onEnd() {
        // Passed on whatever the flag says, so a failure is reported even in the background.
        listener.onLogFailure();
    }
}
