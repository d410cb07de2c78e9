package com.lanviza.sdk.upload;

import android.util.Log;

import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.network.ConnectivityUtil;
import com.lanviza.sdk.options.SdkOptions;
import com.lanviza.sdk.util.FileUtil2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single polling loop. It does nothing while a network call is in flight and sleeps retryDelayMs
 * between iterations.
 */
class EventUploaderThread extends Thread {

    final EventQueue eventQueue;

    private boolean stopped = false;

    /**
     * Set by other threads and cleared under lock when a batch is drained. One flush drains at
     * most 50 events.
     */
    private boolean flushRequested = false;

    public EventUploaderThread(EventQueue q) {
        super("lanviza-event-manager");
        this.eventQueue = q;
    }

    /**
     * sending is set before the call so that the loop waits for DiskFileCallback. If reading
     * fails, the flag is reset, and the path has already been removed from diskFiles.
     */
    private void uploadFile(String path) {

        try {

            String json = FileUtil2.readFileAtPath(path);
            String token = EventQueue.extractToken(path);

            eventQueue.sending = true;

            DiskFileCallback callback = new DiskFileCallback(eventQueue, path);

            eventQueue.apiClient.sendEvents("20150418-9d0141c6", token, json, callback);

        } catch (Exception e) {
            eventQueue.sending = false;
            Log.e("TESTFAIRYSDK", "Exception while reading persistent file " + path, e);
        }

    }

    /**
     * Without a session, the batch is written to disk under anonymousToken and no network call is
     * made. Clearing sending on exception keeps the loop from stalling.
     */
    private void sendBatch(List batch) {
        try {

            if (batch.size() == 0) {
                // nothing to do
                return;
            }

            JSONArray array = EventQueue.toJsonArray(batch);

            JSONObject root = new JSONObject();
            root.put("events", array);

            String json = root.toString();

            if (null == eventQueue.session) {

                // we are not really prepared to send events at this point, so we store them to disk

                Log.v("TESTFAIRYSDK", "Session has not been started, saving this batch to disk under token " + EventQueue.anonymousToken);
                eventQueue.saveToDisk(EventQueue.anonymousToken, json);

            } else {

                eventQueue.sending = true;

                BatchSendCallback callback = new BatchSendCallback(eventQueue, json);

                eventQueue.apiClient.sendEvents("20150418-9d0141c6", eventQueue.session.getToken(), json, callback);

            }

        } catch (Exception e) {

            Log.e("TESTFAIRYSDK", "Failed to send events over the wire", e);

            eventQueue.sending = false;
        }
    }

    /**
     * Offline path. Writes at most one batch of 50 per iteration, and only once 50 events are
     * queued or a flush was requested.
     */
    private void spoolBatchToDisk() {
        try {

            List batch = null;
            synchronized (eventQueue.lock) {

                if (flushRequested || eventQueue.events.size() >= 50) {
                    Log.d("TESTFAIRYSDK", "There are " + eventQueue.events.size() + " events in memory, sending out a batch of 50");

                    flushRequested = false;

                    batch = eventQueue.drainEvents(50);
                }

            } // synchronized

            if (null != batch) {
                // there are events that need to be spooled to disk

                JSONArray array = EventQueue.toJsonArray(batch);

                JSONObject root = new JSONObject();
                root.put("events", array);

                String json = root.toString();

                String token = null == eventQueue.session ? EventQueue.anonymousToken : eventQueue.session.getToken();

                // uses current session token to save this batch of events to disk
                // these events can then be sent over upon startup or a working network connection
                eventQueue.saveToDisk(token, json);

            }

        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Failed to save events to disk", e);
        }
    }

    /**
     * A disk backlog is sent before memory, so events reach the server roughly oldest first. Each
     * iteration starts at most one network call.
     */
    private void dispatchNext() {

        synchronized (eventQueue.lock) {
            // if this is true, then we have the same events in both disk and memory, overflowed
            if (eventQueue.diskFiles.size() > 0 && eventQueue.events.size() >= 50) {

                Log.v("TESTFAIRYSDK", "There are some events in memory, but there are still unflushed persistent files");

                // Pushes 50 memory events behind the backlog so memory does not reach the 256 cap
                // while files are still being sent. saveToDisk takes lock again, which the
                // reentrant monitor allows.
                try {
                    JSONArray array = EventQueue.toJsonArray(eventQueue.drainEvents(50));

                    JSONObject root = new JSONObject();
                    root.put("events", array);

                    String json = root.toString();

                    String token = null == eventQueue.session ? EventQueue.anonymousToken : eventQueue.session.getToken();

                    eventQueue.saveToDisk(token, json);

                } catch (JSONException e) {
                    Log.v("TESTFAIRYSDK", "JSON Exception while storing events on disk", e);
                }
            }
        }

        // Disk files are sent only once an ApiClient has been set.
        if (null != eventQueue.apiClient) {
            String filePath = null;
            synchronized (eventQueue.lock) {
                if (eventQueue.diskFiles.size() > 0) {
                    Log.d("TESTFAIRYSDK", "There are " + eventQueue.diskFiles.size() + " files on disk, waiting to be sent");

                    filePath = (String) eventQueue.diskFiles.remove(0);
                }
            }

            // if we found a persistent file, upload it
            if (null != filePath) {
                eventQueue.sendingPersisted = true;
                uploadFile(filePath);
                return;
            }
        } // apiClient

        List batch = null;
        synchronized (eventQueue.lock) {

            if (flushRequested || eventQueue.events.size() >= 50) {

                Log.d("TESTFAIRYSDK", "There are " + eventQueue.events.size() + " events in memory, sending out a batch of 50");

                flushRequested = false;

                batch = eventQueue.drainEvents(50);

            }

        }

        if (null != batch) {

            // The first memory batch sent after the backlog marks the persisted data as done.
            if (eventQueue.sendingPersisted) {
                // if we were sending persisted data, now mark it as done
                eventQueue.sendingPersisted = false;

                Log.d("TESTFAIRYSDK", "All persistent events from disk have been sent to server");
            }

            sendBatch(batch);

        }

    }

    /**
     * The flag is set outside the lock. The lock is held only for the log line.
     */
    public void requestFlush() {
        flushRequested = true;
        synchronized (eventQueue.lock) {
            Log.d("TESTFAIRYSDK", "Forcing a flush of all " + eventQueue.events.size() + " events that are in memory");
        }
    }

    /**
     * An interruption just ends the sleep early and is otherwise ignored.
     */
    private void waitMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {

        Log.d("TESTFAIRYSDK", "Starting event uploader background thread");

        while (!stopped) {

            // run this code block if queue not occupied
            if (!eventQueue.sending) {

                SdkOptions options = LanviZa.getInstance().getOptions();

                // Stays offline when offline mode is on, or when the options require connectivity
                // and there is none.
                if (eventQueue.offlineMode
                        || (null != options && options.isConnectivityRequired() && !ConnectivityUtil.isConnected())) {

                    // if we should be in offline mode, then only write events to disk
                    spoolBatchToDisk();
                } else {
                    // if we have network connectivity, and online mode is on, then dispatch next action
                    dispatchNext();
                }
            }

            // wait a few milliseconds in order to start flushing all events
            waitMillis(eventQueue.retryDelayMs);
        }
    }

}
