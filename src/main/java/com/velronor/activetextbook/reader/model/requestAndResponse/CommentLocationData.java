/*
 * Builds a comment anchor on a page, placed by cfi and a rectangle, together with its comments,
 * from a CommentLocationRequestData. The factory copies the request's geometry, page and
 * rectangles, then turns each CommentAttribute into a fully stamped CommentData.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

import com.velronor.activetextbook.reader.model.BookElementRect;
import com.velronor.activetextbook.reader.resource.util.DefaultDateFormatUtil;
import com.velronor.activetextbook.reader.user.AtbUserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CommentLocationData extends PageBaseData {
    public double x_coord = 0;
    public double y_coord = 0;
    public double width = 0;
    public double height = 0;
    public String cfi = null;
    public List<CommentData> comments = null;
    public List<BookElementRect> rectangles = null;

    /**
     * The uuid becomes the location id, while each comment gets its own random UUID; document_id
     * is left at its null default.
     */
    public static CommentLocationData createFromRequest(CommentLocationRequestData req, String uuid) {
        CommentLocationData new_comsion = new CommentLocationData();
        new_comsion.cfi = req.cfi;
        new_comsion.id = uuid;
        new_comsion.x_coord = req.x_coord;
        new_comsion.y_coord = req.y_coord;
        new_comsion.width = req.width;
        new_comsion.height = req.height;
        // comments is always a fresh list, so a request with null or empty comments_attributes
        // yields an empty list rather than null.
        new_comsion.comments = new ArrayList<CommentData>();
        new_comsion.deleteable = true;
        new_comsion.editable = true;
        new_comsion.page = req.page;
        // The rectangle list is assigned, not copied, so it is the same list object the request
        // holds.
        new_comsion.rectangles = req.rectangles;
        if (req.comments_attributes != null && !req.comments_attributes.isEmpty()) {
            // The timestamp is taken once, so every comment built from one request shares the same
            // created_at and updated_at. Two attributes give two comments with different ids but
            // equal times.
            String timestring = DefaultDateFormatUtil.format(new Date());
            for (CommentAttribute one : req.comments_attributes) {
                CommentData new_one = new CommentData();
                new_one.id = UUID.randomUUID().toString();
                new_one.content = one.content;
                new_one.created_at = timestring;
                new_one.deleteable = true;
                new_one.editable = true;
                new_one.is_publisher = true;
                new_one.updated_at = timestring;
                new_one.user = AtbUserManager.getInstance().getCurrentUserFullName();
                new_comsion.comments.add(new_one);
            }
        }

        return new_comsion;
    }
}
