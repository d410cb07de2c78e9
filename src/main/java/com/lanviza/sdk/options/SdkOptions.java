/*
 * A read-only view of the parsed options: each is* getter is an exact, case-sensitive lookup in
 * the token set, and two getters return the numeric limits. The constructor and fields are
 * package-private, so only code in this package, such as OptionsParser, builds instances and fills
 * them in.
 */
package com.lanviza.sdk.options;

import java.util.HashSet;
import java.util.Set;

/**
 * What the session records, from the config's comma-separated options (see OptionsParser). A
 * feature is on when its token is present; without tokens nothing optional is recorded, the session
 * has no time limit and screenshots are taken at most once a second.
 */
public class SdkOptions {

    /**
     * OptionsParser fills this with the bare tokens. Duplicates collapse in the set, and case
     * matters, so "Video" turns on nothing.
     */
    final Set<String> tokens = new HashSet<String>();

    /**
     * Stays -1 unless a session-timeout token parses. Any parsed value, even 0 or a negative
     * number, replaces it as it is.
     */
    long sessionTimeoutMs = -1;

    /**
     * The 1000 ms default holds until a capture-interval token parses.
     */
    long captureIntervalMs = 1000;

    SdkOptions() {
    }

    /** "logcat": record the app's log lines */
    public boolean isLogcatEnabled() {
        return tokens.contains("logcat");
    }

    /** "shake": shaking the device offers the feedback dialog */
    public boolean isSensorEnabled() {
        return tokens.contains("shake");
    }

    /** "video": record screenshots */
    public boolean isVideoEnabled() {
        return tokens.contains("video");
    }

    /** "battery": record battery broadcasts */
    public boolean isBatteryReceiverEnabled() {
        return tokens.contains("battery");
    }

    /** "battery-monitor": poll the battery state while an activity is showing */
    public boolean isBatteryMonitorEnabled() {
        // This is a separate token: "battery-monitor" does not turn on isBatteryReceiverEnabled,
        // and "battery" does not turn this on.
        return tokens.contains("battery-monitor");
    }

    /** "passive": do not mark the app going to background and back */
    public boolean isPassiveMode() {
        return tokens.contains("passive");
    }

    /** "input" */
    public boolean isInputEnabled() {
        return tokens.contains("input");
    }

    /** "lifecycle" */
    public boolean isLifecycleEnabled() {
        return tokens.contains("lifecycle");
    }

    /** "sensors" */
    public boolean isSensorHookEnabled() {
        // Distinct from the "shake" token behind isSensorEnabled; each token turns on only its own
        // getter.
        return tokens.contains("sensors");
    }

    /** "telephony" */
    public boolean isTelephonyEnabled() {
        return tokens.contains("telephony");
    }

    /** "location" */
    public boolean isLocationEnabled() {
        return tokens.contains("location");
    }

    /** "network" */
    public boolean isNetworkEnabled() {
        return tokens.contains("network");
    }

    /** "system-events" */
    public boolean isSystemEventsEnabled() {
        return tokens.contains("system-events");
    }

    /** "wifi-only": take screenshots only on wifi */
    public boolean isWifiOnly() {
        return tokens.contains("wifi-only");
    }

    /** "hashed-emails": identify the tester by hashes of the device's account e-mails */
    public boolean isHashedEmailsEnabled() {
        return tokens.contains("hashed-emails");
    }

    /** "require-connectivity": without a network, events are only written to disk */
    public boolean isConnectivityRequired() {
        return tokens.contains("require-connectivity");
    }

    /** "session-timeout=<ms>": recording ends this long after the session start; -1 = no limit */
    public long getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    /** "capture-interval=<ms>": least time between two screenshots */
    public long getCaptureIntervalMs() {
        return captureIntervalMs;
    }
}
