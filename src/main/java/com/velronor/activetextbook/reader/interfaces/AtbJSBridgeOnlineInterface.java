package com.velronor.activetextbook.reader.interfaces;

/**
 * Script bridge callbacks for reading online, where video is played from the network rather than
 * from local files.
 */
public interface AtbJSBridgeOnlineInterface {

	/**
	 * Play video youtube video
	 * @param urlString
	 */
	public void playOnlineYoutubeVideo(String urlString);
	
	/**
	 * Play video file
	 * @param baseString
	 */
	public void playOnlineVideoFile(String baseString);
}
