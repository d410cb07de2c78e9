/*
 * Root of the data models, giving each one a string id that starts null.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public abstract class BaseData {
    public String id = null;
}
