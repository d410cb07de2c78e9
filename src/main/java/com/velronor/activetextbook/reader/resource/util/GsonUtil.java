package com.velronor.activetextbook.reader.resource.util;

import android.util.Log;

import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Utility class for serializing data to JSON and deserialize data
 * 
 */
public abstract class GsonUtil
{
	/**
	 * Gson instances are thread-safe, so these two shared ones can be used from any thread.
	 */
	private static final String LOG_TAG = GsonUtil.class.getSimpleName();

	private static final Gson sNullGson = new GsonBuilder().serializeNulls().create();
	private static final Gson sGson = new Gson();
	
	/**
	 * return a Gson instance that will serialize null objects
	 * @return
	 */
	public static Gson getSerializeNullGson()
	{
		return sNullGson;
	}
	
	/**
	 * return a simple Gson instance that won't serialize nulls
	 * @return
	 */
	public static Gson getGson()
	{
		return sGson;
	}
	
	/**
	 * Writes the collection as one JSON array, optionally encrypted, and closes toWrite when done;
	 * on an exception toWrite is left open for the caller to close.
	 */
	public static <T> void writeListToJsonOutputStream(Collection<T> data, Class<T> clazz, OutputStream toWrite,
			CipherType type)
		throws IOException
	{
		Gson gson = new Gson();
		
		OutputStream newOs = toWrite;
		// NoEncryption writes straight to toWrite, with no cipher wrapper.
		if( type != CipherType.NoEncryption )
		{
			newOs = ReaderSecurityUtil.encryptOutputStream(toWrite, type);
		}
		JsonWriter writer = new JsonWriter( new OutputStreamWriter(newOs) );

		writer.beginArray();
		
		for(T one: data)
		{
			// The runtime class is used rather than clazz, so subclass fields are written too; a
			// null element throws NullPointerException here.
			Type t = one.getClass();
			gson.toJson(one, t, writer);
			//flush the streams making sure data gets written
			writer.flush();
			// Flushing after each element pushes it through the writer, the cipher stream and
			// toWrite's buffer.
			toWrite.flush();
		}
		
		
		writer.endArray();
		//flush the stream manually
		toWrite.flush();
		// Closing the writer also closes the cipher stream it wraps.
		writer.close();	
		toWrite.close();
	}
	
