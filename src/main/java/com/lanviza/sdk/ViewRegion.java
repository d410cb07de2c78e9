/*
 * An immutable record of a view, its class name and its rectangle in screen coordinates.
 */
package com.lanviza.sdk;

import android.graphics.Rect;
import android.view.View;

/**
 * Where a view of a reported class lies on screen in a screenshot.
 */
public class ViewRegion {

	public final String className;

	public final View view;

	/**
	 * The Rect is stored as given, not copied, so later changes to it show through.
	 */
	public final Rect screenRect;

	public ViewRegion(String className, View view, Rect screenRect) {
		this.className = className;
		this.view = view;
		this.screenRect = screenRect;
	}
}
