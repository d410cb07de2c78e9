/*
 * Reads the active connection from ConnectivityManager on each poll, and Hook.poll queues a map
 * whenever connectivity, type or subtype changes.
 */
package com.lanviza.sdk.hooks;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The active data connection: whether one is up, and its type (ConnectivityManager.TYPE_WIFI,
 * TYPE_MOBILE...) and subtype (the mobile network type).
 */
public class NetworkHook extends Hook {

    static final int EVENT_TYPE = 27;

    private final ConnectivityManager connectivityManager;

    public NetworkHook(EventQueue eventQueue, ConnectivityManager connectivityManager) {
        super(eventQueue, EVENT_TYPE);
        this.connectivityManager = connectivityManager;
    }

    @Override
    Map readState() {
        // Without a manager nothing is read, and poll keeps its last state.
        if (connectivityManager == null) {
            return null;
        }
        Map state = new HashMap(4);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        state.put("connected", info != null && info.isConnected());
        // With no active network the map holds only connected=false, so a drop from wifi to
        // nothing differs from every connected map and is queued.
        if (info != null) {
            state.put("type", info.getType());
            state.put("subtype", info.getSubtype());
        }
        return state;
    }
}
