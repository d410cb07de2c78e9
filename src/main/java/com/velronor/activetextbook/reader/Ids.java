package com.velronor.activetextbook.reader;

public abstract class Ids {

    /**
     * Used as the component package for the library intent.
     */
    public static final String MAIN_ID = "com.velronor.activetextbook.reader";
    public static final String ONLINE_READING = "is_online_reading";

    /**
     * Holds the content hash passed by AtbIntents.
     */
    public static final String BOOK_URL = "online_url";
    /**
     * Holds the book id as a String, for reading and media download intents alike.
     */
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_ENCRYPT_TYPE = "book_encrypt_type";
    public static final String BOOK_IS_PREVIEW = "is_preview_book";
    
    public static final String IS_LOCAL_BOOK = "is_local_book";

    private Ids() {
    }
}
