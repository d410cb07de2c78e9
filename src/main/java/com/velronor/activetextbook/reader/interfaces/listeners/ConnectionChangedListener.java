package com.velronor.activetextbook.reader.interfaces.listeners;

public interface ConnectionChangedListener{
	
	/**
	 * Event that will be called when the Reader View knows that our connection status has changed
	 */
	public void onLostConnection();
	
	/**
	 * Counterpart of onLostConnection, called when the connection becomes available again.
	 */
	public void onConnected();
	
}
