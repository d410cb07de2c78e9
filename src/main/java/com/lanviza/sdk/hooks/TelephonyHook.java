/*
 * Reads four TelephonyManager values per poll and hands Hook.poll a map that is queued whenever
 * the operator, SIM, data or network type changes. Without a manager nothing is read.
 */
package com.lanviza.sdk.hooks;

import android.telephony.TelephonyManager;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The mobile network: operator, network type, SIM state and data connection state.
 */
public class TelephonyHook extends Hook {

    static final int EVENT_TYPE = 24;

    private final TelephonyManager telephonyManager;

    public TelephonyHook(EventQueue eventQueue, TelephonyManager telephonyManager) {
        super(eventQueue, EVENT_TYPE);
        this.telephonyManager = telephonyManager;
    }

    @Override
    Map readState() {
        if (telephonyManager == null) {
            return null;
        }
        Map state = new HashMap(8);
        // String.valueOf makes a null operator name the text null, so the map holds no null value.
        state.put("operator", String.valueOf(telephonyManager.getNetworkOperatorName()));
        state.put("simState", telephonyManager.getSimState());
        state.put("dataState", telephonyManager.getDataState());
        state.put("networkType", telephonyManager.getNetworkType());
        return state;
    }
}
