/*
 * Wraps a failed service call with the server URL, user id and request type it came from, plus an
 * error code, a cause text and a message. The short constructor takes all three from the base
 * exception: the code through createServiceCode, the cause from the exception's simple class name
 * and the message from its localized message. The getters for cause and message fall back to the
 * base exception's class name when their own value is null. The server response code starts at -1
 * and is set separately.
 */
package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.ReaderManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ServiceCallException extends Exception {
    private static final long serialVersionUID = 2887708725585192718L;
    private final Exception mBase;
    private final String mServerUrl;
    private final String mUserId;
    private final ServiceRequestType mType;
    private final ReaderManager.ServiceErrorCode mErrorCode;
    private final String mErrorCause;
    private final String mMessage;
    private int mServerResCode = -1;

    public ServiceCallException(String serverUrl, String userId, ServiceRequestType type,
            Exception base, ReaderManager.ServiceErrorCode code, String errCause, String errMsg) {
        mServerUrl = serverUrl;
        mUserId = userId;
        mType = type;
        mBase = base;
        mErrorCode = code;
        mErrorCause = errCause;
        this.mMessage = errMsg;
    }

    public ServiceCallException(String serverUrl, String userId, ServiceRequestType type,
            Exception base) {
        // base must not be null here, since its class and message are read before delegating.
        this(serverUrl, userId, type, base, createServiceCode(base), base.getClass()
                .getSimpleName(), base.getLocalizedMessage());
    }

    public String getUserId() {
        return mUserId;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public ServiceRequestType getServiceType() {
        return mType;
    }

    public Exception getBaseException() {
        return mBase;
    }

    public String getCauseString() {
        return mErrorCause != null ? mErrorCause : ((mBase != null) ? mBase.getClass()
                .getSimpleName() : null);
    }

    public ReaderManager.ServiceErrorCode getServiceCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mMessage != null ? mMessage : ((mBase != null) ? mBase.getClass()
                .getSimpleName() : null);
    }

    public static ReaderManager.ServiceErrorCode createServiceCode(Exception ex) {
        // A null exception, or one that matches no branch, maps to OTHERS.
        ReaderManager.ServiceErrorCode ret = ReaderManager.ServiceErrorCode.OTHERS;
        if (ex != null) {
            // The IOException subclasses are tested before the general IOException branch, which
            // would otherwise claim them all. For example, a ConnectException is a SocketException
            // and yields SERVER_ERROR, while an EOFException matches only IOException and yields
            // IO_ERROR.
            if (ex instanceof FileNotFoundException) {
                ret = ReaderManager.ServiceErrorCode.FILE_NOT_FOUND;
            } else if (ex instanceof MalformedURLException) {
                ret = ReaderManager.ServiceErrorCode.MAL_FORMED_URL;
            } else if (ex instanceof SocketTimeoutException) {
                ret = ReaderManager.ServiceErrorCode.SERVER_TIMEOUT;
            } else if (ex instanceof UnknownHostException) {
                ret = ReaderManager.ServiceErrorCode.UNKNOWN_HOST;
            } else if (ex instanceof SocketException) {
                ret = ReaderManager.ServiceErrorCode.SERVER_ERROR;
            } else if (ex instanceof IOException) {
                ret = ReaderManager.ServiceErrorCode.IO_ERROR;
            }
        }
        return ret;
    }

    public int getServerResCode() {
        return mServerResCode;
    }

    public void setServerResCode(int serverResCode) {
        mServerResCode = serverResCode;
    }
}
