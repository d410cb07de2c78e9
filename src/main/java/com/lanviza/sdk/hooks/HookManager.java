/*
 * Timer task that polls every registered hook in turn unless the flag set by resumeHooks is on;
 * pauseHooks clears it. The flag is written on the lifecycle path and read on the timer thread,
 * hence volatile.
 */
package com.lanviza.sdk.hooks;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs on the recorder timer every second and lets each hook read its domain.
 * <p/>
 * pauseHooks and resumeHooks are called from LanviZa.pauseSession and resumeSession. Those follow
 * LanviZa's sessionPaused flag, which is set while the app is in the background: pauseSession
 * runs when an activity resumes and ends that pause, resumeSession runs when the last activity
 * stops, after one last run. So the hooks are read while the app is in the foreground and held
 * while it is in the background.
 */
public class HookManager extends TimerTask {

    /**
     * Copy-on-write, so an addHook during a run neither throws nor disturbs the loop, which
     * iterates a snapshot.
     */
    private final List hooks = new CopyOnWriteArrayList();

    private volatile boolean inBackground = false;

    public void addHook(Hook hook) {
        hooks.add(hook);
    }

    @Override
    public void run() {
        if (inBackground) {
            return;
        }
        for (Object hook : hooks) {
            ((Hook) hook).poll();
        }
    }

    public void pauseHooks() {
        inBackground = false;
    }

    public void resumeHooks() {
        inBackground = true;
    }
}
