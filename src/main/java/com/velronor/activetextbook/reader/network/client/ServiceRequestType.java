/*
 * Maps each request type to a server path and an HTTP method in a static table filled once when
 * the enum is loaded, and gives a few types their own content type. Both getRequestPath overloads
 * and getRequestMethod read that table. Every constant has an entry, so a null result comes only
 * from passing a null type to the static lookup. Paths containing %s are templates whose
 * placeholders callers fill with format arguments before sending.
 */
package com.velronor.activetextbook.reader.network.client;

import android.util.Pair;

import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.user.User;

import java.util.HashMap;
import java.util.Map;

public enum ServiceRequestType {
	LOG_IN, LOG_IN_FACEBOOK, LOG_OUT, CHECK_STATUS, ACCEPT_EULA, BOOK_LIST, 
	OWN_BOOK_LIST, BOOK_AVAILABLE, BOOK_NOT_EXPIRED, BOOK_MEDIA_ITEMS, ADD_FREE_BOOK, 
	OFFLINE_SYNC, DWONLOAD, VALIDATE_VERSION, SIGNUP, STORE_SIGNUP, READ_EVENT;

	private static final String sFormContentType = "application/x-www-form-urlencoded";
	private static final String sJsonContentType = "application/json";
	private static final String sUtf8CharSet = "charset=utf-8";
	/**
	 * Written only by the static block below and read afterwards, so each constant's path and
	 * method stay fixed for the life of the process.
	 */
	private static final Map<ServiceRequestType, Pair<String, NetworkConstants.RequestMethod>> sRequestMap = new HashMap<ServiceRequestType, Pair<String, NetworkConstants.RequestMethod>>();
	
	static {
		sRequestMap.put(LOG_IN, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/user/login?", NetworkConstants.RequestMethod.POST));
		sRequestMap.put(LOG_IN_FACEBOOK, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/user/facebook_login?", NetworkConstants.RequestMethod.POST));
		sRequestMap.put(LOG_OUT, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/user/logout?", NetworkConstants.RequestMethod.POST));
		sRequestMap.put(CHECK_STATUS, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/user/current/status", NetworkConstants.RequestMethod.GET));
		sRequestMap.put(ACCEPT_EULA, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/user/current/accept_eula", NetworkConstants.RequestMethod.POST));
		// BOOK_AVAILABLE, BOOK_NOT_EXPIRED, BOOK_LIST and OWN_BOOK_LIST share one path and method,
		// so the table alone does not tell these requests apart.
		sRequestMap.put(BOOK_AVAILABLE, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/active_textbooks", NetworkConstants.RequestMethod.GET));
		sRequestMap.put(BOOK_NOT_EXPIRED, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/active_textbooks", NetworkConstants.RequestMethod.GET));
		sRequestMap.put(BOOK_LIST, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/active_textbooks", NetworkConstants.RequestMethod.GET));
		sRequestMap.put(OWN_BOOK_LIST, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/active_textbooks", NetworkConstants.RequestMethod.GET));
		// The media file name is concatenated in when the enum class is initialised, so it is read
		// from User only once per process.
		sRequestMap.put(BOOK_MEDIA_ITEMS, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/active_textbooks/%s/" + User.getMediaJsonFileName(), NetworkConstants.RequestMethod.GET));
		sRequestMap.put(ADD_FREE_BOOK, new Pair<String, NetworkConstants.RequestMethod>(
				"/add_free_book_to_bookshelf?book_id=%s&user_email=%s&auth_token=%s", NetworkConstants.RequestMethod.GET));
		sRequestMap.put(OFFLINE_SYNC, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/active_textbooks/%s/offline_sync", NetworkConstants.RequestMethod.POST));
		// The empty path is kept because SimpleBookDownloader signs each full download URL with
		// its own path instead of this one.
		sRequestMap.put(DWONLOAD, new Pair<String, NetworkConstants.RequestMethod>(
				"", NetworkConstants.RequestMethod.GET));
		sRequestMap.put(VALIDATE_VERSION, new Pair<String, NetworkConstants.RequestMethod>(
				"/api/validate_client_version?identifier=%s&version=%s", NetworkConstants.RequestMethod.GET));
		sRequestMap.put(SIGNUP, new Pair<String, NetworkConstants.RequestMethod>(
				"/signup?", NetworkConstants.RequestMethod.POST));
		// read_event
		sRequestMap.put(READ_EVENT, new Pair<String, NetworkConstants.RequestMethod>(
				"/active_textbooks/%s/record_read_event", NetworkConstants.RequestMethod.POST));
		// store create user
		sRequestMap.put(STORE_SIGNUP, new Pair<String, NetworkConstants.RequestMethod>(
				"/mobile_create_user?", NetworkConstants.RequestMethod.POST));
	}
	
	/**
	 * A HashMap lookup, so a null type finds no pair and yields null rather than throwing.
	 */
	public static String getRequestPath(ServiceRequestType type) {
		Pair<String, NetworkConstants.RequestMethod> pair = sRequestMap.get(type);
		return pair != null ? pair.first : null;
	}
	
	/**
	 * Only OFFLINE_SYNC and STORE_SIGNUP get JSON with UTF-8, and READ_EVENT gets the form type;
	 * every other type falls through to an empty string.
	 */
	public String getContentType() {
		switch (this) {
			case  OFFLINE_SYNC:
			case STORE_SIGNUP:
				return sJsonContentType + "; " + sUtf8CharSet; // content type example: application/json; charset=utf-8 
			case READ_EVENT:
				return sFormContentType;
		}
		return "";
	}
	
	public String getRequestPath() {
		return getRequestPath(this);
	}
	
	/**
	 * Reads the second half of the pair; every constant is mapped, so this is never null for an
	 * enum value.
	 */
	public NetworkConstants.RequestMethod getRequestMethod() {
		Pair<String, NetworkConstants.RequestMethod> pair = sRequestMap.get(this);
		return pair != null ? pair.second : null;
	}
}
