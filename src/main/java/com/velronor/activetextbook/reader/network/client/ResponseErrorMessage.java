/*
 * Carries a single public error string, which is null by default.
 */
package com.velronor.activetextbook.reader.network.client;

public class ResponseErrorMessage
{
	public String error;
}
