/*
 * Fills a RunningAppProcessInfo for this process through getMyMemoryState and reports two of its
 * fields. Hook.poll queues a new event when the importance or the trim level changes.
 */
package com.lanviza.sdk.hooks;

import android.app.ActivityManager;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * The process's place in the system lifecycle: its importance (foreground, visible, cached...)
 * and the last memory trim level it was asked for.
 */
public class LifecycleHook extends Hook {

    static final int EVENT_TYPE = 21;

    public LifecycleHook(EventQueue eventQueue) {
        super(eventQueue, EVENT_TYPE);
    }

    @Override
    Map readState() {
        // getMyMemoryState fills in the object passed to it rather than returning one.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        Map state = new HashMap(4);
        state.put("importance", info.importance);
        state.put("trimLevel", info.lastTrimLevel);
        return state;
    }
}
