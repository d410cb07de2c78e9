package com.velronor.activetextbook.reader.network.servers;

import android.util.Log;

import com.velronor.activetextbook.reader.interfaces.listeners.WebHandlerFinishWorkingListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseServer;

public class BookRequestHttpServer {
	private static final String LOG_TAG = BookRequestHttpServer.class.getSimpleName();

	/**
	 * URL form of SERVER_ADDR for clients; the host and port here must stay in step with the bound
	 * address below.
	 */
	public static final String sSERVER_ADRESS = "http://127.0.0.1:12345";
	public static final InetSocketAddress SERVER_ADDR = new InetSocketAddress("127.0.0.1", 12345);

	/**
	 * 8 * 1024 = 8192 bytes, used as the HTTP connection buffer size in the default parameters.
	 */
	private static final int DEFAULT_SOCKET_BUFFER_SIZE = 8 * 1024;
	/**
	 * 10 * 1000 = 10,000 ms, set on each accepted socket before its worker starts.
	 */
	private static final int sSocket_Read_Timeout = 10 * 1000;
	private static final String sServer_Listener = "Book Request Server Listener";
	private static final String sWorker_Thread = "Book Request worker ";
	
    private final HttpParams serverParams;
    private final ConnectionReuseStrategy reuseStrategy;
    private final BasicHttpProcessor httpProcessor;
    private final HttpRequestHandlerRegistry handlerRegistry;
    private final SSLContext sslcontext;

    /**
     * Non-null only from the bind in start() until closeServerSocket() clears it; the getters
     * below throw while it is null.
     */
    protected AtomicReference<ServerSocket> 	mServicedSocket = new AtomicReference<ServerSocket>(null);
    protected AtomicReference<Thread> 			mListenerThread = new AtomicReference<Thread>(null);
    	
    /**
     * Incremented in accept() and decremented at the end of each Worker; isWorking() and the
     * finish notification both read it.
     */
    private final AtomicInteger mCurrentConnections = new AtomicInteger(0);
    private final AtomicBoolean mIsServerStart = new AtomicBoolean(false);
    /**
     * A weak reference, so the server does not keep the listener reachable; it starts out empty,
     * so get() returns null until a listener is added.
     */
    private WeakReference<WebHandlerFinishWorkingListener> mHandlerWorkingListener = new WeakReference<WebHandlerFinishWorkingListener>(null);
    private HttpService mHttpService = null;
    /**
     * A synchronized wrapper, so iterating it needs its lock held, which cleanup() does
     * explicitly.
     */
    private final Set<Socket> mOpenConnections = Collections.synchronizedSet(new HashSet<Socket>());

    /**
     * No reuse strategy and no SSL context are passed, so the default strategy and a plain server
     * socket are used.
     */
    public BookRequestHttpServer(final BasicHttpProcessor proc, final HttpParams params) {
        this(proc, null, params, null);
    }
    
