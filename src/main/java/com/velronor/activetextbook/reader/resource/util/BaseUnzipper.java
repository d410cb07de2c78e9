package com.velronor.activetextbook.reader.resource.util;

import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

/**
 * This is the base class for direct unzip utilities. It contains the basic logic for unzipping a file.
 */
public abstract class BaseUnzipper implements FileUtil.CheckCancelCallback {
	
	// *********** Members. ********************************************************************************************
	
	/**
	 * Indicates whether the unzipping process should be canceled.
	 */
	protected final AtomicBoolean mIsCancelled = new AtomicBoolean(false);
	
	/**
	 * Path to the input file.
	 */
	protected final String mZipFilePath;
	
	/**
	 * Path to the folder where to write output files.
	 */
	protected final String mDestFolder;
	
	/**
	 * Path to the temporary folder where to save files while processing.
	 */
	protected final String mTempFolder;
	
	/**
	 * Decrypter. "null" means no decryption.
	 */
	protected final Cipher mDecrypter;
	
	/**
	 * Encrypter. "null" means no encryption.
	 */
	protected final Cipher mEncrypter;
	
	// *********** Constructors. ***************************************************************************************
	
	/**
	 * Constructs a new instance of this class.
	 * Sub-class should call this constructor.
	 * 
	 * @param zipFilePath Path to the input file.
	 * @param destFolder Path to the folder where to write output files.
	 * @param tempFolder Path to the temporary folder where to save files while processing.
	 * @param decrypter Decrypter.
	 * @param encrypter Encrypter.
	 */
	public BaseUnzipper(
		String zipFilePath
		, String destFolder
		, String tempFolder
		, Cipher decrypter
		, Cipher encrypter
	) {
		mZipFilePath = zipFilePath;
		mDestFolder = destFolder;
		mTempFolder = tempFolder;
		
		mDecrypter = decrypter;
		mEncrypter = encrypter;
	}
	
	/**
	 * Constructs a new instance of this class.
	 * Sub-class should call this constructor.
	 * 
	 * @param zipFilePath Path to the input file.
	 * @param destFolder Path to the folder where to write output files.
	 * @param tempFolder Path to the temporary folder where to save files while processing.
	 * @param decrypterType Decrypter type. For "NoEncryption" mDecrypter will be "null".
	 * @param encrypterType Encrypter type. For "NoEncryption" mEncrypter will be "null".
	 */
	public BaseUnzipper(
		String zipFilePath
		, String destFolder
		, String tempFolder
		, ReaderSecurityUtil.CipherType decrypterType
		, ReaderSecurityUtil.CipherType encrypterType
	) {
		// Any type other than NoEncryption gets a cipher from getCipher: false asks for a
		// decrypting one, true for an encrypting one.
		this(
			zipFilePath
			, destFolder
			, tempFolder
			, decrypterType == ReaderSecurityUtil.CipherType.NoEncryption ? null : ReaderSecurityUtil.getCipher(decrypterType, false)
			, encrypterType == ReaderSecurityUtil.CipherType.NoEncryption ? null : ReaderSecurityUtil.getCipher(encrypterType, true)
		);
	}

	// *********** Package API. ****************************************************************************************
	
	/**
	 * @return Result of unzip file.
	 * @throws Exception
	 */
	public abstract boolean unzipFile() throws Exception;
	
	/**
	 * This writes the entry that getNextEntry just positioned zipStream on, so it must run right
	 * after that call. A null encrypter writes the bytes exactly as read. The path check runs
	 * before any folder or file is created, so an entry such as "../x" throws IOException and
	 * nothing is written for it.
	 */
	protected void unzipEntry(ZipEntry entry, ZipInputStream zipStream, String destFolder, Cipher encrypter) throws IOException {
		if (entry.isDirectory()) {
			checkPathInsideFolder(destFolder, FileUtil.constructPath(destFolder, entry.getName()));
			FileUtil.CreateFolder(destFolder, entry.getName());
		}
		else {
			final String newFile = FileUtil.constructPath(destFolder, entry.getName());
			checkPathInsideFolder(destFolder, newFile);
			FileUtil.checkFileParentFolder(newFile, true);
			FileUtil.saveStreamToFile(
				newFile, zipStream, -1, encrypter, this
			);
		}
	}
	
	/**
	 * The flag is atomic so another thread can set it while unzipping runs. The unzip loops check
	 * it between entries.
	 */
	public void cancelUnzipping(){
		mIsCancelled.set(true);
	}
	
	/**
	 * Both paths are resolved with getCanonicalPath first, which removes ".." segments and
	 * symlinks.
	 */
	private static void checkPathInsideFolder(String folder, String path) throws IOException {
		final String base = new File(folder).getCanonicalPath();
		final String target = new File(path).getCanonicalPath();
		// The trailing separator stops siblings from matching. With base "/data/book",
		// "/data/book2/a" fails, while "/data/book/a" passes.
		final String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + path);
		}
	}
	
	/**
	 * Saves temporary decrypted file.
	 * 
	 * @param encryptedFile Path to the encrypted file.
	 * @param decryptedTempFile Path where the decrypted file is written.
	 * @param decrypter Decrypter.
	 * @throws IOException
	 */
	protected static void decryptAndSaveToTempFile(String encryptedFile, String decryptedTempFile, Cipher decrypter, boolean isAssets) throws IOException {
		// If openFileStream throws, in stays null and the finally block has nothing to close.
		InputStream in = null;
		try{
			in = FileUtil.openFileStream(encryptedFile, decrypter);
			FileUtil.saveStreamToFile(decryptedTempFile, in, 0, null);
		}finally{
			if(in != null){
				in.close();
			}
		}
	}
	
	// *********** Public and Protected API. ***************************************************************************

	@Override
	public boolean isCancelled(){
		return mIsCancelled.get();
	}
}
