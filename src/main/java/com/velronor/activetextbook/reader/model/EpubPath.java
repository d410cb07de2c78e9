package com.velronor.activetextbook.reader.model;

/**
 * Both paths are plain public fields with no checks, starting null.
 */
@SuppressWarnings("unused")
public class EpubPath {
	/*
	 * Link to a file that has manifest information for this book 
	 */
	public String request_path;
	/*
	 * Inside zip archive with book content.(manifest file)
	 */
	public String archive_path;
	
}
