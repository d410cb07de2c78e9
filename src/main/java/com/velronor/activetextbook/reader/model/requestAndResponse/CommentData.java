/*
 * A comment with its author name and timestamps, marked editable and deletable, with a factory
 * that builds one from a CommentRequestData.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

import com.velronor.activetextbook.reader.resource.util.DefaultDateFormatUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;

import java.util.Date;

public class CommentData extends UserBaseData {
    public String content = null;
    public boolean is_publisher = true;

    public CommentData() {
        deleteable = true;
        editable = true;
    }

    /**
     * The id is the caller's uuid, and one formatted timestamp fills both created_at and
     * updated_at. The author is the current user's full name, and the request's comment_location
     * fields are not read.
     */
    public static CommentData createFromRequest(CommentRequestData req,String uuid) {
        CommentData new_one = new CommentData();
        String timestring = DefaultDateFormatUtil.format(new Date());
        new_one.id = uuid;
        new_one.content = req.content;
        new_one.created_at = timestring;
        new_one.updated_at = timestring;
        new_one.deleteable = true;
        new_one.editable = true;
        new_one.is_publisher = true;
        new_one.user = AtbUserManager.getInstance().getCurrentUserFullName();

        return new_one;
    }
}
