/*
 * Adds nothing to ApiClient; its constructor only hands the endpoint on to ApiClient's
 * constructor.
 */
package com.lanviza.sdk.network;

/**
 * The client under the name WelcomeActivity uses for verifyTester and createTester; all calls are
 * those of ApiClient.
 */
public class RestClient extends ApiClient {

    public RestClient(String endpoint) {
        super(endpoint);
    }
}
