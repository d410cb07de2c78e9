/*
 * Migrates the library SQLite schema forward from a stored version number. updateDB chains the
 * per-version steps so that one call applies every step from the old version through version 5.
 * Steps 1 and 5 add columns and then fill them row by row from data already in the database, each
 * inside its own transaction. Steps 2 to 4 each add one column or create one table, the tables
 * through AtbDBHelper. Step 1 must finish filling Lib_books before it copies names into
 * Book_status_lib, because that copy reads the values it has just written.
 */
package com.velronor.activetextbook.reader.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velronor.activetextbook.reader.model.library.OnlineBookData;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;

import java.util.Map;

/**
 * Atb database update helper
 */
public class AtbDBUpdateHelper {

	private static final String LOG_TAG = AtbDBUpdateHelper.class.getSimpleName();

	/**
	 * Update database
	 * @param db Database
	 * @param oldVersion Old version
	 * @return always <code>false</code>
	 */
	public static boolean updateDB(SQLiteDatabase db, int oldVersion) {
		Cursor c = null;
		boolean success = false;

		try {

			// each version step falls through to all later steps
			switch (oldVersion) {

				// With oldVersion 3, control enters at case 3 and runs steps 3, 4 and 5 in that
				// order. A value outside 1 to 5, such as 0 or 6, reaches only default and leaves
				// the schema unchanged. SQLite rejects ADD COLUMN for a column that already
				// exists, so oldVersion must match the schema actually on disk.
				case 1:
					updateDBVersion1(db);
				case 2:
					updateDBVersion2(db);
				case 3:
					updateDBVersion3(db);
				case 4:
					updateDBVersion4(db);
				case 5:
					updateDBVersion5(db);
				default:
					break;

			}

		} finally {
			if (c != null)
				c.close();

		}

		// This returns the false set at the start whatever the steps did, so a failing step shows
		// up only as an exception leaving this method.
		return success;

	}

