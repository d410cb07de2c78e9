/*
 * Overrides only onLoadingFailed, logging a warning with the failing URI and the failure type. The
 * other loader callbacks keep SimpleImageLoadingListener's empty bodies.
 */
package com.velronor.activetextbook.reader.view;

import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Listener for cover images shown through the Universal Image Loader: logs covers that fail to
 * load, the view keeps the loader's fallback image.
 */
public class ImageLoaderListener extends SimpleImageLoadingListener {

	private static final String LOG_TAG = ImageLoaderListener.class.getSimpleName();

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// A null failReason is logged as "null" and is not dereferenced.
		Log.w(LOG_TAG, "onLoadingFailed() - " + imageUri + ": "
				+ (failReason != null ? failReason.getType() : null));
	}
}
