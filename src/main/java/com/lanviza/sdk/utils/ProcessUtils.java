/*
 * Reads a process's uid from the kernel's /proc status file and returns -1 on any read or parse
 * failure.
 */
package com.lanviza.sdk.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ProcessUtils {

    /**
     * The real user id of a process, from the "Uid:" line of /proc/&lt;pid&gt;/status; -1 when the
     * process can't be read.
     */
    public static int getUid(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // The line holds the real, effective, saved and filesystem uids, and only the
                    // first is taken. For example, "Uid:\t10123\t10123\t10123\t10123" gives 10123.
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException e) {
            // no such process
        } catch (NumberFormatException e) {
            // not the expected format
        } finally {
            // This also runs on the early return above, so the file is closed either way.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return -1;
    }
}
