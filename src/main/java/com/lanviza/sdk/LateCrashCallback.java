/*
 * Decides what happens to one stored crash file based on the result of its upload.
 */
package com.lanviza.sdk;

import android.util.Log;

import com.lanviza.sdk.http.ResponseCallback;

import java.io.File;

/**
 * Result of re-sending a stored crash file. The file is deleted once the collector took it and
 * kept for the next start otherwise.
 */
class LateCrashCallback extends ResponseCallback {

	final LanviZa fairy;

	/**
	 * The file whose content this upload sent, kept so the result can act on it.
	 */
	private final File file;

	LateCrashCallback(LanviZa fairy, File file) {
		this.fairy = fairy;
		this.file = file;
	}

	@Override
	public void onSuccess(String content) {
		super.onSuccess(content);
		Log.v("LanviZaSDK", "Crash report sent, deleting " + file);
		// The file is deleted only on success, so a file whose upload failed is found and sent
		// again at a later start.
		file.delete();
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		Log.w("LanviZaSDK", "Crash report not sent, keeping " + file, error);
	}

}
