package com.lanviza.sdk.upload;

import android.util.Log;

import com.lanviza.sdk.http.ResponseCallback;

import java.io.File;

/**
 * Persistence file callback class
 */
class PersistentFileCallback extends ResponseCallback {

    final BackgroundUploader uploader;

    private File file;

    public PersistentFileCallback(BackgroundUploader uploader, File f) {
        this.uploader = uploader;
        this.file = f;
    }

    /**
     * Adds the length before deleting the file, because a deleted file reports a length of 0.
     * Posting the task here is what moves the queue on after each sent file.
     */
    @Override
    public void onSuccess(String content) {

        Log.d("TESTFAIRYSDK", "Success sending events to server, continuing to next file in queue");

        super.onSuccess(content);

        uploader.uploadedBytes += file.length();

        file.delete();

        // after a delay, process the next file in the queue
        uploader.handler.postDelayed(uploader.uploadTask, 1);

        /*
         * if there are remaining disk files to be sent,
         * this will schedule sending the next file
         */
    }

    /**
     * The file stays on disk, but it is not re-queued and no next task is posted.
     */
    @Override
    public void onFailure(Throwable error, String content) {

        super.onFailure(error, content);

        Log.e("TESTFAIRYSDK", "Could not send " + file.getAbsolutePath() + " to server endpoint");

    }

}
