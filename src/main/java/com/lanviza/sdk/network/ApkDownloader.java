/*
 * Streams an HTTP body into the target file on a thread of its own, while cancel() may be called
 * from any other thread. A non-200 reply, a stream failure or any other exception ends up in one
 * catch, which deletes the partial file. The outer finally always disconnects the connection.
 * setListener must be called before start(), because run() calls the listener with no null check.
 */
package com.lanviza.sdk.network;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file to the given target on its own thread and reports to a DownloadListener2:
 * start, progress in bytes, then installApk, or onDownloadError on a failure. A cancelled
 * download stops quietly and leaves no file.
 */
public class ApkDownloader implements Runnable {

	private final String url;

	private final File target;

	private DownloadListener2 listener = null;

	/**
	 * Volatile so that a cancel() on the caller's thread is seen by the read loop on the download
	 * thread.
	 */
	private volatile boolean cancelled = false;

	public ApkDownloader(String url, File target) {
		this.url = url;
		this.target = target;
	}

	public void setListener(DownloadListener2 listener) {
		this.listener = listener;
	}

	public void start() {
		new Thread(this, "lanviza-apk-downloader").start();
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			listener.onDownloadStart();
			connection = (HttpURLConnection) new URL(url).openConnection();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + status + " for " + url);
			}
			// This is -1 when the reply carries no Content-Length, and it is passed on unchanged
			// as total.
			int total = connection.getContentLength();

			File parent = target.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[16 * 1024];
				int current = 0;
				int count;
				// The cancel flag is checked before every read, so a cancel takes effect after at
				// most one more 16 KiB chunk. current is the running byte count, e.g. 16384, then
				// 32768.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					current += count;
					listener.onDownloadProgress(current, total);
				}
			} finally {
				out.close();
				in.close();
			}

			// The streams are already closed here, so the partial file is no longer open when it
			// is deleted.
			if (cancelled) {
				target.delete();
			} else {
				listener.installApk();
			}
		} catch (Exception e) {
			Log.e("LanviZaSDK", "Upgrade download failed", e);
			target.delete();
			// An exception that arrives after cancel() is still logged, but it is not reported to
			// the listener.
			if (!cancelled) {
				listener.onDownloadError();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
