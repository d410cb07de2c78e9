/*
 * Forwards to the net package's ConnectivityUtil and keeps a no-argument call under this name.
 */
package com.lanviza.sdk.network;

/**
 * Answers from the state given to net.ConnectivityUtil.init.
 */
public class ConnectivityUtil {

    public static boolean isConnected() {
        return com.lanviza.sdk.net.ConnectivityUtil.isConnected();
    }
}
