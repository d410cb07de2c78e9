/*
 * Downloads an upgrade package into the app's private files directory while a non-cancelable
 * progress dialog is shown, then opens the system package installer on it. onCreate reads the app
 * name, version and download URL from the launching intent's extras. It builds a plain gray
 * layout, shows the dialog and starts an ApkDownloader with this activity as its listener.
 * Progress and install callbacks reach the dialog through small runnables posted with
 * runOnUiThread. onDestroy dismisses the dialog and cancels the download.
 */
package com.lanviza.sdk.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;

import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.network.ApkDownloader;
import com.lanviza.sdk.network.DownloadListener2;

import java.io.File;

/**
 * An activity that downloads an application upgrade and launches its installer.
 * 
 */
@SuppressWarnings("deprecation")
public class AutoUpdateActivity extends Activity implements DownloadListener2 {

	/**
	 * Package-visible so that InstallingStatusRunnable and ProgressUpdateRunnable can change it on
	 * the UI thread.
	 */
	ProgressDialog progressDialog;
	private ApkDownloader apkDownloader;
	private final String mimeType = "application/vnd.android.package-archive";
	private File apkFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() is dereferenced without a check, so an intent with no extras throws here;
		// all three keys are expected to be set.
		String appName = getIntent().getExtras().getString("appName");
		String upgradeVersion = getIntent().getExtras().getString(
				"newVersion");
		String apkUrl = getIntent().getExtras().getString("upgradeUrl");

		// Window features must be requested before setContentView is called below, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		android.widget.LinearLayout linearLayout = new android.widget.LinearLayout(
				this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setBackgroundColor(Color.LTGRAY);
		setContentView(linearLayout);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// The bar stays indeterminate with a max of 0 until the first progress callback supplies
		// the real size.
		progressDialog.setMax(0);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Downloading " + appName + " " + upgradeVersion);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		if (Build.VERSION.SDK_INT >= 14) {
			// Both numbers are kilobytes, because ProgressUpdateRunnable shifts the byte counts
			// right by 10 before setting them.
			progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
		}
		progressDialog.show();
		LanviZa.onShow(progressDialog);

		String filesDirPath = getFilesDir().getPath();
		// The file name is fixed, so each run writes over the previous download.
		apkFile = new File(filesDirPath + "/lanviza-upgrade-1.apk");
		apkDownloader = new ApkDownloader(apkUrl, apkFile);
		apkDownloader.setListener(this);
		apkDownloader.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each cleanup step has its own try, so a failure while dismissing the dialog does not
		// skip cancelling the download.
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					Log.v("TESTFAIRYSDK",
							"Dismissing previous dialog, because visible");
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Exception e) {
		}
		try {
			if (apkDownloader != null) {
				apkDownloader.cancel();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDownloadStart() {
	}


	@Override
	public void onDownloadError() {
	}

	@Override
	public void installApk() {
		// The dialog change goes through runOnUiThread, so it is applied on the UI thread
		// whichever thread the downloader calls from; the install intent is started without
		// waiting for it.
		runOnUiThread(new InstallingStatusRunnable(this));
		// Read permission is opened to every user, so the separate installer process can read a
		// file kept in this app's private directory.
		apkFile.setReadable(true, false);
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apkFile), mimeType);
		promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(promptInstall);
		// Finishing leads to onDestroy, which dismisses the dialog if it is still visible and
		// calls cancel on the downloader.
		finish();
	}

	@Override
	public void onDownloadProgress(int current, int total) {
		runOnUiThread(new ProgressUpdateRunnable(this, total, current));
	}
}
