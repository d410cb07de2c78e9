/*
 * Loads SDK settings from the lanviza_session.json asset and merges them with values kept in
 * LanviZa's shared preferences. Asset values are read first. Stored options replace the asset's
 * options only if they were saved under the same build id. A tester id of 0 in the asset is
 * replaced by the stored tester and secret. saveTester and saveOptions write the keys the
 * constructor reads, so their effect shows only in a SessionConfig built afterwards.
 */
package com.lanviza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a configuration file, containing instructions for the SDK
 * 
 */
public class SessionConfig {

    /** Project identifier */
    private int projectId;

    /** Build number */
    private int buildId;

    /** Tester Identifier*/
    private int testerId;

    /** Tester secret */
    private String secret;

    /** HTTP Endpoint */
    private String serverEndpoint;

    /** Comma-separated options */
    private String options;

    /** Raw JSON object */
    private String rawJson;

    /**
     * Only the first line of the asset is read, so the whole JSON must be on one line. A missing
     * asset throws IOException. A missing project, build, tester, secret or serverEndpoint key
     * throws JSONException.
     */
    public SessionConfig(Context context) throws IOException, JSONException {
        // throws if the config asset is missing
        InputStream fstream = context.getAssets().open("lanviza_session.json");
        BufferedReader buffer = new BufferedReader(new InputStreamReader(fstream));
        rawJson = buffer.readLine();
        buffer.close();

        JSONObject json = new JSONObject(rawJson);
        projectId = json.getInt("project");
        buildId = json.getInt("build");
        testerId = json.getInt("tester");
        secret = json.getString("secret");
        serverEndpoint = json.getString("serverEndpoint");

        // This must run after buildId is read, because stored options are matched against it.
        options = loadStoredOptions();

        if (options == null) {
            options = json.optString("options", "");
        }

        // If no tester was stored, testerId stays 0 and the asset's secret is kept.
        if (testerId == 0) {
            SharedPreferences settings = LanviZa.getInstance().getSharedPreferences();
            testerId = settings.getInt("testerId", 0);
            secret = settings.getString("secret", secret);
        }
    }

    /**
     * Returns null, meaning the asset's options are used, when no build id was stored (-1) or it
     * differs; e.g. options saved under build 41 are ignored once the asset says build 42.
     */
    private String loadStoredOptions() {
        SharedPreferences settings = LanviZa.getInstance().getSharedPreferences();
        int storedBuildId = settings.getInt("buildId", -1);
        if (storedBuildId == -1 || storedBuildId != buildId) {
            return null;
        }

        return settings.getString("options", null);
    }

    public void saveTester(int testerId, String secret) {
        SharedPreferences settings = LanviZa.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    /**
     * Stores the current buildId with the options so they are discarded after a build change. The
     * options field of this object is not updated. commit writes synchronously.
     */
    public void saveOptions(String options) {
        SharedPreferences settings = LanviZa.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("options", options);
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public String getOptions() {
        return options;
    }

    /**
     * Tokens are compared exactly, without trimming, so "video, logcat" yields " logcat" and
     * containsOption("logcat") is false. Empty options split into a single empty token.
     */
    public boolean containsOption(String optionName) {
        String[] nameTokens = getOptions().split(",");

        if (nameTokens != null) {
            for (String name : nameTokens) {
                if (name.equals(optionName)) {
                    return true;
                }
            }
        }

        return false;
    }

	public int getProjectId() {
		return projectId;
	}

	public int getBuildId() {
		return buildId;
	}

	public int getTesterId() {
		return testerId;
	}

	public String getSecret() {
		return secret;
	}

	public String getServerEndpoint() {
		return serverEndpoint;
	}

	@Override
	public String toString() {
		// Returns the raw first line of the asset, or "[]" when it is unset.
		return rawJson != null ? rawJson : "[]";
	}	
}
