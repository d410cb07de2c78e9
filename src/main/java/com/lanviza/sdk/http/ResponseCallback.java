/*
 * Base class whose no-op methods ApiClient calls through runnables posted to a Handler. onFailure
 * gets null content when the request threw or the error reply had no body.
 */
package com.lanviza.sdk.http;

/**
 * Receives the outcome of one ApiClient call: onStart, then onSuccess with the reply body or
 * onFailure with the original exception (and the body, if the server sent one), then always
 * onFinish. The calls arrive on the Looper of the thread that started the request, or on the main
 * Looper when that thread has none. The methods do nothing here; subclasses override what they
 * need.
 */
public class ResponseCallback {

    public ResponseCallback() {
    }

    public void onStart() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
    }

    public void onFinish() {
    }
}
