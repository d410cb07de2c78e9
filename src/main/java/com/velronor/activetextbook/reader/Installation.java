/*
 * Loads the install id on first use, or first creates it as a random UUID string in the app's
 * files folder, then caches it in the singleton. id() is synchronized so two threads cannot both
 * write the file.
 */
package com.velronor.activetextbook.reader;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Identity of this install: the app version (set by ReaderManager at start) and an id made once
 * per install and kept in the app's files folder, so it stays the same on every launch.
 */
public class Installation {

	public static String VERSION = "";

	private static final String INSTALLATION_FILE = "INSTALLATION";

	private static final Installation sInstance = new Installation();

	private String mId = null;

	public static Installation getInstance() {
		return sInstance;
	}

	private Installation() {
	}

	public synchronized String id(Context context) {
		if (mId == null) {
			File file = new File(context.getFilesDir(), INSTALLATION_FILE);
			try {
				if (!file.exists()) {
					writeInstallationFile(file);
				}
				// The file is read back even right after it is written, so the first launch
				// returns exactly the stored text.
				mId = readInstallationFile(file);
			} catch (IOException e) {
				// A file that cannot be read or written surfaces as an unchecked RuntimeException.
				// mId stays null, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return mId;
	}

	private static String readInstallationFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length. The loop stops early at end of file and
			// decodes only the bytes actually read.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int count = in.read(bytes, read, bytes.length - read);
				if (count < 0) {
					break;
				}
				read += count;
			}
			return new String(bytes, 0, read, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeInstallationFile(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
