/*
 * Contract for turning a service call's response or error stream into a result object.
 */
package com.velronor.activetextbook.reader.network.client;

import com.velronor.activetextbook.reader.user.User;

import java.io.IOException;
import java.io.InputStream;

public interface BaseServiceCallHandler {
    public ServiceCallResponse handleResponse(
            InputStream body,
            ServiceRequestType requestType,
            User user,
            Object requestObject) throws IOException, ServiceCallException;

    /**
     * Unlike handleResponse, this declares no checked exceptions.
     */
    public ErrorMessage handleError(
            InputStream errorBody,
            ServiceRequestType requestType,
            User user);
}
