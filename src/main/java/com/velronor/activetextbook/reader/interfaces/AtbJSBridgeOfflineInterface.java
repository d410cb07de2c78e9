package com.velronor.activetextbook.reader.interfaces;

/**
 * Script bridge callbacks for reading without a connection: bookmark and page state, media
 * availability checks, and playback or opening of locally stored audio, video and attachments.
 */
public interface AtbJSBridgeOfflineInterface{
	
	/**
	 * Method to get the last viewed epubbookmark
	 * 
	 * @return
	 */
	public String getLastViewedEpubBookmark();
	
	/**
	 * Method to set the last viewed epubbookmark
	 * 
	 * @param lastViewedEpubBookmark
	 */
	public void setLastViewedEpubBookmark(String lastViewedEpubBookmark);
	
	/**
	 * Method to get last viewed page
	 * 
	 * @return
	 */
	public int getLastViewedPage();
	
	/**
	 * Method to set last viewed page
	 * 
	 * @param lastViewedPage
	 */
	public void setLastViewedPage(int lastViewedPage);
	
	/**
	 * Method to check if an item is available offline
	 * 
	 * @return
	 */
	public boolean isMediaItemAvailable(String uri);
	
	/**
	 * Method to open Hyperlink
	 * 
	 * @param url
	 */
	public void openHyperlinkOffline(String url);
	
	/**
	 * Video Streaming
	 * 
	 * */
	public void playYoutubeVideo(String presetKey);
	
	/**
	 * Exit Reading
	 * 
	 */
	public void exitReading();
	
	
	/**
	 * Play audio file
	 * @param url 
	 */
	public void playOfflineAudioFile(String url);
	
	
	/**
	 * Play video file
	 * @param url 
	 */
	public void playOfflineVideoFile(String url);
	
	/**
	 * Open and view attachment
	 * @param fileName
	 */
	public void openOfflineAttachment(String fileName);	
}
