/*
 * Builds AES ciphers and uses them on strings and streams, alongside MD5, Base64 and HMAC-SHA1
 * helpers. getCipher turns a CipherType into a Cipher. Simple keys on an MD5 of a fixed string
 * plus the installation id, and Intro on the same string without the id. User keys on a key stored
 * in the current user's info, which is itself unwrapped with the Simple cipher. The string and
 * stream helpers all go through getCipher and hand back their input unchanged when it yields null.
 * A user must be registered with setUser before User ciphers exist, and the singleton holds that
 * user only weakly.
 */
package com.velronor.activetextbook.reader.security;

import android.util.Base64;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.user.User;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ReaderSecurityUtil {

    private static final String APP_KEY = "com.velronor.activetextbook.reader.key";

    /**
     * Read from app resources when the class loads, so ReaderManager must be able to serve
     * resources before anything touches this class.
     */
    private static final String HMAC_KEY = ReaderManager.getResString(R.string.hmac_string);

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private static final String ENCODING_TYPE = "UTF-8";

    /**
     * Built in the static block and never replaced; any constructor failure surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final ReaderSecurityUtil sInstance;
    static {
        try {
            sInstance = new ReaderSecurityUtil();
        } catch(Exception e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Weak, so a User that nothing else holds can be collected; the User cipher then comes out
     * null and the User type falls back to pass-through.
     */
    private transient WeakReference<User> mUser = new WeakReference<User>(null);

    public static ReaderSecurityUtil getInstance() {
        return sInstance;
    }

    private ReaderSecurityUtil()
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
    }

    /**
     * The key is the 16-byte MD5 of APP_KEY, the installation id and a fixed suffix, giving
     * AES-128; data encrypted on one installation will not decrypt with another installation's id.
     */
    private static Cipher createSimpleCipher(boolean isEncrypt) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        byte[] bytesOfMessage = (APP_KEY + ReaderManager.getInstallationId()+"tnioptnedive").getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytes = md.digest(bytesOfMessage);
        SecretKeySpec skeySpec = new SecretKeySpec(bytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        if (isEncrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        }
        return cipher;
    }

    /**
     * Same derivation as createSimpleCipher but without the installation id, so every installation
     * gets the same key.
     */
    private static Cipher createIntroCipher(boolean isEncrypt) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        byte[] bytesOfMessage = (APP_KEY+"tnioptnedive").getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytes = md.digest(bytesOfMessage);
        SecretKeySpec skeySpec = new SecretKeySpec(bytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        if (isEncrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        }
        return cipher;
    }

    private Cipher getSimCipher(boolean isEncrypt) throws InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        return createSimpleCipher(isEncrypt);
    }

    private Cipher getIntroBookCipher(boolean isEncrypt) throws InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        return createIntroCipher(isEncrypt);
    }

    /**
     * With an encrypt cipher the returned stream reads plaintext from orgIns and yields
     * ciphertext; a null stream gives null, and a null cipher gives orgIns itself.
     */
    public static InputStream encryptInputStream(InputStream orgIns, ReaderSecurityUtil.CipherType type) {
        return cipherInputStream(orgIns, type, true);
    }

    public static InputStream decryptInputStream(InputStream orgIns, ReaderSecurityUtil.CipherType type) {
        return cipherInputStream(orgIns, type, false);
    }

    /**
     * Bytes written to the returned stream are encrypted before reaching orgIns; it must be closed
     * so the final padded block is flushed.
     */
    public static OutputStream encryptOutputStream(OutputStream orgIns, ReaderSecurityUtil.CipherType type) {
        return cipherOutputStream(orgIns, type, true);
    }

    public static OutputStream decryptOutputStream(OutputStream orgIns, ReaderSecurityUtil.CipherType type) {
        return cipherOutputStream(orgIns, type, false);
    }

    public static String encryptString(String in, ReaderSecurityUtil.CipherType type)
        throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        return cipherString(in, type, true);
    }

    public static String decryptString(String in, ReaderSecurityUtil.CipherType type)
        throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        return cipherString(in, type, false);
    }

    private static byte[] cipherBytes(byte[] in, CipherType type, boolean isEncrypt) {
        return cipherBytes(in, getCipher(type, isEncrypt), isEncrypt);
    }

    /**
     * Null or empty input, or a null cipher, returns the same array; on a padding or block-size
     * error the trace is printed and the input is returned unchanged rather than thrown.
     */
    private static byte[] cipherBytes(byte[] in, Cipher cipher, boolean isEncrypt) {
        byte[] out = in;
        if (in == null || in.length == 0 || cipher == null) {
            return out;
        }
        try {
            if (isEncrypt) {
                out = cipher.doFinal(in);
            } else {
                out = cipher.doFinal(in);
            }
        } catch(IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch(BadPaddingException e) {
            e.printStackTrace();
        }
        return out;
    }

    public static Cipher getSimpleCipher(boolean isEncrypt) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException {
        return sInstance.getSimCipher(isEncrypt);
    }

    public static Cipher getIntroCipher(boolean isEncrypt) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException {
        return sInstance.getIntroBookCipher(isEncrypt);
    }

    public static InputStream encryptInputStream(InputStream orgIns, Cipher encryptor) {
        return cipherInputStream(orgIns, encryptor);
    }

    public static InputStream decryptInputStream(InputStream orgIns, Cipher decryptor) {
        return cipherInputStream(orgIns, decryptor);
    }

    /**
     * When the cipher is null, the stream is returned buffered rather than wrapped, reusing it if
     * it is already a BufferedInputStream.
     */
    private static InputStream cipherInputStream(InputStream orgIns, Cipher cipher) {
        InputStream is = null;
        if (orgIns != null) {
            if (cipher != null) {
                is =  new CipherInputStream(orgIns, cipher);
            } else if (orgIns instanceof BufferedInputStream || orgIns == null) {
                is = orgIns;
            } else {
                is = new BufferedInputStream(orgIns);
            }
        }
        return is;
    }

    public static OutputStream encryptOutputStream(OutputStream orgOs, Cipher encryptor) {
        return cipherOutputStream(orgOs, encryptor);
    }

    public static OutputStream decryptOutputStream(OutputStream orgOs, Cipher decryptor) {
        return cipherOutputStream(orgOs, decryptor);
    }

    /**
     * Unlike the input variant, a null cipher gives null here, not the original stream.
     */
    private static OutputStream cipherOutputStream(OutputStream orgOs, Cipher cipher) {
        OutputStream os = null;
        if (orgOs != null && cipher != null) {
            os = new CipherOutputStream(orgOs, cipher);
        }
        return os;
    }

    /**
     * Reverses encryptString: UTF-8 bytes are Base64-decoded, decrypted, then read as UTF-8.
     * Failures are thrown, and null or empty input or a null cipher gives null.
     */
    public static String decryptString(String orgStr, Cipher cipher) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        String newStr = null;
        if (orgStr != null && !orgStr.isEmpty() && cipher != null) {
            byte[] value = orgStr.getBytes(ENCODING_TYPE);
            value = Base64.decode(value, Base64.NO_PADDING);
            value = cipher.doFinal(value);
            newStr = new String(value, ENCODING_TYPE);
        }
        return newStr;
    }

    /**
     * For example "abc" is 3 bytes, padded to one 16-byte AES block, which Base64 without "="
     * padding renders as 22 characters. Any failure returns the original string unencrypted.
     */
    public static String encryptString(String orgStr, Cipher cipher) {
        String newStr = null;
        if (orgStr != null && !orgStr.isEmpty() && cipher != null) {
            try {
                byte[] value = orgStr.getBytes(ENCODING_TYPE);
                value = cipher.doFinal(value);
                value = Base64.encode(value, Base64.NO_PADDING);
                newStr = new String(value, ENCODING_TYPE);
            }catch (Exception e){
                e.printStackTrace();
                newStr = orgStr;
            }
        }
        return newStr;
    }

    /**
     * Empty or null input is returned as is, and a null cipher (NoEncryption, a null type or a
     * creation error) also returns the input untouched.
     */
    private static String cipherString(String in, CipherType type, boolean isEncrypt)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        if (in == null || in.isEmpty()) {
            return in;
        }
        String out;
        Cipher cipher = getCipher(type, isEncrypt);
        if (cipher != null) {
            if (isEncrypt) {
                out = encryptString(in, cipher);
            } else {
                out = decryptString(in, cipher);
            }
        } else {
            out = in;
        }
        return out;
    }

    /**
     * Unlike the Cipher overload, a missing cipher returns orgIns itself, not a buffered wrapper.
     */
    private static InputStream cipherInputStream(InputStream orgIns, CipherType type, boolean isEncrypt) {
        InputStream out = null;
        if (orgIns != null) {
            Cipher cipher = getCipher(type, isEncrypt);
            if (cipher != null) {
                out = cipherInputStream(orgIns, cipher);
            } else {
                out = orgIns;
            }
        }
        return out;
    }

    private static OutputStream cipherOutputStream(OutputStream orgOs, CipherType type, boolean isEncrypt) {
        OutputStream out = null;
        if (orgOs != null) {
            Cipher cipher = getCipher(type, isEncrypt);
            if (cipher != null) {
                out = cipherOutputStream(orgOs, cipher);
            } else {
                out = orgOs;
            }
        }
        return out;
    }

    /**
     * Every exception, including the NullPointerException a null type causes in the switch, is
     * caught and turned into a null cipher, which callers treat as no encryption.
     */
    public static Cipher getCipher(CipherType type, boolean isEncrypt) {
        Cipher cipher = null;
        try {
            switch(type) {
                case Simple:
                    cipher = getSimpleCipher(isEncrypt);
                    break;
                case User:
                    //need get user before get cipher
                    cipher = sInstance.getUserCipher(isEncrypt);
                    break;
                case Intro:
                    cipher = getIntroCipher(isEncrypt);
                    break;
                case NoEncryption:
                default:
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
            //on any error, return null
            cipher = null;
        }
        return cipher;
    }

    /**
     * Android's Base64 decoder accepts the line breaks that Base64.DEFAULT produces, such as the
     * output of calculateSecureKey.
     */
    private static byte[] loadUserInfo(String in) throws UnsupportedEncodingException {
        return Base64.decode(in.getBytes("UTF-8"), Base64.DEFAULT);
    }

    /**
     * Drops the old reference before storing the new one; only this exact object is accepted later
     * by getUserCipher(User, boolean).
     */
    public static void setUser(User user) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        sInstance.mUser.clear();
        sInstance.mUser = new WeakReference<User>(user);
    }

    /**
     * Compares by identity, so an equal but different User instance is rejected with a
     * RuntimeException.
     */
    public static Cipher getUserCipher(User user, boolean isEncrypt) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        if (sInstance.mUser.get() == null) {
            throw new RuntimeException("Have not init user before get user cipher.");
        }
        if (user != sInstance.mUser.get()) {
            throw new RuntimeException("The user is not same as the cipher. "
                    + "Please set correct user before get user cipher.");
        }
        return sInstance.getUserCipher(isEncrypt);
    }

    private Cipher getUserCipher(boolean isEncrypt)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                InvalidAlgorithmParameterException, NoSuchProviderException {
        return createCipherForUser(isEncrypt);
    }

    /**
     * The user info is Base64-decoded and then decrypted with the Simple cipher to get the raw AES
     * key. If no user is set, this returns null instead of throwing.
     */
    private Cipher createCipherForUser(boolean isEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException,
                UnsupportedEncodingException {
        byte[] userInfo = getInfoForUser();
        Cipher cipher = null;
        if (userInfo != null) {
            SecretKeySpec skeySpec = new SecretKeySpec(cipherBytes(userInfo, CipherType.Simple, false), "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            if (isEncrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            }
        }
        return cipher;
    }

    /**
     * Same as the no-argument form but takes the stored info string directly, so it needs no user
     * registered via setUser.
     */
    private Cipher createCipherForUser(String userInfoStr, boolean isEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException,
            UnsupportedEncodingException {
        byte[] userInfo = loadUserInfo(userInfoStr);
        Cipher cipher = null;
        if (userInfo != null) {
            SecretKeySpec skeySpec = new SecretKeySpec(cipherBytes(userInfo, CipherType.Simple, false), "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            if (isEncrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            }
        }
        return cipher;
    }

    public static Cipher getCipherForUser(String userInfo, boolean isEncrypt) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            NoSuchProviderException, UnsupportedEncodingException {
        return sInstance.createCipherForUser(userInfo, isEncrypt);
    }

    /**
     * Only drops the weak reference; Cipher objects already handed out keep working.
     */
    public static void userLogout() {
        sInstance.clearUserCipher();
    }

    private byte[] getInfoForUser() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return (mUser.get() != null ? loadUserInfo(mUser.get().getUserInfo()): null);
    }

    public void clearUserCipher() {
        mUser.clear();
    }

    /**
     * A random 128-bit AES key is encrypted with the Simple cipher, so 16 bytes grow to 32 because
     * PKCS5 adds a full padding block. Only the same installation can recover it.
     */
    private static byte[] calculateKey() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128, sr);
        byte[] key = kg.generateKey().getEncoded();
        key = cipherBytes(key, CipherType.Simple, true);
        return key;
    }

    /**
     * The 32 encrypted bytes become 44 Base64 characters; this string is the form that
     * createCipherForUser unwraps back into a key.
     */
    public static String calculateSecureKey() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return new String(Base64.encode(calculateKey(), Base64.DEFAULT), "UTF-8");
    }

    /**
     * Joins the fields with newlines in the order method, content type, content MD5, date, path.
     * Anyone checking a signature must rebuild this exact order, and a null argument appears as
     * the text "null".
     */
    public static String getCanonicalString(String methodStr, String requestPath, String dateStr, String contentType,
                                            String contentMD5) throws NoSuchAlgorithmException  {
        return (methodStr + "\n" + contentType + "\n" + contentMD5 + "\n" + dateStr + "\n" + requestPath);
    }

    /**
     * The key bytes come from the platform default charset; the 20-byte SHA-1 MAC becomes 28
     * Base64 characters on a single line.
     */
    public static String getHashString(byte[] in) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        SecretKeySpec signingKey = new SecretKeySpec(HMAC_KEY.getBytes(), HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        byte[] digest = mac.doFinal(in);
        String retVal = new String(Base64.encode(digest, Base64.NO_WRAP), "UTF-8");
        return retVal;
    }

    public static String getBase64encode(byte[] in) {
        // No charset is given, so the platform default decodes the ASCII Base64 output.
        return new String(Base64.encode(in, Base64.NO_WRAP));
    }

    public static byte[] getMD5(byte[] in) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        return digester.digest(in);
    }

    /**
     * A 16-byte digest yields 24 Base64 characters, ending in "==".
     */
    public static String getMD5String(byte[] in) throws  NoSuchAlgorithmException {
        byte[] md5 = getMD5(in);
        return getBase64encode(md5);
    }

    public static byte[] getInputStreamMD5(InputStream in) throws NoSuchAlgorithmException, IOException {
        return getInputStreamMD5(in, AtbConfiguration.FILE_STREAM_BUFFER_SIZE);
    }

    /**
     * Reads to end of stream without closing it, so the caller still owns in. bufferSize must be
     * positive, because with an empty buffer read returns 0 and the loop never ends.
     */
    public static byte[] getInputStreamMD5(InputStream in, int bufferSize) throws NoSuchAlgorithmException, IOException {
        byte[] buffer = new byte[bufferSize];
        int read = 0;
        MessageDigest digester = MessageDigest.getInstance("MD5");
        while( (read = in.read(buffer)) != -1) {
            digester.update(buffer, 0, read);
        }
        return digester.digest();
    }

    /**
     * The stream's digest is passed to getMD5String, which hashes it once more, so the result is
     * the Base64 of the MD5 of the stream's MD5.
     */
    public static String getInputStreamMD5String(InputStream in, int bufferSize) throws NoSuchAlgorithmException, IOException {
        String out = "";
        byte[] md5 = getInputStreamMD5(in, bufferSize);
        if (md5 != null && md5.length > 0) {
            out = getMD5String(md5);
        } else {
            out = getMD5String(out.getBytes());
        }
        return out;
    }

    /**
     * Same as the two-argument form, using AtbConfiguration.FILE_STREAM_BUFFER_SIZE as the buffer
     * size.
     */
    public static String getInputStreamMD5String(InputStream in) throws NoSuchAlgorithmException, IOException {
        String out = "";
        byte[] md5 = getInputStreamMD5(in, AtbConfiguration.FILE_STREAM_BUFFER_SIZE);
        if (md5 != null && md5.length > 0) {
            out = getMD5String(md5);
        } else {
            out = getMD5String(out.getBytes());
        }
        return out;
    }

    /**
     * Ordinals follow declaration order, so reordering or inserting constants changes which type a
     * given int maps to in parse.
     */
    public enum CipherType {
        Simple,
        User,
        NoEncryption,
        Intro;

        /**
         * Scans all constants for a matching ordinal; an out-of-range value such as -1 or 4
         * returns null, which getCipher treats as no encryption.
         */
        public static CipherType parse(int typeOrdinal) {
            CipherType[] types = CipherType.values();
            CipherType type = null;
            for (CipherType t : types) {
                if (t.ordinal() == typeOrdinal) {
                    type = t;
                    break;
                }
            }
            return type;
        }
    }
}
