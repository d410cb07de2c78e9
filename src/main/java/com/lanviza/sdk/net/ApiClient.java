/*
 * Subclass that adds nothing, so code using this name gets the same client.
 */
package com.lanviza.sdk.net;

/**
 * The client under the name LanviZa uses; all calls are those of network.ApiClient.
 */
public class ApiClient extends com.lanviza.sdk.network.ApiClient {

    public ApiClient(String endpoint) {
        super(endpoint);
    }
}
