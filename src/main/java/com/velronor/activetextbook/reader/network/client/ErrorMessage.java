/*
 * Holds one public error string, which stays null until a caller assigns it.
 */
package com.velronor.activetextbook.reader.network.client;

public class ErrorMessage
{
	public String error;
	public ErrorMessage()
	{
		error = null;
	}
}
