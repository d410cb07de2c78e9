/*
 * Runnable that picks its source in run. A non-null device is read as binary logger entries
 * through readDevice and parseEntry; otherwise a logcat process is started and its text lines go
 * through parseLine. Both paths end in run's finally block, which destroys any process and calls
 * onEnd once, whatever stopped the read.
 */
package com.lanviza.sdk.logcat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the device log and hands each entry to the listener as (level, tag, message), then calls
 * onEnd when the log ends or can't be read (no logcat, no log device, no permission).
 * <p/>
 * The log comes from the logcat tool (threadtime format; dumped and done, or followed), or from a
 * kernel log device such as /dev/log/main in its binary entry format.
 */
public class LogcatReader implements Runnable {

    /**
     * Indexed by the Android log priority, so priority 4 reads as I. Priorities 0 and 1, and any
     * value outside the table, read as ?.
     */
    private static final String[] LEVELS = {"?", "?", "V", "D", "I", "W", "E", "F", "S"};

    private final LogcatListener listener;

    private final boolean follow;

    private final File device;

    /**
     * Set by readLogcat so that run's finally block can destroy the process. It stays null on the
     * device path.
     */
    private Process process = null;

    /**
     * Reads what the log holds now and returns.
     */
    public LogcatReader(LogcatListener listener) {
        this(listener, false, null);
    }

    /**
     * follow: keeps reading new entries as they come. device: the log device to read instead of
     * logcat, or null.
     */
    public LogcatReader(LogcatListener listener, boolean follow, File device) {
        this.listener = listener;
        this.follow = follow;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            if (device != null) {
                readDevice();
            } else {
                readLogcat();
            }
        } catch (IOException e) {
            // nothing (more) to read
        } finally {
            if (process != null) {
                process.destroy();
            }
            listener.onEnd();
        }
    }

    private void readLogcat() throws IOException {
        // With -d, logcat dumps the buffer and exits, so readLine soon returns null. Without it
        // logcat keeps running, and readLine waits for new lines until the process dies or the
        // stream fails.
        process = follow ? Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime"})
                : Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime"});
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            parseLine(line);
        }
    }

    /**
     * Threadtime lines: "MM-DD HH:MM:SS.mmm  PID  TID L TAG     : message". The tag runs to the
     * first ": " after the level and may hold spaces and brackets. Other lines ("--------- beginning
     * of main") are skipped.
     */
    void parseLine(String line) {
        // Splitting on whitespace into at most six pieces keeps tag and message together: "01-02
        // 03:04:05.678  123  456 I MyTag  : hi there" gives date, time, pid, tid, level "I" and
        // rest "MyTag  : hi there". From that rest come tag "MyTag" and message "hi there".
        String[] head = line.trim().split("\\s+", 6);
        if (head.length < 6 || head[4].length() != 1) {
            return;
        }
        String rest = head[5];
        int colon = rest.indexOf(": ");
        if (colon < 0) {
            // trim drops the space after a final colon, so an entry with an empty message ends in
            // ":". The colon is then the last character and the message is empty.
            if (!rest.endsWith(":")) {
                return;
            }
            colon = rest.length() - 1;
        }
        String tag = rest.substring(0, colon).trim();
        String message = colon + 2 <= rest.length() ? rest.substring(colon + 2) : "";
        listener.onLine(head[4], tag, message);
    }

    /**
     * Entries of the kernel logger: a header of 16-bit payload length, 16-bit header size (0 in
     * the first version, whose header is 20 bytes), pid, tid, seconds and nanoseconds, then the
     * payload: priority byte, tag and message, each ending in a 0 byte.
     */
    private void readDevice() throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(device), 8192);
        try {
            byte[] start = new byte[4];
            while (true) {
                try {
                    // End of file is accepted only here, between entries. A short read inside an
                    // entry throws EOFException out to run, which still calls onEnd.
                    readFully(in, start, 4);
                } catch (EOFException e) {
                    return;
                }
                // Both header words are little-endian 16-bit values. For example, bytes 05 00 18
                // 00 give a 5-byte payload and a 24-byte header, so 20 more header bytes are
                // skipped before the payload; a header size of 0 skips 16.
                int length = (start[0] & 0xff) | (start[1] & 0xff) << 8;
                int headerSize = (start[2] & 0xff) | (start[3] & 0xff) << 8;
                if (headerSize == 0) {
                    headerSize = 20;
                }
                readFully(in, new byte[headerSize - 4], headerSize - 4);
                byte[] payload = new byte[length];
                readFully(in, payload, length);
                parseEntry(payload);
            }
        } finally {
            in.close();
        }
    }

    private void parseEntry(byte[] payload) throws IOException {
        if (payload.length < 1) {
            return;
        }
        int priority = payload[0];
        int tagEnd = 1;
        // For payload 04 'M' 'y' 00 'h' 'i' 00, the tag scan stops at index 3 and the trailing
        // zero is trimmed to end 6, giving level I, tag "My" and message "hi". With no 0 after the
        // tag, the whole rest is the tag and the message is empty.
        while (tagEnd < payload.length && payload[tagEnd] != 0) {
            tagEnd++;
        }
        int messageEnd = payload.length;
        while (messageEnd > tagEnd + 1 && payload[messageEnd - 1] == 0) {
            messageEnd--;
        }
        String tag = new String(payload, 1, tagEnd - 1, "UTF-8");
        String message = tagEnd + 1 < messageEnd ? new String(payload, tagEnd + 1, messageEnd - tagEnd - 1, "UTF-8") : "";
        String level = priority >= 0 && priority < LEVELS.length ? LEVELS[priority] : "?";
        listener.onLine(level, tag, message);
    }

    private static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int done = 0;
        // InputStream.read may return fewer bytes than asked, so this loops until the count is
        // met; -1 before that becomes EOFException.
        while (done < length) {
            int n = in.read(buffer, done, length - done);
            if (n < 0) {
                throw new EOFException();
            }
            done += n;
        }
    }
}
