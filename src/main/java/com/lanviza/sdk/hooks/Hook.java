/*
 * Base of the polled hooks. poll asks the subclass for a map, compares it by value with the map
 * kept from the last change, and queues it through record when it differs. Subclasses that also
 * receive pushed updates call record directly, which skips that comparison.
 */
package com.lanviza.sdk.hooks;

import com.lanviza.sdk.TelemetryEvent;
import com.lanviza.sdk.upload.EventQueue;

import java.util.Map;

/**
 * One domain of device state that HookManager reads every second. A state that differs from the
 * last one read is queued as one event of the hook's type; the first read always is.
 */
public abstract class Hook {

    final EventQueue eventQueue;

    private final int eventType;

    /**
     * Replaced only when a change is queued. A failed or null read leaves it as it was, so the
     * next good read is compared with the last map queued.
     */
    private Map lastState = null;

    Hook(EventQueue eventQueue, int eventType) {
        this.eventQueue = eventQueue;
        this.eventType = eventType;
    }

    /**
     * The current state of the domain, or null when it can't be read (no manager).
     */
    abstract Map readState();

    void poll() {
        Map state;
        try {
            state = readState();
        } catch (RuntimeException e) {
            // e.g. a SecurityException when the app lacks the permission for this domain
            return;
        }
        if (state != null && !state.equals(lastState)) {
            lastState = state;
            record(state);
        }
    }

    final void record(Map data) {
        eventQueue.addEvent(new TelemetryEvent(eventType, data));
    }
}
