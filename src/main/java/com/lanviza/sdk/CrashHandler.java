/*
 * Forwards every uncaught exception, with its thread, to the LanviZa instance given to the
 * constructor.
 */
package com.lanviza.sdk;

/**
 * The process-wide uncaught-exception handler that LanviZa installs. The report and the hand-over
 * to the previous handler happen in LanviZa.handleUncaughtException.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

	final LanviZa fairy;

	CrashHandler(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		// All crash handling, the report included, happens in LanviZa, and this class keeps no
		// state of its own.
		fairy.handleUncaughtException(thread, error);
	}

}
