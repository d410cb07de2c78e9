/*
 * Accepts file names that are exactly "cpu" plus one digit, so cpu0 to cpu9 match and cpu10 does
 * not.
 */
package com.lanviza.sdk;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class CpuDirectoryFilter implements FilenameFilter {
    @Override
    public boolean accept(File directory, String fileName) {
        return Pattern.matches("cpu[0-9]", fileName);
    }
}
