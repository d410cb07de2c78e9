/*
 * Downloads a book file over HTTP and copies it to a local file, reporting progress to a weakly
 * held listener. download records the book and media ids and the buffer size, calls getStream to
 * open a signed connection with retries and redirect following, then calls writeToFile to stream
 * the bytes to disk. The conn field is shared by getStream, createException and download's
 * cleanup. A volatile cancel flag, set from another thread, stops the copy loop and makes download
 * swallow its errors.
 */
package com.velronor.activetextbook.reader.network.client;

import android.net.Uri;
import android.util.Log;

import com.velronor.activetextbook.reader.interfaces.listeners.DownloadProgressListener;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.util.LogToFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class SimpleBookDownloader implements IBookDownloader {
	
	private static final String LOG_TAG = SimpleBookDownloader.class.getSimpleName();
	
	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects, so the defaults are 20 seconds
	 * each.
	 */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 20000;
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 20000;
	protected static final int MAX_REDIRECT_COUNT = 3;
	/**
	 * Characters that Uri.encode leaves untouched, so the scheme, separators, query and any
	 * existing percent escapes survive encoding.
	 */
	protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
	
	/**
	 * true: Cancelled
	 */
	protected volatile boolean mIsCancelled = false;
	
	/**
	 * Stays 0 until download sets it; getStream and writeToFile rely on that, because
	 * BufferedInputStream throws for a size of 0.
	 */
	protected int mBufferSize = 0;
	
	protected String mBookId = null;
	protected int mMediaId = 0;
	
	protected final String mServerUrl;
	protected final String mUserId;
	protected final int mConnectTimeout;
	protected final int mReadTimeout;

	/**
	 * Holds the last connection of a redirect chain, so createException reads its status and error
	 * body and download disconnects it.
	 */
	protected HttpURLConnection conn = null;
	/**
	 * The listener may be garbage-collected while a download runs, so each use checks get() for
	 * null first.
	 */
	protected final transient WeakReference<DownloadProgressListener> mDownloadProgressListener;

	public SimpleBookDownloader(String serverUrl, String userId, DownloadProgressListener downloadProgressListener, 
			int connectTimeout, int readTimeout) {
		mServerUrl = serverUrl;
		mUserId = userId;
		mConnectTimeout = connectTimeout;
		mReadTimeout = readTimeout;
		mDownloadProgressListener = new WeakReference<DownloadProgressListener>(downloadProgressListener);
	}
	
	public SimpleBookDownloader(String serverUrl, String userId, DownloadProgressListener downloadProgressListener) {
		this(serverUrl, userId, downloadProgressListener, DEFAULT_HTTP_CONNECT_TIMEOUT, DEFAULT_HTTP_READ_TIMEOUT);
	}
	
	
	@Override
	public InputStream getStream(String bookUri, Object extra) throws ServiceCallException {
		BufferedInputStream in = null;
		int retry = BookDownloadManager.getInstance().getMaxRetries();
		conn = null;
		while (retry > 0) {
			try {
				System.setProperty("http.keepAlive", "false");
				conn = createConnection(bookUri, extra); //creates connections with headers
				
				conn.connect(); //starts communication with server
				
				int responseCode = conn.getResponseCode();
				int redirectCount = 0;
				// Integer division matches every 3xx code (302 / 100 = 3) and follows its Location
				// header, stopping after three hops even if the server keeps redirecting.
				while (((responseCode / 100) == 3) && (redirectCount < MAX_REDIRECT_COUNT)) {
					conn = createConnection(conn.getHeaderField("Location"), extra);
					conn.connect();
					responseCode = conn.getResponseCode();
					redirectCount++;
				}
				// Only logged; the code still goes on to open the input stream of the last
				// connection.
				if (responseCode != HttpURLConnection.HTTP_OK && redirectCount >= MAX_REDIRECT_COUNT) {
					logw("getStream() - exceeds MAX_REDIRECT_COUNT.");
				}
				
				in = new BufferedInputStream(conn.getInputStream(), mBufferSize);
				break;
			} catch (Exception e) {
				retry--;
				logd("getStream() - exception happened, retry = " + retry);
				e.printStackTrace();
				if (retry > 0) {
					try {
						// The connectivity result is only logged and does not change whether the
						// retry happens.
						boolean hasIt = NetWorkMonitor.getInstance().hasConnetion();
						logd("getStream() - exception happened, hasConnection = " + hasIt);
						// An interrupt during the pause is swallowed and the next attempt still
						// runs.
						Thread.sleep(NetworkConstants.DELAY_BETWEEN_RETRY);
					} catch (InterruptedException ie) {
						
						ie.printStackTrace();
					}
				} else {
					// Built from the current conn field, so it reflects the last connection tried,
					// or none if creating it failed.
					final ServiceCallException ex = createException(e);
					throw ex;
				}
			}
		} // end while (retry > 0)
		return in;
	}
	
	protected HttpURLConnection createConnection(String url, Object extra) 
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		final String URI = Uri.encode(url, ALLOWED_URI_CHARS);
		final String path = URI == null ? "" : URI.substring(URI.indexOf("/", URI.indexOf("://") + 3));
		System.setProperty("http.keepAlive", "false");

		final HttpURLConnection conn = (HttpURLConnection) new URL(URI).openConnection();
		conn.setConnectTimeout(mConnectTimeout);
		conn.setReadTimeout(mReadTimeout);
		conn.setRequestProperty("Connection", "Keep-Alive");
		// The request is signed over the path only, using the DWONLOAD type, and passes no body.
		SimpleServiceCall.setConnectionHMAC(conn, ServiceRequestType.DWONLOAD, path, null); // No body for the download request.
		return conn;
	}
	
	@Override
	public long download(String bookUri, String bookId, int mediaId, String destUrl, String finalUri, Object extra)
			throws IOException, ServiceCallException {
		mBookId = bookId;
		mMediaId = mediaId;
		// Must be set before getStream, since both the buffered stream and the copy buffer take
		// this size.
		mBufferSize = BookDownloadManager.getInstance().getDefaultBufferSize();
		
		InputStream in = null;
		long bytes = 0;
		try {
			in = getStream(bookUri, null);
			// A cancel that arrives after the stream opens skips writing and returns 0.
			if (in != null && !mIsCancelled) {
				if (mDownloadProgressListener.get() != null) {
					mDownloadProgressListener.get().onDownloadStart(mServerUrl, mUserId, mBookId, mediaId, finalUri, 0L);
				}
				bytes = writeToFile(destUrl, in, finalUri, extra);
			} else {
				 logd("download() -  in = null");
			}
		} catch (ServiceCallException e) {
			// After a cancel, errors are only printed and bytes stays 0 instead of the exception
			// propagating.
			if (!mIsCancelled) {
				throw e;
			} else {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (!mIsCancelled) {
				throw e;
			} else {
				e.printStackTrace();
			}
		} finally {
			// Runs on success and failure alike, and clears conn so a later createException cannot
			// read a stale connection.
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
		return bytes;
	}
	
	@Override
	public long writeToFile(String destFile, InputStream in, String finalUri, Object extra) throws IOException {
		if (destFile == null || in == null)
			throw new IllegalArgumentException("one of the parameters is null.");
		
		File outFile = new File(destFile);
		if (outFile.exists()) {
			outFile.delete();
		}
		
		FileOutputStream out = new FileOutputStream(outFile);
		OutputStream os = new BufferedOutputStream(out);
		
		long totalBytes = 0;
		byte[] buf = new byte[mBufferSize];
		int byteRead;
		int oneUpdat = 0;
		// The cancel flag is checked before each read, so a cancelled download leaves a partial
		// file on disk.
		while (!mIsCancelled && (byteRead = in.read(buf)) != -1) {
			os.write(buf, 0, byteRead);
			totalBytes += byteRead;
			oneUpdat += byteRead;
				
			// Reports once more than 128 KiB have accumulated since the last report. With an
			// 8192-byte buffer, 16 reads make exactly 131072, which is not enough, so the 17th
			// read (139264) triggers it.
			if (oneUpdat > 128 * 1024L && // do the update with 128k bytes 
					mDownloadProgressListener.get() != null) {
				mDownloadProgressListener.get().onDownloadProgress(mServerUrl, mUserId, mBookId, mMediaId, finalUri, totalBytes);
				oneUpdat = 0;
				os.flush();
			}
		}
    	os.flush();
    	os.close();
		return totalBytes;
	}
	
	/**
	 * Stops downloading a book
	 */
	@Override
	public void cancelDownloading() {
		// volatile makes the new value visible to the thread running the copy loop.
		mIsCancelled = true;
	}

	private ServiceCallException createException(Exception e ) {
		// Stays -1 when there is no connection or reading its status fails.
		int responseCode = -1;
		InputStream errIn = null;
		// the connection is missing when creating it failed
		if (conn != null) {
			try {
				responseCode = conn.getResponseCode();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			errIn = conn.getErrorStream();
		}
		DownloadErrorMessage error = null;
		if (errIn != null) {
			try {
				// The server's error body is parsed as unencrypted UTF-8 JSON; any parse failure
				// leaves error null.
				error = GsonUtil.readJsonStream(errIn, DownloadErrorMessage.class, "UTF-8",
						ReaderSecurityUtil.CipherType.NoEncryption);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			logw("getStream() has error = " + error);
		}
		
		ServiceCallException exception = null;
		if (e != null) {
			// The server's processing status and error text are attached only when the error body
			// parsed.
			if (error != null) {
				exception = new ServiceCallException(mServerUrl, mUserId, ServiceRequestType.DWONLOAD, e, 
						ServiceCallException.createServiceCode(e), error.processing_status, error.ErrorText);
			} else {
				exception = new ServiceCallException(mServerUrl, mUserId, ServiceRequestType.DWONLOAD, e);
			}
			exception.setServerResCode(responseCode);
			
			logw("createException() - ex = " + exception );
		}
		
		return exception;
	}
	
	/**
	 * Each message goes to both logcat and the log file.
	 */
	private static void logd(String message) {
		Log.d(LOG_TAG, message);
		LogToFile.log(LOG_TAG, message);
	}
	
	private static void logw(String message) {
		Log.w(LOG_TAG, message);
		LogToFile.log(LOG_TAG, message);
	}
}
