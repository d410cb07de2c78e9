package com.velronor.activetextbook.reader.interfaces;

/**
 * Web view wrapper for book or store pages. Callers load content and add script interfaces through
 * it, without depending on a concrete view class.
 */
public interface IBookWebView{
	
	/**
	 * Method to initialize the elements needed by the WebView
	 * 
	 * @param isOnlineMode
	 *            : true when the book is read online
	 */
	public void init(boolean isOnlineMode);
	
	/**
	 * Method to add interface for webview page
	 * 
	 * @param object
	 * @param interfaceName
	 */
	public void addViewJavascriptInterface(Object object, String interfaceName);
	
	/**
	 * Method to load URL to webview
	 * 
	 * @param url
	 */
	public void loadBookUrl(String url);
	
	/**
	 * Method to load html data into a url
	 * 
	 * @param baseUrl
	 * @param data
	 * @param mimeType
	 * @param encoding
	 * @param historyUrl
	 */
	public void loadBookDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl);
	
	/**
	 * Method to know if webView has many pages
	 * 
	 * @return page can go back (true or false)
	 */
	public boolean pageCanGoBack();
	
	/**
	 * Method to set page go back with webView
	 */
	public void pageGoBack();
	
	/**
	 * Releases the view's drawing cache.
	 */
	public void destroyViewDrawingCache();
	
	/**
	 * Stops any page load that is still in progress.
	 */
	public void stopViewLoading();
	
	/**
	 * Tears down the underlying view.
	 */
	public void viewDestroy();
	
}
