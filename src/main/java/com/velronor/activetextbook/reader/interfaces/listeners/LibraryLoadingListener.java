package com.velronor.activetextbook.reader.interfaces.listeners;

/**
 * Called once the library has loaded; the flag tells whether the data came from the server.
 */
public interface LibraryLoadingListener{
	/**
	 * Event that will be called when the library was loaded
	 * 
	 * @param isLoadedFromServer
	 *            : whether the library was loaded from the server
	 */
	public void onLibraryLoaded(boolean isLoadedFromServer);
}
