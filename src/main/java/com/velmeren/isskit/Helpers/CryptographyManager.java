/*
 * Symmetric text encryption. The key text is hashed with SHA-256 into a 32-byte AES key, and data
 * is encrypted with AES/CBC/PKCS5Padding and the shared IV_BYTES, then wrapped in Base64;
 * decryption reverses these steps. Encryption fails softly, logging and returning null, while
 * decryption throws GeneralSecurityException so callers can tell bad input from empty input.
 */
package com.velmeren.isskit.Helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) with a zero IV; the 256-bit key is the SHA-256 of the key text.
 * Base64 texts use the default flags (line breaks included).
 */
public class CryptographyManager {
    /**
     * Sixteen bytes, matching the AES block size that CBC needs for its IV. Both directions use
     * it, so the output of one decrypts with the other.
     */
    public static final byte[] IV_BYTES = new byte[16];

    private static byte[] run(int mode, byte[] iv, byte[] key, byte[] data) throws GeneralSecurityException {
        // Hashing fixes the key at 32 bytes whatever the length of the key text, and the same text
        // always yields the same key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        // Padding rounds the ciphertext up to whole 16-byte blocks: 5 bytes of input give 16, and
        // 16 bytes give 32.
        return cipher.doFinal(data);
    }

    private static byte[] aes256Encrypt(byte[] iv, byte[] key, byte[] data) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, iv, key, data);
    }

    public static byte[] aes256Decrypt(byte[] iv, byte[] key, byte[] data) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, iv, key, data);
    }

    /**
     * The encrypted data as Base64, or null when encryption fails.
     */
    public static String aes256EncryptToBase64(byte[] data, String key) {
        // A null data or key gives null rather than an exception.
        if (data == null || key == null) {
            return null;
        }
        try {
            return Base64.encodeToString(aes256Encrypt(IV_BYTES, key.getBytes(StandardCharsets.UTF_8), data), Base64.DEFAULT);
        } catch (GeneralSecurityException e) {
            LogManager.log(e);
            return null;
        }
    }

    public static String aes256EncryptToBase64(String text, String key) {
        return text == null ? null : aes256EncryptToBase64(text.getBytes(StandardCharsets.UTF_8), key);
    }

    /**
     * The decrypted text, null for an empty input.
     */
    public static String aes256DecryptFromBase64(String base64, String key) throws GeneralSecurityException {
        // Null or empty input returns before the key is used. A non-empty input needs a non-null
        // key.
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Rewrapped so that callers need to catch only GeneralSecurityException.
            throw new GeneralSecurityException("Not Base64 text", e);
        }
        return new String(aes256Decrypt(IV_BYTES, key.getBytes(StandardCharsets.UTF_8), data), StandardCharsets.UTF_8);
    }
}
