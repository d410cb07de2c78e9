package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.user.User;

/**
 * The listener interface for receiving registration events.
 * 
 */
public interface RegistrationListener{
	
	/**
	 * Execute when a registration succeeded.
	 * 
	 * @param user
	 *            the new {@link User} object that was registered.
	 * @param token
	 *            the new token that the User will now hold.
	 */
	public void onRegistrationDone(User user, String token);
	
	/**
	 * Execute when a registration failed.
	 * 
	 * @param message
	 *            the failure message to be presented to the user who attempted to register.
	 */
	public void onRegistrationFailed(String message);
	
}
