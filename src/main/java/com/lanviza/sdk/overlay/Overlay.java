/*
 * Each implementation holds the view it changed, and apply() restores that view.
 */
package com.lanviza.sdk.overlay;

/**
 * A change made to the view tree for one screenshot. apply() undoes it once the screenshot is
 * drawn.
 */
public interface Overlay {

    void apply();
}
