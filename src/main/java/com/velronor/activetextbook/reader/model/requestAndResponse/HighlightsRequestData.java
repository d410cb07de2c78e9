/*
 * Request body for creating a highlight, read field by field by the HighlightsData constructor;
 * page defaults to 1.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

import com.velronor.activetextbook.reader.model.BookElementRect;

import java.util.List;

public class HighlightsRequestData {
    public String cfi = null;
    public String text = null;
    public int page = 1;
    public List<BookElementRect> rectangles = null;
    public String color = null;
}
