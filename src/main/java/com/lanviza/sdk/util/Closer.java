/*
 * Both methods behave the same, because close only forwards to dismiss. Any exception from dismiss
 * is swallowed, not only one from a detached window.
 */
package com.lanviza.sdk.util;

import android.content.DialogInterface;

/**
 * Dismisses dialogs without failing: a null dialog or one whose window is already gone is left
 * alone.
 */
public class Closer {

    public static void dismiss(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // the window may already be detached
            }
        }
    }

    public static void close(DialogInterface dialog) {
        dismiss(dialog);
    }
}
