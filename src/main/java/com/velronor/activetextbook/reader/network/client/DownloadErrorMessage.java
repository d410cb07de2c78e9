/*
 * Error reply for a download: error text plus processing status.
 */
package com.velronor.activetextbook.reader.network.client;

public class DownloadErrorMessage {
    public String ErrorText;
    public String processing_status;
}
