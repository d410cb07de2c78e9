/*
 * Pairs a normal URL with a preview URL for a media item.
 */
package com.velronor.activetextbook.reader.model;

public class MediaItemUrl {
	public String normal;
	public String preview;
}
