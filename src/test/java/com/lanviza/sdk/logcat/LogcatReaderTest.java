/*
 * Feeds threadtime-format logcat lines to LogcatReader.parseLine and records each listener
 * callback as level|tag|message, so the expected strings show exactly where the tag ends and the
 * message begins.
 */
package com.lanviza.sdk.logcat;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class LogcatReaderTest {

    private final List<String> lines = new ArrayList<String>();

    private final LogcatListener listener = new LogcatListener() {
        @Override
        public void onLine(String level, String tag, String message) {
            // The pipe joins level, tag and message so each assertion compares a single string.
            lines.add(level + "|" + tag + "|" + message);
        }

        @Override
        public void onEnd() {
            lines.add("end");
        }
    };

    @Test
    public void threadtimeTagsMayHoldSpacesBracketsAndColons() {
        LogcatReader reader = new LogcatReader(listener);
        // The buffer banner produces no callback, so five log lines give exactly five entries, and
        // onEnd is never called here.
        reader.parseLine("--------- beginning of main");
        reader.parseLine("05-01 10:00:00.001  1234  1240 V A       : 1001");
        reader.parseLine("05-01 10:00:00.002  1234  1240 V (A)     : 1002");
        // The tag runs to the first ": " after the thread id, so "10: 03" stays whole as the
        // message, and the space inside the tag is kept.
        reader.parseLine("05-01 10:00:00.003  1234  1240 D (NativeSdk) FSM: 10: 03");
        reader.parseLine("05-01 10:00:00.004  1234  1240 W WEIRD {}<>#$%^&*()\\ SCIENCE: 1004");
        // A line with nothing after the colon gives an empty message, and the padding after the
        // tag is trimmed.
        reader.parseLine("05-01 10:00:00.005  1234  1240 E empty   :");

        assertEquals("V|A|1001", lines.get(0));
        assertEquals("V|(A)|1002", lines.get(1));
        assertEquals("D|(NativeSdk) FSM|10: 03", lines.get(2));
        assertEquals("W|WEIRD {}<>#$%^&*()\\ SCIENCE|1004", lines.get(3));
        assertEquals("E|empty|", lines.get(4));
        assertEquals(5, lines.size());
    }
}
