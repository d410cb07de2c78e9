/*
 * Wraps each battery info map in a TelemetryEvent of type 7 and adds it to the shared event queue.
 */
package com.lanviza.sdk;

import java.util.Map;

class EventSink implements BatteryListener {

	final LanviZa fairy;

	EventSink(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void onBatteryInfo(Map batteryInfo) {
		TelemetryEvent event = new TelemetryEvent(7, batteryInfo);
		fairy.eventQueue.addEvent(event);
	}

}
