/*
 * Has no fields or methods beyond its empty no-argument constructor.
 */
package com.lanviza.sdk.stats;

/**
 * Held by LanviZa as statsCounter. No code reads or updates it, so it carries no members.
 */
public class StatsCounter {

	public StatsCounter() {
	}

}
