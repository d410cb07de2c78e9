/*
 * Builds a state map for event type 23 from ActivityManager: always the low-memory flag, then the
 * top task's activity class name and, when it can be resolved, its label. The Hook superclass gets
 * the queue and the type through super, while readState only supplies the map and returns null
 * when there is no ActivityManager.
 */
package com.lanviza.sdk.hooks;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.lanviza.sdk.upload.EventQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity on top of the app's task, with its label, and whether the system is low on memory.
 */
public class ActivityHook extends Hook {

    static final int EVENT_TYPE = 23;

    private final ActivityManager activityManager;

    private final PackageManager packageManager;

    public ActivityHook(EventQueue eventQueue, ActivityManager activityManager, PackageManager packageManager) {
        super(eventQueue, EVENT_TYPE);
        this.activityManager = activityManager;
        this.packageManager = packageManager;
    }

    @Override
    Map readState() {
        if (activityManager == null) {
            return null;
        }
        Map state = new HashMap(4);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        state.put("lowMemory", memory.lowMemory);

        // Since API 21 only the caller's own tasks are listed.
        List tasks = activityManager.getRunningTasks(1);
        // With no task listed, the map holds only lowMemory.
        if (tasks != null && tasks.size() > 0) {
            ComponentName top = ((ActivityManager.RunningTaskInfo) tasks.get(0)).topActivity;
            if (top != null) {
                state.put("name", top.getClassName());
                if (packageManager != null) {
                    try {
                        // The label is loaded through PackageManager; if the activity is not
                        // found, the map simply has no label.
                        state.put("label", packageManager.getActivityInfo(top, 0).loadLabel(packageManager).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of an installed package: no label
                    }
                }
            }
        }
        return state;
    }
}
