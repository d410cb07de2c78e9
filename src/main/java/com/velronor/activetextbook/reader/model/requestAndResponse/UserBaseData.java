/*
 * Base for records written by a user, adding the author name and created and updated time strings.
 */
package com.velronor.activetextbook.reader.model.requestAndResponse;

public abstract class UserBaseData extends EditableBase {
    public String created_at = null;
    public String updated_at = null;
    public String user = null;
}
