/*
 * Turns the raw option tokens into an SdkOptions. Bare tokens go into its token set, and
 * name=number tokens set its two numeric limits.
 */
package com.lanviza.sdk.options;

import android.util.Log;

/**
 * Reads the tokens of the config's options, e.g. {"video", "shake", "session-timeout=600000"}.
 * Blank tokens and numbers that do not parse are skipped; unknown tokens turn nothing on.
 */
public class OptionsParser {

    public OptionsParser() {
    }

    public SdkOptions parse(String[] tokens) {
        SdkOptions options = new SdkOptions();
        for (String raw : tokens) {
            String token = raw.trim();
            int eq = token.indexOf('=');
            // A token without '=' is a feature flag. A token with '=' never enters the token set,
            // so "video=1" does not turn on video.
            if (eq < 0) {
                if (token.length() > 0) {
                    options.tokens.add(token);
                }
                continue;
            }
            String name = token.substring(0, eq);
            try {
                // Only the value part is trimmed. For example, "capture-interval= 500" sets 500
                // ms, while "foo=5" parses but matches no name and is dropped without a log line.
                long value = Long.parseLong(token.substring(eq + 1).trim());
                if (name.equals("session-timeout")) {
                    options.sessionTimeoutMs = value;
                } else if (name.equals("capture-interval")) {
                    options.captureIntervalMs = value;
                }
            } catch (NumberFormatException e) {
                Log.w("LanviZaSDK", "Ignoring option " + token);
            }
        }
        return options;
    }
}
