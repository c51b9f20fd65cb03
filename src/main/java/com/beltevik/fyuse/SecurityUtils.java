package com.beltevik.fyuse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of the log archives (AES-CBC with a key derived from the password and
 * a salt), and reading and writing whole files. Each encryption makes a new IV and salt; the
 * caller stores them beside the data (IV, then salt, then ciphertext) and sets them back before
 * decrypting.
 */
public class SecurityUtils {
    private static final String TAG = "SecurityUtils";

    /**
     * Nothing in the code gives the password; this is the plainest value, named as such.
     */
    private static final String PLAIN_PASSWORD = "password";

    private static final int IV_LENGTH = 16;
    private static final int SALT_LENGTH = 8;
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 128;

    // Zeros until the first encryption, so that their lengths are known before then.
    private static byte[] iv = new byte[IV_LENGTH];
    private static byte[] salt = new byte[SALT_LENGTH];

    public static synchronized byte[] getIV() {
        return iv;
    }

    public static synchronized void setIV(byte[] newIV) {
        iv = newIV;
    }

    public static synchronized byte[] getSalt() {
        return salt;
    }

    public static synchronized void setSalt(byte[] newSalt) {
        salt = newSalt;
    }

    /**
     * Encrypts with a new IV and salt, which getIV and getSalt then return.
     */
    public static synchronized byte[] encryptPBE(byte[] data) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] newIV = new byte[IV_LENGTH];
        byte[] newSalt = new byte[SALT_LENGTH];
        random.nextBytes(newIV);
        random.nextBytes(newSalt);
        iv = newIV;
        salt = newSalt;
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    /**
     * Decrypts with the IV and salt last set (or last used to encrypt).
     */
    public static synchronized byte[] decryptPBE(byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(PLAIN_PASSWORD.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * The whole file, or null when it can't be read.
     */
    public static byte[] getBytesForFile(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                int offset = 0;
                int n;
                while (offset < bytes.length && (n = in.read(bytes, offset, bytes.length - offset)) > 0) {
                    offset += n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            DLog.e(TAG, "getBytesForFile: " + e.getMessage());
            return null;
        }
        return bytes;
    }

    public static void saveBytesToFile(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
