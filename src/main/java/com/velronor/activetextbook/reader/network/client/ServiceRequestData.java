/*
 * Pairs the requesting user with an untyped payload for one service request.
 */
package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.user.User;

public class ServiceRequestData
{
	public final User mUser;
	public final Object mData;

	public ServiceRequestData(User user, Object data)
	{
		mUser = user;
		mData = data;
	}
}
