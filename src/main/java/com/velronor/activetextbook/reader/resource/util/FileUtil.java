/*
 * Static file-system helpers for the reader. They resolve the app's data root and its part, cache,
 * temp and widget-cache subfolders, create, delete and measure folders, report free space, and
 * read and write files through optional javax.crypto ciphers. They also compute MD5 digests
 * through ReaderSecurityUtil and hand out per-key ReentrantLocks. The static initializer resolves
 * the root once from ReaderManager's context, derives the subfolder paths with constructPath, and
 * leaves each getter to create its folder on first use. Readers return null when a file is missing
 * or unreadable, while saveStreamToFile rethrows its IOException to the caller. All state is
 * static: the cached paths, the download path, and a lock map guarded by the class monitor.
 */
package com.velronor.activetextbook.reader.resource.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class FileUtil {
	
	private static final String LOG_TAG = FileUtil.class.getSimpleName();
	
	/**
	 * Constants for file protocol.
	 */
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	private static final String FILE_PROTOCOL = "file";
	
    /**
     * Path for the folder which running data will be stored.
     */
    public static String ROOT_DIR_PATH = null;
    
    /**
     * Constants for data folder path.
     */
    public static final String BOOKS_FOLDER = "books";
    public static final String CACHE_FOLDER = "cache";
    public static final String BOOK_DATA_FOLDER = "book";
    public static final String INTRO_BOOK_FOLDER = "intro";
    public static final String USER_DATA_FOLDER = "data";
    public static final String MEDIA_ITEMS_FOLDER = "media_items";
    public static final String MEDIA_ITEMS_JSON_NAME = "media_items";
    public static final String BOOK_DATA_FILE_SUFFIX = ".atb";
    public static final String JSON_FILE_SUFFIX = ".json";
    public static final String TEMP_FOLDER = "temp";

    
    // the external storage root path
    public static final String SDCARD;
	
	// folder for part files
	public static final String PART_DIR_PATH; 
	
	// folder for cached data
	private static final String CACHE_DIR_PATH;
	
	// folder for temporarily used files
	public static final String TEMP_DIR_PATH;
	
    public static final long BYTES_IN_KBYTE = 1024;
    public static final long BYTES_IN_MEGABYTE = 1 * 1024 * 1024;
    /**
     * The 1L forces long arithmetic, because 2^40 = 1099511627776 overflows int. The gigabyte
     * constant below stays an int because 2^30 = 1073741824 still fits.
     */
    public static final long BYTES_IN_TERABYTE = 1L * 1024 * 1024 * 1024 * 1024;
    public static final int BYTES_IN_GIGABYTE = 1 * 1024 * 1024 * 1024;
    
    static {
		// Runs before every field declared further down receives its initializer. Only
		// ROOT_DIR_PATH, declared above, starts out null here, and WIDGET_CACHE_DIR_PATH has no
		// initializer of its own, so the values set here survive.
		File externalDir = Environment.getExternalStorageDirectory();
		SDCARD = externalDir.getAbsolutePath();
		Log.d(LOG_TAG, "static - externalDir = " + externalDir);
		
		// Goes through getFileDir, which dereferences the context from ReaderManager, so that
		// context must be available before this class is first touched.
		getRootDir();
		// The results start with a separator. For example, a root of
		// /storage/emulated/0/Android/data/pkg/files gives the part folder
		// /storage/emulated/0/Android/data/pkg/files/part.
		PART_DIR_PATH = constructPath(ROOT_DIR_PATH, "part");
		CACHE_DIR_PATH = constructPath(ROOT_DIR_PATH, "cache");
		TEMP_DIR_PATH = constructPath(ROOT_DIR_PATH, "temp");

		// Nested inside the cache folder, so clearing the cache folder also removes widget files.
		WIDGET_CACHE_DIR_PATH = FileUtil.constructPath(FileUtil.CACHE_DIR_PATH, "widget");
	}
    
    /**
     * Prefers the app-specific external files directory. When the platform returns null for it
     * (for example, when external storage is not mounted), the path is built by hand as
     * SDCARD/Android/data/<package>, and that folder is not created here.
     */
    public static File getFileDir() {
        ReaderManager appManager = ReaderManager.getInstance();
        Context context = appManager.getContext();
        File fileDir = context.getExternalFilesDir(null);
        Log.d(LOG_TAG, "getFileDir() - fileDir = " + fileDir);
        if (fileDir == null) {
        	String packageName = context.getPackageName();
        	if (packageName == null) {
        		packageName = "com.velronor.activetextbook.reader";
        	}
        	fileDir = new File(constructPath(SDCARD, "Android", "data", packageName));
        	Log.d(LOG_TAG, "getFileDir() - 2 - fileDir = " + fileDir);
        }
        
        return fileDir;
    }
    
    
    // please note, the method will be called before data folder initialized,
    // so cannot be used for any root folder in the data folder.
    public static String getRootDir() {
		// Computes the root only once. It is first called from the static block, so the subfolder
		// constants cannot be used inside this method.
		if (ROOT_DIR_PATH == null) {
			File fileDir = getFileDir();
			ROOT_DIR_PATH = fileDir.getAbsolutePath();
		}
		
		return ROOT_DIR_PATH;
	}
    
	public static boolean fileExists(String path) {
    	boolean retValue = false;
    	if (path != null && !path.isEmpty()) {
    		File file = new File(path);
    		retValue = file.exists();
    	}
    	
    	return retValue;
    }
    
    public static String toMegaBytes (long bytes) {
    	// Values below 0.1 MB but above zero are raised to 0.1, so 51200 bytes (about 0.049 MB)
    	// prints as 0.1MB instead of 0.0MB, while 0 bytes still prints 0.0MB.
    	double bytesInMega = Double.valueOf(bytes) / Double.valueOf(BYTES_IN_MEGABYTE);
    	if (bytesInMega > 0 && bytesInMega < 0.1) {
    		bytesInMega = 0.1;
    	}
    	// String.format uses the default locale, so the decimal separator can be a comma on some
    	// devices.
    	String bytesInMegaStr = String.format("%.1f", bytesInMega) + "MB";
    	return bytesInMegaStr;
    }
    
    public static long getAvailableExternalMemorySize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        // Both values are held as long before multiplying, so large volumes do not overflow int.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Threshold for hasFreeSpace: at least 1 MB must remain available on external storage.
     */
    private static long sSpaceLeft = 1 * BYTES_IN_MEGABYTE;
    
    public static boolean hasFreeSpace() {
        // Make sure we have at least the space left;
        return getAvailableExternalMemorySize() >= sSpaceLeft;
    }
    
    /**
     * Proves that external storage is writable, not just present, by creating and deleting a probe
     * file whose name carries the current time in milliseconds to avoid clashing with an existing
     * file.
     */
    public static boolean hasStorage() {
        boolean retValue = false;
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard.exists()) {
            File probeFile = new File(sdcard, ".probe" + System.currentTimeMillis());
            try {
                // createNewFile returns false when the name is already taken, and that also counts
                // as no usable storage.
                if (probeFile.createNewFile()) {
                    probeFile.delete();
                    retValue = true;
                }
            } catch (IOException ioe) {
                retValue = false;
            }
        }
        return retValue;
    }
    
    public static boolean deleteDirectory(String path) {
        return deleteDirectory (new File(path));
    }

    /**
     * Deletes a file or a whole tree bottom-up. It returns false when the path does not exist or
     * when any deletion fails.
     */
    public static boolean deleteDirectory(File path) {
        boolean retValue = false;
        if (path.exists()) {
            retValue = true;
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            // Because retValue is tested first, once one entry fails the remaining
                            // siblings are not attempted, and the directory itself is then kept as
                            // well.
                            if (retValue && deleteDirectory(files[i])) {
                                retValue = true;
                            }
                            else {
                                retValue = false;
                            }
                        }
                        else {
                            if (retValue && files[i].delete()) {
                                retValue = true;
                            }
                            else {
                                retValue = false;
                            }
                        }
                    }
                }
            }
            
            // Reached for plain files too, so passing a file simply deletes it.
            if (retValue && path.delete())
                retValue = true;
            else
                retValue = false;
        }
        
        return retValue;
    }
    
    public static long getFreeSpaceInBytes() {
        StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The int values from StatFs are cast to long before multiplying, to avoid int overflow on
        // large volumes.
        return (long)sfs.getAvailableBlocks() * (long)sfs.getBlockSize();
    }

    /**
     * Empties a directory but keeps the directory itself. Subfolders go through deleteDirectory,
     * and individual failures are ignored.
     */
    public static void deleteFilesInDirectory(File path) {
        if (path != null && path.isDirectory() && path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    FileUtil.deleteDirectory(files[i]);
                else
                    files[i].delete();
            }
        }
    }
    
    /**
     * Creates the part folder the first time it is missing, so callers can write into the returned
     * path straight away.
     */
    public static String getPartDir() {
    	if (!fileExists(PART_DIR_PATH)) {
    		File f = new File(PART_DIR_PATH);
            CreateFolder(f);
    	}
    	
    	return PART_DIR_PATH;
    }
    
    /**
     * Scans the file in 1024-byte chunks. Any read error is swallowed and reported as false.
     */
    public static boolean isFileContainText(File file, String text) {
    	boolean retValue = false;
        InputStream fileIn = null;
        try {
	        fileIn = new FileInputStream(file);
	        byte[] dataBytes = new byte[1024];
	        int len = 0;
	        String carry = "";
	        while (true) {
	        	len = fileIn.read(dataBytes);
	        	if (-1 == len) {
	        		break;
	        	}
	        	// Each chunk is decoded with the platform default charset and prefixed with the
	        	// tail carried over from the previous chunk.
	        	String dataStr = carry + new String(dataBytes, 0, len);
	        	if (dataStr.contains(text)) {
	        		retValue = true;
	        		break;
	        	}
	        	// Keeps the last text.length() - 1 characters, so a match that spans two chunks is
	        	// still found. For example, with text "abc", a chunk ending in "ab" carries "ab",
	        	// and a next chunk starting with "c" yields "abc". An empty file returns false
	        	// even for empty text.
	        	int keep = Math.min(dataStr.length(), Math.max(text.length() - 1, 0));
	        	carry = dataStr.substring(dataStr.length() - keep);
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return retValue;
	}
    
	/**
	 * Set only by the static initializer, from the cache path.
	 */
	private static String WIDGET_CACHE_DIR_PATH;
	
	public static String getWidgetTempFolder() {
    	if (!fileExists(WIDGET_CACHE_DIR_PATH)) {
    		File f = new File(WIDGET_CACHE_DIR_PATH);
            CreateFolder(f);
    	}
    	
    	return WIDGET_CACHE_DIR_PATH;
    }
    
	public static boolean CreateFolder(String path) { 
        return path != null && !path.isEmpty() && CreateFolder(new File(path));
    }
    
    /**
     * Returns true only if the path ends up as a directory. An existing plain file with the same
     * name is deleted first, and the method gives up with false if that delete fails.
     */
    public static boolean CreateFolder(File path) {
        boolean retValue = false;
        if (path != null) {
        	if (path.exists()) {
        		if (path.isDirectory()) {
        			return true;
        		} else {
        			if (!path.delete()) {
        				return false;
        			}
        		}
        	}
        	
        	// mkdirs also creates any missing parents. It returns false when the directory already
        	// appeared in the meantime, which here yields false.
        	if (path.mkdirs()) {
        		if (path.isDirectory()) {
        			retValue = true;
        		} else {
        			retValue = false;
        		}
            }
        }
        return retValue;
    }
    
    public static boolean CreateFolder(String parentPath, String subPath) {
    	File file = new File(parentPath, subPath);
    	return CreateFolder(file);
    }
    
    public static long getFileSize(String filePath) {
    	long retValue = 0;
    	if (FileUtil.fileExists(filePath)) {
        	File file = new File(filePath);
        	retValue = file.length();
        }
        return retValue;
    }
    
    /**
     * Returns whether the parent existed before the call, not whether it could be created. A newly
     * created parent still yields false.
     */
    public static boolean checkFileParentFolder(String filePath, boolean isCreateFolderIfNeed) {
    	File file = new File(filePath);
    	
    	return checkFileParentFolder(file, isCreateFolderIfNeed);
    }
    
    public static boolean checkFileParentFolder(File file, boolean isCreateFolderIfNeed) {
    	File folder = file.getParentFile();
    	boolean isExists = folder.exists();
    	if (!isExists && isCreateFolderIfNeed) {
    		FileUtil.CreateFolder(folder);
    	}
    	
    	return isExists;
    }
    
	/**
	 * Joins segments with File.separator, adds a leading separator where one is missing, trims one
	 * trailing separator per segment, and skips null or blank segments. For example, ("/sd",
	 * "Android/", null, "data") gives "/sd/Android/data", and all-blank input gives "".
	 */
	public static String constructPath(String... dirs) {
		StringBuilder result = new StringBuilder();
		for (String dir : dirs) {
			if (dir != null && dir.trim().length() != 0) {
				// The result therefore always begins with a separator, even when the first segment
				// is relative.
				if (!dir.startsWith(File.separator)) {
					result.append(File.separator);
				}
				if (dir.endsWith(File.separator)) {
					dir = dir.substring(0, dir.length() - 1);
				}
				result.append(dir);
			}
		}
		return result.toString();
	}
    
	/**
	 * Reads a whole text file as UTF-8, decrypting it through ReaderSecurityUtil when a cipher is
	 * given. It returns null if the file is missing or any error occurs.
	 */
	public static String readFile(String filePath, Cipher decryptor) {
		String retValue = null;
		
		// check existing
		if (fileExists(filePath)) {
			File file = new File(filePath);
			InputStream is = null;
			Scanner scanner = null;
			try {
				BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
				if (decryptor != null) {
					is = ReaderSecurityUtil.decryptInputStream(fileInputStream, decryptor);
				} else {
					is = fileInputStream;
				}
				
				StringBuilder result = new StringBuilder();
		        String line;
		        scanner = new Scanner(is, "UTF-8");
		        while (scanner.hasNextLine()) {
		            line = scanner.nextLine();
		            // Line breaks are dropped, not kept, so "a\nb" comes back as "ab". This is
		            // fine for JSON but not for line-oriented text.
		            result.append(line);
		        }
		        is.close();
		        retValue = result.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (scanner != null) {
					scanner.close();
				}
			}
		}
		
		return retValue;
	}
    
	/**
	 * Same line-joining read as readFile, applied to an already opened stream. It returns null for
	 * a null stream or on error.
	 */
	public static String readStream(InputStream is, boolean isCloseStream) {
        String retValue = null;
		
		if (is != null) {
			Scanner scanner = null;
			try {
				StringBuilder result = new StringBuilder();
		        String line;
		        scanner = new Scanner(is, "UTF-8");
		        while (scanner.hasNextLine()) {
		            line = scanner.nextLine();
		            result.append(line);
		        }
		        retValue = result.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null && isCloseStream) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (scanner != null) {
					scanner.close();
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Returns null when the file does not exist. Otherwise it obtains a cipher for the type with
	 * the false flag and delegates to openFileStream.
	 */
	public static InputStream openFileStreamByType(String filePath, CipherType decryptType) throws FileNotFoundException {
		InputStream retValue = null;
		
		// check existing
		if (fileExists(filePath)) {
			Cipher decrypter = ReaderSecurityUtil.getCipher(decryptType, false);
			return openFileStream(filePath, decrypter);
		}
		
		return retValue;
	}
	
	/**
	 * Returns a buffered stream, wrapped in a CipherInputStream when a cipher is supplied, or null
	 * if the file is missing. The caller must close it.
	 */
	public static InputStream openFileStream(String filePath, Cipher decrypter) throws FileNotFoundException {
		InputStream retValue = null;
		// check existing
		if (fileExists(filePath)) {
			File file = new File(filePath);
			FileInputStream fin = new FileInputStream(file);
			if (decrypter != null) {
				retValue = new BufferedInputStream(new CipherInputStream(fin, decrypter));
			} else {
				retValue = new BufferedInputStream(fin);
			}
		}
		return retValue;
	}
    
    public static boolean isLocalFileUrl(String urlStr) {
		boolean retValue = false;
		
		try {
			URL url = new URL(urlStr);
			retValue = url.getProtocol().equalsIgnoreCase(FILE_PROTOCOL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	
		return retValue;
	}
    
    public static String convertToLocalFileUrlString(String path) {
		return FILE_PROTOCOL + "://" + path;
	}
    
    /**
     * Makes sure the cache folder exists on each call before returning its path.
     */
    public static String getCacheFolder() {
    	if (CACHE_DIR_PATH != null) {
    		File file = new File(CACHE_DIR_PATH);
    		CreateFolder(file);
    	}
    	
    	return CACHE_DIR_PATH;
    }
    
    public static long getFolderSize(String folder) {
    	return getFolderSize(new File(folder));
    }
    
    /**
     * Recursively sums the lengths of all plain files below the folder. A null or nonexistent
     * folder counts as 0.
     */
    public static long getFolderSize(File folder) {
        long length = 0;
        if (folder != null && folder.exists()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                if (file.isDirectory())
                    length += getFolderSize(file);
                else
                    length += file.length();
            }
        }
        return length;
    }
    
    /**
     * Creates the destination's parent folders first, then relies on File.renameTo. That only
     * renames within one file system and reports failure as false rather than throwing.
     */
    public static boolean moveFile(String oldPath, String newPath) {
    	File file = new File(oldPath);
    	File newFile = new File(newPath);
    	String parent = newFile.getParent();
    	if (parent != null) {
    		CreateFolder(parent);
    	}
    	
    	return file.renameTo(newFile);
    }
    
	/**
	 * Writes the stream to destPath using a cipher obtained for the type with the true flag.
	 */
	public static void saveStreamToFileByType(String destPath, InputStream in, int bufferSize, CipherType encrypterType) throws IOException {
		Cipher encrypter = ReaderSecurityUtil.getCipher(encrypterType, true);
		saveStreamToFile(destPath, in, bufferSize, encrypter);
	}
	
	public static void saveStreamToFileByTypeWithMD5(String destPath, InputStream in, int bufferSize, CipherType encrypterType, String md5Path) throws IOException, NoSuchAlgorithmException {
		Cipher encrypter = ReaderSecurityUtil.getCipher(encrypterType, true);
		saveStreamToFile(destPath, in, bufferSize, encrypter);
		
		InputStream ins = null;
		BufferedInputStream bins = null;
		try {
			// The source stream has already been consumed by the write, so the digest is computed
			// by re-reading the stored file through the NoEncryption type.
			ins = openFileStreamByType(destPath, CipherType.NoEncryption);
	        bins = new BufferedInputStream(ins, AtbConfiguration.FILE_STREAM_BUFFER_SIZE);
	        byte[] md5 = ReaderSecurityUtil.getInputStreamMD5(bins, AtbConfiguration.FILE_STREAM_BUFFER_SIZE);
	        writeBytesToFile(md5, md5Path);
		} finally {
			if (bins != null) {
				try {
					bins.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Overwrites any existing file at destPath with exactly the given bytes.
	 */
	public static void writeBytesToFile(byte[] toWrite, String destPath) throws IOException {
		BufferedOutputStream bos = null;
		try {
		    bos = new BufferedOutputStream(new FileOutputStream(destPath));
		    bos.write(toWrite, 0, toWrite.length);
		    bos.flush();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static byte[] readMD5FromFile(String md5Path) throws IOException {
		FileInputStream fin = null;
		byte[] buffer = null;
		try {
			fin = new FileInputStream(md5Path);
			// Sized for an MD5 digest, which is 16 bytes, matching what
			// saveStreamToFileByTypeWithMD5 writes. A single read is made, so a shorter file
			// leaves the remaining bytes zero.
			buffer = new byte[16];
			fin.read(buffer);
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}
	
	public static void saveStreamToFile(String destPath, InputStream in, int bufferSize, Cipher encrypter) throws IOException {
		saveStreamToFile(destPath, in, bufferSize, encrypter, null);
	}
	
	/**
	 * Copies the input stream into destPath, optionally encrypting it and creating the parent
	 * folders. The input stream is never closed here, so the caller still owns it.
	 */
	public static void saveStreamToFile(String destPath, InputStream in, int bufferSize, Cipher encrypter, CheckCancelCallback callback) throws IOException {
		if (destPath == null || in == null) {
			throw new IllegalArgumentException("one of input parameter is null");
		}
		
		int bufSize;
		// A non-positive size, such as 0, falls back to the configured default buffer size.
		if (bufferSize > 0) {
			bufSize = bufferSize;
		} else {
			bufSize = AtbConfiguration.FILE_STREAM_BUFFER_SIZE;
		}
		
		File outFile = new File(destPath);
		checkFileParentFolder(outFile, true);
		
		BufferedOutputStream bos = null;
		try {
			if (encrypter != null) {
				bos = new BufferedOutputStream(new CipherOutputStream(new FileOutputStream(outFile), encrypter), bufSize);
			} else {
				bos = new BufferedOutputStream(new FileOutputStream(outFile), bufSize);
			}
			byte[] buffer = new byte[bufSize];
			int read;
			while (true) {
				// Cancellation is checked before every read. Stopping early leaves a partial file
				// at destPath and returns normally, without an exception.
				if (callback != null && callback.isCancelled())	{
					break;
				}
				read = in.read(buffer);
				if (read == -1) {
					break;
				}
				bos.write(buffer, 0, read);
			}
			// flush alone does not emit a cipher's final block. That only happens when the
			// CipherOutputStream is closed in the finally block below.
			bos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	/**
	 * Ensures the folder exists and is empty by deleting it entirely and then creating it again.
	 */
	public static void clearFolderContents(String folder) {
		clearFolderContents(new File(folder));
	}

	public static void clearFolderContents(File file) {
		if (file.exists()) {
			FileUtil.deleteDirectory(file);
			// mkdir creates only the last level, which is enough here because the folder's parent
			// already existed.
			file.mkdir();
		} else {
			FileUtil.CreateFolder(file);
		}
		
	}

	/**
	 * Rejects a null or empty name with IllegalArgumentException. A missing file, or a failed
	 * delete, is silently ignored.
	 */
	public static void deleteFile(String file) {
		if (file == null || file.isEmpty()) {
			throw new IllegalArgumentException("file to be deleted must not null or empty");
		}
		File f = new File(file);
		if (f.exists()) {
			f.delete();
		}
	}
	
	public static long getFreeSpace(String folder) {
		long freeSpace = 0L;
		File fp = new File(folder);
		if (fp.exists()) {
			// For an existing path this is File.getFreeSpace, which counts all unallocated bytes
			// on that volume. A missing path falls back to the external storage's available size
			// instead.
			freeSpace = fp.getFreeSpace();
		} else {
			freeSpace = FileUtil.getAvailableExternalMemorySize();
		}
		return freeSpace;
	}
	
	public static String getSizeInMb(long size) {
		// Uses float division, so 1572864 bytes gives 1.5, which is formatted with the app's
		// localized megabyte suffix.
		float mbs = size / (float)BYTES_IN_MEGABYTE;
		String template = "%.1f%s";
		return String.format(template, mbs, 
				ReaderManager.getAppContext().getString(R.string.size_mb));
	}
	
	/**
	 * Entries stay until removeFileLock or clearFileLocks drops them.
	 */
	private static Map<String, ReentrantLock> sResLocks = new HashMap<String, ReentrantLock>();
	
	/**
	 * Returns the access lock for the given file key, creating it if needed.
	 * 
	 * @param fileKey
	 */
	public static synchronized ReentrantLock getFileLock(String fileKey) {
		// Reached only while holding the class monitor, so two threads asking for the same key
		// always receive the same lock instance as long as the entry stays in the map.
		if (sResLocks == null) {
			sResLocks = new HashMap<String, ReentrantLock>();
		}

		ReentrantLock lock = sResLocks.get(fileKey);
		if (lock == null) {
			lock = new ReentrantLock();
			sResLocks.put(fileKey, lock);
		}

		return lock;
	}

	/**
	 * After removal, the next getFileLock call for that key creates a fresh lock, which does not
	 * exclude threads still holding the old one.
	 */
	public static synchronized void removeFileLock(String fileKey) {
		sResLocks.remove(fileKey);
	}
	
	public static synchronized void clearFileLocks() {
		sResLocks.clear();
	}

	/**
	 * Makes sure the temp folder exists on each call before returning its path.
	 */
	public static String getTempFolder() {
		if (TEMP_DIR_PATH != null) {
			File file = new File(TEMP_DIR_PATH);
			CreateFolder(file);
		}

		return TEMP_DIR_PATH;
	}
	
	public static String getFileMD5String(String filePath, CipherType decryptType) throws NoSuchAlgorithmException, IOException {
		String md5File = null;

		InputStream in = null;
		try {
			in = new BufferedInputStream(
					openFileStreamByType(filePath, decryptType),
					AtbConfiguration.FILE_STREAM_BUFFER_SIZE);
			// The digest is computed over the bytes as returned by the stream opened for
			// decryptType, that is, after any decryption.
			md5File = ReaderSecurityUtil.getInputStreamMD5String(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}

		return md5File;
	}
	
	public static String getStringMD5String(String data, CipherType decryptType) throws NoSuchAlgorithmException, IOException {
		String md5File = null;

		// A null string yields a null digest. Otherwise the digest covers the string's UTF-8
		// bytes.
		if (data == null) {
			return md5File;
		}
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(data.getBytes("UTF-8"));
			md5File = ReaderSecurityUtil.getInputStreamMD5String(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}

		return md5File;
	}
	
	private static String SYSTEM_DOWNLOAD_PATH = null;
	
	public static String getSystemDownloadPath() {
		// Resolved and created only on the first call, then cached for the rest of the process.
		if (SYSTEM_DOWNLOAD_PATH == null) {
			SYSTEM_DOWNLOAD_PATH = Environment.getExternalStoragePublicDirectory(
	    			Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			CreateFolder(SYSTEM_DOWNLOAD_PATH);
		}
		return SYSTEM_DOWNLOAD_PATH;
	}
	
	public static InputStream loadAssetFileToStream(String assetfilePath) {
		InputStream in = null;
		boolean needClose = false;
        try {
            // On failure the method returns null instead of throwing, so callers must check for
            // null. On success, the caller must close the returned stream.
            AssetManager assets = ReaderManager.getAssets();
            in = assets.open(assetfilePath);
        } catch (Exception e) {
        	e.printStackTrace();
        	needClose = true;
        } finally {
			if (needClose) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					in = null;
				}
			}
        }
        return in;
	}

	public static String loadAssetFileToString(String assetfilePath) {
		String retValue = null;
		InputStream in = null;
		try {
			in = loadAssetFileToStream(assetfilePath);
			// Passing true makes readStream close the stream, which is why the local reference is
			// cleared. A missing asset makes the result null.
			retValue = readStream(in, true);
			// the stream is already closed by readStream
			in = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				in = null;
			}
		}
		return retValue;
	}
	
	/**
	 * Polled by saveStreamToFile before each buffer read. Returning true stops the copy after the
	 * data written so far.
	 */
	public interface CheckCancelCallback {
		boolean isCancelled();
	}

}
