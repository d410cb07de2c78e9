/*
 * Singleton that queues book download tasks and runs them on a replaceable
 * DownloadThreadPoolExecutor. downloadBook hands each task to a cached distributor thread, which
 * recreates the executor if it was shut down and then submits the task. The manager listens for
 * connectivity and login changes. Losing the connection or logging out marks the affected queued
 * books as PAUSED in the database and then shuts the executor down, so the next downloadBook
 * rebuilds it. A shared pause flag and per-URI locks are exposed to package code.
 */
package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.interfaces.listeners.ConnectionChangedListener;
import com.velronor.activetextbook.reader.interfaces.listeners.LoginListener;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.DataBaseException;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.network.NetWorkMonitor;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class BookDownloadManager implements ConnectionChangedListener, LoginListener {

    /**
     * The constructor registers with NetWorkMonitor and AtbUserManager, so connectivity and logout
     * handling starts as soon as the class loads.
     */
    private static final BookDownloadManager INSTANCE;
    static {
        try {
            INSTANCE = new BookDownloadManager();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }
    public static BookDownloadManager getInstance() {
        return INSTANCE;
    }

    private static final int DEFAULT_RETRY_TIMES = 5;

    /**
     * Replaced by initExecutorsIfNeed after stop, so holders of an older reference may see a
     * shut-down executor.
     */
    private DownloadThreadPoolExecutor mTaskExecutor = null;

    /**
     * The cached pool keeps downloadBook from blocking its caller while the executor is checked
     * and rebuilt.
     */
    private ExecutorService mTaskDistributor = null;

    private DownloadThreadPoolExecutor.DownloadPoolListener mPoolListener = null;

    /**
     * Weak keys let an entry disappear once no other code holds that URI string; the next
     * getLockForUri then returns a new lock.
     */
    private final Map<String, ReentrantLock> mUriLocks = new WeakHashMap<String, ReentrantLock>();

    /**
     * resume wakes any threads waiting on this object; pause only sets the flag and wakes nobody.
     */
    private final AtomicBoolean mPaused = new AtomicBoolean(false);

    private int mNumRetries = DEFAULT_RETRY_TIMES;

    private int mDefaultBufferSize = AtbConfiguration.BOOK_DOWNLOAD_BUFFER_SIZE;

    private final int mDownloadPoolSize = AtbConfiguration.BOOK_DOWNLOAD_SEEDS;

    /**
     * Points at the queue of the current executor and is replaced whenever a new executor is
     * created; getDownloadTasks reads it.
     */
    BlockingQueue<Runnable> mTaskQueue = null;

    private BookDownloadManager() {
        super();

        mTaskDistributor = Executors.newCachedThreadPool();
        mTaskExecutor = createTaskExecutor();
        // The singleton keeps itself reachable, so the weakly held registrations last.
        NetWorkMonitor.getInstance().addListener(this);
        AtbUserManager.getInstance().addLoginListener(this);
    }

    void pause() {
        mPaused.set(true);
    }

    void resume() {
        // notifyAll requires holding the object's monitor, so the flag change and the wake-up
        // happen inside the synchronized block.
        synchronized (mPaused) {
            mPaused.set(false);
            mPaused.notifyAll();
        }
    }

    void stop() {
        mTaskExecutor.shutdownNow();
        mUriLocks.clear();
    }

    /**
     * Returns the same lock for a URI while the map still holds it, creating one on first use.
     */
    ReentrantLock getLockForUri(String uri) {
        ReentrantLock lock = mUriLocks.get(uri);
        if (lock == null) {
            lock = new ReentrantLock();
            mUriLocks.put(uri, lock);
        }
        return lock;
    }

    void removeLockForUri(String uri) {
        mUriLocks.remove(uri);
    }

    AtomicBoolean getPause() {
        return mPaused;
    }

    /**
     * Sets size of download thread pool and how many simultaneous threads
     * allowed
     *
     * @param numThreads
     */
    public void setThreadPoolSize(int numThreads) {
        // Changes only the current executor; a rebuilt executor starts from the configured size
        // again.
        mTaskExecutor.setMaximumPoolSize(numThreads);
    }

    /**
     * Sets maximum number of download attempts if download fails or times out
     *
     * @param numAttempts
     */
    public void setMaxDownloadAttempts(int numAttempts) {
        // Stored without validation; zero or negative values are kept as given.
        mNumRetries = numAttempts;
    }

    /**
     * Set buffer size for download stream and local cache.
     *
     * @param defaultBufferSize
     */
    public void setDefaultBufferSize(int defaultBufferSize) {
        this.mDefaultBufferSize = defaultBufferSize;
    }

    /**
     * Cancel all queued download tasks and stop initializing new ones
     */
    public synchronized void destroy() {
        // Tasks are cancelled before shutdown, and stop also clears the URI locks.
        if (mTaskExecutor != null) {
            // cancel all tasks
            mTaskExecutor.cancelDownloadAll();

            //shut down executor
            stop();
        }
    }

    /**
     * Submission runs on a distributor thread, so the task may reach the executor some time after
     * this call returns.
     */
    public void downloadBook(final BookDownloadTask task) {
                mTaskDistributor.execute(new Runnable() {
            @Override
            public void run() {
                initExecutorsIfNeed();
                mTaskExecutor.execute(task);
            }
        });
    }

    public int getDefaultBufferSize() {
        return mDefaultBufferSize;
    }

    public int getMaxRetries() {
        return mNumRetries;
    }

    /**
     * Synchronized with setDownloadPoolListener, so a rebuilt executor always receives the
     * listener most recently stored.
     */
    private synchronized void initExecutorsIfNeed() {
        if (mTaskExecutor.isShutdown()) {
            mTaskExecutor = createTaskExecutor();
            if (mPoolListener != null) {
                mTaskExecutor.setPoolListener(mPoolListener);
            }
        }
    }

    private DownloadThreadPoolExecutor createTaskExecutor() {
        // Each executor gets a fresh queue; the old queue's contents are not carried over.
        mTaskQueue = new LinkedBlockingDeque<Runnable>();
        return new DownloadThreadPoolExecutor(mDownloadPoolSize, 0, mTaskQueue);
    }

    @Override
    public void onLostConnection() {
        persistDownloadQueue(AtbUserManager.getInstance().getCurrentUser());
        stop();
    }

    @Override
    public void onConnected() {
        resume();
    }

    public List<BookDownloadTask> getDownloadTasks() {
        List<BookDownloadTask> list = new ArrayList<BookDownloadTask>();
        for (Runnable runnable: this.mTaskQueue) {
            // Assumes every queued Runnable is a BookDownloadTask; anything else throws
            // ClassCastException.
            list.add((BookDownloadTask)runnable);
        }
        return list;
    }

    @Override
    public void onLoginSuccess(User user, String loginMessage) {
    }

    @Override
    public void onLoggedOut(final User user, final ReaderManager.ServiceErrorCode errCode, String errorMessage) {
        cancelDownloadAll();
        persistDownloadQueue(user);
        stop();
    }

    /**
     * The user's queued books are recorded as paused, so they can be resumed once downloads can
     * run again.
     */
    private void persistDownloadQueue(User user) {
        for (BookDownloadTask task : getDownloadTasks()) {
            // Only tasks that User.checkUser matches against this user, by server URL and user id,
            // are marked.
            if (User.checkUser(task.getServerUrl(), task.getUserId(), user)) {
                try {
                    AtbDBAdapter.getInstance().updateBookStatus(task.getServerUrl(), task.getUserId(), task.getBookId(), BookStatus.PAUSED);
                } catch (DataBaseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopOneDownload(String bookId, boolean isPreview, BookDownloadTask.InterruptType type) {
        // Ignored when no executor is running, so a stopped manager silently drops the request.
        if (mTaskExecutor!=null && !mTaskExecutor.isShutdown()) {
            mTaskExecutor.stopDownload(bookId, isPreview, type);
        }
    }

    public void cancelDownloadAll() {
        if (mTaskExecutor!=null && !mTaskExecutor.isShutdown()) {
            mTaskExecutor.cancelDownloadAll();
        }
    }

    public void setDownloadPoolSize(int newSize) {
        // Values of zero or less become 1. The size is compared with the configured
        // mDownloadPoolSize, not the current core size: with a configured size of 3, asking for 3
        // after an earlier 5 changes nothing. A rebuilt executor also returns to the configured
        // size.
        if (newSize <= 0) {
            newSize = 1;
        }
        if (newSize != mDownloadPoolSize) {
            if (mTaskExecutor!=null && !mTaskExecutor.isShutdown()) {
                mTaskExecutor.setCorePoolSize(newSize);
            }
        }
    }


    public synchronized void setDownloadPoolListener(DownloadThreadPoolExecutor.DownloadPoolListener listener) {
        // Kept in a field so initExecutorsIfNeed can attach it to later executors.
        mPoolListener = listener;
        mTaskExecutor.setPoolListener(listener);
    }
}
