/*
 * Handles the server reply to a create-tester request made from WelcomeActivity, and the
 * activity's progress is always dismissed first. On success, the tester id and secret are parsed
 * from the JSON body and saved into the session asset. The asset is then reloaded and the pending
 * events are uploaded. Failures of any kind end in an error dialog.
 */
package com.lanviza.sdk.activities;

import android.util.Log;

import com.lanviza.sdk.Strings;
import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.http.ResponseCallback;

import java.net.ConnectException;

import org.json.JSONObject;

class CreateTesterCallback extends ResponseCallback {
	
	private final WelcomeActivity activity;
	
    CreateTesterCallback(WelcomeActivity activity) {
		super();
		this.activity = activity;
	}

	@Override 
    public void onSuccess(String response) { 
        super.onSuccess(response);
        activity.dismissProgress();
        // the response carries the tester secret, so it is not logged
        Log.v("TESTFAIRYSDK", "createTester returned");
        // A body that does not parse, or lacks the testerId or secret key, falls to the catch and
        // shows the generic error instead of uploading.
        try {
			JSONObject json = new JSONObject(response);
			int testerId = json.getInt("testerId");
			String secret = json.getString("secret");
			
			LanviZa.getInstance().getSessionAsset().saveTester(testerId, secret);
			// The reload comes after the save, so the upload below runs against a session asset
			// that holds the new tester.
			LanviZa.getInstance().reloadSessionAsset(activity);
			
			activity.uploadPendingEvents();
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "Something died", e);
			activity.showErrorDialog(Strings.GENERIC_ERROR_MESSAGE);
		}
    } 

    @Override
    public void onFailure(Throwable error, String responseContent) {
    	super.onFailure(error, responseContent);
    	activity.dismissProgress();

    	Log.e("TESTFAIRYSDK", "createTester failed with " + responseContent, error);
    	String message = Strings.GENERIC_ERROR_MESSAGE;
    	// Only a ConnectException gets the connection message; every other failure shows the
    	// generic one.
    	if (error instanceof ConnectException) {
			message = Strings.CONNECTION_ERROR_MESSAGE;
		}
    	
    	activity.showErrorDialog(message);
	}

}
