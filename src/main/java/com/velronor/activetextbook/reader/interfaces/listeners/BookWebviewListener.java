/*
 * Callbacks from a book web view to its host: page load start and finish, reading close, missing
 * media, external pages, JavaScript alerts and attachment URIs.
 */
package com.velronor.activetextbook.reader.interfaces.listeners;

import android.net.Uri;
import android.webkit.JsResult;

import java.io.InputStream;

public interface BookWebviewListener{
	
	public void onPageStartLoad();
	
	public void onPageFinishLoad();
	
	public void onReadingClose();
	
	public void onMissingMediaItem(final String bookID);
	
	public void onExternalPage(String url);
	
	public void onWebViewJSAlert(String message, String url, JsResult result);
	
	public boolean shouldOverrideUrlLoading(String url);
	
	/**
	 * Returns the stream to serve for the given URL.
	 */
	public InputStream onLoadResourceStream(String url);	
	
	public void onOpenAttachmentUri(Uri uri);
}
