/*
 * Request body for adding a comment; CommentData.createFromRequest reads only its content.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public class CommentRequestData {
    public String content = null;
    public String comment_location = null;
    public String comment_location_id = null;
}
