package com.velronor.activetextbook.reader.model.book;

/**
 * Audio and Video Overlay information contains in this class.
 *
 */
public class HotspotAttribute {
	/**
	 * uri is the value AtbOverlay.getUri hands back for audio or video overlays.
	 */
	public int id;
	public String hotspot_type;
	public String mime_type;
	public String uri;
}
