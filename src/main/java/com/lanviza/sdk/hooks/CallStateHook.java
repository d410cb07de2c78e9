/*
 * Reports the TelephonyManager call state as event type 25, one integer under the key state.
 */
package com.lanviza.sdk.hooks;

import android.telephony.TelephonyManager;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone calls: idle, ringing or off-hook.
 */
public class CallStateHook extends Hook {

    static final int EVENT_TYPE = 25;

    private final TelephonyManager telephonyManager;

    public CallStateHook(EventQueue eventQueue, TelephonyManager telephonyManager) {
        super(eventQueue, EVENT_TYPE);
        this.telephonyManager = telephonyManager;
    }

    @Override
    Map readState() {
        if (telephonyManager == null) {
            // A null manager gives null instead of a map, as in ActivityHook, so there is nothing
            // to report.
            return null;
        }
        Map state = new HashMap(2);
        state.put("state", telephonyManager.getCallState());
        return state;
    }
}