	/**
	 * Version 1, add new library, media and book status columns and fill them from existing data.
	 * @param db Database
	 * @return True if successful
	 */
	private static boolean updateDBVersion1(SQLiteDatabase db) {

		boolean success = true;
		Cursor c = null;

		try {
			// Everything below, the ALTER TABLE statements included, commits only if
			// setTransactionSuccessful is reached. An exception skips that call, and
			// endTransaction in the finally then rolls all of version 1 back.
			db.beginTransaction();
			Log.d(LOG_TAG, "updateDBVersion1()");

			// users_meta table
			db.execSQL("ALTER TABLE Users_Meta"
					+ " ADD COLUMN FirstListMD5" + " BLOB ");

			db.execSQL("ALTER TABLE Users_Meta"
					+ " ADD COLUMN SecondListNameMD5" + " BLOB ");

			// lib table
			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN AuthorName" + " TEXT ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN DocType" + " TEXT ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN TextbookPreviewUrl" + " TEXT ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN Price" + " FLOAT ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN PreviewOfflineEstSize" + " INTEGER ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN IsAvailableForPurchase" + " INTEGER ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN IsPrivate" + " INTEGER ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN iTunesId" + " INTEGER ");


			// media file table
			db.execSQL("ALTER TABLE Media_files"
					+ " ADD COLUMN mediaName" + " TEXT ");

			db.execSQL("ALTER TABLE Media_files"
					+ " ADD COLUMN mediaSize" + " INTEGER ");

			db.execSQL("ALTER TABLE Media_files"
					+ " ADD COLUMN mediaType" + " TEXT ");


			Log.d(LOG_TAG, "updateDBVersion1() - add library columns done.");

			// then, find the data we need to extra for each book
			String bookWhereClause = "UserServerBaseUrl = ? AND " +
					"UserID = ? AND " +
					"BookId = ? ";

			// The array order fixes the cursor indexes read below: 0 PublisherName, 1
			// OriginalBookMetaData, 2 UserServerBaseUrl, 3 UserID, 4 BookId.
			String[] libColumns = new String[] {
					"PublisherName",
					"OriginalBookMetaData",
					"UserServerBaseUrl",
					"UserID",
					"BookId" };

			c = db.query("Lib_books",
					libColumns,
					null,
					null,
					null,
					null,
					null);

			// The count check keeps the do-while from reading a row from an empty cursor.
			if (c.getCount() > 0) {
				// initialize
				c.moveToFirst();
				do {
					String bookServerBaseUrl = c.getString(2);
					// UserID and BookId are read as ints and turned back into strings for the
					// where arguments, so each update matches the row it was read from on the same
					// three key columns.
					int bookUserId = c.getInt(3);
					int bookBookId = c.getInt(4);

					String metaDataStr = c.getString(1);

					// parse the json
					Map<String, String> dict = GsonUtil.readJsonToMap(metaDataStr);

					String authorName;
					// The author comes from the metadata authors entry and falls back to the row's
					// PublisherName. A key that is present with a null value still yields null.
					if (dict.containsKey(OnlineBookData.metaAuthors)) {

						authorName = dict.get(OnlineBookData.metaAuthors);

					} else {

						authorName = c.getString(0);

					}

					float price;
					// The price falls back to 0 on every failure path. For example, "12.5" gives
					// 12.5, while a missing key, a null or empty value, or unparsable text such as
					// "free" gives 0.
					if (dict.containsKey(OnlineBookData.metaPrice)) {

						String priceStr = dict.get(OnlineBookData.metaPrice);

						if (priceStr != null && !priceStr.isEmpty()) {

							try {
								price = Float.valueOf(priceStr);

							} catch (Exception e1) {
								price = 0;
								e1.printStackTrace();
							}

						} else {
							price = 0;
						}

					} else {
						price = 0;
					}

					String[] bookWhereArgs = new String[] {
							bookServerBaseUrl,
							String.valueOf(bookUserId),
							String.valueOf(bookBookId) };

					ContentValues bookCv = new ContentValues();
					bookCv.put("AuthorName", authorName);
					bookCv.put("Price", price);

					// Set all others to Default value
					bookCv.put("DocType", "pdf");
					bookCv.put("PreviewOfflineEstSize", 0);
					bookCv.put("IsAvailableForPurchase", 0);
					bookCv.put("IsPrivate", 1);
					bookCv.put("iTunesId", 0);

					int rowsAffected = db.update("Lib_books",
							bookCv,
							bookWhereClause,
							bookWhereArgs);

					// success is overwritten on every row and later set to true after both loops,
					// so a row update that matched zero rows or several rows does not change the
					// returned value.
					success = rowsAffected == 1;
					Log.d(LOG_TAG, "updateDBVersion1() - update one book library columns done. success = " + success);

				} while (c.moveToNext());
			}

			// Closing and nulling the cursor here lets the variable be reused for the second
			// query, and keeps the finally from closing the first cursor twice.
			c.close();
			c = null;

			// add new columns
			db.execSQL("ALTER TABLE Book_status_lib"
					+ " ADD COLUMN bookTitle" + " TEXT ");

			db.execSQL("ALTER TABLE Book_status_lib"
					+ " ADD COLUMN bookAuthor" + " TEXT");

			Log.d(LOG_TAG, "updateDBVersion1() - add columns done.");

			// then, find the book title and author name for each book
			String[] columns = new String[] { "UserServerBaseUrl",
					"UserID",
					"BookId" };

			// This query runs after the Lib_books fill, so the AuthorName copied for each status
			// row is the value written above.
			c = db.query("Book_status_lib",
					columns,
					null,
					null,
					null,
					null,
					null);

			if (c.getCount() > 0) {

				Log.d(LOG_TAG, "updateDBVersion1() - BOOK_STATUS not empty.");

				String whereClause = "UserServerBaseUrl = ? AND " +
						"UserID = ? AND " +
						"BookId = ? ";

				c.moveToFirst();
				do {

					String bookServerBaseUrl = c.getString(0);
					int bookUserId = c.getInt(1);
					int bookBookId = c.getInt(2);

					String[] whereArgs = new String[] {
							bookServerBaseUrl,
							String.valueOf(bookUserId),
							String.valueOf(bookBookId) };

					String[] bookColumns = new String[] { "BookName",
							"AuthorName" };

					Cursor libCursor = null;

					try {
						libCursor = db.query("Lib_books",
								bookColumns,
								whereClause,
								whereArgs,
								null,
								null,
								null);

						// A status row with no matching library row keeps NULL in both new
						// columns.
						if (libCursor.getCount() > 0) {

							Log.d(LOG_TAG, "updateDBVersion1() - found book data for bookId = " + bookBookId);

							// Only the first matching library row is read. The update then sets
							// every status row that has the same three key values.
							libCursor.moveToFirst();

							String bookName = libCursor.getString(0);
							String authorName = libCursor.getString(1);

							ContentValues cv = new ContentValues();
							cv.put("bookTitle", bookName);
							cv.put("bookAuthor", authorName);

							int rowsAffected = db.update("Book_status_lib",
									cv,
									whereClause,
									whereArgs);

							success = rowsAffected == 1;
							Log.d(LOG_TAG, "updateDBVersion1() - update bookId = " + bookBookId + ", success = " + success);


						} else {

							Log.d(LOG_TAG, "updateDBVersion1() - could not found book data for bookId = " + bookBookId);

						}

					} finally {

						// The per-row cursor is closed even if the update throws, before that
						// exception reaches the outer finally.
						if (libCursor != null)
							libCursor.close();
					}

				} while (c.moveToNext());
			}

			db.setTransactionSuccessful();
			// This is reached only when nothing threw, so the method returns true whenever it
			// returns at all. Per-row outcomes appear only in the log.
			success = true;


		} finally {

			db.endTransaction();
			if (c != null)
				c.close();

		}

		return success;
	}

