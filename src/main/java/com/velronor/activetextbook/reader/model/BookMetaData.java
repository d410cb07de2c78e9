/*
 * Holds a book's descriptive fields and its archive properties behind getters; the path getters
 * and the type check read fields of the AtbArchive object directly.
 */
package com.velronor.activetextbook.reader.model;

import java.util.List;

public class BookMetaData {

	/**
	 * Compared without regard to case, so a book_type of "EPUB" or "Epub" also counts as an epub
	 * book.
	 */
	private static final String EPUB_TYPE = "epub";
	private String id;
	private String name;
	private String publisher_name;
	private String date_created;
	private int pages;
	private List<AtbTag> tags;
	private String textbook_url;
	private long pdf_size;
	private boolean current_user_can_access;
	private AtbArchive archive_properties;
	private String cover_image_url;
	/*
	 * Indicate that this book was processed on Server or not 
	 */
	private boolean is_processed;
	/*
	 * This field indicate that this is full book data or not.
	 */
	private boolean is_full_book;
	/**
	 * Both offline fields are kept as strings, unlike pdf_size, which is a number.
	 */
	private String offline_estimated_size;
	private String offline_download_url;
	
	private String doc_uid;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return name;
	}

	public int getTotalPages() {
		return pages;
	}

	public String getPublisherName() {
		return publisher_name;
	}

	public String getDateCreated() {
		return date_created;
	}

	public long getPdfSize() {
		return pdf_size;
	}

	public List<AtbTag> getTags() {
		return tags;
	}

	public String getTextBookUrl() {
		return textbook_url;
	}

	public boolean isCurrentUserCanAccess() {
		return current_user_can_access;
	}

	// Getter for archive properties.
	public AtbArchive getArchiveProperties() {
		return archive_properties;
	}
	
	/**
	 * This getter and the next two read archive_properties with no null check, so they need the
	 * archive properties to be set first.
	 */
	public String getBookCoverPath() {
		return archive_properties.book_cover_path;
	}

	public String getHtmlLoaderPath() {
		return archive_properties.html_loader_path;
	}

	public String getManifestPath() {
		return archive_properties.manifest_path;
	}

	/**
	 * A null book_type gives false rather than an exception, but archive_properties itself must
	 * not be null.
	 */
	public boolean isEpubBook() {
		if (archive_properties.book_type != null) {
			return (archive_properties.book_type.equalsIgnoreCase(EPUB_TYPE));
		}
		return false;
	}
}
