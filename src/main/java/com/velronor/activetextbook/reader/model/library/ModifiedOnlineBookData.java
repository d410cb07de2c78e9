/*
 * Finds which fields of a book record differ between a locally held copy and a copy from the
 * server, keeping the server's values for each differing field. compareOnlineBook is the entry
 * point: it returns null unless both records are non-null and have the same id, and otherwise
 * returns a new instance whose map holds one entry per field that changed. Callers then use
 * isModified, or read the public map directly, to decide what to update. The map is public and
 * mutable, so anyone holding the result can change it.
 */
package com.velronor.activetextbook.reader.model.library;

import com.velronor.activetextbook.reader.resource.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class ModifiedOnlineBookData {

	/**
	 * Maps each changed field to the server's value, so the value type depends on the key: String,
	 * Integer, Long or Boolean after autoboxing, the metadata Map, or a MediaItemUrl; a repeated
	 * put for one key keeps a single entry holding the last value.
	 */
	public Map<OnlineBookValueKey, Object> mChangedValues;

	public ModifiedOnlineBookData() {
		mChangedValues = new HashMap<OnlineBookValueKey, Object>();
	}

	/**
	 * An instance built by the constructor reports false until something is put into the map.
	 */
	public boolean isModified() {
		if (mChangedValues.isEmpty())
			return false;
		else
			return true;
	}

	// Keep in mind that another possible way to compare additional attributes,
	// such as
	// media items and tags, is to add get functions to those framework data
	// classes and then
	// call those get function here. If we have the decription data class for
	// those attributes,
	// it will be much easier and less chances for errors. i.e. no need to
	// compare attribute
	// string rather use get function to get attribute values.
	public static ModifiedOnlineBookData compareOnlineBook(
			OnlineBookData original_book, OnlineBookData back_from_server) {
		// Stays null when either record is null or the ids differ, so callers must tell null
		// (records not comparable) apart from an instance with an empty map (same book, nothing
		// changed).
		ModifiedOnlineBookData modifiedData = null;
		if (original_book != null && back_from_server != null) {
			// Null-safe id check where two null ids count as the same book, e.g. "42" and "42"
			// proceed, "42" and null return null.
			if (original_book.id == null ? back_from_server.id == null
					: original_book.id.equals(back_from_server.id)) {
				modifiedData = new ModifiedOnlineBookData();
				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.name, back_from_server.name)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.NAME, back_from_server.name);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.document_type,
						back_from_server.document_type)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.DOC_TYPE,
							back_from_server.document_type);
				}

				// Primitive int compared by value and boxed to Integer when stored, e.g. 120
				// locally and 124 from the server stores PAGES -> 124.
				if (original_book.pages != back_from_server.pages) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.PAGES, back_from_server.pages);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.publisher_name,
						back_from_server.publisher_name)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.PUBLISHER_NAME,
							back_from_server.publisher_name);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.date_created,
						back_from_server.date_created)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.DATE_CREATED,
							back_from_server.date_created);
				}

				// Long values are compared by value and stored boxed as Long.
				if (original_book.backing_file_size != back_from_server.backing_file_size) {
					modifiedData.mChangedValues.put(
							OnlineBookValueKey.BACKING_FILE_SIZE,
							back_from_server.backing_file_size);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.textbook_url,
						back_from_server.textbook_url)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.TEXTBOOK_URL,
							back_from_server.textbook_url);
				}

				if (!StringUtil
						.isEqualIgnoreWhiteSpaceAndCase(
								original_book.textbook_preview_url,
								back_from_server.textbook_preview_url)) {
					modifiedData.mChangedValues.put(
							OnlineBookValueKey.TEXTBOOK_PREVIEW_URL,
							back_from_server.textbook_preview_url);
				}

				if (original_book.view_count != back_from_server.view_count) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.VIEW_COUNT,
							back_from_server.view_count);
				}

				// Boolean flags are compared by value and stored boxed, so a change from false to
				// true stores Boolean.TRUE.
				if (original_book.current_user_can_access != back_from_server.current_user_can_access) {
					modifiedData.mChangedValues
							.put(
									OnlineBookValueKey.CURRENT_USER_CAN_ACCESS,
									back_from_server.current_user_can_access);
				}

				if (original_book.current_user_can_preview != back_from_server.current_user_can_preview) {
					modifiedData.mChangedValues
							.put(
									OnlineBookValueKey.CURRENT_USER_CAN_PREVIEW,
									back_from_server.current_user_can_preview);
				}

				if (original_book.is_processed != back_from_server.is_processed) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.IS_PROCESSED,
							back_from_server.is_processed);
				}

				// null value will be handled as well.
				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.cover_image_url,
						back_from_server.cover_image_url)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.COVER_IMAGE_URL,
							back_from_server.cover_image_url);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.doc_uid, back_from_server.doc_uid)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.DOC_UID,
							back_from_server.doc_uid);
				}

				if (original_book.full_offline_download_estimated_size != back_from_server.full_offline_download_estimated_size) {
					modifiedData.mChangedValues
							.put(
									OnlineBookValueKey.FULL_OFFLINE_DOWNLOAD_SIZE,
									back_from_server.full_offline_download_estimated_size);
				}

				if (original_book.full_offline_download_preview_estimated_size != back_from_server.full_offline_download_preview_estimated_size) {
					modifiedData.mChangedValues
							.put(
									OnlineBookValueKey.FULL_OFFLINE_DONWLOAD_PREVIEW_SIZE,
									back_from_server.full_offline_download_preview_estimated_size);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.offline_download_url,
						back_from_server.offline_download_url)) {
					modifiedData.mChangedValues.put(
							OnlineBookValueKey.OFFLINE_DOWNLOAD_URL,
							back_from_server.offline_download_url);
				}

				// Delegates to the local record, which treats null and empty metadata maps as
				// equal; the server's map object itself is stored, not a copy made here.
				if (!original_book
						.isOriginalBookMetadataEqual(back_from_server.original_book_metadata)) {
					modifiedData.mChangedValues.put(
							OnlineBookValueKey.ORIGNINAL_BOOK_METADATE,
							back_from_server.original_book_metadata);
				}

				if (original_book.is_purchased != back_from_server.is_purchased) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.IS_PURCHASED,
							back_from_server.is_purchased);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.expires_at, back_from_server.expires_at)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.EXPIRES_AT,
							back_from_server.expires_at);
				}

				if (original_book.is_expired != back_from_server.is_expired) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.IS_EXPIRED,
							back_from_server.is_expired);
				}

				if (original_book.is_available_for_purchase != back_from_server.is_available_for_purchase) {
					modifiedData.mChangedValues
							.put(
									OnlineBookValueKey.IS_AVAILABLE_FOR_PURCHASE,
									back_from_server.is_available_for_purchase);
				}

				// isMediaItemsUrlsEqual returns false when the server's MediaItemUrl is null, so a
				// null server value is always recorded as a change.
				if (!original_book
						.isMediaItemsUrlsEqual(back_from_server.media_items_json_urls)) {
					modifiedData.mChangedValues
							.put(
									OnlineBookValueKey.MEDIA_ITMES_JSON_URLS,
									back_from_server.media_items_json_urls);
				}

				if (original_book.is_private != back_from_server.is_private) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.IS_PRIVATE,
							back_from_server.is_private);
				}

				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.itunes_id, back_from_server.itunes_id)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.ITUNES_ID,
							back_from_server.itunes_id);
				}

				if (original_book.is_private != back_from_server.is_private) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.IS_PRIVATE,
							back_from_server.is_private);
				}

				// Compared the same way as the server fields, so any difference in these locally
				// held flags between the two records is also reported.
				if (original_book.mIsPublicBook != back_from_server.mIsPublicBook) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.IS_PUBLIC_BOOK,
							back_from_server.mIsPublicBook);
				}

				if (original_book.mIsOwnedBook != back_from_server.mIsOwnedBook) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.IS_OWNED_BOOK,
							back_from_server.mIsOwnedBook);
				}

				// mAuthorName is filled lazily by retrieveAuthorName, so this comparison depends
				// on whether each record has had that method called; one side may hold null while
				// the other holds a derived name.
				if (!StringUtil.isEqualIgnoreWhiteSpaceAndCase(
						original_book.mAuthorName, back_from_server.mAuthorName)) {
					modifiedData.mChangedValues.put(OnlineBookValueKey.AUTHOR_NAME,
							back_from_server.mAuthorName);
				}
			}
		}
		// Either null or an instance whose map lists only the fields that differed.
		return modifiedData;
	}

	/**
	 * Keys for the change map, one per compared field; the constants are referenced exactly as
	 * spelled.
	 */
	public static enum OnlineBookValueKey {
		NAME, DOC_TYPE, PAGES, PUBLISHER_NAME, DATE_CREATED, BACKING_FILE_SIZE, TAGS, TEXTBOOK_URL, TEXTBOOK_PREVIEW_URL, VIEW_COUNT, CURRENT_USER_CAN_ACCESS, CURRENT_USER_CAN_PREVIEW, IS_PROCESSED, COVER_IMAGE_URL, DOC_UID, FULL_OFFLINE_DOWNLOAD_SIZE, FULL_OFFLINE_DONWLOAD_PREVIEW_SIZE, OFFLINE_DOWNLOAD_URL, ORIGNINAL_BOOK_METADATE, IS_PURCHASED, EXPIRES_AT, IS_EXPIRED, IS_AVAILABLE_FOR_PURCHASE, MEDIA_ITMES_JSON_URLS, IS_PRIVATE, ITUNES_ID, IS_PUBLIC_BOOK, IS_OWNED_BOOK, AUTHOR_NAME
	}
}
