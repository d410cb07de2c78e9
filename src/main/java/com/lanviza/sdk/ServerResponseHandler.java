/*
 * Parses the JSON reply; a status other than ok, or any parse error, leaves the SDK without a
 * session. The optional fields (expiry, options and upgrade) are handled before the session fields
 * are read. A missing sessionToken therefore throws after those steps, so the expiry checker and
 * the options may be set even though no session starts. The order of the last assignments matters
 * because other threads read these fields.
 */
package com.lanviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.sdk.activities.AutoUpdateActivity;
import com.lanviza.sdk.expiry.ExpiryChecker;
import com.lanviza.sdk.http.ResponseCallback;
import com.lanviza.sdk.net.ApiClient;

import org.json.JSONObject;

/**
 * Receives the collector's answer to the session start that DeviceInfoSender sends. On "ok" it
 * creates the Session and hands it, with a client for the session's endpoint, to the EventQueue
 * and LanviZa; from then on events go over the wire.
 */
class ServerResponseHandler extends ResponseCallback {

	final LanviZa sdk;

	ServerResponseHandler(LanviZa sdk) {
		this.sdk = sdk;
	}

	@Override
	public void onSuccess(String content) {
		super.onSuccess(content);
		try {
			JSONObject json = new JSONObject(content);
			if (!"ok".equals(json.optString("status"))) {
				Log.e("LanviZaSDK", "Collector refused the session: " + json.optString("message"));
				return;
			}

			// Answers about the build itself that come with the session start: its expiry date,
			// which ExpirationCheckTask enforces, its options, stored for the build and read at the
			// next start, and a newer version to install.
			if (json.has("expiresAt")) {
				// Replaces any earlier checker; once it is set, ExpirationCheckTask starts calling
				// closeExpiredSession.
				sdk.expiryChecker = new ExpiryChecker(json.getLong("expiresAt"));
			}
			if (json.has("options")) {
				sdk.getSessionAsset().saveOptions(json.getString("options"));
			}
			if (json.has("upgradeUrl")) {
				// opened from the main thread over the activity in front; the reply can arrive
				// before the first activity is resumed
				final String appName = json.getString("appName");
				final String newVersion = json.getString("newVersion");
				final String upgradeUrl = json.getString("upgradeUrl");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Activity activity = sdk.getCurrentActivity();
						// If no activity is in front when the main thread runs this, the upgrade
						// offer is dropped.
						if (activity != null) {
							Intent upgrade = new Intent(activity, AutoUpdateActivity.class);
							upgrade.putExtra("appName", appName);
							upgrade.putExtra("newVersion", newVersion);
							upgrade.putExtra("upgradeUrl", upgradeUrl);
							activity.startActivity(upgrade);
						}
					}
				});
			}

			// Without endpointAddress, the session keeps using the SDK's own server endpoint.
			String endpoint = json.optString("endpointAddress", sdk.serverEndpoint);
			Session session = new Session(json.getString("sessionToken"), endpoint);

			// the client first: the upload thread uses it as soon as it sees the session
			sdk.restClient = new ApiClient(endpoint);
			sdk.eventQueue.setApiClient(sdk.restClient);
			sdk.eventQueue.setSession(session);
			// Assigned last, after the queue already has both the client and the session.
			sdk.session = session;
			Log.v("LanviZaSDK", "Session started, endpoint " + endpoint);

			// a correlation id logged before the session existed is sent now
			sdk.sendCorrelationId();
		} catch (Exception e) {
			// JSON errors and missing required fields end up here, and no session is set.
			Log.e("LanviZaSDK", "Could not read the session start reply", e);
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		Log.e("LanviZaSDK", "Could not start session: " + content, error);
	}
}
