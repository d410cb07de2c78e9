/*
 * Formats and parses dates with two shared static formatters: a default timestamp pattern with a
 * zone offset, and an English pattern with day and month names and a zone name. Fixed locales keep
 * the text independent of the device language.
 */
package com.velronor.activetextbook.reader.resource.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Use this to format/parse strings to/from dates in the default format and in an English format.
 */
public class DefaultDateFormatUtil {
	
	public static SimpleDateFormat sDefaultDateFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
	
	/**
	 * US locale makes "EEE" and "MMM" produce English abbreviations.
	 */
	public static SimpleDateFormat sDefalutDateENFormater = new SimpleDateFormat("EEE, dd MMM y HH:mm:ss z", Locale.US);
	
	public static DateFormat getDefaultDateFormat() {
		return sDefaultDateFormater;
	}
	
	public static String format(Date date) {
		return getDefaultDateFormat().format(date);
	}
	
	/**
	 * Throws ParseException unless the text begins with a match for the default pattern; any text
	 * after the match is ignored.
	 */
	public static Date parse(String dateString) throws ParseException {
		return getDefaultDateFormat().parse(dateString);
	}
	
	public static String getEnString(Date date) {
		return sDefalutDateENFormater.format(date);
	}
	
	/**
	 * Same rule as parse(), against the English pattern.
	 */
	public static Date parseEnString(String inStr) throws ParseException {
		return sDefalutDateENFormater.parse(inStr);
	}
}
