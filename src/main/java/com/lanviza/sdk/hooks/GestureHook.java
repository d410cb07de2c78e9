/*
 * Reports the long-press and double-tap timeouts, in milliseconds, as one map, and Hook.poll
 * queues it again only when either value differs from the last one queued.
 */
package com.lanviza.sdk.hooks;

import android.view.ViewConfiguration;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The gesture timing the system applies to touches: how long a press takes to become a long
 * press, and the double-tap window (accessibility settings can change both).
 */
public class GestureHook extends Hook {

    /**
     * Passed to Hook as the type of every event this hook queues.
     */
    static final int EVENT_TYPE = 29;

    public GestureHook(EventQueue eventQueue) {
        super(eventQueue, EVENT_TYPE);
    }

    @Override
    Map readState() {
        Map state = new HashMap(4);
        state.put("longPress", ViewConfiguration.getLongPressTimeout());
        state.put("doubleTap", ViewConfiguration.getDoubleTapTimeout());
        return state;
    }
}
