/*
 * A numbered, timestamped event of an integer type with optional JSON data. toJson serialises it
 * into an object with keys id, type, ts and, when present, data. Every constructor goes through
 * the type-only one, so each event takes the next id from a shared counter and the current time,
 * which setTimestamp may override.
 */
package com.lanviza.sdk;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TelemetryEvent {

	/**
	 * Shared by all events in the process and starts at 1. nextId is synchronized, so concurrent
	 * constructors get distinct ids.
	 */
	private static int idCounter = 1;
	
	private static synchronized int nextId() {
		return idCounter++;
	}
	
	private int id;
	
	private int type;
	
	private long timestamp;
	
	private JSONObject data;
	
	public TelemetryEvent(int type) {
		this.id = nextId();
		this.timestamp = System.currentTimeMillis();
		this.type = type;
		this.data = null;		
	}

    public TelemetryEvent(int tag, Map attributes) {
        this(tag);
        // The attribute map is converted through JSONObject's Map constructor, replacing the null
        // data set by this(tag).
        this.data = new JSONObject(attributes);
    }
	
	public TelemetryEvent(int tag, JSONObject theData) {
		this(tag);
		this.data = theData;
	}
	
	public void setTimestamp(long theTimestamp) {
		this.timestamp = theTimestamp;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject main = new JSONObject();
		
		main.put("id", id);
		main.put("type", type);
		main.put("ts", timestamp);
		
		if (data != null) {
			main.put("data", data);
		}
		
		return main;
	}
}
