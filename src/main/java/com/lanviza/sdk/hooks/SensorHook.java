/*
 * Reads the orientation value of the system Configuration on each poll, so a turn between portrait
 * and landscape yields one event through Hook.poll.
 */
package com.lanviza.sdk.hooks;

import android.content.res.Resources;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The screen orientation the system derives from the motion sensors.
 */
public class SensorHook extends Hook {

    static final int EVENT_TYPE = 22;

    public SensorHook(EventQueue eventQueue) {
        super(eventQueue, EVENT_TYPE);
    }

    @Override
    Map readState() {
        Map state = new HashMap(2);
        state.put("orientation", Resources.getSystem().getConfiguration().orientation);
        return state;
    }
}
