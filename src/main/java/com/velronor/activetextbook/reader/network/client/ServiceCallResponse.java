/*
 * Collects the outcome of one service call for a user and request type: success flag, payload,
 * exception, HTTP response code and redirect target, all set by the caller after the call. Success
 * starts false, and recording an exception sets it back to false. The response code stays -1 until
 * it is set.
 */
package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.user.User;

public class ServiceCallResponse
{

    private boolean mIsSuccess = false;
    private Object mData = null;
    private ServiceCallException mServiceException = null;
    private int mResponseCode = -1;
    private String mRedirectTo = null;
    private final User mUser;
    private final ServiceRequestType mType;

    public ServiceCallResponse(User user, ServiceRequestType type)
    {
        mUser = user;
        mType = type;
    }

    public void setData(Object data)
    {
        mData = data;

    }

    public Object getData()
    {
        return mData;
    }

    public void setIsSuccess(boolean isSuccess)
    {
        mIsSuccess = isSuccess;
    }

    public boolean isSuccess()
    {
        return mIsSuccess;
    }

    public void setServiceError(ServiceCallException exception)
    {
        mIsSuccess = false;
        mServiceException = exception;
    }

    public ServiceCallException getSeriveError()
    {
        return mServiceException;
    }

    public ReaderManager.ServiceErrorCode getErrorCode()
    {
        // With no exception recorded this reports OK, even if success was never set.
        return mServiceException != null ?
        		mServiceException.getServiceCode() : ReaderManager.ServiceErrorCode.OK;
    }

    public String getErrorString()
    {
        return mServiceException != null ? mServiceException.getErrorMessage() : null;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    public void setResponseCode(int resCode)
    {
        mResponseCode = resCode;
    }

    public User getUser()
    {
        return mUser;
    }

    public ServiceRequestType getType()
    {
        return mType;
    }

    public String getRedirectTo()
    {
        return mRedirectTo;
    }

    public void setRedirectTo(String redirectTo)
    {
    	mRedirectTo = redirectTo;
    }

    public boolean isRedirect()
    {
        // Integer division keeps the hundreds digit: 302 / 100 = 3 gives true, while 404 gives 4
        // and the unset -1 gives 0, so both give false.
        return mResponseCode / 100 == 3;
    }
}
