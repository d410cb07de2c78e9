/*
 * A page bookmark with notes and a color; its constructor marks it deletable but not editable.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public class BookmarkData extends PageResData {
    public String notes = null;
    public String color = null;
    public boolean onPage = false;

    public BookmarkData() {
        deleteable = true;
        editable = false;
    }
}
