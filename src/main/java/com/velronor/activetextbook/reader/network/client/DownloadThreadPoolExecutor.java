/*
 * Runs book download tasks on a fixed-size thread pool that can be paused, resumed and cancelled.
 * beforeExecute records each BookDownloadTask in a running map keyed by its (book id, preview
 * flag) pair, and afterExecute removes it and checks whether the work queue and the map are both
 * empty. pause and resume share a lock and condition that hold workers in beforeExecute. Stop
 * calls cancel running tasks, may delete their temp files and may put them back on the queue. The
 * running map is also the monitor for all task bookkeeping.
 */
package com.velronor.activetextbook.reader.network.client;

import android.util.Pair;

import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadThreadPoolExecutor extends ThreadPoolExecutor
{
	private static final String THREAD_NAME = "DownloadPoolThread";
	private boolean mIsPaused;
    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();

	/**
	 * Tasks currently owned by a worker, keyed by (book id, preview flag) so that a preview and a
	 * full download of one book are tracked apart; guarded by synchronizing on the map itself.
	 */
	private final Map<Pair<String, Boolean>, Runnable> mRuningTask;
	/**
	 * The same queue the pool drains, kept so that stop and cancel calls can inspect it, remove
	 * from it or re-add to it directly.
	 */
	final BlockingQueue<Runnable> mTaskQueue;

    private DownloadPoolListener mPoolListener = null;

    /*
     * (non-Javadoc)
     *
     * @see java.util.concurrent.ThreadPoolExecutor#beforeExecute(java.lang.Thread, java.lang.Runnable)
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        // Only BookDownloadTask instances are tracked or held by the pause gate; other runnables
        // start at once.
        if(r instanceof BookDownloadTask)
        {
            synchronized (mRuningTask)
            {
    	        t.setName(THREAD_NAME);

            	BookDownloadTask newTask = (BookDownloadTask)r;
	            // The task is registered before the pause wait, so a worker held by pause already
	            // lists it as running and a stop call can still cancel it.
	            mRuningTask.put(Pair.create(newTask.getBookId(), newTask.isPreview()), r);

	            super.beforeExecute(t, r);
            }

            // While paused, workers block here until resume signals the condition; the loop
            // re-checks the flag after each wakeup.
            mPauseLock.lock();
            try
            {
                while (mIsPaused) mUnpaused.await();
            }
            catch (InterruptedException ie)
            {
                // Restores the interrupt status for the task to see; the exception ends the wait
                // loop, so the task then runs.
                t.interrupt();
            }
            finally
            {
                mPauseLock.unlock();
            }
        }
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable,
	 * java.lang.Throwable)
	 */
	 @Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		 super.afterExecute(r, t);

		if(r instanceof BookDownloadTask)
	    {
			synchronized (mRuningTask)
			{
				BookDownloadTask finishedTask = (BookDownloadTask)r;
				// A task already removed by a stop call is absent, so this remove does nothing,
				// but the finished check still runs.
				mRuningTask.remove(Pair.create(finishedTask.getBookId(), finishedTask.isPreview()));

				// Called under the map lock, so the listener callback runs while that lock is
				// held.
				isFinishedAll();
			}
	    }

		if (t != null) t.printStackTrace();
	 }

    public DownloadThreadPoolExecutor(int poolSize, long keepAliveTime,
            BlockingQueue<Runnable> workQueue)
    {
    	// Core and maximum sizes are both poolSize, so the pool never grows past it; keepAliveTime
    	// is read as milliseconds.
    	super(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);

    	mTaskQueue = workQueue;
    	mRuningTask = new HashMap<Pair<String, Boolean>, Runnable>();
    }

    /**
     * Pauses the pool and stops the running download tasks, deleting their temp files.
     * The stopped tasks are put back into the queue only if persistInQueue = true.
     */
    public void pause(final boolean persistInQueue)
    {
        mPauseLock.lock();
        try
        {
            // Set before the running tasks are stopped, so any task re-queued below is held in
            // beforeExecute when a worker picks it up.
            mIsPaused = true;
            List<Pair<String, Boolean>> mRuningTaskKeys;
            synchronized (mRuningTask)
            {
                // The keys are copied under the lock because stopDownloading removes entries from
                // the map while this loop runs.
                mRuningTaskKeys = new ArrayList<Pair<String, Boolean>>(mRuningTask.keySet());
            }
            Iterator<Pair<String, Boolean>> iterator = mRuningTaskKeys.iterator();
            while (iterator.hasNext())
            {
            	// Passes a null interrupt type, always deletes temp files, and lets persistInQueue
            	// decide whether the task is re-queued.
            	stopDownloading(iterator.next(), true, persistInQueue, null);
            }
        }
        finally
        {
            mPauseLock.unlock();
        }
    }

    /**
     * stop download a single book with (bookId, isPreview)
     * @param pair (bookId, isPreiew)
     * @param isDeleteFile
     * @param persistInQueue
     * @param type
     */
    private void stopDownloading(Pair<String, Boolean> pair, boolean isDeleteFile, boolean persistInQueue, BookDownloadTask.InterruptType type)
    {
    	synchronized (mRuningTask)
    	{
    		// Removing first means each pair is cancelled once; a second call for the same pair
    		// gets null and does nothing.
    		BookDownloadTask runningTask = (BookDownloadTask)mRuningTask.remove(pair);
			if(runningTask != null)
			{
				runningTask.cancelDownloading(type);
			}

			if(persistInQueue)
			{
				if(runningTask != null)
				{
	    			// Goes back into the pool's work queue, so a worker takes it up again later.
	    			mTaskQueue.add(runningTask);
				}

			}

			if(runningTask != null && isDeleteFile)
			{
				FileUtil.deleteFile(runningTask.getTempPath());
			}
    	}
    }

	public void resume()
    {
        mPauseLock.lock();
        try
        {
            mIsPaused = false;
			// Wakes every waiting worker, because each one holds its own task.
			mUnpaused.signalAll();
        }
        finally
        {
            mPauseLock.unlock();
        }
    }

	/**
	 * Cancel the task without saving to queue, delete all temp files
	 */
	public void cancelDownloadAll()
	{
		synchronized (mRuningTask)
		{
			// Queued tasks are discarded outright, with no library notification; only running
			// tasks are cancelled and have their temp files deleted.
			if(!mTaskQueue.isEmpty())
			{
				mTaskQueue.clear();
			}

			if(!mRuningTask.isEmpty())
			{
				List<Pair<String, Boolean>> runningTaskKeys = new ArrayList<Pair<String, Boolean>>(mRuningTask.keySet());
				for(Pair<String, Boolean>runningTaskKey : runningTaskKeys)
				{
					stopDownloading(runningTaskKey, true, false, BookDownloadTask.InterruptType.CANCEL);
				}
			}
		}
	}

	/**
	 * Stop the given book downloading task, the given item might from the
	 * downloading queue and running thread, and each of them must be
	 * processed differently.
	 * @param bookId book Id of the item to stop
	 * @param isPreview mark the task is preview or not
	 * @param interrupt reason of the interruption
	 */
	public void stopDownload(String bookId, boolean isPreview, BookDownloadTask.InterruptType interrupt)
	{
		synchronized (mRuningTask)
		{
			Pair<String, Boolean> bookInfo = Pair.create(bookId, isPreview);
			// The running copy is handled first, then any queued copies of the same pair.
			stopDownloadingTask(bookInfo, interrupt);

			if (!mTaskQueue.isEmpty())
			{
				for (Runnable task : mTaskQueue)
				{
					BookDownloadTask downloadTask = (BookDownloadTask)task;
					// Both book id and preview flag must match, so stopping a preview leaves a
					// queued full download of the same book in place.
					if (downloadTask.getBookId().equals(bookInfo.first)
							&& downloadTask.isPreview() == bookInfo.second)
					{
						mTaskQueue.remove(task);

						User user = AtbUserManager.getInstance().getCurrentUser();
						AtbLibrary userLibrary = AtbUserManager.getInstance()
								.getUserLibrary();

						if (user != null && userLibrary != null)
						{
							// The library is told the queued download paused whatever the
							// interrupt type, with 0 as the last argument; the call is skipped
							// when there is no current user or library.
							userLibrary.onPauseBookDownloading(
									downloadTask.getServerUrl(),
									downloadTask.getUserId(),
									downloadTask.getBookId(),
									downloadTask.getDestPath(), 0);
						}
					}
				}
			}
		}
	}

	private void stopDownloadingTask(Pair<String, Boolean> bookInfo, BookDownloadTask.InterruptType interrupt)
	{
		synchronized (mRuningTask)
		{
			// Only tasks in the running map are stopped here.
			if (mRuningTask.containsKey(bookInfo))
			{
				// PAUSE keeps the temp file, while REDOWNLOAD and CANCEL delete it; no case
				// re-queues the task, and other types do nothing.
				switch (interrupt)
				{
					case PAUSE:
						stopDownloading(bookInfo, false, false, interrupt);
						break;
					case REDOWNLOAD:
					case CANCEL:
						stopDownloading(bookInfo, true, false, interrupt);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Fires the listener and returns true each time the queue and the running map are both empty,
	 * so the listener can be called more than once.
	 */
	private boolean isFinishedAll()
	{
		boolean isFinished = false;
		if(mTaskQueue.isEmpty() && mRuningTask.isEmpty())
		{
			isFinished = true;
			if (mPoolListener != null)
			{
				mPoolListener.onFinishedAllDownoads();
			}
		}

		return isFinished;
	}

	/**
	 * Replaces any earlier listener; passing null turns the callback off.
	 */
	public void setPoolListener(DownloadPoolListener downloadPoolListener)
	{
		mPoolListener = downloadPoolListener;
	}

	/**
	 * Notified when the task queue and the running tasks are both empty.
	 */
	public interface DownloadPoolListener
	{
		abstract void onFinishedAllDownoads();
	}
}
