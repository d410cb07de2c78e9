/*
 * Handles the reply to starting a session for files saved under an anonymous token in
 * BackgroundUploader. uploadAnonymousFile has already put the triggering file back at the front of
 * pendingFiles before the request. A failed request, an unparsable body or a status other than
 * "ok" sets sessionFailed. The files then keep their anonymous names, and nothing more is posted
 * from here.
 */
package com.lanviza.sdk.upload;

import android.util.Log;

import com.lanviza.sdk.http.ResponseCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session start callback
 */
class StartSessionCallback extends ResponseCallback {

    final BackgroundUploader uploader;

    private String token;

    public StartSessionCallback(BackgroundUploader uploader, String token) {
        this.uploader = uploader;
        this.token = token;
    }

    /**
     * On "ok", renames every queued file carrying the anonymous token and keeps the numeric
     * suffix, e.g. lanviza-events.anonymous-1700.000003 becomes
     * lanviza-events.<sessionToken>.000003. Those files then go through uploadFile, which
     * resumes the session for the new token.
     */
    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        Log.v("TESTFAIRYSDK", "Background uploader start session received: " + content);
        try {

            JSONObject json = new JSONObject(content);

            String status = json.getString("status");
            // getString throws JSONException when status is absent, and the catch below turns that
            // into sessionFailed.
            if (null != status && status.equals("ok")) {

                String sessionToken = json.getString("sessionToken");

                Log.v("TESTFAIRYSDK", "Associating anonymous token " + token + " with server token " + sessionToken);

                // rename all files to the right 'lanviza-events.TOKEN.*' filename
                // then replace them in 'pendingFiles' and initiate upload
                synchronized (uploader.lock) {

                    // The trailing dot stops a longer token from matching, e.g. anonymous-17 does
                    // not match files of anonymous-170.
                    String partialPath = "lanviza-events." + token + ".";

                    for (int j = 0; j < uploader.pendingFiles.size(); ++j) {
                        File f = (File) uploader.pendingFiles.elementAt(j);

                        if (f.getName().startsWith(partialPath)) {
                            // name fix
                            String newName = f.getParent() + "/lanviza-events." + sessionToken + "." + f.getName().substring(partialPath.length());

                            Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newName);
                            f.renameTo(new File(newName));

                            // replace element
                            uploader.pendingFiles.remove(j);
                            // Replacing at the same index keeps the queue order and size, so the
                            // loop index stays valid and the triggering file is still sent first.
                            uploader.pendingFiles.add(j, new File(newName));
                        }
                    }

                }

                // UploadTask handles only one file per run, so the queue moves on only when a
                // callback posts it again like this.
                uploader.handler.post(uploader.uploadTask);

            } else {
                Log.e("TESTFAIRYSDK", "Background uploader could not connect to server to start a session");
                uploader.sessionFailed = true;
            }

        } catch (JSONException e) {
            Log.e("TESTFAIRYSDK", "Background uploader could not parse json" + e);
            uploader.sessionFailed = true;
        }
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        Log.e("TESTFAIRYSDK", "Could not start session: " + content, error);
        uploader.sessionFailed = true;
    }
}
