/*
 * Plain holder for one sync record: its JSON payload, command, resource, book and identifiers, and
 * a timestamp.
 */
package com.velronor.activetextbook.reader.model.sync;

import com.google.gson.JsonElement;

public class BaseSyncData {
    public JsonElement data = null;
    public String command = null;
    public String resource = null;
    public String bookID = null;
    public String uniqueID = "";
    public String guid = null;
    public long timestamp = 0;
}
