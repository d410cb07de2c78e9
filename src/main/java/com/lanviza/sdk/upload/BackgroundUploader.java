package com.lanviza.sdk.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.sdk.SessionConfig;
import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.http.RequestParams;
import com.lanviza.sdk.network.ApiClient;
import com.lanviza.sdk.util.FileNameFilter;
import com.lanviza.sdk.util.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * This uploader is initialized when an app is opened, and if there are
 * uploadable files (under /{appFilesPath}/lanviza-events.*),
 * it will pop them one by one and send them to LanviZa servers.
 * <p/>
 * Files stored under an anonymous token start a new session with the content
 * of the persistence files as the parameters.
 * <p/>
 * Other files are uploaded to the session associated with the token
 * in their filename, resuming that session first if needed.
 */
public class BackgroundUploader {

    // vector field containing all pending files to be sent
    Vector pendingFiles = new Vector();

    /**
     * Sum of the lengths of the files found by loadPendingFiles; reset together with
     * uploadedBytes.
     */
    private long pendingBytes = 0;

    /**
     * Grows by each file's length in PersistentFileCallback after a successful send.
     */
    long uploadedBytes = 0;

    /**
     * Guards pendingFiles, since callbacks insert at index 0 while UploadTask removes from index
     * 0.
     */
    final Object lock = new Object();

    // this flag is set when sending session events failed
    boolean sessionFailed = false;

    /**
     * Filled by SessionResumeCallback. A token found here is sent straight to its endpoint; any
     * other token resumes its session first.
     */
    HashMap endpointByToken = new HashMap();

    private File persistentDir;

    // comparator used to sort pending files
    private Comparator fileComparator = new FileOrderComparator(this);

    /**
     * Stays null when getFilesDir returns null, because the constructor returns before creating
     * it.
     */
    Handler handler;

    UploadTask uploadTask = new UploadTask(this);

    public BackgroundUploader(Context context) {
        persistentDir = context.getFilesDir();
        Log.d("TESTFAIRYSDK", "BackgroundUploader: persistentPath=" + persistentDir);
        if (persistentDir == null) {
            return;
        }

        loadPendingFiles();

        // Tasks posted to this handler run one at a time, in order, on this low-priority thread.
        HandlerThread handlerThread = new HandlerThread("lanviza-background-uploader", Thread.MIN_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public int pendingCount() {
        return pendingFiles.size();
    }

    public void scheduleUpload() {
        handler.post(uploadTask);
    }

    /**
     * If sorting throws, the files are logged and returned in whatever order they are in at that
     * point.
     */
    private File[] sortFiles(File[] files) {
        try {
            Arrays.sort(files, fileComparator);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception while sorting these files:");
            for (File f : files) {
                Log.e("TESTFAIRYSDK", "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }

        return files;
    }

    /**
     * Rebuilds the queue from the disk files, so anything queued earlier in memory is discarded.
     */
    private void loadPendingFiles() {
        File[] eventFiles = persistentDir.listFiles(new FileNameFilter("lanviza-events"));

        eventFiles = sortFiles(eventFiles);

        pendingFiles = new Vector();

        long total = 0;

        for (File f : eventFiles) {

            Log.d("TESTFAIRYSDK", "Found file: " + f + ": " + f.length() + " bytes");

            total += f.length();

            pendingFiles.add(f);
        }

        Log.v("TESTFAIRYSDK", "Total of " + total + " bytes are waiting to be sent");

        uploadedBytes = 0;
        pendingBytes = total;
    }

    /**
     * Takes the text between the last "/lanviza-events." and the next dot, e.g.
     * ".../lanviza-events.abc.000001" gives "abc". Returns null if either marker is missing.
     */
    private String tokenFromFile(File f) {
        // 'filename.token.number'
        String path = f.getAbsolutePath();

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

    /**
     * The start time is the digits after "anonymous-". The file goes back to the head of the queue
     * and is sent once StartSessionCallback has renamed it to the server token.
     */
    private void uploadAnonymousFile(final File f) {

        String token = tokenFromFile(f);

        // anonymous-1234567
        String startTime = token.substring("anonymous-".length());

        Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + token + ", with start time " + startTime);

        long duration = computeDuration(Long.valueOf(startTime), f, token);

        JSONObject deviceData = LanviZa.getInstance().getDeviceData();

        SessionConfig asset = LanviZa.getInstance().getSessionAsset();

        // Four session asset fields joined by '-'.
        String realToken = asset.getTesterId() + "-" + asset.getProjectId() + "-" + asset.getBuildId() + "-" + asset.getSecret();

        RequestParams params = new RequestParams();
        params.put("token", realToken);
        params.put("startTime", startTime);
        params.put("duration", String.valueOf(duration));
        params.put("deviceData", deviceData.toString());
        params.put("version", "2");
        params.put("isOffline", "1");
        params.put("agentVersion", "20150418-9d0141c6");

        synchronized (lock) {
            pendingFiles.add(0, f); // we will be sending this file once we get the token
        }

        ApiClient client = new ApiClient(LanviZa.getInstance().getSessionAsset().getServerEndpoint());
        client.startSession(params, new StartSessionCallback(this, token));

    }

    /**
     * Uses the last queued file with the same token as the end time. For example, a start of 1000
     * and a lastModified of 61000 give 60000. If lastModified returns 0, the duration is 0.
     */
    private long computeDuration(long startTime, File f, String token) {
        // find the last pending file with the same token, and if found, use its time
        // as the session end timestamp
        File end = findFileByToken(token);
        if (end == null) {
            end = f;
        }

        long endTime = end.lastModified();
        long duration = 0;

        if (endTime > 0) {
            duration = endTime - startTime;
        }

        return duration;
    }

    /**
     * Find a pending file with the same filename as the provided token.
     * The last matching file in pendingFiles is returned.
     *
     * @return File object or null, if the file was not found
     */
    private File findFileByToken(String token) {
        // Walks backwards so that the last match wins.
        for (int i = pendingFiles.size() - 1; i >= 0; --i) {
            String t = tokenFromFile((File) pendingFiles.get(i));
            if (t.equals(token)) {
                return (File) pendingFiles.get(i);
            }
        }
        return null;
    }

    /**
     * Both branches only start an asynchronous call. The callbacks decide whether the queue
     * advances.
     */
    private void uploadFile(File f) throws IOException {
        String token = tokenFromFile(f);

        if (endpointByToken.containsKey(token)) {
            String endpoint = (String) endpointByToken.get(token);

            String json = FileUtil2.readFile(f);

            Log.v("TESTFAIRYSDK", "Sending persistent file to endpoint " + endpoint);

            ApiClient client = new ApiClient(endpoint);

            client.sendEvents("20150418-9d0141c6", token, json, new PersistentFileCallback(this, f));

        } else {

            Log.d("TESTFAIRYSDK", "Resuming session for token " + token);

            // we need to resume the session
            RequestParams requestParams = new RequestParams();
            requestParams.put("sessionToken", token);

            ApiClient client = new ApiClient(LanviZa.getInstance().getSessionAsset().getServerEndpoint());

            client.resumeSession(requestParams, new SessionResumeCallback(this, token, f));

        }

    }

    /**
     * Any Throwable is logged and swallowed. UploadTask has already removed the file from the
     * queue, and nothing here re-queues it or posts the next task.
     */
    final void processFile(File f) {
        try {
            String token = tokenFromFile(f);

            if (token.startsWith("anonymous-")) {
                uploadAnonymousFile(f);
            } else {
                uploadFile(f);
            }
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "Exception while reading " + f.getAbsolutePath(), e);
        }

    }

}
