/*
 * Runs book downloads as a bound Android service that hands the work to the shared
 * BookDownloadManager. Clients bind through LocalBinder and call downloadOneBook, which, under a
 * lock, checks the stored status of the book, decides whether to skip, requeue or restart it,
 * saves that status, builds the download URL and passes a BookDownloadTask to the manager. A
 * partial wake lock is taken for each started download and released when the manager reports all
 * downloads finished, or when the background handler receives SERVICE_FINISH_ALL_DOWNLOAD, which
 * also stops the service. onCreate must run first, since it obtains the manager and starts the
 * handler thread that onDestroy quits.
 */
package com.velronor.activetextbook.reader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.ActivityType;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.network.client.BookDownloadManager;
import com.velronor.activetextbook.reader.network.client.BookDownloadTask;
import com.velronor.activetextbook.reader.network.client.DownloadThreadPoolExecutor;
import com.velronor.activetextbook.reader.util.LogToFile;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AtbDownloadService extends Service implements DownloadThreadPoolExecutor.DownloadPoolListener {
    private static final String LOG_TAG = AtbDownloadService.class.getSimpleName();

    public static final int SERVICE_FINISH_ALL_DOWNLOAD = 11;
    
    public static final String DOWNLOAD_URL = "download_url";
    
    public static final String COMMAND_KEY = "command_key";
	private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    
    private volatile BookDownloadManager mDownloadManager = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Created lazily by getWakeLock and kept for reuse; null until the first download with the
     * keep-awake setting on.
     */
    private PowerManager.WakeLock mWakeLock = null;
    
    /**
     * Shared by every downloadOneBook call, so that one request finishes its status check,
     * database update and task submission before the next begins.
     */
    final Lock mDownloadLock = new ReentrantLock();
	/**
	 * A client in the same process that binds via onBind gets this service instance and calls its
	 * public methods directly.
	 */
	public class LocalBinder extends Binder {
		public AtbDownloadService getService() {
			return AtbDownloadService.this;
		}
	}

	
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	// Runs on the background HandlerThread; only SERVICE_FINISH_ALL_DOWNLOAD has an
        	// effect, and any other code is ignored.
        	switch(msg.what) {
        	case SERVICE_FINISH_ALL_DOWNLOAD:
        		AtbDownloadService.this.stopSelf();
        		releaseWakeLock();
        		break;
        	default:
        		break;
        	}
        }
    }
    
    @Override 
    public void onCreate() {    	
    	// The download methods use the manager without a null check, so they rely on onCreate
    	// having run.
    	mDownloadManager = BookDownloadManager.getInstance();
    	
        HandlerThread thread = new HandlerThread("DownloadServiceHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "onBind()");
    	LogToFile.log(LOG_TAG, "onBind()");
        return mBinder;
    }
    
    @Override
    public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy()");
    	LogToFile.log(LOG_TAG, "onDestroy()");
    	super.onDestroy();
    	if(mDownloadManager != null) {
    		mDownloadManager.destroy();
    	}
        // Quitting the looper ends the HandlerThread started in onCreate and drops any messages
        // still queued.
        mServiceLooper.quit();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand()");
    	LogToFile.log(LOG_TAG, "onStartCommand()");
    	
    	// For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

   
	/**
	 * Hands the request to the manager and returns true whatever the manager does with it.
	 */
	public boolean stopOneDownload(String bookId, boolean isDownloadPreview, BookDownloadTask.InterruptType type) {
		Log.d(LOG_TAG, "stopOneDownload() - type = " + type);
		mDownloadManager.stopOneDownload(bookId, isDownloadPreview, type);
		return true;
	}
	
	public boolean cancelDownloadAll() {
		mDownloadManager.cancelDownloadAll();
		return true;
	}
	/**
	 * Start to download one book,if the same book is currently downloading, return false
	 * @param token
	 * @param library
	 * @return
	 */
	public boolean downloadOneBook(ActivityToken token, AtbLibrary library) {
		Log.d(LOG_TAG,  "downloadOneBook() - bookId = " + token.bookId);
		// serialize download requests
		mDownloadLock.lock(); 
		// Returns false without queuing anything when no download URLs are stored, when the same
		// activity type is already in progress or done, when the status is unrecognised, or when a
		// preview is requested for a book stored with another type; the finally block releases the
		// lock on every return.
		try {
			boolean isDownloadPreview = token.activityType  == ActivityType.PREVIEW_DOWNLOAD;
			AtbLibrary.BookDownloadUrl downloadUrls = AtbDBAdapter.getInstance().getBookDownloadUrls(token.serverUrl, token.userId, token.bookId, isDownloadPreview);
			if (downloadUrls == null) {
				return false;
			}
			
			// download url is relative to the server url
			String url = token.serverUrl + downloadUrls.downloadUrl;
			String mediaUrl = downloadUrls.mediaUrl;
			
			BookStatusData newStatusData = null;
			// A null result means the book has no stored status for this server and user.
			BookStatusData oldStatusData = BookStatusData.loadBookStatusData(token.serverUrl, token.userId, token.bookId, false);
			if(oldStatusData != null) {
				Log.d(LOG_TAG, "downloadOneBook() - has previous status, bookId = " + token.bookId);
				final BookStatus bookStatus = oldStatusData.getBookStatus();
				ActivityType oldActivityType = oldStatusData.getType();
				// Example: a PAUSED record of the same type is reused and set to INQUEUE, then
				// downloaded again; a DONE or DOWNLOADING record of the same type makes the call
				// return false.
				if(token.activityType == oldActivityType) {
					switch(bookStatus) {
					case PROCESSING:
					case DOWNLOADING:
					case DONE:
					case DOWNLOADING_MEDIA:
					case START_DOWNLOADING:
					case SERVER_PROCESS:
						return false; 
					case FAILED:
					case PAUSED:
					case NOT_START:
					case INQUEUE:
						newStatusData = oldStatusData;
						// the status will be enqueue
						if(newStatusData.getBookDataStatus() != BookStatus.DONE) {
							newStatusData.setBookDataStatus(BookStatus.INQUEUE);
						}
						newStatusData.resetBookStatus(BookStatus.INQUEUE);
						newStatusData.setBookStatus(BookStatus.INQUEUE);
						break;
					default:
						Log.w(LOG_TAG, "UNKNOWN book status - " + bookStatus);
						return false;
					}
				} else {
					Log.d(LOG_TAG, "downloadOneBook() - has previous status with different type, new type = " + token.activityType + ", bookId = " + token.bookId);
					// If full book is downloading or downloaded, just ignore this preview book download
					if(token.activityType == ActivityType.PREVIEW_DOWNLOAD) {
						Log.d(LOG_TAG, "downloadOneBook() - full book is downloading, do not download preview");
						return false;
					} else {
						// keeps the previous status if cancelling or deleting fails
						newStatusData = oldStatusData;
						try {
							// Otherwise, just cancel the current downloading, delete all files and start the download once again
							final boolean isDownloadingPreview = !isDownloadPreview;
							stopOneDownload(token.bookId, isDownloadingPreview, BookDownloadTask.InterruptType.REDOWNLOAD);
							Log.d(LOG_TAG, "downloadOneBook() - cancelled - id = " + token.bookId);
							// We should delete all files here no matter what is the status 
							AtbLibrary.deleteOneActivityFromDB(token.serverUrl, token.userId, token.bookId, false);
							AtbLibrary.deleteBookFiles(token.serverUrl, token.userId, token.bookId);
							// Create new status data
							newStatusData = BookStatusData.createStatusDataFromToken(token, false);
							newStatusData.setBookStatus(BookStatus.DELETE_OLD);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Previous status data does not exist, just delete all files for this book
				AtbLibrary.deleteBookFiles(token.serverUrl, token.userId, token.bookId);
				// Create new status data
				newStatusData = BookStatusData.createStatusDataFromToken(token, false);
			}
			// Store book status information into database
			AtbDBAdapter.getInstance().addActivity(newStatusData);
			
			if(isDownloadPreview) {
				// Example: server URL S and stored path /d give S/d, and a preview request sends
				// S/d?mode=preview.
				url  += "?mode=preview";
			}
			BookDownloadTask task = new BookDownloadTask(token, url, mediaUrl, library);
			// Registering on each call ensures the manager's finish callback reaches this
			// instance, which releases the wake lock.
			mDownloadManager.setDownloadPoolListener(this);
			// Taken only for a download that starts; a finish message or onFinishedAllDownoads
			// releases it.
			getWakeLock();
			mDownloadManager.downloadBook(task);
			
		} finally {
			mDownloadLock.unlock();
		}

		return true;
	}

	/**
	 * With the keep-awake setting off, any existing lock is released instead of acquired;
	 * otherwise the lock is created once and acquired only when not held, so repeated calls keep a
	 * single hold that one release undoes.
	 */
	protected void getWakeLock() {
		Log.d(LOG_TAG, "getWakeLock()");
		LogToFile.log(LOG_TAG, "getWakeLock()");
		if(!AtbConfiguration.IS_KEEP_CPU_WAKE_WHEN_DOWNLOAD) {
			if(mWakeLock != null) {
				releaseWakeLock();
			}
		} else {
			if (mWakeLock == null) {
				// obtain a wake lock.
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "activetextbook_donwload_service_lock");
			}
			if (mWakeLock != null) {
				if (mWakeLock.isHeld() == false) {
					mWakeLock.acquire();
					Log.d(LOG_TAG, "getWakeLock() - acquired");
					LogToFile.log(LOG_TAG, "getWakeLock() - acquired");
				}
			}	
		}
	}
	
	/**
	 * Does nothing if no lock was ever created or it is not held; the lock object stays for the
	 * next getWakeLock.
	 */
	protected void releaseWakeLock() {
		Log.d(LOG_TAG, "releaseWakeLock()");
		if (mWakeLock == null) {
			return;
		}
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d(LOG_TAG, "releaseWakeLock() - released");
			LogToFile.log(LOG_TAG, "releaseWakeLock() - released");
		}
	}

	@Override
	public void onFinishedAllDownoads() {
		releaseWakeLock();		
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogToFile.log(LOG_TAG, "onTaskRemoved()");
		super.onTaskRemoved(rootIntent);
	}

}
