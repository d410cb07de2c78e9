package com.velronor.activetextbook.reader.resource.util;

import android.util.Log;

import com.velronor.activetextbook.reader.model.BookMetaData;
import com.velronor.activetextbook.reader.model.book.AtbOverlay;
import com.velronor.activetextbook.reader.model.book.BookResourceData;
import com.velronor.activetextbook.reader.resource.BookResourceResolver;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.util.LogToFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Unzip helper class for books.
 */
public class BookUnzipper extends BaseUnzipper {
	
	/**
	 * LOG_TAG for this class.
	 */
	private static final String LOG_TAG = BookUnzipper.class.getSimpleName();
	
	// *********** Members. ********************************************************************************************
	
	/**
	 * Book cover image file path.
	 */
	private String mCoverPath = null;
	
	/**
	 * Set of files need not to be encrypted while unzip process.
	 */
	private final Set<String> mUnencryptFileList = new HashSet<String>();
	
	/**
	 * Indicates whether audio/video files should be encrypted.
	 */
	private final boolean mIsEncryptAudioVidoFiles;
	
	// *********** Constructors. ***************************************************************************************
	
	/**
	 * Constructs a new instance of the BookUnzipper class.
	 * 
	 * @param zipFilePath Path to the input file.
	 * @param destFolder Path to the folder where to write output files.
	 * @param tempFolder Path to the temporary folder where to save files while processing.
	 * @param decrypterType Decrypter type. For "NoEncryption" mDecrypter will be "null".
	 * @param encrypterType Encrypter type. For "NoEncryption" mEncrypter will be "null".
	 */
	public BookUnzipper(
		String zipFilePath
		, String destFolder
		, String tempFolder
		, ReaderSecurityUtil.CipherType decrypterType
		, ReaderSecurityUtil.CipherType encrypterType
		, boolean isEncryptAudioVideo
	) {
		super(zipFilePath, destFolder, tempFolder, decrypterType, encrypterType);
		
		mIsEncryptAudioVidoFiles = isEncryptAudioVideo;
	}

	/**
	 * Constructs a new instance of the BookUnzipper class.
	 * 
	 * @param zipFilePath Path to the input file.
	 * @param destFolder Path to the folder where to write output files.
	 * @param tempFolder Path to the temporary folder where to save files while processing.
	 * @param decrypter Decrypter.
	 * @param encrypter Encrypter.
	 */
	public BookUnzipper(
		String zipFilePath
		, String destFolder
		, String tempFolder
		, Cipher decrypter
		, Cipher encrypter
		, boolean isEncryptAudioVideo
	) {
		super(zipFilePath, destFolder, tempFolder, decrypter, encrypter);
		
		mIsEncryptAudioVidoFiles = isEncryptAudioVideo;
	}
	
	// *********** Public API. *****************************************************************************************
	
