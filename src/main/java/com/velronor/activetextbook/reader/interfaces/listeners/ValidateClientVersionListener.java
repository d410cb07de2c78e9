/*
 * Receives the outcome of a client version validation as one ValidateVersionResponse.
 */
package com.velronor.activetextbook.reader.interfaces.listeners;

import com.velronor.activetextbook.reader.network.client.response.ValidateVersionResponse;

public interface ValidateClientVersionListener{
	
	public void onValidateDone(ValidateVersionResponse validation);
	
}
