/*
 * Defines how a book is fetched: download a book from a server into a local path, open a stream
 * for a server path, write a stream to a local file using a key, and cancel work in progress.
 */
package com.velronor.activetextbook.reader.network.client;

import java.io.IOException;
import java.io.InputStream;

public interface IBookDownloader
{
    long download(String serverUrl,
    		  String userId,
    		  int totalPage,
    		  String destPath,
    		  String bookPathOnServer,
    		  Object data)
    throws IOException, ServiceCallException;

    InputStream getStream(String bookPathOnServer, Object data) throws ServiceCallException;

    long writeToFile(String localFilePath, InputStream stream, String key, Object data) throws
            IOException;

    void cancelDownloading();
}
