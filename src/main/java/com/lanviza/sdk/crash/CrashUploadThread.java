/*
 * Runs both network calls on a private Looper so the thread stays alive until they finish; the
 * startSession reply decides whether the report is sent, and the last callback quits the loop. The
 * token and request fields match those DeviceInfoSender builds, except that the start time is the
 * moment of upload.
 */
package com.lanviza.sdk.crash;

import android.os.Looper;
import android.util.Log;

import com.lanviza.sdk.SessionConfig;
import com.lanviza.sdk.http.RequestParams;
import com.lanviza.sdk.http.ResponseCallback;
import com.lanviza.sdk.network.ApiClient;

import org.json.JSONObject;

/**
 * Reports a crash that happened before any session existed. It starts a session for the build
 * with the device data and sends the crash under that session's token. The calls answer on this
 * thread's own Looper, so run ends only once both are done and the caller's join waits for them.
 * Without a config (initialize never ran) there is nowhere to send it.
 */
public class CrashUploadThread extends Thread {

	private final Thread crashedThread;

	private final Throwable error;

	private final SessionConfig config;

	private final JSONObject deviceData;

	public CrashUploadThread(Thread crashedThread, Throwable error, SessionConfig config, JSONObject deviceData) {
		super("lanviza-crash-upload");
		this.crashedThread = crashedThread;
		this.error = error;
		this.config = config;
		this.deviceData = deviceData;
	}

	@Override
	public void run() {
		if (config == null) {
			Log.w("LanviZaSDK", "Crash before the SDK was initialized, not reported");
			return;
		}
		// Prepared before the client is built, so the callbacks are delivered to this thread's
		// Looper.
		Looper.prepare();
		final ApiClient client = new ApiClient(config.getServerEndpoint());

		RequestParams params = new RequestParams();
		params.put("token", config.getTesterId() + "-" + config.getProjectId() + "-" + config.getBuildId() + "-" + config.getSecret());
		params.put("startTime", String.valueOf(System.currentTimeMillis()));
		// Without device data, an empty JSON object is sent instead.
		params.put("deviceData", deviceData != null ? deviceData.toString() : "{}");
		params.put("version", "2");
		params.put("agentVersion", "20150418-9d0141c6");

		client.startSession(params, new ResponseCallback() {
			// Set only once the report call has been made; from then on QuitCallback, not this
			// callback, ends the loop.
			private boolean reportSent = false;

			@Override
			public void onSuccess(String content) {
				try {
					JSONObject reply = new JSONObject(content);
					if ("ok".equals(reply.optString("status"))) {
						RequestParams report = new RequestParams();
						report.put("sessionToken", reply.getString("sessionToken"));
						report.put("data", NativeCrashThread.stackTraceOf(crashedThread, error));
						client.sendCrashReport(report, new QuitCallback());
						// Set after the call returns, so if sendCrashReport throws, the flag stays
						// false and onFinish quits.
						reportSent = true;
					}
				} catch (Exception e) {
					Log.e("LanviZaSDK", "Could not send the crash", e);
				}
			}

			@Override
			public void onFinish() {
				if (!reportSent) {
					// A refused session, a failure or an error before the report leaves nothing
					// else to quit the loop, so this call does.
					Looper.myLooper().quit();
				}
			}
		});
		// Blocks until one of the callbacks quits the loop, after which run returns.
		Looper.loop();
	}

	/**
	 * Ends the thread's loop once the crash report call is over.
	 */
	private static class QuitCallback extends ResponseCallback {
		@Override
		public void onFinish() {
			Looper.myLooper().quit();
		}
	}

}
