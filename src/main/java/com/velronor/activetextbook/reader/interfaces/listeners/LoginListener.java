package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.user.User;

/**
 * Login outcome callbacks for a user.
 */
public interface LoginListener{
	
	/**
	 * Receives the service URL the user logged in against.
	 */
	public void onLoginSuccess(User user, String serviceUrl);
	
	/**
	 * Execute when login fail or logout
	 */
	public void onLoggedOut(User user, ReaderManager.ServiceErrorCode serviceErrorCode, String serviceMessage);
}
