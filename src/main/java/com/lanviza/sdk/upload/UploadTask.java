/*
 * Runs on BackgroundUploader's handler thread. It takes one file from the head of pendingFiles
 * under the shared lock and hands it to processFile. Callbacks post it again to reach the next
 * file, and an empty queue makes a run do nothing.
 */
package com.lanviza.sdk.upload;

import android.util.Log;

import java.io.File;

/**
 * Timed task
 */
class UploadTask implements Runnable {

    final BackgroundUploader uploader;

    UploadTask(BackgroundUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void run() {

        File file = null;

        synchronized (uploader.lock) {
            // remove first found file

            if (uploader.pendingFiles.size() > 0) {
                file = (File) uploader.pendingFiles.remove(0);
            }
        }

        // process file if found
        if (null != file) {

            Log.v("TESTFAIRYSDK", "Uploading file " + file.getAbsolutePath());
            uploader.processFile(file);

        }

    }

}
