/*
 * Adds editable and deleteable flags, both false until a subclass or caller sets them.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public abstract  class EditableBase extends BaseData {
    public boolean editable = false;
    public boolean deleteable = false;
}
