/*
 * Names the two download kinds and maps each one to and from its ordinal and a display string
 * looked up in the app's resources.
 */
package com.velronor.activetextbook.reader.model.library;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;

public enum ActivityType {
	PREVIEW_DOWNLOAD,
	FULL_DOWNLOAD;

	// Obtain the activity type for the specified ordinal, FULL_DOWNLOAD if none matches
	//
	public static ActivityType parse(int val) {
		// Starting from FULL_DOWNLOAD means any ordinal with no match, such as 5 or -1, gives
		// FULL_DOWNLOAD instead of failing.
		ActivityType st = FULL_DOWNLOAD;
		for (ActivityType type : values()) {
			if (type.ordinal() == val) {
				st = type;
				break;
			}
		}
		return st;
	}
	
	// add string representation for specified activity type
	//
	public static String toString(ActivityType type) {
		String value = null;
		switch (type) {
			case PREVIEW_DOWNLOAD:
				value = ReaderManager.getResString(R.string.activity_preview_download_type);
				break;
			case FULL_DOWNLOAD:
				value = ReaderManager.getResString(R.string.activity_download_type);
				break;
		}
		
		return value;
	}
	
	@Override
	public String toString() {
		String str = toString(this);
		
		// If no resource string came back, the constant name is used instead.
		if (str == null) {
			return super.toString();
		}
		else {
			return str;
		}
	}	
}
