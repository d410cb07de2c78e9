/*
 * Holds one media file's fields as the server describes them, and converts the ids of the
 * documents that use it to and from a comma-separated string: setDocIds("3,7") fills {3, 7}, and
 * getDocIdsString turns that back into "3,7".
 */
package com.velronor.activetextbook.reader.model;

public class BookMediaItem {
	public int id;
	public String file_name;
	public String file_mime_type;
	public long file_size;
	public String url;
	public String[] urls;
	public String thumbnail_url;
	public String sha256_checksum;
	public int used_by_document_ids[];
	
	/**
	 * Null or empty input leaves the current array unchanged, and a piece that is not a number
	 * makes parseInt throw NumberFormatException.
	 */
	public void setDocIds(String docIds) {
		if (docIds != null && !docIds.isEmpty()) {
			String[] docIdArray = docIds.split(",");
			used_by_document_ids = new int[docIdArray.length];
			for (int i=0; i<docIdArray.length ; ++i) {
				used_by_document_ids[i] = Integer.parseInt(docIdArray[i]);
			}
		}
	}
	
	public String getDocIdsString() {
		if (used_by_document_ids != null && used_by_document_ids.length > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i =0; i< used_by_document_ids.length; ++i) {
				if (i != 0) {
					builder.append(',');
				}
				builder.append(String.valueOf(used_by_document_ids[i]));
			}
			return builder.toString();
		}
		// A null or empty array gives null, not an empty string.
		return null;
	}
}
