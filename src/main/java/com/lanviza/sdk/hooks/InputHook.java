/*
 * Copies five input fields of the system Configuration into one map per poll. A change in any of
 * them makes the map differ, and Hook.poll then queues one event holding all five.
 */
package com.lanviza.sdk.hooks;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Input devices as the system configuration reports them: keyboard, whether it is hidden,
 * navigation and touchscreen kind.
 */
public class InputHook extends Hook {

    static final int EVENT_TYPE = 20;

    public InputHook(EventQueue eventQueue) {
        super(eventQueue, EVENT_TYPE);
    }

    @Override
    Map readState() {
        Configuration config = Resources.getSystem().getConfiguration();
        // The values are the Configuration int constants as stored, not names.
        Map state = new HashMap(8);
        state.put("keyboard", config.keyboard);
        state.put("keyboardHidden", config.keyboardHidden);
        state.put("hardKeyboardHidden", config.hardKeyboardHidden);
        state.put("navigation", config.navigation);
        state.put("touchscreen", config.touchscreen);
        return state;
    }
}
