package com.velronor.activetextbook.reader.model;

/** 
 * tooling role: packing/unpacking information in AT book<br>
 * AtBook JSON packing data model
 */
public class AtbArchive {
	/** 
	 * dictionary of object:<br>
	 * <code>
	 * { "startpage":"a-b-hello.html",<br>
                   "stylesheet":"a-b.css",<br>
                   "html5js":"a.b.js" }
	 */ 
	public EpubPath epub_path;
	
	/** Book type. */
	public String   book_type;

	/** Book cover image path. */
	public String   book_cover_path;

	/** HTML loader path. */
	public String   html_loader_path;

	/** HTML5 manifest path. */
	public String   manifest_path;
	
	/** original book data from server. This is a json object on the server*/ 
	public String   original_book_metadata_path;

}