	/**
	 * Initializer for unzip book.
	 * 
	 * @return TRUE if success.
	 * @throws IOException
	 */
	public boolean init() throws IOException {
		// This is the first of two passes. It reads the book's metadata to fill
		// mUnencryptFileList, which unzipFile then consults. It must be called before unzipFile,
		// or every entry is encrypted.
		boolean result = false;
		String zipFile = mZipFilePath;
		ZipFile zipFileIn = null;
		List<BookResourceData> res = null;
		HashMap <String, String> resources = null;
		boolean isZipTemp = false;
		try{
			if(mDecrypter != null){
				// Decrypt the zip into the temp folder first.
				zipFile = FileUtil.constructPath(mTempFolder, zipFile.substring(zipFile.lastIndexOf(File.separator) + File.separator.length()));
				decryptAndSaveToTempFile(mZipFilePath, zipFile, mDecrypter, false);
				isZipTemp = true;
			}
			
			zipFileIn = new ZipFile(zipFile);
			BookMetaData metaData = null;
			
			if (zipFileIn != null) {
				metaData = retrieveMetaDataPath(zipFileIn);
			}
			// With no metadata, control falls through to the final return false after cleanup.
			if (metaData != null) {
				mCoverPath = metaData.getBookCoverPath();
				mUnencryptFileList.add(mCoverPath);
				
				// When audio/video is encrypted, only the cover is exempt, so the manifest is
				// never read.
				if(mIsEncryptAudioVidoFiles){
					return true;
				}
				
				final String manifestPath = metaData.getManifestPath();
				res = retrieveFileManifestPath(zipFileIn, manifestPath);
				if(res == null || res.isEmpty()){
					return false;
				}
				// Map request paths to archive paths
				resources = new HashMap <String, String>();
				String hsPath = null;
				boolean isOK = true;
				for (BookResourceData one : res) {
					// If several overlay .json entries match, the last one in manifest order wins.
					if (BookResourceResolver.isOverlay(one.request_path) && one.archive_path.endsWith(".json")) {
						// hot spot file is at request path, we need the archive path
						hsPath = one.archive_path;
					}
					// A duplicate request path overwrites the earlier archive path.
					resources.put(one.request_path, one.archive_path);
				}
				res.clear();
				res = null;
				
				if (resources != null && !resources.isEmpty()) {
					if(hsPath != null && !hsPath.isEmpty()){
						isOK = addAudioVideoToUnencryptList(zipFileIn, resources, hsPath);
					}
					
					resources.clear();
					resources = null;
				}
				// A manifest without a hot spot file still succeeds, and only the cover stays
				// unencrypted.
				return isOK;
			}
		}finally{
			if(zipFileIn != null){
				try{
					zipFileIn.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			// The decrypted temp zip is deleted on every exit, including early returns and
			// exceptions.
			if(isZipTemp){
				FileUtil.deleteFile(zipFile);
			}
			
			if(res != null){
				res.clear();
			}
			if(resources != null){
				resources.clear();
			}
		}

		return false;
	}

	@Override
	public boolean unzipFile() throws IOException {
		boolean retValue = false;
		InputStream in = null;
		ZipInputStream zis = null;
		try {
			// Entries are first written to mTempFolder. They are moved to mDestFolder only if
			// unzipping was not cancelled and the destination folder could be created.
			FileInputStream fin = new FileInputStream(mZipFilePath);
			if(mDecrypter != null){
				// This section is for decrypt process.
				in = new CipherInputStream(fin, mDecrypter);
			}
			else{
				in = fin;
			}

			if (!isCancelled() && in != null) {
				logd("unzipFile() - in != null");
				
				zis = new ZipInputStream(in);
				ZipEntry ze;
				while (!isCancelled() && (ze = zis.getNextEntry()) != null) {
					// files in the unencrypt list are written without encryption
					if(mUnencryptFileList.contains(ze.getName())){
						unzipEntry(ze, zis, mTempFolder, null);
					}
					else{
						unzipEntry(ze, zis, mTempFolder, mEncrypter);
					}
				}
				
				// A cancellation that arrives after the last entry still makes the call return
				// false and skips the move.
				if(!isCancelled()){
					retValue = true;
				}
				
				// Streams are nulled after closing so the finally block does not close them twice.
				zis.close();
				zis = null;
				in.close();
				in = null;
				
				logd("unzipFile() - finished.");

				if (retValue) {
					retValue = FileUtil.CreateFolder(mDestFolder);
					logd("unzipFile() - created mDestFolder = " + mDestFolder + ", success = " + retValue);
					if (retValue) {
						retValue = FileUtil.moveFile(mTempFolder, mDestFolder);
						logd("unzipFile() - moveFile(" + mTempFolder + ", " + mDestFolder + "), success = " + retValue);
					}
				} else {
					logd("unzipFile() - is failed or cancelled, delete temp folder.");
				}
			}
		} finally {
			if(in != null){
				try{
					in.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			if(zis != null){
				try{
					zis.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return retValue;
	}
	
	// *********** Private API. ****************************************************************************************
	
	private static void logd(String msg){
		// Each message goes to both logcat and LogToFile.
		Log.d(LOG_TAG, msg);
		LogToFile.log(LOG_TAG, msg);
	}

	public String getCoverPath() {
		return mCoverPath;
	}
	
	/**
	 * Retreive metadata.json file and parse into BookMetaData class.
	 * 
	 * @param zipFile Book zip file
	 * @return BookMetaData, or null when the package has no metadata.json
	 * @throws IOException
	 */
	private static BookMetaData retrieveMetaDataPath(ZipFile zipFile) throws IOException {
		InputStream in = null;
		try {
			// The metadata file must sit at the archive root under exactly this name.
			ZipEntry manifestEntry = zipFile.getEntry("metadata.json");
			if (manifestEntry == null) {
				return null;
			}
			in = zipFile.getInputStream(manifestEntry);
			return GsonUtil.readJsonStream(in, BookMetaData.class, "UTF-8", ReaderSecurityUtil.CipherType.NoEncryption);
		} finally {
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Retrieve files manifest.json file and parse into List<BookResourceData> class.
	 * 
	 * @param zipFile Book zip file
	 * @param manifestFilePath Path of the manifest inside the zip
	 * @return Parsed resource list
	 * @throws IOException
	 */
	private static List<BookResourceData> retrieveFileManifestPath(ZipFile zipFile, String manifestFilePath) throws IOException {
		InputStream in = null;
		try {
			ZipEntry manifestEntry = zipFile.getEntry(manifestFilePath);
			in = zipFile.getInputStream(manifestEntry);
			return GsonUtil.readJsonStreamToList(in, BookResourceData.class, "UTF-8", ReaderSecurityUtil.CipherType.NoEncryption);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds the archive paths of audio and video overlays to the set of files that are not encrypted.
	 * 
	 * @param zipFile Book zip file
	 * @param resources Map of request paths to archive paths
	 * @param hsPath Archive path of the hot spot file
	 * @return TRUE
	 * @throws IOException
	 */
	private boolean addAudioVideoToUnencryptList(ZipFile zipFile, Map<String, String> resources, String hsPath) throws IOException {
		// This always returns true when it returns. A failure shows up only as an IOException.
		boolean retVal = true;
		InputStream in = null;
		List<AtbOverlay> hotSpots = null;
		try {
			ZipEntry manifestEntry = zipFile.getEntry(hsPath);
			in = zipFile.getInputStream(manifestEntry);
			hotSpots = GsonUtil.readJsonStreamToList(in, AtbOverlay.class, "UTF-8", ReaderSecurityUtil.CipherType.NoEncryption);
			
			if (hotSpots != null && !hotSpots.isEmpty()) {
				for (AtbOverlay one : hotSpots) {
					if (one.isAudioOrVideo()) {
						// An overlay URI is looked up as a request path. Overlays with no manifest
						// entry are skipped.
						String realPath = resources.get(one.getUri());
						if(realPath != null && !realPath.isEmpty()){
							mUnencryptFileList.add(realPath);
						}
					}
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(hotSpots != null){
				hotSpots.clear();
			}
		}
		return retVal;
	}
}
