package com.velronor.activetextbook.reader.resource.util;

import android.content.res.AssetManager;
import android.util.Log;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzip all files in the zip file located in assets to a specified folder
 */
public class AssetUnzipper extends BaseUnzipper {
	
	// Debug information TAG.
	private static final String LOG_TAG = AssetUnzipper.class.getSimpleName();

	// *********** Constructors. ***************************************************************************************
	
	/**
	 * Constructs a new instance of the AssetUnzipper class.
	 * 
	 * @param zipFilePath Path to the input file.
	 * @param destFolder Path to the folder where to write output files.
	 * @param tempFolder Path to the temporary folder where to save files while processing.
	 * @param decrypterType Decrypter type. For "NoEncryption" mDecrypter will be "null".
	 * @param encrypterType Encrypter type. For "NoEncryption" mEncrypter will be "null".
	 */
	public AssetUnzipper(String zipFilePath, String destFolder, String tempFolder, ReaderSecurityUtil.CipherType decrypterType, ReaderSecurityUtil.CipherType encrypterType) {
		// NoEncryption types become null ciphers in the base constructor, so this unzipper can
		// read and write plain data.
		super(zipFilePath, destFolder, tempFolder, decrypterType, encrypterType);
	}

	// *********** Public and Public API. ******************************************************************************
	
	@Override
	public boolean unzipFile() throws IOException {
		
		boolean retValue = false;
		InputStream assetIn = null;
		InputStream in = null;
		ZipInputStream zis = null;
		
		try {
			final AssetManager assets = ReaderManager.getAssets();
			// A missing asset manager is reported as a false return, not an exception.
			if (assets == null) {
				Log.w(LOG_TAG, "unzipAssetFile() - could not retreive assets manager");
				return false;
			}

			// get raw zipped file as input stream
			assetIn = assets.open(mZipFilePath);
			if(assetIn == null) {
				Log.w(LOG_TAG, "unzipAssetFile() - could not open asset stream.");
				return false;
			}
			
			// decrypt and then unzip from input stream that is using the decrypted stream
			in = ReaderSecurityUtil.decryptInputStream(assetIn, mDecrypter);
			if (in == null) {
				Log.w(LOG_TAG, "unzipAssetFile() - could not decrypt asset stream.");
				return false;
			}

			zis = new ZipInputStream(in);
			ZipEntry ze;
			// Cancellation is checked before each entry is read, not while an entry is being
			// written.
			while (!isCancelled() && (ze = zis.getNextEntry()) != null) {
				// media items are written without encryption
				if(ze.getName().startsWith("media_items/")) {
					unzipEntry(ze, zis, mDestFolder, null);
				}
				else {
					unzipEntry(ze, zis, mDestFolder, mEncrypter);
				}
			}

			// Both input streams are closed before the source path is deleted.
			in.close();
			in = null;
			assetIn.close();
			assetIn = null;
			FileUtil.deleteFile(mZipFilePath);
			retValue = true;
		} finally {
			// This closes whatever the success path left open. Close errors are only printed, so
			// they do not hide an exception thrown in the try block.
			if (in != null){
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (assetIn != null){
				try {
					assetIn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return retValue;
	}
}
