/*
 * Holds a user's account fields, including the storage space used and its limit, as public fields.
 */
package com.velronor.activetextbook.reader.model;

public class UserMetaData {
	public String id;
	public String full_name;
	public String created_at;
	public String updated_at;
	public String email;
	public String preferred_name = null;
	public String preferred_locale;
	public boolean accepted_eula;
	public long used_space;
	public long used_space_limit;
}
