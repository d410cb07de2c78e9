/*
 * Routes each line from the log reader. A line with the secure view id tag adds its parsed integer
 * to secureViewIds. Any other line, unless tagged dalvikvm, libc or memmalloc, is queued as a
 * type-1 TelemetryEvent holding level, tag and text, and a correlation-id line is also stored and
 * sent once. On a read failure, a LogFileReader is swapped for a started LogReader2 that reports
 * to this sink; any other reader failure queues meta event 3 and flushes the queue.
 */
package com.lanviza.sdk;

import com.lanviza.sdk.log.LogFileReader;
import com.lanviza.sdk.log.LogListener;
import com.lanviza.sdk.log.LogReader2;

import java.util.HashMap;
import java.util.Map;

class LogSink implements LogListener {

	final LanviZa fairy;

	LogSink(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void onLog(String level, String tag, String text) {

		// Any exception, such as one from a non-numeric view id, and any OutOfMemoryError is
		// swallowed, and the line is dropped.
		try {

			if (tag.equals("lanviza-secure-viewid")) {

				Integer id = Integer.valueOf(text);
				fairy.secureViewIds.add(id);

			} else {


				// Handle correlation id
				if(tag.equals("lanviza-correlation-id")) {
					if(fairy.correlationId == null) {
						fairy.correlationId = text;
						fairy.sendCorrelationId();
					} else  {
						fairy.logDebug("Correlation id already sent, ignoring request");
					}
				}

				// ignore internal dalvikvm messages
				if (tag.equals("dalvikvm") || tag.equals("libc") || tag.equals("memmalloc")) {
					return;
				}

				Map data = new HashMap(4);
				data.put("level", level);
				data.put("tag", tag);
				data.put("text", text);

				TelemetryEvent event = new TelemetryEvent(1, data);

				fairy.eventQueue.addEvent(event);
			}

		} catch (Exception e) {
			// ignore
		} catch (OutOfMemoryError e) {
			// ignore
		}

	}

	@Override
	public void onLogFailure() {
        if (fairy.logReader instanceof LogFileReader) {
			fairy.logDebug("LogFileReader fail, start LogcatReader");
			fairy.logReader = new LogReader2(this);
	        fairy.logReader.start();
			return;
		} else {
			fairy.eventQueue.addEvent(LanviZa.createMetaEvent(3));
			fairy.eventQueue.flush();
		}
	}

}
