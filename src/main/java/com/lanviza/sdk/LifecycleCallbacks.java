/*
 * Forwards the created, resumed, paused and stopped events of every activity in the application to
 * LanviZa's static methods, and ignores the started, save-state and destroyed events.
 */
package com.lanviza.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by LanviZa.initialize; hands the app's activity lifecycle to LanviZa's static
 * entry points.
 */
class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	/**
	 * Holds no state, since all tracking lives in LanviZa's statics, so one instance serves every
	 * activity.
	 */
	LifecycleCallbacks() {
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		LanviZa.onActivityCreated(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		LanviZa.onActivityResumed(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		LanviZa.onActivityPaused(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The stopped event goes to onActivityStop, the one entry point whose name differs from
		// its callback.
		LanviZa.onActivityStop(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
