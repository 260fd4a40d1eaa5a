/*
 * Builds AES-CBC encrypt and decrypt ciphers from one key and a new zero-filled 16-byte IV, then
 * reuses them for every call. Inputs whose length is not a multiple of 16 are zero-padded before
 * encryption, and every failure is logged and reported as null.
 */
package com.ixnevan.teamviewerlib.encryption;

import com.ixnevan.corelib.logging.Logging;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcCipher extends CipherBase {

    protected final Cipher encryptCipher;
    protected final Cipher decryptCipher;

    protected AesCbcCipher(Cipher ec, Cipher dc, SecretKey key, byte[] iv) {
        super(key, iv);
        encryptCipher = ec;
        decryptCipher = dc;
    }

    public static AesCbcCipher create(byte [] key) {
        try {
            byte[] iv = new byte[16];
            SecretKey mSecretKey = new SecretKeySpec(key, "AES");
            IvParameterSpec mParamSpecIV = new IvParameterSpec(iv);

            Cipher ec = Cipher.getInstance("AES/CBC/NoPadding");
            ec.init(Cipher.ENCRYPT_MODE, mSecretKey, mParamSpecIV);

            Cipher dc = Cipher.getInstance("AES/CBC/NoPadding");
            dc.init(Cipher.DECRYPT_MODE, mSecretKey, mParamSpecIV);

            return new AesCbcCipher(ec, dc, mSecretKey, iv);
        } catch (GeneralSecurityException ex) {
            Logging.d("TV_AesCbcCipher", "newCipher key/iv " + ex.getMessage());
            return null;
        }
    }

    public byte [] encrypt(byte [] data, int offset, int len) {
        try {
            if (len % 16 == 0) {
                return encryptCipher.doFinal(data, offset, len);
            } else { //We need padding data
                // Rounds up to the next block: len 20 gives (20/16+1)*16 = 32, leaving 12 trailing
                // zero bytes, which decryption returns as well.
                byte[] mOutBuf = new byte[(len / 16 + 1) * 16];
                System.arraycopy(data, offset, mOutBuf, 0, len);
                return encryptCipher.doFinal(mOutBuf);
            }
        } catch (GeneralSecurityException ex) {
            Logging.d("TV_AesCbcCipher", "encrypt " + ex.getMessage());
            return null;
        }
    }

    public byte [] decrypt(byte [] data, int offset, int len) {
        try {
            // NoPadding needs len to be a multiple of 16; otherwise doFinal throws and null is
            // returned.
            return decryptCipher.doFinal(data, offset, len);
        } catch (GeneralSecurityException ex) {
            Logging.d("TV_AesCbcCipher", "decrypt " + ex.getMessage());
            return null;
        }
    }
}
