/*
 * An immutable pair of token and endpoint; neither changes during the life of a session.
 */
package com.lanviza.sdk;

/**
 * The live session, created from the collector's startSession reply by ServerResponseHandler.
 * The token names the session in every later call; the endpoint is where its uploads go.
 */
public class Session {

	private final String token;

	private final String endpoint;

	/**
	 * No checks are made, so a null token or endpoint is stored as given.
	 */
	public Session(String token, String endpoint) {
		this.token = token;
		this.endpoint = endpoint;
	}

	public String getToken() {
		return token;
	}

	public String getEndpoint() {
		return endpoint;
	}
}
