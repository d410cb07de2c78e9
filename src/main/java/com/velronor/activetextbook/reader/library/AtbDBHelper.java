/*
 * Creates the reader's local SQLite schema through Android's SQLiteOpenHelper and hands later
 * schema migrations to AtbDBUpdateHelper. On first open of a missing database the framework calls
 * onCreate, which builds six tables in turn, and each of them keys its rows by server base URL and
 * user ID, so several accounts on several servers share one file. When an existing file carries an
 * older version number, the framework calls onUpgrade instead, and onCreate is not run. Two column
 * defaults are fixed into the DDL when the table is built: one comes from the build configuration
 * and one from a BookStatus enum ordinal.
 */
package com.velronor.activetextbook.reader.library;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.model.library.BookStatus;

/**
 * No database file is opened or created by the constructor; that happens on the first
 * getReadableDatabase or getWritableDatabase call, which is when onCreate or onUpgrade runs.
 */
public class AtbDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "atb_reader.db";

    private static final String LOG_TAG = AtbDBHelper.class.getSimpleName();
    /**
     * Raising this number makes existing installs go through onUpgrade, while fresh installs get
     * the onCreate schema directly at this version, so a column added through the upgrade path
     * also has to be added below for both to match.
     */
    public static final int DB_VERSION = 6;

    public AtbDBHelper(Context context) {
        // The null cursor factory makes queries return the platform's default cursors.
        super(context, AtbDBHelper.DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase dbConnection) {
        // The framework runs onCreate inside one transaction, so if any of the six statements
        // fails, the tables already created in this call are rolled back too.
        try {
            Log.e(LOG_TAG, "onCreate()");
            // No table declares a foreign key to another, so this order only decides at which
            // table a failure stops.
            createUserMetaTable(dbConnection);
            createLibraryBooksTable(dbConnection);
            createBookStatusTable(dbConnection);
            createMediaTable(dbConnection);
            createReadEventTable(dbConnection);
            createAnnotationTable(dbConnection);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "onCreate() - Invalid query string for creating tables", e);
            // Rethrowing is what ends the framework's transaction without success: no version is
            // stored, and the next open of the database tries onCreate again instead of leaving a
            // half-built schema.
            throw e;
        }
    }

    /**
     * Holds one row per account per server, because the primary key is (UserServerBaseUrl,
     * UserID); the same user ID on two servers gives two rows, and UserLogin plays no part in
     * uniqueness.
     */
    private void createUserMetaTable(SQLiteDatabase dbConnection) throws SQLException {

        StringBuilder usersCreateSql = new StringBuilder();
        usersCreateSql.append("CREATE TABLE ");
        usersCreateSql.append("Users_Meta");
        usersCreateSql.append(" (");
        usersCreateSql.append("UserServerBaseUrl");
        usersCreateSql.append(" TEXT NOT NULL, ");
        usersCreateSql.append("UserLogin");
        usersCreateSql.append(" TEXT NOT NULL, ");
        usersCreateSql.append("UserID");
        usersCreateSql.append(" TEXT NOT NULL, ");
        usersCreateSql.append("UserInfo");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("Email");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("Fullname");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("PreferredName");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("UsedSpace");
        usersCreateSql.append(" INTEGER, ");
        usersCreateSql.append("UsedSpaceLimit");
        usersCreateSql.append(" INTEGER, ");
        //user locale
        usersCreateSql.append("PreferredLocale");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("AcceptedEula");
        usersCreateSql.append(" INTEGER, ");
        usersCreateSql.append("CreatedAt");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("UpdatedAt");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("FacebookId");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("IsFacebook");
        // SQLite has no boolean type, so flags such as this one are stored as INTEGER 0 or 1
        // throughout the schema.
        usersCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        //default taken from the build configuration
        usersCreateSql.append("IsEncryptBookList");
        // The default is written into the DDL as a literal when the table is created: with
        // IS_ENCRYPT_BOOK_LIST_JSON true, the text becomes "DEFAULT (1)". Changing the build flag
        // later does not alter the default of a database that already exists.
        usersCreateSql.append(" INTEGER NOT NULL DEFAULT ("
                + (AtbConfiguration.IS_ENCRYPT_BOOK_LIST_JSON ? 1 : 0)
                + "), ");

        usersCreateSql.append("FirstListName");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("SecondListName");
        usersCreateSql.append(" TEXT, ");
        usersCreateSql.append("ServerType");
        usersCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");
        // The string concatenations here are constant expressions, so they append exactly as the
        // separate append calls above do.
        usersCreateSql.append("FirstListMD5" + " BLOB, ");
        usersCreateSql.append("SecondListNameMD5" + " BLOB, ");
        // The leading space after the previous ", " only gives a double space, which SQL ignores.
        // The "));" closes both the key list and the column list.
        usersCreateSql.append(" PRIMARY KEY (");
        usersCreateSql.append("UserServerBaseUrl" + ", ");
        usersCreateSql.append("UserID" + "));");

        dbConnection.execSQL(usersCreateSql.toString());
    }

    /**
     * Holds the book catalogue as seen by each user: the key (UserServerBaseUrl, UserID, BookId)
     * allows the same book once per user per server, and a second insert for that triple
     * conflicts.
     */
    private void createLibraryBooksTable(SQLiteDatabase dbConnection) throws SQLException {

        StringBuilder usersBooksCreateSql = new StringBuilder();
        usersBooksCreateSql.append("CREATE TABLE ");
        usersBooksCreateSql.append("Lib_books");
        usersBooksCreateSql.append(" (");

        //server url
        usersBooksCreateSql.append("UserServerBaseUrl");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");
        //book identifier
        usersBooksCreateSql.append("BookId");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");
        //user identifier
        usersBooksCreateSql.append("UserID");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");

        usersBooksCreateSql.append("BookName");
        usersBooksCreateSql.append(" TEXT, ");
        usersBooksCreateSql.append("BookNameUppercase");
        usersBooksCreateSql.append(" TEXT, ");

        //doc type
        usersBooksCreateSql.append("DocType");
        usersBooksCreateSql.append(" TEXT, ");

        //count of pages
        usersBooksCreateSql.append("Pages");
        // A row inserted without a page count gets 1, never 0.
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (1), ");

        //name of the publisher
        usersBooksCreateSql.append("PublisherName");
        usersBooksCreateSql.append(" TEXT, ");

        usersBooksCreateSql.append("DateCreated");
        usersBooksCreateSql.append(" TEXT, ");

        usersBooksCreateSql.append("PdfSize");
        usersBooksCreateSql.append(" INTEGER, ");

        //book tags
        usersBooksCreateSql.append("Tags");
        usersBooksCreateSql.append(" TEXT, ");

        usersBooksCreateSql.append("TextbookUrl");
        usersBooksCreateSql.append(" TEXT, ");
        usersBooksCreateSql.append("TextbookPreviewUrl");
        usersBooksCreateSql.append(" TEXT, ");

        usersBooksCreateSql.append("ViewCount");
        usersBooksCreateSql.append(" INTEGER, ");

        //true if current user has access to book.
        usersBooksCreateSql.append("CurrentUserCanAccess");
        // These access flags default to 0, so a row inserted without them grants neither full
        // access nor preview.
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");
        //true if current user has access to book preview
        usersBooksCreateSql.append("CurrentUserCanPreview");
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        usersBooksCreateSql.append("IsProcesed");
        usersBooksCreateSql.append(" INTEGER, ");
        usersBooksCreateSql.append("CoverImageUrl");
        usersBooksCreateSql.append(" TEXT, ");
        usersBooksCreateSql.append("DocUid");
        usersBooksCreateSql.append(" TEXT, ");

        usersBooksCreateSql.append("OfflineEstimatedSize");
        usersBooksCreateSql.append(" INTEGER, ");

        usersBooksCreateSql.append("PreviewOfflineEstSize");
        usersBooksCreateSql.append(" INTEGER, ");

        usersBooksCreateSql.append("OfflineDownloadUrl");
        usersBooksCreateSql.append(" TEXT, ");
        usersBooksCreateSql.append("OriginalBookMetaData");
        usersBooksCreateSql.append(" TEXT, ");
        usersBooksCreateSql.append("IsPurchased");
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");
        //date when book expires
        usersBooksCreateSql.append("ExpiresAt");
        usersBooksCreateSql.append(" TEXT, ");
        //is book expired
        usersBooksCreateSql.append("IsExpired");
        // IsExpired and IsPrivate default to 1, unlike the other flags, so a row inserted without
        // them counts as expired and private until those columns are set.
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (1), ");
        usersBooksCreateSql.append("IsAvailableForPurchase");
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");
        usersBooksCreateSql.append("NormalMediaItemsJsonUrl");
        usersBooksCreateSql.append(" TEXT, ");
        usersBooksCreateSql.append("PreviewMediaItemsJsonUrl");
        usersBooksCreateSql.append(" TEXT, ");
        //if book is private
        usersBooksCreateSql.append("IsPrivate");
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (1), ");

        usersBooksCreateSql.append("iTunesId");
        usersBooksCreateSql.append(" TEXT, ");

        usersBooksCreateSql.append("IsOwned");
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        //if book is public
        usersBooksCreateSql.append("IsPublic");
        usersBooksCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        //name of the author
        usersBooksCreateSql.append("AuthorName");
        usersBooksCreateSql.append(" TEXT, ");

        usersBooksCreateSql.append("AuthorNameUppercase");
        usersBooksCreateSql.append(" TEXT, ");

        //book price
        usersBooksCreateSql.append("Price");
        // The FLOAT type name gives the column REAL affinity in SQLite, so prices are stored as
        // floating-point numbers.
        usersBooksCreateSql.append(" FLOAT, ");

        usersBooksCreateSql.append(" PRIMARY KEY (");
        usersBooksCreateSql.append("UserServerBaseUrl"
                + " ,");
        usersBooksCreateSql.append("UserID"
                + " ,");
        usersBooksCreateSql.append("BookId"
                + "));");

        dbConnection.execSQL(usersBooksCreateSql.toString());
    }

    /**
     * Holds device-side state for each book (download progress, local paths, reading position)
     * under the same three-part key as Lib_books. The two tables share a key, but nothing in the
     * schema links them, so deleting a book row leaves its status row in place.
     */
    public void createBookStatusTable(SQLiteDatabase dbConnection) {
        StringBuilder bookStatusCreateSql = new StringBuilder();
        bookStatusCreateSql.append("CREATE TABLE ");
        bookStatusCreateSql.append("Book_status_lib");
        bookStatusCreateSql.append(" (");

        //server url
        bookStatusCreateSql.append("UserServerBaseUrl");
        bookStatusCreateSql.append(" TEXT NOT NULL, ");
        bookStatusCreateSql.append("UserID");
        bookStatusCreateSql.append(" TEXT NOT NULL, ");

        //book identifier
        bookStatusCreateSql.append("BookId");
        bookStatusCreateSql.append(" TEXT NOT NULL, ");
        bookStatusCreateSql.append("DownloadStatus");
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        bookStatusCreateSql.append("CoverLocalUrl");
        bookStatusCreateSql.append(" TEXT, ");

        bookStatusCreateSql.append("LocalIsEncrypted");
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        bookStatusCreateSql.append("DownloadDate");
        bookStatusCreateSql.append(" TEXT, ");

        bookStatusCreateSql.append("ActualSize");
        bookStatusCreateSql.append(" INTEGER, ");

        bookStatusCreateSql.append("LastViewedPage");
        // The page column defaults to -1 rather than the 0 used by the neighbouring integer
        // columns.
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (-1), ");

        bookStatusCreateSql.append("LastViewedBookmark");
        bookStatusCreateSql.append(" TEXT, ");

        bookStatusCreateSql.append("isEncryptAudioVideo");
        // isEncryptAudioVideo and isEncryptLocalMediaJson have neither NOT NULL nor a default, so
        // a row that never sets them reads back NULL, not 0.
        bookStatusCreateSql.append(" INTEGER, ");

        bookStatusCreateSql.append("hasMediaItems");
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        bookStatusCreateSql.append("localMediaItemsJsonFile");
        bookStatusCreateSql.append(" TEXT, ");

        bookStatusCreateSql.append("isMediaItemsCompleted");
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        bookStatusCreateSql.append("isEncryptLocalMediaJson");
        bookStatusCreateSql.append(" INTEGER, ");

        bookStatusCreateSql.append("downloadType");
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        bookStatusCreateSql.append("bookDataStatus");
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        bookStatusCreateSql.append("bookDataSize");
        bookStatusCreateSql.append(" INTEGER NOT NULL DEFAULT (0), ");

        bookStatusCreateSql.append("bookRootFolder");
        bookStatusCreateSql.append(" TEXT, ");

        //title of the book
        bookStatusCreateSql.append("bookTitle");
        bookStatusCreateSql.append(" TEXT, ");
        //author of the book
        bookStatusCreateSql.append("bookAuthor");
        bookStatusCreateSql.append(" TEXT, ");
        //make composite primary key
        bookStatusCreateSql.append(" PRIMARY KEY (");
        bookStatusCreateSql.append("UserServerBaseUrl"
                + " ,");
        bookStatusCreateSql.append("UserID"
                + " ,");
        bookStatusCreateSql.append("BookId"
                + "));");
        dbConnection.execSQL(bookStatusCreateSql.toString());
    }

    /**
     * Create Media_files table
     *
     * @param dbConnection SQLiteDatabase connection with changing database
     */
    private void createMediaTable(SQLiteDatabase dbConnection) {
        // Tracks each media file of a book for download. Because isPreview and MediaId are in the
        // key, the same media ID can have one row for the preview and another for the full book,
        // e.g. (url, user, book, 0, 7) and (url, user, book, 1, 7).
        String sql = "CREATE TABLE " + "Media_files" + " (" +
                //user server
                "UserServerBaseUrl" + " TEXT NOT NULL, " +
                // owner id
                "UserID" + " TEXT NOT NULL, " +
                // book id
                "BookId" + " TEXT NOT NULL, " +
                // media id
                "MediaId" + " INTEGER NOT NULL, " +
                // if is encrypted
                "IsEncrypted" + " INTEGER NOT NULL DEFAULT (0), " +
                // current file size
                "CurrentSize" + " INTEGER NOT NULL DEFAULT (0), " +
                // queue index
                "QueueIndex" + " INTEGER NOT NULL DEFAULT (0), " +
                // is selected
                "IsSelected" + " INTEGER NOT NULL DEFAULT (1), " +
                // status
                "DownloadStatus" + " INTEGER NOT NULL DEFAULT (" +
                BookStatus.INQUEUE.ordinal() + "), " +
                // if is preview mode
                "isPreview" + " INTEGER NOT NULL DEFAULT (0), " +
                "mediaType" + " TEXT, " +
                "mediaName" + " TEXT, " +
                "mediaSize" + " INTEGER, " +

                //make composite primary key
                " PRIMARY KEY (" +
                "UserServerBaseUrl" + " ," +
                "UserID" + " ," +
                "BookId" + " ," +
                "isPreview" + " ," +
                "MediaId" + "));";
        // New rows are selected (IsSelected 1) and in the queue state by default, so inserting a
        // media row with only its key columns already places it in the queue.
        dbConnection.execSQL(sql);
    }

    /**
     * Static, so the method needs only a connection and no helper instance. The key permits one
     * readEvent string per user and book on each server; storing another event for that book means
     * replacing the row, not adding one.
     */
    public static void createReadEventTable(SQLiteDatabase dbConnection) {

        StringBuilder usersBooksCreateSql = new StringBuilder();
        usersBooksCreateSql.append("CREATE TABLE ");
        usersBooksCreateSql.append("Read_event");
        usersBooksCreateSql.append(" (");

        //server url
        usersBooksCreateSql.append("UserServerBaseUrl");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");
        usersBooksCreateSql.append("UserID");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");
        //book identifier
        usersBooksCreateSql.append("BookId");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");

        //read event string
        usersBooksCreateSql.append("readEvent");
        usersBooksCreateSql.append(" TEXT, ");
        //make composite primary key
        usersBooksCreateSql.append(" PRIMARY KEY (");
        usersBooksCreateSql.append("UserServerBaseUrl"
                + " ,");
        usersBooksCreateSql.append("UserID"
                + " ,");
        usersBooksCreateSql.append("BookId"
                + "));");

        dbConnection.execSQL(usersBooksCreateSql.toString());
    }

    /**
     * Keeps one changesListStr per user and book on each server, under the same three-part key.
     * The column is NOT NULL, so an insert without it fails, unlike readEvent in the table above.
     */
    public static void createAnnotationTable(SQLiteDatabase dbConnection) {

        StringBuilder usersBooksCreateSql = new StringBuilder();
        usersBooksCreateSql.append("CREATE TABLE ");
        usersBooksCreateSql.append("Annotation_changes");
        usersBooksCreateSql.append(" (");

        //server url
        usersBooksCreateSql.append("UserServerBaseUrl");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");

        //user id
        usersBooksCreateSql.append("UserID");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");

        //book id
        usersBooksCreateSql.append("BookId");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");

        //changes list string
        usersBooksCreateSql.append("changesListStr");
        usersBooksCreateSql.append(" TEXT NOT NULL, ");

        //make composite primary key
        usersBooksCreateSql.append(" PRIMARY KEY (");
        usersBooksCreateSql.append("UserServerBaseUrl"
                + " ,");
        usersBooksCreateSql.append("UserID"
                + " ,");
        usersBooksCreateSql.append("BookId"
                + "));");

        // Like createReadEventTable, this method does not catch SQLException, so a failure here
        // reaches the handler in onCreate.
        dbConnection.execSQL(usersBooksCreateSql.toString());
    }

    /**
     * The framework calls this method only when the stored version is lower than DB_VERSION, and
     * it runs the method inside a transaction, as it does onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbConnection, int currentVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade()");
        // Only the old version is passed on, so AtbDBUpdateHelper works out from it alone which
        // steps to apply. Opening a version 4 file, for example, calls updateDB(dbConnection, 4),
        // and newVersion is used only in this comparison.
        if (newVersion > currentVersion) {
            AtbDBUpdateHelper.updateDB(dbConnection, currentVersion);
        }
    }

}
