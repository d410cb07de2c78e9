/*
 * Keeps one process-wide instance wrapping a single BookRequestHttpServer with default settings.
 * startServer registers the given handler for paths under /active_textbooks/ and starts the
 * server; stopServer unregisters it and stops. Exceptions from both are printed, not rethrown.
 */
package com.velronor.activetextbook.reader.network.servers;

import com.velronor.activetextbook.reader.interfaces.listeners.WebHandlerFinishWorkingListener;

import org.apache.http.protocol.HttpRequestHandler;

public class BookServerManager {
	/**
	 * The trailing wildcard matches any request path that begins with /active_textbooks/.
	 */
	private static final String REQUEST_PATTERN = "/active_textbooks/*";
	
	private static final BookServerManager sInstance;
	
	static {
		try {
			sInstance = new BookServerManager();
		} catch(Exception ex) {
			ex.printStackTrace();
			// Wrapping the failure makes class loading fail, so getInstance() never returns a null
			// instance.
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	private BookRequestHttpServer mServer = null; 
	private BookServerManager() {
		mServer = new BookRequestHttpServer(null, null);
	}
	
	public static BookServerManager getInstance(){
		return sInstance;
	}
	/**
	 * A null handler is ignored; a repeat call replaces the handler for the same pattern, and
	 * start() does nothing if the server is already running.
	 */
	public void startServer(HttpRequestHandler handler) {
		if(handler == null){
			return;
		}
		
		try {
			mServer.register(REQUEST_PATTERN, handler);
			mServer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unregistering first means a request arriving before the socket closes finds no handler for
	 * the pattern.
	 */
	public void stopServer() {
		try {
			mServer.unregister(REQUEST_PATTERN);
			mServer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isWorking() {
		return mServer.isWorking();
	}
	public void addHandlerWorkListener(WebHandlerFinishWorkingListener listener) {
		mServer.addWorkingStopListener(listener);
	}
}
