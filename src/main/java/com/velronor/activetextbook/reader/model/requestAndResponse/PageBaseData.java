/*
 * Base for data tied to a document page, with page defaulting to 1.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public abstract class PageBaseData extends EditableBase {
    public String document_id = null;
    public int page = 1;
}
