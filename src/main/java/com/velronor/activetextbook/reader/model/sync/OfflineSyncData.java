/*
 * Wraps the offline commands log as a single string field.
 */
package com.velronor.activetextbook.reader.model.sync;

public class OfflineSyncData {
    public String commands_log;
}
