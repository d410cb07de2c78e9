package com.velronor.activetextbook.reader.resource.util;

/**
 * Helper Utility class containing common hash generation methods
 * 
 *
 */
public abstract class HashUtil
{
	
	/**
	 * Same values as Boolean.hashCode().
	 */
	public static int getBoolHash( final boolean b )
	{
		return b ? 1231 : 1237;
	}
	
	/**
	 * Folds both halves, like Long.hashCode().
	 */
	public static int getLongHash( final long l )
	{
		return (int)(l ^ (l >>> 32));
	}
	
}
