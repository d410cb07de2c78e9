/*
 * The content of a single comment as sent in a request; CommentLocationData.createFromRequest
 * turns each one into a CommentData.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public class CommentAttribute {
    public String content = null;
}
