/*
 * On API 18 and below, when /dev/urandom is readable, apply() registers UrandomProvider at the
 * front of the provider list under the SHA1PRNG name. Default SecureRandom requests then reach
 * UrandomSecureRandom, which reads from and seeds the kernel pool directly. The provider names its
 * SPI by class name for lookup, which is why UrandomSecureRandom is public with an implicit
 * no-argument constructor.
 */
package com.velronor.activetextbook.reader.security;

import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes the platform SecureRandom on API 18 and lower, whose default "SHA1PRNG" could be seeded
 * badly: a provider that reads the kernel's /dev/urandom is put first, so new SecureRandom() and
 * SecureRandom.getInstance("SHA1PRNG") draw from it. Newer platforms need no fix; there apply()
 * does nothing.
 */
public final class PRNGFixes {

	private static final String LOG_TAG = PRNGFixes.class.getSimpleName();

	private static final int LAST_AFFECTED_SDK = 18; // Build.VERSION_CODES.JELLY_BEAN_MR2

	private static final File URANDOM = new File("/dev/urandom");

	private PRNGFixes() {
	}

	/**
	 * Call before anything draws on SecureRandom.
	 */
	public static synchronized void apply() {
		if (Build.VERSION.SDK_INT > LAST_AFFECTED_SDK || !URANDOM.canRead()) {
			return;
		}
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		// Skipped when this provider is already first, so repeated apply() calls do not insert it
		// twice.
		if (providers == null || providers.length == 0
				|| !UrandomProvider.class.equals(providers[0].getClass())) {
			// Position 1 is the highest priority in the provider list.
			Security.insertProviderAt(new UrandomProvider(), 1);
		}
		// Building a SecureRandom here records in the log which provider now serves the default.
		Log.d(LOG_TAG, "apply() - default SecureRandom = "
				+ new SecureRandom().getProvider().getName());
	}

	private static class UrandomProvider extends Provider {
		private static final long serialVersionUID = 1L;

		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SecureRandom from /dev/urandom");
			// Maps the SHA1PRNG algorithm name to the SPI class by its class name. The second
			// entry records that the implementation is in software.
			put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}

	/**
	 * Reads its bytes from /dev/urandom; a seed given to it is mixed into the kernel's pool.
	 */
	public static class UrandomSecureRandom extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;

		@Override
		protected void engineSetSeed(byte[] seed) {
			try {
				FileOutputStream out = new FileOutputStream(URANDOM);
				try {
					out.write(seed);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// The pool stays as it is; reading from it is still safe.
				Log.w(LOG_TAG, "engineSetSeed() - " + e);
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(URANDOM));
				try {
					// readFully blocks until the array is full. An early end of file throws
					// EOFException, an IOException, which becomes a SecurityException below.
					in.readFully(bytes);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new SecurityException("Failed to read " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			// Seeds come from the same /dev/urandom read as ordinary bytes.
			engineNextBytes(seed);
			return seed;
		}
	}
}
