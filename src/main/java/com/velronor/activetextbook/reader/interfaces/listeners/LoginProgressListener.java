package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.user.User;

/**
 * A listener for monitoring the progress and status of a user logging in.
 * 
 */
public interface LoginProgressListener{
	
	/**
	 * Execute when the initial status check has finished.
	 * 
	 * @param user
	 *            the User whose status was checked
	 * @param status
	 *            the int representing the status returned from the service
	 * @param serviceErrorCode
	 *            the {@link ReaderManager.ServiceErrorCode} enum representing a service error code
	 * @param serviceMessage
	 *            the String representing a service error message
	 */
	public void onStatusChecked(User user, int status, ReaderManager.ServiceErrorCode serviceErrorCode, String serviceMessage);
	
	/**
	 * Executes when the eula has been accepted
	 * 
	 * @param user
	 *            the User who accepted the eula
	 * @param serviceErrorCode
	 *            the {@link ReaderManager.ServiceErrorCode} enum representing a service error code
	 * @param serviceMessage
	 *            the String representing a service error message
	 */
	public void onAcceptEula(User user, ReaderManager.ServiceErrorCode serviceErrorCode, String serviceMessage);
	
	/**
	 * Execute when attempting to login and have received the response.
	 * 
	 * @param user
	 *            the User who attempted to login
	 * @param serviceErrorCode
	 *            the {@link ReaderManager.ServiceErrorCode} enum representing a service error code
	 * @param serviceMessage
	 *            the String representing a service error message
	 */
	public void onSendLoginDone(User user, ReaderManager.ServiceErrorCode serviceErrorCode, String serviceMessage);
	
	/**
	 * Facebook counterpart of onSendLoginDone. It carries the same error code and message, which
	 * tell success apart from failure.
	 */
	public void onFaceBookLoginDone(User user, ReaderManager.ServiceErrorCode serviceErrorCode, String serviceMessage);
	
}
