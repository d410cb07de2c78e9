package com.lanviza.sdk.upload;

import android.util.Log;

import com.lanviza.sdk.http.ResponseCallback;

/**
 * On failure, the batch is written to disk and later retried through diskFiles.
 */
class BatchSendCallback extends ResponseCallback {

    final EventQueue eventQueue;

    private String payload;

    public BatchSendCallback(EventQueue q, String payload) {
        this.eventQueue = q;
        this.payload = payload;
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        Log.v("TESTFAIRYSDK", "Successfully sent events from memory over the wire");
        eventQueue.retryDelayMs = 1000;
    }

    @Override
    public void onFinish() {
        // Clears the flag set in sendBatch, so the loop can start its next action.
        super.onFinish();
        eventQueue.sending = false;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);

        Log.v("TESTFAIRYSDK", "Failed to send some events over the wire, saving to disk");

        // use the session token if a session exists, otherwise the anonymous token
        String token = null == eventQueue.session ? EventQueue.anonymousToken : eventQueue.session.getToken();

        // uses current session token to save this batch of events to disk
        // these events can then be sent over upon startup or a working network connection
        eventQueue.saveToDisk(token, payload);

        // Doubles the delay up to 15000 ms: 1000, 2000, 4000, 8000, then 15000.
        eventQueue.retryDelayMs = Math.min(eventQueue.retryDelayMs * 2, 15000);

    }

}
