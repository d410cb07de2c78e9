/*
 * Adds a public error string next to the inherited message field.
 */
package com.velronor.activetextbook.reader.network.client;

public class ResponseMessageWithError extends ResponseMessage
{
	public String error;
}
