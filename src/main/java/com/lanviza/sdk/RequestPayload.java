/*
 * Groups request headers, a body and a ScreenshotCallback attachment in final fields set once by
 * the constructor; the map and array are stored as given.
 */
package com.lanviza.sdk;

import java.util.Map;

public class RequestPayload {
	
	public final Map headers;
	
	public final byte[] body;
	
	public final ScreenshotCallback attachment;
	
	public RequestPayload(final Map theHeaders, final byte[] theBody, ScreenshotCallback theAttachment) {
		headers = theHeaders;
		body = theBody;
		attachment = theAttachment;
	}
	
}
