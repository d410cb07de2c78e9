package com.lanviza.sdk.upload;

import android.util.Log;

import com.lanviza.sdk.Session;
import com.lanviza.sdk.TelemetryEvent;
import com.lanviza.sdk.network.ApiClient;
import com.lanviza.sdk.util.FileUtil2;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class glues together multiple producer-consumers, that take TelemetryEvent objects
 * as input and spool them to disk. Once the SDK has started, their contents are uploaded to
 * the server, and the disk files are removed.
 * <p/>
 * The upload queue batches events of 50 events each, serializes them to JSON, and uploads them over the wire.
 * <p/>
 * If there is a problem in sending these events out the wire, e.g. no connectivity or server is turned off,
 * then the queue dynamically spools them to disk, and retries them later.
 */
public class EventQueue {

    // where anonymous events are stored until session is created
    static final String anonymousToken = "anonymous-" + System.currentTimeMillis();

    // Session instance, provided once SDK is initialized
    Session session;

    // pointer to API client instance for network calls
    ApiClient apiClient;

    // raw events that get batched to send over to server
    Vector events = new Vector();

    // directory where event files will be stored
    private File directory;

    // lock that will be used to sync up with disk files, and access to list of raw events
    final Object lock = new Object();

    // background thread that either does disk I/O or network I/O
    private EventUploaderThread uploadThread = new EventUploaderThread(this);

    // list of files that need to be uploaded over the wire, and queued
    List diskFiles = new Vector();

    // event file counter
    private int fileCounter = 0;

    // this flag is set while a network call is in progress
    boolean sending = false;

    // this flag is set when new events should be ignored
    private boolean paused = false;

    // exponential backoff formula: next = min(last * 2, 15000)
    int retryDelayMs = 1000;

    // this flag is set when sending persistent files over the wire
    boolean sendingPersisted = false;

    // set when offline mode is enabled on demand
    boolean offlineMode = false;

    private int spareCounter = 0;

    /**
     * The thread starts polling right away. Until setSession and setApiClient are called, batches
     * go to disk under anonymousToken.
     */
    public EventQueue() {
        uploadThread.start();
    }

    /**
     * Forces a flush to disk (if not online), or over the wire for all events that queue in memory
     */
    public void flush() {
        if (null != uploadThread) {
            uploadThread.requestFlush();
        }
    }

    /**
     * Clears only the events held in memory. Files on disk and diskFiles are left as they are.
     */
    public void clearEvents() {
        synchronized (lock) {
            events.clear();
        }
    }

    /**
     * Enables offline mode for the current session. While enabled, events
     * are only written to disk.
     */
    public void enableOfflineMode() {
        // The flush makes the next loop iteration write the in-memory events to disk even if fewer
        // than 50 are waiting.
        Log.v("TESTFAIRYSDK", "Enabling offline-mode for this session");

        offlineMode = true;

        flush();
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setApiClient(ApiClient client) {
        this.apiClient = client;
    }

    /**
     * Affects only addEvent. Events already queued are still sent or spooled.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Events are dropped silently while paused or once 256 are held in memory.
     */
    public void addEvent(TelemetryEvent e) {
        if (!isPaused()) {
            synchronized (lock) {

                // at most 256 raw events are kept in memory
                if (events.size() < 256) {
                    events.add(e);
                }
            }
        }
    }

    /**
     * Keeps the list order. Throws if any event's toJson throws.
     */
    static JSONArray toJsonArray(List eventList) throws JSONException {
        JSONArray array = new JSONArray();
        for (Iterator it = eventList.iterator(); it.hasNext(); ) {
            TelemetryEvent event = (TelemetryEvent) it.next();
            array.put(event.toJson());
        }
        return array;
    }

    /**
     * Removes up to batchSize events from the head, oldest first. Returns an empty list when none
     * are queued. The monitor is reentrant, so callers already holding lock can call this.
     */
    List drainEvents(int batchSize) {
        Vector batch = new Vector(batchSize);

        synchronized (lock) {

            while (batchSize > 0 && events.size() > 0) {
                TelemetryEvent event = (TelemetryEvent) events.remove(0);
                batch.add(event);
                --batchSize;
            }

        }

        return batch;
    }

    /**
     * A path is added to diskFiles only after the write succeeds. A failed write is logged, and
     * the batch is lost.
     */
    final void saveToDisk(String token, String json) {

        if (null == directory) {
            Log.v("TESTFAIRYSDK", "Cannot save events to disk, path is not defined");
            return;
        }

        // The counter starts at 0 for each EventQueue and also advances when a write fails, e.g.
        // the 42nd call writes suffix 000042.
        ++fileCounter;

        // number is 6 digits, e.g. 000001
        String eventsPath = directory.getAbsolutePath() + "/lanviza-events." + token + "." +
                String.format("%06d", fileCounter);

        Log.v("TESTFAIRYSDK", "Writing " + json.length() + " bytes to disk at " + eventsPath);

        try {

            byte[] bytes = json.getBytes("UTF-8");
            FileUtil2.writeFile(eventsPath, bytes);

            Log.v("TESTFAIRYSDK", "Saved to disk " + json.getBytes().length + " bytes");

            synchronized (lock) {
                diskFiles.add(eventsPath);
            }
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Could not save persistent data for token " + token, e);
        }

    }

    /**
     * Same parsing as BackgroundUploader.tokenFromFile. For example,
     * ".../lanviza-events.abc.000007" gives "abc", and a path without both markers gives null.
     */
    static String extractToken(String path) {
        String h = "/lanviza-events.";

        int i = path.lastIndexOf(h);
        if (i >= 0) {
            i = i + h.length();
            int j = path.indexOf('.', i);
            if (j > 0) {
                return path.substring(i, j);
            }
        }

        Log.e("TESTFAIRYSDK", "Could not parse token from " + path);
        return null;
    }

}
