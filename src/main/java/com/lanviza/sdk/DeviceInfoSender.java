/*
 * Builds the session-start request from the session config and from LanviZa's start time and
 * device data, then sends it to the config's server endpoint.
 */
package com.lanviza.sdk;

import android.util.Log;

import com.lanviza.sdk.http.RequestParams;
import com.lanviza.sdk.net.ApiClient;

/**
 * Posted once by startSession: asks the collector for a session with the device data. The reply
 * goes to LanviZa.responseCallback (ServerResponseHandler), which sets the session up.
 */
class DeviceInfoSender implements Runnable {

	final LanviZa sdk;

	DeviceInfoSender(LanviZa sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		SessionConfig asset = sdk.getSessionAsset();
		// Without a config there is no endpoint and no token, so no request is sent and no session
		// starts.
		if (asset == null) {
			Log.e("LanviZaSDK", "No session config, not starting a session");
			return;
		}

		RequestParams params = new RequestParams();
		// the same token form as BackgroundUploader's offline sessions
		params.put("token", asset.getTesterId() + "-" + asset.getProjectId() + "-" + asset.getBuildId() + "-" + asset.getSecret());
		// Every value is sent as a string, and the start time is LanviZa's, not the time this
		// runs.
		params.put("startTime", String.valueOf(sdk.getSessionStartTime()));
		params.put("deviceData", String.valueOf(sdk.getDeviceData()));
		params.put("version", "2");
		params.put("agentVersion", "20150418-9d0141c6");

		// A new client is made on each run, and the reply is handled asynchronously by
		// responseCallback.
		new ApiClient(asset.getServerEndpoint()).startSession(params, sdk.responseCallback);
	}
}
