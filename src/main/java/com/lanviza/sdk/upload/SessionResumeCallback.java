/*
 * Handles the server's reply to resuming a session for a file's token in BackgroundUploader. On
 * success it records the returned endpointAddress under that token, puts the file back in the
 * queue and posts the upload task, so uploadFile now finds the endpoint and sends the events. A
 * parse error or a failed request sets sessionFailed and queues nothing.
 */
package com.lanviza.sdk.upload;

import android.util.Log;

import com.lanviza.sdk.http.ResponseCallback;

import java.io.File;

import org.json.JSONObject;

/**
 * Callback for session resume method
 */
class SessionResumeCallback extends ResponseCallback {

    final BackgroundUploader uploader;

    private File file;

    private String token;

    public SessionResumeCallback(BackgroundUploader uploader, String token, File f) {
        this.uploader = uploader;
        this.file = f;
        this.token = token;
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);

        Log.e("TESTFAIRYSDK", "Resumed session with token " + token + " => " + content);

        try {

            JSONObject json = new JSONObject(content);

            String endpoint = json.getString("endpointAddress");

            uploader.endpointByToken.put(token, endpoint);

            synchronized (uploader.lock) {
                // The file goes back at the front because UploadTask removed it from the queue
                // before the resume call was made.
                uploader.pendingFiles.add(0, file); // now that the endpoint is known, send this file first
            }

            uploader.handler.post(uploader.uploadTask);

        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Failed to process json response", e);
            uploader.sessionFailed = true;
        }
    }


    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);

        Log.e("TESTFAIRYSDK", "Failed to start session " + content);
        uploader.sessionFailed = true;
    }


}
