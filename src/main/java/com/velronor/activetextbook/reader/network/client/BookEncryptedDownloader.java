/*
 * Downloads a book like SimpleBookDownloader, but encrypts the bytes with the user cipher before
 * they are written to the destination file. download records the book and media ids, reads the
 * buffer size from BookDownloadManager, opens the stream, and passes an encrypting wrapper to
 * writeToFile. The input stream and connection are released whatever the outcome.
 */
package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.interfaces.listeners.DownloadProgressListener;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;

import java.io.IOException;
import java.io.InputStream;

public class BookEncryptedDownloader extends SimpleBookDownloader {

    public BookEncryptedDownloader(String serviceHost, String baseUrl,
                                   DownloadProgressListener listener) {
        super(serviceHost, baseUrl, listener);
    }

    public BookEncryptedDownloader(String serviceHost, String baseUrl,
                                   DownloadProgressListener listener, int connectTimeout,
                                   int readTimeout) {
        super(serviceHost, baseUrl, listener, connectTimeout, readTimeout);
    }

    @Override
    public long download(String url, String bookId, int mediaId, String desPath,
                         String tempPath, Object requestObject) throws IOException, ServiceCallException {
        mBookId = bookId;
        mMediaId = mediaId;
        // Read on every call, so a new size set on the manager applies to the next download.
        mBufferSize = BookDownloadManager.getInstance().getDefaultBufferSize();
        InputStream in = null;
        long total = 0;
        try {
            in = getStream(url, mBufferSize);
            // A null stream or a cancel flag already set skips writing, and the method returns 0.
            if (in != null && !mIsCancelled) {
                total = writeToFile(desPath,
                        ReaderSecurityUtil.encryptInputStream(in, ReaderSecurityUtil.CipherType.User), tempPath,
                        requestObject);
            }
        } finally {
            // Runs even when getStream or writeToFile throws. The inherited connection is
            // disconnected and cleared, so this downloader instance does not reuse it.
            if (in != null)
                in.close();
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
        return total;
    }
}