	/**
	 * Version 2, add the new column for the last viewed bookmark
	 * @param db Database
	 */
	private static void updateDBVersion2(SQLiteDatabase db) {

		// add new column
		db.execSQL("ALTER TABLE Book_status_lib"
				+ " ADD COLUMN LastViewedBookmark" + " TEXT ");

	}

	/**
	 * Version 3, create read event table
	 * @param db Database
	 */
	private static void updateDBVersion3(SQLiteDatabase db) {

		// add new table
		AtbDBHelper.createReadEventTable(db);

	}

	/**
	 * Version 4, create annotation table
	 * @param db Database
	 */
	private static void updateDBVersion4(SQLiteDatabase db) {

		// add new table
		AtbDBHelper.createAnnotationTable(db);

	}

	/**
	 * Version 5, add BookName and AuthorName converted to upper case.
	 * @param db Database
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	*/
	private static boolean updateDBVersion5(SQLiteDatabase db) {

		boolean isSuccess = false;
		Cursor c = null;

		try {
			db.beginTransaction();
			Log.d(LOG_TAG, "updateDBVersion5()");

			// These run inside version 5's own transaction, so an exception later in the loop also
			// rolls back the two new columns.
			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN BookNameUppercase" + " TEXT ");

			db.execSQL("ALTER TABLE Lib_books"
					+ " ADD COLUMN AuthorNameUppercase" + " TEXT ");

			// ROWID is selected so that each update targets exactly the row it was read from,
			// without depending on the three key columns.
			String[] libColumns = new String[] {
					"ROWID",
					"BookName",
					"AuthorName" };

			c = db.query("Lib_books",
					libColumns,
					null,
					null,
					null,
					null,
					null);

			if (c.getCount() > 0) {
				// initialize
				c.moveToFirst();
				String rowWhereClause = "ROWID = ? ";
				do {
					int libRowId = c.getInt(0);
					String bookNameString = c.getString(1);
					String authorNameString = c.getString(2);

					String bookName = null;
					String authorName = null;

					try {
						// A NULL BookName makes toUpperCase throw a NullPointerException. It is
						// caught here, and the stored value stays NULL.
						bookName = bookNameString.toUpperCase();
					} catch (Exception e) {
						Log.d(LOG_TAG, "updateDBVersion5() - to ascii fail for book name of '" + bookNameString + "'");
						bookName = bookNameString;
					}

					try {
						authorName = authorNameString.toUpperCase();
					} catch (Exception e) {
						Log.d(LOG_TAG, "updateDBVersion5() - to ascii fail for author name of '" + authorNameString + "'");
						authorName = authorNameString;
					}

					String[] rowWhereArgs = new String[] { String.valueOf(libRowId) };

					ContentValues bookCv = new ContentValues();
					bookCv.put("BookNameUppercase", bookName);
					bookCv.put("AuthorNameUppercase", authorName);

					int rowsAffected = db.update("Lib_books",
							bookCv,
							rowWhereClause,
							rowWhereArgs);

					// isSuccess keeps only the last row's outcome. An empty table returns false
					// even though the new columns are committed, and an earlier row that matched
					// nothing is not reflected.
					isSuccess = rowsAffected == 1;

				} while (c.moveToNext());
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (c != null)
				c.close();
		}

		return isSuccess;
	}

}
