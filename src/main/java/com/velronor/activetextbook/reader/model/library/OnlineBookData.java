/*
 * Holds one library book's data in public fields, plus the locally kept flags mIsPublicBook,
 * mIsOwnedBook and a cached author name. Its helpers let ModifiedOnlineBookData compare metadata
 * maps and media item URLs, turn tags and metadata into JSON strings through GsonUtil and read
 * them back, and derive the author name and price from the metadata map. The metadata keys are
 * localized resource strings, so lookups match only when the map was built with the same
 * resources.
 */
package com.velronor.activetextbook.reader.model.library;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.model.AtbTag;
import com.velronor.activetextbook.reader.model.MediaItemUrl;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;
import com.velronor.activetextbook.reader.resource.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnlineBookData {
	
	public static final String sPreview_url_suffix = "?mode=preview";
	
	/**
	 * These static keys are read through ReaderManager when the class is initialized, so
	 * ReaderManager must be able to return resource strings before this class is first used.
	 */
	public static final String metaTitle = ReaderManager.getResString(R.string.meta_tile);
	public static final String metaAuthors = ReaderManager.getResString(R.string.meta_authors);
	public static final String metaAnnotation = ReaderManager.getResString(R.string.meta_annotation);
	public static final String metaPages = ReaderManager.getResString(R.string.meta_pages);
	public static final String metaISBN = ReaderManager.getResString(R.string.meta_isbn);
	public static final String metaPrice = ReaderManager.getResString(R.string.meta_price);
	public static final String metaYear = ReaderManager.getResString(R.string.meta_year);
	public static final String metaGrade = ReaderManager.getResString(R.string.meta_grade);
	public static final String metaPublisher = ReaderManager.getResString(R.string.meta_publisher);
	public static final String metaType = ReaderManager.getResString(R.string.meta_type);
	
	public String id;
	
	public String name;
	public String document_type;
	
	public int pages;
	public String publisher_name;
	public String date_created;
	public long backing_file_size;
	public List <AtbTag> tags = null;
	
	public String textbook_url;
	public String textbook_preview_url;
	public int view_count;
	public boolean current_user_can_access;
	public boolean current_user_can_preview;
	public boolean is_processed;
	public String cover_image_url;
	public String doc_uid = null;
	public long full_offline_download_estimated_size;
	public long full_offline_download_preview_estimated_size;
	public String offline_download_url;
	public Map<String, String> original_book_metadata = null;
	public boolean is_purchased;
	public String expires_at;
	public boolean is_expired;
	public boolean is_available_for_purchase;
	/**
	 * Starts as an empty MediaItemUrl, which lets isMediaItemsUrlsEqual read its fields without
	 * checking this side for null.
	 */
	public MediaItemUrl media_items_json_urls = new MediaItemUrl();
	
	public boolean is_private;
	public String itunes_id;
	public boolean mIsPublicBook;
	public boolean mIsOwnedBook;
	
	public String mAuthorName = null;
	
	public OnlineBookData() {		
	}
	
	/**
	 * Null and empty maps count as equal; otherwise sizes must match and each own key must exist
	 * in the other with an equal value by StringUtil.compareString. Equal sizes plus every own key
	 * being present means the key sets are identical, so checking one direction is enough.
	 * Example: {} vs null is equal, while {"k":"a"} vs {"j":"a"} fails on the missing key.
	 */
	public boolean isOriginalBookMetadataEqual(Map<String, String> other) {
		boolean isEqual = true;
		if (this.original_book_metadata != null || other != null) {
			if (this.original_book_metadata == null) {
				if (!other.isEmpty())
					isEqual = false;				
			} else {
				if (other == null) {
					if (!this.original_book_metadata.isEmpty())
						isEqual = false;	
				}
				else {
					if (!(this.original_book_metadata.size() == other.size())) {
						isEqual = false;
					} else {
						Set<String> selfKeys = this.original_book_metadata.keySet();
						Set<String> otherKeys = other.keySet();
						for (String one : selfKeys) {
							if (!otherKeys.contains(one)) {
								isEqual = false;
								break;
							} else {
								String selfStr = this.original_book_metadata.get(one);
								String otherStr = other.get(one);
								if (StringUtil.compareString(selfStr, otherStr) != 0) {
									isEqual = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		return isEqual;
	}
	
	/**
	 * Returns false when other is null; otherwise both the normal and preview URLs must match.
	 */
	public boolean isMediaItemsUrlsEqual(MediaItemUrl other) {
		boolean isEqual = false;
		if (other != null) {
			isEqual = (
					StringUtil.isEqualIgnoreWhiteSpaceAndCase(this.media_items_json_urls.normal, other.normal))
					&& (StringUtil.isEqualIgnoreWhiteSpaceAndCase(this.media_items_json_urls.preview, other.preview));
		}		
		return isEqual;
	}
	
	/***
	 *  The order of getting the author name is:
	 * 1. the already set author name
	 * 2. original metadata "author"
	 * 3. backend field "publisher"
	 * 
	 */
	public String retrieveAuthorName() {
		// The first computed name is cached in mAuthorName, so later metadata changes do not
		// affect it; if the chosen value is null, nothing is cached and the next call computes it
		// again.
		if (mAuthorName != null)
			return mAuthorName;
			
		if (original_book_metadata != null 
				&& original_book_metadata.containsKey(metaAuthors)) {
			mAuthorName = original_book_metadata.get(metaAuthors);
		} else {
			mAuthorName = this.publisher_name;
		}
		return mAuthorName;
	}
	
	/**
	 * Returns only the cached value, which is null until retrieveAuthorName runs or the field is
	 * assigned.
	 */
	public String getAuthorName() {
		return mAuthorName;
	}

	/**
	 * Null and empty tag lists both give null.
	 */
	public String getTagsJsonString() {
		String tagsStr = null;
		if (tags != null && !tags.isEmpty())
			tagsStr = GsonUtil.getJsonStringFromObject(tags);
		return tagsStr;
	}
	
	/**
	 * Null or empty input gives an empty list, so an empty list saved as null comes back as an
	 * empty list, not null.
	 */
	public void loadTagsFromJsonString(String tagStr) throws IOException {
		if (tagStr == null || tagStr.isEmpty()) {
			tags = new ArrayList<AtbTag>();
		} else {
			tags = GsonUtil.readJsonToList(tagStr, AtbTag.class);
		}
	}
	
	public String getOriginalBookMetaDataString() {
		String orgBkMetaStr = null;
		if (original_book_metadata != null && !original_book_metadata.isEmpty())
			orgBkMetaStr = GsonUtil.getJsonStringFromObject(original_book_metadata);
		return orgBkMetaStr;
	}
	
	/**
	 * Unlike tags, null or empty input leaves the map null; comparisons treat this the same as an
	 * empty map.
	 */
	public void loadOriginalBookMetaDataString(String orgBkMetaStr) {
		if (orgBkMetaStr == null || orgBkMetaStr.isEmpty()) {
			original_book_metadata = null;
		} else {
			original_book_metadata = GsonUtil.readJsonToMap(orgBkMetaStr);
		}
	}
	
	/**
	 * Returns null, not an empty map, for a null or empty list; when ids repeat, the later book
	 * replaces the earlier one.
	 */
	public static Map<String, OnlineBookData> convertListToMap(List<OnlineBookData> list) {
		Map<String, OnlineBookData> map = null;
		if (list != null && !list.isEmpty()) {
			map = new HashMap<String, OnlineBookData>();
			for (OnlineBookData one : list) {
				map.put(one.id, one);
			}
		}
		return map;
	}
	
	/**
	 * Falls back to "0" when the metadata is missing or empty, the price key is absent, or its
	 * value is null or empty; the price is returned as text without parsing.
	 */
	public String getPrice() {
		String price = "0";
		if (this.original_book_metadata != null && !this.original_book_metadata.isEmpty()) {
			if (original_book_metadata.containsKey(metaPrice)) {
				String tmpPrice = original_book_metadata.get(metaPrice);
				if (tmpPrice != null && !tmpPrice.isEmpty())
					price = tmpPrice;
			}
		}
		return price;
	}
	
	/**
	 * Case-insensitive, and a null docType gives false.
	 */
	public static boolean isEpub(String docType) {
		return "epub".equalsIgnoreCase(docType);
	}
}
