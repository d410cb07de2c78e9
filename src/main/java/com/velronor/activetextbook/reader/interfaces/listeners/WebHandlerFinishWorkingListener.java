/*
 * A single no-argument callback raised once a handler's work has finished.
 */
package com.velronor.activetextbook.reader.interfaces.listeners;

public interface WebHandlerFinishWorkingListener{
	
	public void onHandlerFinishWorking();
	
}
