/*
 * Pairs a request path with a path inside an archive.
 */
package com.velronor.activetextbook.reader.model.book;

@SuppressWarnings("unused")
public class BookResourceData {
	public String request_path;
	public String archive_path;
}