    /**
     * Each null argument except sslcontext is replaced by a default from the create methods below;
     * a null sslcontext makes start() use a plain ServerSocket.
     */
    public BookRequestHttpServer(
            final BasicHttpProcessor proc,
            final ConnectionReuseStrategy reuseStrat,
            final HttpParams params,
            final SSLContext sslcontext) {
        super();
        this.handlerRegistry = new HttpRequestHandlerRegistry();
        this.reuseStrategy = (reuseStrat != null) ? reuseStrat : createConnectionReuseStrategy();
        this.httpProcessor = (proc != null)      ? proc      : createProcessor();
        this.serverParams  = (params != null)    ? params    : createDefaultParams();
        this.sslcontext = sslcontext;
    }
    private ConnectionReuseStrategy createConnectionReuseStrategy() {
    	return new DefaultConnectionReuseStrategy();
    }
    /**
     * Defaults: SO_TIMEOUT 0, an 8 KiB buffer, stale connection check on, Nagle disabled, UTF-8
     * content charset, and the origin server name that ResponseServer writes as the Server header.
     */
    private HttpParams createDefaultParams() {
        HttpParams params = new BasicHttpParams();
        params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, DEFAULT_SOCKET_BUFFER_SIZE)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8")
            .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "activetextbook/reader");
        return params;
    }
    /**
     * Interceptors run in the order added on each response, setting the Server header, content
     * length or transfer encoding, and the Connection header.
     */
    private BasicHttpProcessor createProcessor() {
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());
        httpproc.addInterceptor(new ResponseProcessCookies());
        return httpproc;
    }
	
	public int getCurrentConnectionCount() {
		return mCurrentConnections.get();
	}
	public void register(final String pattern, final HttpRequestHandler handler) {
		handlerRegistry.register(pattern, handler);
	}
	public void unregister(final String pattern) {
		handlerRegistry.unregister(pattern);
	}
	/**
	 * Synchronized with stop(), and the compareAndSet makes a call while already started a no-op;
	 * socket creation and bind errors propagate to the caller.
	 */
	public synchronized void start() throws Exception {
		Log.d(LOG_TAG, "start()");
		if (mIsServerStart.compareAndSet(false, true)) {
			if (mServicedSocket.get() != null) {
				throw new IllegalStateException(toString() + " already running");
			}
			Log.d(LOG_TAG, "start() - create socket");
			ServerSocket ssock;
	        if (sslcontext != null) {
	            SSLServerSocketFactory sf = sslcontext.getServerSocketFactory();
	            ssock = sf.createServerSocket();
	        } else {
	            ssock = new ServerSocket();
	        }
	        // A timeout of zero makes accept() block with no limit, so the listener loop ends only
	        // when the socket is closed or an accept fails.
	        ssock.setSoTimeout(0);
	        // Lets the port be bound again soon after a stop while old connections on it are still
	        // closing.
	        ssock.setReuseAddress(true);
	        ssock.bind(SERVER_ADDR);
			mServicedSocket.set(ssock);
			// Interrupts a listener thread left from an earlier run before its reference is
			// replaced.
			if (mListenerThread.get() != null) {
				mListenerThread.get().interrupt();
			}
			// A new HttpService is built on each start, sharing this object's handler registry, so
			// handlers registered before or after start are both resolved.
			mHttpService = new HttpService(httpProcessor, reuseStrategy, new DefaultHttpResponseFactory());
			mHttpService.setParams(this.serverParams);
		    mHttpService.setHandlerResolver(this.handlerRegistry);
	        
			Thread t = new Thread(new RequestListener());
			t.setDaemon(true);
			t.setName(sServer_Listener);
			mListenerThread.set(t);
			t.start();
		}
	}
	/**
	 * The reference is cleared in finally, so it is null afterwards even if close() throws.
	 */
	private void closeServerSocket() {
		ServerSocket ssock = mServicedSocket.get();
		if (ssock == null) {
			Log.d(LOG_TAG, "closeServerSocket() - service socket = null");
		} else {
			Log.d(LOG_TAG, "closeServerSocket() - close");
			try {
				if (!ssock.isClosed()) 
					ssock.close();
			} catch(IOException iox) {
				System.out.println("error stopping " + this);
				iox.printStackTrace(System.out);
			} finally {
				mServicedSocket.set(null);
			}
		}
	}
	/**
	 * Closing the server socket comes first because a thread blocked in ServerSocket.accept() is
	 * released by the close, not by the interrupt that follows.
	 */
	public synchronized void stop() throws Exception {
		Log.d(LOG_TAG, "stop()");
		if (mIsServerStart.compareAndSet(true, false)) {
			closeServerSocket();
			Thread t = mListenerThread.get();
			if (t != null) {
				t.interrupt();
				mListenerThread.set(null);
			}
		}
	}
	
	/**
	 * True only while started and at least one accepted connection has not finished its Worker.
	 */
	public boolean isWorking() {
		return mIsServerStart.get() && getCurrentConnectionCount() > 0;
	}
	/**
	 * Replaces any earlier listener; only one is held at a time.
	 */
	public void addWorkingStopListener(WebHandlerFinishWorkingListener listener) {
		mHandlerWorkingListener = new WeakReference<WebHandlerFinishWorkingListener>(listener);
	}
	
	public int getServicePort() {
		ServerSocket ssock = mServicedSocket.get();
		if (ssock == null) {
			throw new IllegalStateException("not running");
		} else {
			return ssock.getLocalPort();
		}
	}
	public String getServiceHostName() {
		ServerSocket ssock = mServicedSocket.get();
		if (ssock == null) {
			throw new IllegalStateException("not running");
		} else {
			// The cast holds because the socket is bound to an InetSocketAddress; getHostName()
			// may perform a reverse name lookup.
			InetSocketAddress sa = (InetSocketAddress)ssock.getLocalSocketAddress();
			return sa.getHostName();
		}
	}
	public SocketAddress getServiceAddress() {
		ServerSocket ssock = mServicedSocket.get();
		if (ssock == null) {
			throw new IllegalStateException("not running");
		} else {
			return ssock.getLocalSocketAddress();
		}
	}
	/**
	 * Accept loop run on the listener thread; it owns the set of worker threads it interrupts on
	 * exit.
	 */
	public class RequestListener implements Runnable {
        private final Set<Thread> workerThreads = Collections.synchronizedSet(new HashSet<Thread>());
        public RequestListener() {
            super();
        }

        @Override
		public void run() {
            try {
                Log.d(LOG_TAG, "RequestListener - run()");
                // Read once, so the loop keeps checking this same socket after stop() clears the
                // field and closes it.
                ServerSocket ssock = mServicedSocket.get();
                while ( (ssock != null) && (!ssock.isClosed()) && (!Thread.interrupted()) ) {
                    try {
                    	accept();
                    	Log.d(LOG_TAG, "RequestListener - run() - ssock = " + (ssock != null) + ", ssock.isClosed() = " + ssock.isClosed() + ", Thread.interrupted() = " + Thread.interrupted());
                    } catch (final Exception e) {
                        // An accept failure after the socket was closed is the expected result of
                        // stop() and is not printed; in both cases the loop ends.
                        if ( (ssock != null) && (!ssock.isClosed()) ) {
                            System.out.println(BookRequestHttpServer.this.toString() + " could not accept");
                            e.printStackTrace(System.out);
                        }
                        break;
                    }
                }
            } finally {
                // Runs whether the loop ended by its condition or by break, so workers are
                // interrupted and open sockets closed in both cases.
                cleanup();
                Log.d(LOG_TAG, "RequestListener - run() - end");
            }
        }

        /**
         * Counts and records the socket before starting its worker, so the count already includes
         * it; the thread name uses the count at that moment, e.g. with two connections open the
         * next is "Book Request worker 3", and names can repeat.
         */
        protected void accept() throws IOException {
			Log.d(LOG_TAG, "RequestListener - accept()");
			if (mServicedSocket.get() != null) {
				Socket socket = mServicedSocket.get().accept();
				mCurrentConnections.incrementAndGet();
				mOpenConnections.add(socket);
				Log.d(LOG_TAG, "RequestListener - accept() - mCurrentConnections = " + mCurrentConnections.get());
				socket.setSoTimeout(sSocket_Read_Timeout);
				Thread t = new Thread(new Worker(mHttpService, socket));
				t.setDaemon(true);
				t.setName(sWorker_Thread + mCurrentConnections.get());
				t.start();
			}
		}

	    /**
	     * Copies the thread set to an array so interrupting does not hold its lock, then closes
	     * every still-open socket, which makes blocked reads in workers fail, ignoring close
	     * errors.
	     */
	    protected void cleanup() {
	        Thread[] threads = workerThreads.toArray(new Thread[] {});
	        for (int i = 0; i < threads.length; i++) {
	            if (threads[i] != null) {
	            	threads[i].interrupt();
	            }
	        }
	        synchronized (mOpenConnections) {
	        Iterator<Socket> it = mOpenConnections.iterator();
	        while (it.hasNext()) {
	        	final Socket so = it.next();
	        	if (!so.isClosed()) {
	        		try {
	        			so.close();
	        		} catch (IOException ign) {
	        			;
	        		}
	        	}
	        }
	        }
	        workerThreads.clear();
	    }
	    
		/**
		 * Serves a single accepted socket on its own thread and then updates the shared counters.
		 */
		public class Worker implements Runnable {

			private final HttpService httpservice;
			private final Socket socket;

			public Worker(final HttpService httpservice, final Socket socket) {
			    super();
				this.httpservice = httpservice;
				this.socket = socket;
			}
	
	        public void run() {
	        	Log.d(LOG_TAG, "Worker - run()");
	            DefaultHttpServerConnection conn = null;
	            try {
	                // A fresh context per connection, so no request attributes carry over between
	                // connections.
	                HttpContext context = new BasicHttpContext(null);
	                conn = new DefaultHttpServerConnection();

	                conn.bind(this.socket, serverParams);
                    RequestListener.this.workerThreads.add(Thread.currentThread());

	                // handleRequest processes one request and response; the connection is then
	                // closed in finally, so each worker serves exactly one exchange.
	                this.httpservice.handleRequest(conn, context);
	            } catch (final java.io.IOException ex) {
	            	ex.printStackTrace();
	            } catch (final HttpException ex) {
	            	ex.printStackTrace();
	            } finally {
	                if (conn != null) {
	                    try {
	                        conn.close();
	                    } catch (final IOException ignore) {}
	                }
	                // Always runs, even after an I/O or HTTP error: the worker and socket are
	                // dropped from tracking and the count decremented. With two workers open, the
	                // first to finish leaves 1 and no callback; the second leaves 0 and the
	                // listener is called on that worker's thread.
	                RequestListener.this.workerThreads.remove(Thread.currentThread());

	                mCurrentConnections.decrementAndGet();
	                mOpenConnections.remove(socket);
	                if (mCurrentConnections.get() <= 0) {
	                	if (mHandlerWorkingListener.get() != null) {
	                		mHandlerWorkingListener.get().onHandlerFinishWorking();
	                	}
	                }
	                Log.d(LOG_TAG, "Worker - run() - end - mCurrentConnections = " + mCurrentConnections);
	            }
	        }
		}
	}

}
