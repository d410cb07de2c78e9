/*
 * A case-sensitive match on the bare file name that ignores the directory. For example,
 * "lanviza-events-1" passes and "Lanviza-events" does not.
 */
package com.lanviza.sdk.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that start with the given prefix, e.g. "lanviza-events".
 */
public class FileNameFilter implements FilenameFilter {

    private final String prefix;

    public FileNameFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
