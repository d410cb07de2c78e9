/*
 * Gathers the locale, time zone id, font scale and night mode into one map per poll. Changing any
 * of them in the system settings makes the map differ, and Hook.poll then queues it.
 */
package com.lanviza.sdk.hooks;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * System settings the user can change while the app runs: language, time zone, font scale and
 * night mode.
 */
public class SystemEventHook extends Hook {

    static final int EVENT_TYPE = 28;

    public SystemEventHook(EventQueue eventQueue) {
        super(eventQueue, EVENT_TYPE);
    }

    @Override
    Map readState() {
        Configuration config = Resources.getSystem().getConfiguration();
        Map state = new HashMap(8);
        state.put("locale", Locale.getDefault().toString());
        state.put("timeZone", TimeZone.getDefault().getID());
        state.put("fontScale", (double) config.fontScale);
        // Only the night bits of uiMode count: NIGHT_YES gives true, while NIGHT_NO or an
        // undefined mode gives false.
        state.put("night", (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        return state;
    }
}
