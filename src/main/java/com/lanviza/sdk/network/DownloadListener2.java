/*
 * The callbacks come in this order: onDownloadStart, then onDownloadProgress after each chunk,
 * then installApk on success or onDownloadError on failure. A cancelled download ends with
 * neither.
 */
package com.lanviza.sdk.network;

/**
 * Called from the download thread of an ApkDownloader.
 */
public interface DownloadListener2 {

	public void onDownloadStart();

	public void onDownloadError();

	/**
	 * Called once the whole file is written.
	 */
	public void installApk();

	/**
	 * Both values are in bytes; total is -1 when the server sends no length.
	 */
	public void onDownloadProgress(int current, int total);

}
