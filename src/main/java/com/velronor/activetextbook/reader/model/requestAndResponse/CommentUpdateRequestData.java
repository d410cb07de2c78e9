/*
 * Request body for updating an existing comment, carrying its id, content, publisher flag and
 * creation time.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public class CommentUpdateRequestData {
    public String content = null;
    public boolean is_publisher = false;
    public String created_at = null;
    public String id = null;
}
