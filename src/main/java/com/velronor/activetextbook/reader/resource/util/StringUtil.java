/*
 * Static string helpers: a comparison and an equality check that tolerate null, and formatting of
 * byte sizes and prices with units and labels taken from the app's string resources through
 * ReaderManager.
 */
package com.velronor.activetextbook.reader.resource.util;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;

public abstract class StringUtil {
	private static final String DEFAULT_SIZE_FORMAT = "%.1f%s";
	/**
	 * Built once when the class initializes, so the currency string is read from resources at that
	 * point only.
	 */
	private static final String DEFAULT_PRICE_FORMAT = "%.1f" + ReaderManager.getResString(R.string.const_russian_currency);
	
    /**
     * Orders null before any non-null string, treats two nulls as equal, and otherwise uses
     * natural String order.
     */
    public static int compareString(String x, String y) {
        if(x == null || y == null || x.equals(y)) {
			if(x == null && y != null) {
				return -1;
            } else if (x != null && y == null) {
                return 1;
            } else { // both are null or equal
                return 0;
            }
		} else {
			return x.compareTo(y);
		}
    }

    /**
     * A null equals any string that is empty or all whitespace; otherwise the trimmed strings are
     * compared ignoring case.
     */
    public static boolean isEqualIgnoreWhiteSpaceAndCase(String x, String y) {
        if (x == null && y == null) {
            return true;
        } else if (x == null) {
            // If y is empty return true;
            return y.trim().length() == 0;
        } else if (y == null) {
            // If x is empty return true;
            return x.trim().length() == 0;
        } else {
            // Both x and y are not null.
            x = x.trim();
            y = y.trim();
            return x.equalsIgnoreCase(y);
        }
    }
    
    /**
     * Picks the largest 1024-based unit the size reaches. For example, 1536 gives 1536/1024.0 =
     * 1.5, which the default format prints as "1.5 " followed by the KB label. Sizes below 1024,
     * negatives included, print the raw number followed directly by the bytes label. String.format
     * uses the default locale, so the decimal separator can vary.
     */
    public static String formatedSize(String formatter, long size) {
        if (size < 1024) {
            return "" + size + ReaderManager.getAppContext().getString(R.string.size_bytes);
        } else if (size < 1024 * 1024) {
        	return String.format(formatter, (size/1024.0), " " + ReaderManager.getAppContext().getString(R.string.size_kb));
        } else if (size < 1024 * 1024 * 1024) {
        	return String.format(formatter, (size/(1024.0 * 1024)), " " + ReaderManager.getAppContext().getString(R.string.size_mb));
        } else if (size < 1024L * 1024 * 1024 * 1024) {
        	return String.format(formatter, (size/(1024.0 * 1024 * 1024)), " " + ReaderManager.getAppContext().getString(R.string.size_gb));
        } else {
        	return String.format(formatter, (size/(1024.0 * 1024 * 1024 * 1024)), " " + ReaderManager.getAppContext().getString(R.string.size_tb));
        }
    }
    
    public static String formatedSize(long size) {
    	return formatedSize(DEFAULT_SIZE_FORMAT, size);
    }
    
    public static String formatePrice(String formatter, float price) {
    	// Zero, negative and NaN prices all give the free label.
    	return price > 0 ? String.format(formatter, price) : ReaderManager.getResString(R.string.lib_book_price_free);
    }
    
    public static String formatePrice(float price) {
    	return formatePrice(DEFAULT_PRICE_FORMAT, price);
    }

}
