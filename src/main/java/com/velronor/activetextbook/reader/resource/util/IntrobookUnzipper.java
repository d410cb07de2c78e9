/*
 * Configures an AssetUnzipper for the bundled intro book, passing fixed asset and folder paths
 * plus two cipher types chosen by configuration flags.
 */
package com.velronor.activetextbook.reader.resource.util;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;

public class IntrobookUnzipper extends AssetUnzipper
{
	
	public IntrobookUnzipper()
	{
		// Each flag picks CipherType.Intro when true and NoEncryption otherwise, so the two cipher
		// arguments can differ.
		super
		(
			"intro_book/introbook.atb",
			FileUtil.constructPath(FileUtil.getCacheFolder(), "intro"),
			FileUtil.constructPath(FileUtil.getTempFolder(), "intro"),
			AtbConfiguration.IS_ENCRYPT_INTRO_BOOK_ASSET ? CipherType.Intro : CipherType.NoEncryption,
			AtbConfiguration.IS_ENCRYPT_UNZIPPED_INTRO_BOOK ? CipherType.Intro : CipherType.NoEncryption
		);
	}
	
	
}
