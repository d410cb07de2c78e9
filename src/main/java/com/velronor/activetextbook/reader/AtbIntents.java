/*
 * Builds the Intents that open the reader's screens, so target activities, launch flags and extra
 * keys are chosen in one place. Every extra key comes from Ids, which the receiving screens read
 * back. The two reading builders differ in their extras: the general one carries a book id and a
 * preview flag, while the local one adds IS_LOCAL_BOOK and no book id.
 */
package com.velronor.activetextbook.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.view.BookActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;
import com.velronor.activetextbook.reader.view.MediaDownloadListActivity;
import com.velronor.activetextbook.reader.view.ReaderSettingActivity;
import com.velronor.activetextbook.reader.view.SplashActivity;

public class AtbIntents {

    private AtbIntents() {
    }

    public static Intent createSplashScreenActivity(Context context) {
        // CLEAR_TOP with SINGLE_TOP drops the activities above an existing splash instance and
        // hands it the intent, instead of stacking a second copy.
        return new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static final Intent createLoginIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    public static Intent createLibraryIntent(Context context) {
        // The target is named by package Ids.MAIN_ID and a class-name string rather than a class
        // literal, so renaming or moving that activity is not caught at compile time.
        return new Intent(Intent.ACTION_RUN)
                .setComponent(new ComponentName(Ids.MAIN_ID,
                        "com.velronor.activetextbook.reader.view.LibraryActivity"))
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static Intent createReadingIntent(Context context, String contentHash, boolean isOnline,
            ReaderSecurityUtil.CipherType decryptType, String bookId, boolean isPreview) {

        // The cipher type travels as its ordinal, so the reader must map the int back through
        // CipherType's constant order. Reordering those constants changes which type an existing
        // intent means, and a null decryptType throws NullPointerException here.
        return new Intent(context, BookActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(Ids.ONLINE_READING, isOnline).putExtra(Ids.BOOK_URL, contentHash)
                .putExtra(Ids.BOOK_ID, bookId).putExtra(Ids.BOOK_ENCRYPT_TYPE, decryptType.ordinal())
                .putExtra(Ids.BOOK_IS_PREVIEW, isPreview);
        
    }
    
    public static Intent createLocalReadingIntent(Context context, String contentHash,
            ReaderSecurityUtil.CipherType decryptType) {

        // Marks the book as local and offline, and sends no BOOK_ID or BOOK_IS_PREVIEW extra at
        // all.
        return new Intent(context, BookActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(Ids.ONLINE_READING, false).putExtra(Ids.BOOK_URL, contentHash)
                .putExtra(Ids.BOOK_ENCRYPT_TYPE, decryptType.ordinal())
                .putExtra(Ids.IS_LOCAL_BOOK, true);
        
    }

    public static Intent createSettingIntent(Context context) {
        return new Intent(context, ReaderSettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * BOOK_ID is a String here too, as MediaDownloadListActivity reads it.
     */
    public static Intent createMediaDownloadIntent(Context context, String bookId) {
        return new Intent(context, MediaDownloadListActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(Ids.BOOK_ID, bookId);
    }
}
