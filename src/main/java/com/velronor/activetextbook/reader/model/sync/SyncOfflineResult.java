/*
 * Holds one server reply about an offline command: status, client guid, command and resource.
 */
package com.velronor.activetextbook.reader.model.sync;

public class SyncOfflineResult {
    public String status = "";
    public String client_guid;
    public String command;
    public String resource;
}
