/*
 * Handles the reply for one spooled event file sent by EventQueue's uploader thread. Success
 * deletes the file and resets the retry delay. Failure puts the path back at the head of
 * diskFiles, so it is retried first, and doubles the delay. onFinish clears sending so the thread
 * can dispatch again.
 */
package com.lanviza.sdk.upload;

import android.util.Log;

import com.lanviza.sdk.http.ResponseCallback;

import java.io.File;

class DiskFileCallback extends ResponseCallback {

    final EventQueue eventQueue;

    private String filePath;

    DiskFileCallback(EventQueue queue, String filePath) {
        this.eventQueue = queue;
        this.filePath = filePath;
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);

        Log.v("TESTFAIRYSDK", "Successfully sent " + filePath + " over the wire");

        // delete the file once it has been sent
        new File(filePath).delete();

        eventQueue.retryDelayMs = 1000;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Log.v("TESTFAIRYSDK", "Failed to send " + filePath + " over the wire, adding back to queue");
        super.onFailure(error, content);

        synchronized (eventQueue.lock) {
            eventQueue.diskFiles.add(0, filePath);
        }

        // The delay goes 1000, 2000, 4000, 8000, then stays capped at 15000.
        eventQueue.retryDelayMs = Math.min(eventQueue.retryDelayMs * 2, 15000);
    }

    @Override
    public void onFinish() {
        super.onFinish();

        eventQueue.sending = false;
    }

}
