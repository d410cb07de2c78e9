/*
 * send is the single path for every call. It takes a Handler on the caller's Looper, posts the
 * start notice there at once, then hands a Request to a new daemon thread. Request does the HTTP
 * exchange and posts the success or failure, then finish, to that same Handler, and Delivery turns
 * each post into one ResponseCallback method. Handler messages run in posting order, so onStart
 * comes before the outcome and onFinish after it.
 */
package com.lanviza.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.sdk.http.RequestParams;
import com.lanviza.sdk.http.ResponseCallback;
import com.lanviza.sdk.util.FileUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Client for the collector. Each call is a POST to "<endpoint>/<call name>", sent on its own
 * background thread; the reply body goes to the ResponseCallback. Form calls send their
 * RequestParams as application/x-www-form-urlencoded; upload sends the bytes as the body and its
 * map as request headers.
 */
public class ApiClient {

    /**
     * Connect and read limits in milliseconds for every call. A timeout surfaces as an exception
     * caught in Request.run.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Kept without a trailing slash, so send can join it to the call name with exactly one slash.
     */
    private final String endpoint;

    public ApiClient(String endpoint) {
        // "http://host:8087/" and "http://host:8087" name the same calls
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    public void startSession(RequestParams params, ResponseCallback callback) {
        post("startSession", params, callback);
    }

    public void resumeSession(RequestParams params, ResponseCallback callback) {
        post("resumeSession", params, callback);
    }

    /**
     * Sends one batch, {"events":[...]}, for the session with the given token.
     */
    public void sendEvents(String agentVersion, String token, String json, ResponseCallback callback) {
        // Builds the form itself, so the body reads agentVersion=...&sessionToken=...&data=...,
        // with the JSON percent-encoded by RequestParams.
        RequestParams params = new RequestParams();
        params.put("agentVersion", agentVersion);
        params.put("sessionToken", token);
        params.put("data", json);
        post("sendEvents", params, callback);
    }

    public void sendFeedback(RequestParams params, ResponseCallback callback) {
        post("sendFeedback", params, callback);
    }

    public void verifyTester(RequestParams params, ResponseCallback callback) {
        post("verifyTester", params, callback);
    }

    public void createTester(RequestParams params, ResponseCallback callback) {
        post("createTester", params, callback);
    }

    public void sendCrashReport(RequestParams params, ResponseCallback callback) {
        post("sendCrashReport", params, callback);
    }

    public void sendCorrelation(RequestParams params, ResponseCallback callback) {
        post("sendCorrelation", params, callback);
    }

    /**
     * Sends a screenshot or camera frame; the map (sessionToken, timestamp, type, seq) goes in the
     * request headers.
     */
    public void upload(Map headers, byte[] body, ResponseCallback callback) {
        // Sends the raw bytes as an octet-stream body, unlike the form calls, whose body is the
        // encoded parameter text.
        send("upload", headers, "application/octet-stream", body, callback);
    }

    private void post(String call, RequestParams params, ResponseCallback callback) {
        byte[] body;
        try {
            // The form text is ASCII after URL encoding, so its UTF-8 bytes match its characters.
            // The catch handles the checked exception that getBytes declares.
            body = params.toString().getBytes("UTF-8");
        } catch (IOException e) {
            body = new byte[0];
        }
        send(call, null, "application/x-www-form-urlencoded", body, callback);
    }

    private void send(String call, Map headers, String contentType, byte[] body, ResponseCallback callback) {
        // A thread without a Looper, such as a plain worker thread, gets its callbacks on the main
        // thread instead.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        Handler handler = new Handler(looper);
        // Posted before the thread starts, so onStart is queued ahead of anything the request
        // posts.
        handler.post(new Delivery(callback, Delivery.START, null, null));

        Thread thread = new Thread(new Request(endpoint + "/" + call, headers, contentType, body, callback, handler),
                "lanviza-http-" + call);
        // One thread per call, named after the call. It is a daemon so that pending requests do
        // not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs one request and posts its outcome, then onFinish, to the caller's handler.
     */
    private static class Request implements Runnable {

        private final String url;
        private final Map headers;
        private final String contentType;
        private final byte[] body;
        private final ResponseCallback callback;
        private final Handler handler;

        Request(String url, Map headers, String contentType, byte[] body, ResponseCallback callback, Handler handler) {
            this.url = url;
            this.headers = headers;
            this.contentType = contentType;
            this.body = body;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                if (headers != null) {
                    for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
                // Fixed-length mode sends a Content-Length header and streams the body instead of
                // buffering it again; the length must match the bytes written.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();

                int status = connection.getResponseCode();
                // Any 2xx status counts as success. Other codes read the error stream if there is
                // one and fail with an IOException naming the status and URL, such as "HTTP 500
                // from .../sendEvents".
                if (status >= 200 && status < 300) {
                    String content = FileUtil2.readStream(connection.getInputStream());
                    handler.post(new Delivery(callback, Delivery.SUCCESS, content, null));
                } else {
                    InputStream errorStream = connection.getErrorStream();
                    String content = errorStream == null ? null : FileUtil2.readStream(errorStream);
                    handler.post(new Delivery(callback, Delivery.FAILURE, content,
                            new IOException("HTTP " + status + " from " + url)));
                }
            } catch (Throwable e) {
                // Catching Throwable covers bad URLs, timeouts and I/O errors alike, and each ends
                // in onFailure with null content.
                Log.w("LanviZaSDK", "Request to " + url + " failed", e);
                handler.post(new Delivery(callback, Delivery.FAILURE, null, e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // In finally so that onFinish follows every outcome; it is posted after the
                // success or failure, so it runs last.
                handler.post(new Delivery(callback, Delivery.FINISH, null, null));
            }
        }
    }

    /**
     * One callback method call, run on the caller's thread.
     */
    private static class Delivery implements Runnable {

        static final int START = 0;
        static final int SUCCESS = 1;
        static final int FAILURE = 2;
        static final int FINISH = 3;

        private final ResponseCallback callback;
        private final int kind;
        private final String content;
        private final Throwable error;

        Delivery(ResponseCallback callback, int kind, String content, Throwable error) {
            this.callback = callback;
            this.kind = kind;
            this.content = content;
            this.error = error;
        }

        @Override
        public void run() {
            // FINISH falls to the default branch, so any kind outside the other three also ends in
            // onFinish.
            switch (kind) {
                case START:
                    callback.onStart();
                    break;
                case SUCCESS:
                    callback.onSuccess(content);
                    break;
                case FAILURE:
                    callback.onFailure(error, content);
                    break;
                default:
                    callback.onFinish();
                    break;
            }
        }
    }
}
