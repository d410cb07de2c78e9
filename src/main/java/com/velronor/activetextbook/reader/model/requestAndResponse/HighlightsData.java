/*
 * A stored highlight built from a HighlightsRequestData, with the request's cfi, color, text, page
 * and rectangles copied over.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

import com.velronor.activetextbook.reader.model.BookElementRect;
import com.velronor.activetextbook.reader.user.AtbUserManager;

import java.util.List;

public class HighlightsData extends PageBaseData {
    public String color = null;
    public String cfi = null;
    public String text = null;
    public String user_id = null;
    public List<BookElementRect> rectangles=null;

    /**
     * The caller supplies the document id and the highlight's own id, and the user id comes from
     * the current user in AtbUserManager. The highlight is marked editable and deletable.
     */
    public HighlightsData(String doc_id, String per_id, HighlightsRequestData req) {
        cfi = req.cfi;
        color = req.color;
        text = req.text;
        editable = true;
        deleteable = true;
        user_id = AtbUserManager.getInstance().getCurrentUser().getUserId();
        id = per_id;
        document_id = doc_id;
        rectangles=req.rectangles;
        page=req.page;
    }
}
