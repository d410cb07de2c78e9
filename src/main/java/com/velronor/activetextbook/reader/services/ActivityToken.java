/*
 * Carries the settings of one reader activity (server, user, book, activity type, four encryption
 * flags and user info) and converts them to and from an Android Bundle, so they can travel between
 * components. toBundle writes each field under the same key the Bundle constructor reads, so a
 * round trip restores every field.
 */
package com.velronor.activetextbook.reader.services;

import android.os.Bundle;

import com.velronor.activetextbook.reader.model.library.ActivityType;

public class ActivityToken {
	public String serverUrl;
	public String userId;
	public String bookId;
	public ActivityType activityType;
	
	public boolean isMeidaJsonEncrypted;
	public boolean isBookEncrypted;
	public boolean isAVFileEncrypted;
	public boolean isTempFileEncrypted;
	public String userInfo;
	
	public static final String URL_KEY = "ur";
	public static final String USER_ID_KEY = "userId";
	public static final String BOOK_ID_KEY = "bookId";
	public static final String ACTIVITY_TYPE_KEY = "activityType";
	public static final String ENCRYPT_MEDIA_JASON_KEY = "encryptMediaJson";
	public static final String ENCRYPT_BOOK_KEY = "encryptBook";
	public static final String ENCRYPT_AV_FILE_KEY = "encryptAVFile";
	public static final String ENCRYPT_TEMP_FILE_KEY = "encryptTempFile";
	public static final String USER_INFO_KEY = "userInfo";
	
	public ActivityToken() {}
	
	public ActivityToken(Bundle in) {
		serverUrl = in.getString(URL_KEY);
		userId = in.getString(USER_ID_KEY);
		bookId = in.getString(BOOK_ID_KEY);
		// ActivityType.valueOf throws if the type key is absent, since the name is then null, or
		// if it holds a name that is not an enum constant.
		activityType = ActivityType.valueOf(in.getString(ACTIVITY_TYPE_KEY));
		// Bundle.getBoolean yields false for a missing key, so an absent flag reads as not
		// encrypted.
		isMeidaJsonEncrypted = in.getBoolean(ENCRYPT_MEDIA_JASON_KEY);
		isBookEncrypted = in.getBoolean(ENCRYPT_BOOK_KEY);
		isAVFileEncrypted = in.getBoolean(ENCRYPT_AV_FILE_KEY);
		isTempFileEncrypted = in.getBoolean(ENCRYPT_TEMP_FILE_KEY);
		userInfo = in.getString(USER_INFO_KEY);
	}
	
	public Bundle toBundle() {
		Bundle out = new Bundle();
		out.putString(URL_KEY, serverUrl);
		out.putString(USER_ID_KEY, userId);
		out.putString(BOOK_ID_KEY, bookId);
		// activityType must be set before calling, because name() on null throws.
		out.putString(ACTIVITY_TYPE_KEY, activityType.name());
		out.putBoolean(ENCRYPT_MEDIA_JASON_KEY, isMeidaJsonEncrypted);
		out.putBoolean(ENCRYPT_BOOK_KEY, isBookEncrypted);
		out.putBoolean(ENCRYPT_AV_FILE_KEY, isAVFileEncrypted);
		out.putBoolean(ENCRYPT_TEMP_FILE_KEY, isTempFileEncrypted);
		out.putString(USER_INFO_KEY, userInfo);
		
		return out;
	}
}
