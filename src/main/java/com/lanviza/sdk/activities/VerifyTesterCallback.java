/*
 * Handles the server reply to a verify-tester request made from WelcomeActivity. A JSON body with
 * a testerId means the tester is valid. In that case it is saved with its secret into the session
 * asset, the asset is reloaded and the pending events are uploaded. A body without a testerId is a
 * rejection, and its message is shown in the validation dialog.
 */
package com.lanviza.sdk.activities;

import android.util.Log;

import com.lanviza.sdk.Strings;
import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.http.ResponseCallback;

import org.json.JSONObject;

class VerifyTesterCallback extends ResponseCallback {
	
	private final WelcomeActivity activity;
	
    VerifyTesterCallback(WelcomeActivity activity) {
		super();
		this.activity = activity;
	}

	@Override 
    public void onSuccess(String response) { 
        super.onSuccess(response);
        // the response carries the tester secret, so it is not logged
        Log.v("TESTFAIRYSDK", "verifyTester returned");
        try {
			JSONObject json = new JSONObject(response);
			// optInt and optString do not throw on missing keys, so the testerId check against -1
			// alone decides the branch.
			int testerId = json.optInt("testerId", -1);
			String secret = json.optString("secret");
			
			if (testerId != -1) {
				LanviZa.getInstance().getSessionAsset().saveTester(testerId, secret);
				LanviZa.getInstance().reloadSessionAsset(activity);
				
				activity.uploadPendingEvents();
			} else {
				// A rejection must carry a message key; without one, getString throws and the
				// catch shows the generic text instead.
				String errorMessage = json.getString("message");
				Log.i("TESTFAIRYSDK", "verifyTester response with error message " + errorMessage);
				activity.showValidationDialog(errorMessage);
			}
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "Something died", e);
			activity.showValidationDialog(Strings.GENERIC_ERROR_MESSAGE);
		}
    } 

    @Override
    public void onFailure(Throwable error, String responseContent) {
    	super.onFailure(error, responseContent);
	}

}
