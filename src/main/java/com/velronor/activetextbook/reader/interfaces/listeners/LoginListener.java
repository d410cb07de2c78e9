package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.user.User;

/**
 * Login outcome callbacks for a user.
 */
public interface LoginListener{
	
	/**
	 * Receives the message the server sent with the login.
	 */
	public void onLoginSuccess(User user, String loginMessage);
	
	/**
	 * Execute when login fail or logout
	 */
	public void onLoggedOut(User user, ReaderManager.ServiceErrorCode serviceErrorCode, String serviceMessage);
}
