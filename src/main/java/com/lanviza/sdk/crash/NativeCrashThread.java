/*
 * Writes one crash file per crash, holding a JSON object with the session token and the formatted
 * trace. It needs both a storage path and a live session from LanviZa, and writes nothing without
 * either. stackTraceOf is shared with CrashUploadThread, so both kinds of report carry the same
 * text.
 */
package com.lanviza.sdk.crash;

import android.util.Log;

import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.Session;
import com.lanviza.sdk.util.FileUtil2;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stores a crash that happened during a session as a lanviza-stacktrace file (sessionToken and
 * the stack trace under data) in the storage path. The next initialize sends it to the collector.
 */
public class NativeCrashThread extends Thread {

	private final Thread crashedThread;

	private final Throwable error;

	private final String storagePath;

	public NativeCrashThread(Thread crashedThread, Throwable error, String storagePath) {
		super("lanviza-crash-writer");
		this.crashedThread = crashedThread;
		this.error = error;
		this.storagePath = storagePath;
	}

	@Override
	public void run() {
		Session session = LanviZa.getInstance().getSession();
		if (storagePath == null || session == null) {
			Log.w("LanviZaSDK", "Crash not stored: no storage path or session");
			return;
		}
		try {
			JSONObject report = new JSONObject();
			report.put("sessionToken", session.getToken());
			report.put("data", stackTraceOf(crashedThread, error));
			// The millisecond suffix gives each crash its own file under the storage path.
			String path = storagePath + "/lanviza-stacktrace-" + System.currentTimeMillis();
			FileUtil2.writeFile(path, report.toString().getBytes("UTF-8"));
			Log.v("LanviZaSDK", "Crash stored at " + path);
		} catch (Exception e) {
			Log.e("LanviZaSDK", "Could not store the crash", e);
		}
	}

	/**
	 * The text Java prints for an uncaught exception: the thread name, then the trace.
	 */
	static String stackTraceOf(Thread thread, Throwable error) {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		// A null thread prints ? as the name; error must not be null, because printStackTrace is
		// called on it.
		writer.print("Exception in thread \"" + (thread != null ? thread.getName() : "?") + "\" ");
		error.printStackTrace(writer);
		// Flushed so the StringWriter holds all of the text before it is read.
		writer.flush();
		return text.toString();
	}

}
