/*
 * Carries a single public message string, which is null by default.
 */
package com.velronor.activetextbook.reader.network.client;

public class ResponseMessage
{
	public String message;
}
