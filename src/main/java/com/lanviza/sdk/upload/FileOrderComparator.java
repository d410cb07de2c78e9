/*
 * Sorts files by lastModified in ascending order and breaks ties by name. The uploader passed to
 * the constructor is not kept.
 */
package com.lanviza.sdk.upload;

import java.io.File;
import java.util.Comparator;

/**
 * Oldest file first. Files written in the same clock tick keep the order of their names, whose
 * six-digit suffix counts up within a session token.
 */
class FileOrderComparator implements Comparator<File> {

    FileOrderComparator(BackgroundUploader uploader) {
    }

    @Override
    public int compare(File a, File b) {
        // A file that no longer exists reports 0 here, so it sorts before every file that does.
        long ta = a.lastModified();
        long tb = b.lastModified();
        if (ta != tb) {
            return ta < tb ? -1 : 1;
        }
        return a.getName().compareTo(b.getName());
    }
}