	/**
	 * Serialize an object to the provided OutputStream as JSON. method flushes 
	 * the writer itself so no flush need be called
	 * @param objectToWrite
	 * @param toWrite
	 * @param type
	 * @throws UnsupportedEncodingException 
	 */
	public static void writeToJsonOutputStream(Object objectToWrite, OutputStream toWrite
			,CipherType type)
		throws UnsupportedEncodingException
	{
		Gson gson = new Gson();
		

		// Unlike the list writer, this always goes through encryptOutputStream, whatever the type.
		OutputStream newOs = ReaderSecurityUtil.encryptOutputStream(toWrite, type);
		OutputStreamWriter writer = new OutputStreamWriter( newOs );
		
		// The stream is flushed but never closed; the caller owns closing it, and a flush failure
		// is only printed.
		gson.toJson(objectToWrite, objectToWrite.getClass(), writer);
		try
		{
			//flush stream manually
			writer.flush();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * read JSON from input stream and try and create an object of the specified 
	 * class
	 * @param in
	 * @param clazz
	 * @param encoding
	 * @param type
	 * @return
	 * @throws IOException 
	 */
	public static <T> T readJsonStream(InputStream in, Class<T> clazz, String encoding,
			CipherType type)
				throws IOException
	{
		JsonReader reader = null;
		
		try
		{
			InputStream newIn = ReaderSecurityUtil.decryptInputStream(in, type);
		
			Gson gson = new GsonBuilder().serializeNulls().create();
			reader = new JsonReader( new InputStreamReader(newIn) );
			
			T object = gson.fromJson(reader, clazz);
			
			return object;
			
		}
		finally
		{
			// Closing the reader also closes the decrypting stream and in.
			if( reader != null ) reader.close();
		}
	}
	
	/**
	 * read JSON from input stream and try and create a list of the specified 
	 * class
	 * @param in
	 * @param clazz
	 * @param encoding
	 * @param decryptType
	 * @return
	 * @throws IOException 
	 */
	public static <T> List<T> readJsonStreamToList(InputStream in, Class<T> clazz, String encoding,
			CipherType decryptType)
				throws IOException
	{
		JsonReader reader =null;
		
		try
		{
			InputStream newIn = ReaderSecurityUtil.decryptInputStream(in, decryptType);
		
			Gson gson = new GsonBuilder().serializeNulls().create();
			reader = new JsonReader( new InputStreamReader(newIn) );
			List<T> list = new ArrayList<T>();
			
			// Input must be a top-level JSON array; an empty array gives an empty list.
			reader.beginArray();
			while(reader.hasNext() )
			{
				T obj = gson.fromJson(reader,clazz);
				list.add(obj);
			}
			reader.endArray();
			
			return list;
			
		}
		finally
		{
			if( reader != null ) reader.close();
		}
	}
	
	/**
	 * read the provided string as a JSON Map. casting of the keys and values have to be 
	 * done by the calling function. 
	 * @param in
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T, S> Map<T, S> readJsonToMap(String in)
	{
		Gson gson = new Gson();
		
		// T and S are erased at runtime, so this token carries only type variables and Gson falls
		// back to its default key and value types.
		Type mapType = new TypeToken<Map<T, S>>() {}.getType();
		Map<T, S> map = gson.fromJson(in, mapType);
			
			
		return map;
			
	}

	public static String getJsonStringFromObject(Object object) {
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	/**
	 * Read the a json obj into a list of clazz.
	 * 
	 * @param inStr
	 * @param clazz
	 * @return
	 * @throws IOException
	 */
	public static <T> List<T> readJsonToList(String inStr, Class<T> clazz)
			throws IOException {
		JsonReader reader = null;

		try {
			StringReader strReader = new StringReader(inStr);

			Gson gson = new GsonBuilder().serializeNulls().create();
			reader = new JsonReader(strReader);
			List<T> list = new ArrayList<T>();

			reader.beginArray();
			while (reader.hasNext()) {
				T obj = gson.fromJson(reader, clazz);
				list.add(obj);
			}
			reader.endArray();

			return list;

		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
		/**
	 * Read the a json obj into a set of clazz.
	 * 
	 * @param inStr
	 * @param clazz
	 * @return
	 * @throws IOException
	 */
	public static <T> LinkedHashSet<T> readJsonToLinkedHashSet(String inStr, Class<T> clazz)
			throws IOException {
		JsonReader reader = null;

		try {
			StringReader strReader = new StringReader(inStr);

			Gson gson = new GsonBuilder().serializeNulls().create();
			reader = new JsonReader(strReader);
			// Duplicates by equals/hashCode collapse to the first occurrence, in array order.
			LinkedHashSet<T> list = new LinkedHashSet<T>();

			reader.beginArray();
			while (reader.hasNext()) {
				T obj = gson.fromJson(reader, clazz);
				list.add(obj);
			}
			reader.endArray();

			return list;

		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * write a list of data to a json file, optionally through a temp file
	 * that is moved to the destination afterwards
	 *
	 * @param data
	 * @param clazz
	 * @param destPath
	 * @param tempPath
	 * @param type
	 * @return
	 * @throws IOException 
	 */
	public static <T> boolean writeListToJsonFile(Collection<T> data, Class<T> clazz,
			String destPath, String tempPath, CipherType type)
				throws IOException
	{
		
		OutputStream os=null;
		FileOutputStream fos = null;
		
		// The destination lock is always taken before the temp lock and released in the same
		// order.
		ReentrantLock lock = FileUtil.getFileLock(destPath);
		
		ReentrantLock tempLock = null;
		if( tempPath != null )
			tempLock = FileUtil.getFileLock(tempPath);
		
		lock.lock();
		if( tempLock != null)
			tempLock.lock();
		
		boolean retValue=false;
		
		try
		{				
			
			if( tempPath != null)
				fos = new FileOutputStream( tempPath );
			else
				fos = new FileOutputStream( destPath );
			
			os = new BufferedOutputStream( fos );
			
			// This closes os and fos itself, so they are nulled below to skip a second close in
			// finally.
			writeListToJsonOutputStream(data, clazz, os, type);
			
			os = null;
			fos=null;
			
			retValue = true;
			// The destination is replaced only after the whole array has been written to the temp
			// file.
			if( tempPath != null )
			{
				if( ! (retValue = FileUtil.moveFile(tempPath, destPath)) )
				{
					Log.w(LOG_TAG, "logRequest() - rename '"+tempPath+"' to '"+destPath+"' failed.");
				}
			}
			
		}
		finally
		{
			if( os != null )
			{
				try {
					os.close();
					fos = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if( fos != null )
			{
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// The temp file is removed even when the move failed, so no partial file is left
			// behind.
			if( tempPath != null && FileUtil.fileExists(tempPath))
				FileUtil.deleteFile(tempPath);
			
			lock.unlock();
			if( tempLock != null)
				tempLock.unlock();
		}
		
		return retValue;
	}

	
	public static <T> List<T> readJsonFileToList(String jsonFile, 
			Class<T> clazz, String encoding, CipherType decryptType)
	{
		// Returns null when the file is missing or reading fails, which callers must tell apart
		// from an empty list.
		List<T> retValue = null;
		
		FileInputStream fin=null;
		BufferedInputStream bin=null;
		
		ReentrantLock lock = FileUtil.getFileLock(jsonFile);
		
		lock.lock();
		try
		{
			if( FileUtil.fileExists(jsonFile) )
			{
				fin = new FileInputStream(jsonFile);
				bin = new BufferedInputStream(fin);
				
				retValue = GsonUtil.readJsonStreamToList(bin, 
						clazz, 
						"UTF-8", decryptType);
			}
			
		}catch(FileNotFoundException fnfe)
		{
			fnfe.printStackTrace();
		}catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if( bin != null ) bin.close();
				if( fin != null ) fin.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			lock.unlock();
		}
		
		return retValue;
	}
	
	/**
	 * tempFile must be non-null: the object is always written there first, and only the
	 * destination is locked.
	 */
	public static boolean writeToJsonFile(Object objectToWrite, 
			String destFile, String tempFile, CipherType type)
	{
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		
		ReentrantLock lock = FileUtil.getFileLock(destFile);
		
		lock.lock();
		try
		{
			fos = new FileOutputStream(tempFile);
			bos = new BufferedOutputStream(fos);
			
			GsonUtil.writeToJsonOutputStream(objectToWrite, bos, type);
			
			// Both streams are closed before the move so the temp file is complete when it is
			// moved.
			bos.flush();
			bos.close();
			bos = null;			
			
			fos.flush();
			fos.close();
			fos = null;
			
			boolean success = FileUtil.moveFile(tempFile, destFile);
			if ( success )
			{
				return true;
			}
			
		}catch(FileNotFoundException fnfe)
		{
			fnfe.printStackTrace();
		}catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if( bos != null ) bos.close();
				if( fos != null ) fos.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			if ( FileUtil.fileExists(tempFile)){
				FileUtil.deleteFile(tempFile);
			}
			
			lock.unlock();
		}
		
		return false;
		
	}
}
