/*
 * Stores and reads byte arrays and strings encrypted with AES-CBC, one app-private file per value.
 * A lazily created singleton derives a 16-byte key once and builds the cipher from it. putString
 * and getString convert text and delegate to putByteArray and getByteArray, which encrypt or
 * decrypt and hand the bytes to FileManager's raw write and read. Callers get the supplied default
 * or false back when arguments are bad, the file is missing or decryption returns null.
 */
package com.ixnevan.teamviewerlib.helper;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.encryption.AesCbcCipher;
import com.ixnevan.teamviewerlib.encryption.KeyData;

import java.io.File;

/**
 * @brief encrypted non-volatile storage.
 * 
 *        This class is used for storing encrypted values which shall be saved
 *        non-volatile on the mobile device. Each value is written to its own
 *        private file. In order to save encrypted, this class is encrypting the
 *        values before saving them and decrypting the values before returning
 *        them. Encryption and decryption is performed through an instance of
 *        AesCbcCipher which is initialized with part of the secondary keyblob.
 */
public class EncryptedPreferences
{
    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * shares one key and one cipher.
     */
    private static EncryptedPreferences instance = null;
    private AesCbcCipher                cipher   = null;
    private byte[]                      key      = null;

    private EncryptedPreferences()
    {
        key = new byte[16];
        // The key is the 16 bytes of the secondary key blob starting at offset 11, so the blob
        // must be at least 27 bytes long or arraycopy throws.
        System.arraycopy(KeyData.getSecondaryKeyBlob(), 11, key, 0, 16);
        cipher = AesCbcCipher.create(key);
    }

    public static final EncryptedPreferences getInstance()
    {
        if (instance == null)
        {
            instance = new EncryptedPreferences();
        }
        return instance;
    }

    public final boolean putString(final String fileName, final String data)
    {
        boolean result = false;
        if (fileName != null && fileName.length() > 0 && data != null)
        {
            // Encodes with the platform default charset, and getString decodes with the same
            // default, so a stored value reads back correctly only under a matching default.
            final byte[] dataAsByte = data.getBytes();
            result = putByteArray(fileName, dataAsByte);
        }
        else
        {
            Logging.d("EncryptedPreferenceManager", "putString params error");
        }
        return result;
    }

    public final String getString(final String fileName, final String defaultValue)
    {
        String result = defaultValue;
        if (fileName != null && fileName.length() > 0)
        {
            byte[] defaultValueAsByte = new byte[0];
            // An empty array is passed as the default, so a missing or undecryptable file comes
            // back with length zero, which leaves result at the caller's defaultValue.
            final byte[] decodedData = getByteArray(fileName, defaultValueAsByte);
            if (decodedData != null)
            {
                // Data that decrypts to zero bytes also yields defaultValue, not an empty string.
                if (decodedData.length > 0)
                {
                    // trim drops every leading and trailing character at or below a space, NUL
                    // bytes included, so text with such characters at its ends does not read back
                    // exactly as written.
                    result = new String(decodedData).trim();
                }
            }
            else
            {
                Logging.d("EncryptedPreferenceManager", "getString: decoded data error");
            }
        }
        else
        {
            Logging.d("EncryptedPreferenceManager", "getString params error");
        }
        return result;
    }

    public final boolean putByteArray(final String filename, final byte[] data)
    {
        boolean result = false;
        if (filename != null && filename.length() > 0 && data != null)
        {
            final byte[] encodedData = cipher.encrypt(data, 0, data.length);
            try
            {
                final File file = new File(filename);
                // FileManager opens the name inside the app's private files directory and replaces
                // any earlier content. Android rejects a name with a path separator by throwing
                // IllegalArgumentException, which lands in the catch below, so the method returns
                // false.
                result = FileManager.writeRawData(file, encodedData);
            }
            catch (final Exception e)
            {
                Logging.d("EncryptedPreferenceManager", "putByteArray: " + e.getMessage());
            }
        }
        else
        {
            Logging.d("EncryptedPreferenceManager", "putByteArray params error");
        }
        return result;
    }

    public final byte[] getByteArray(final String filename, final byte[] defaultValue)
    {
        byte[] result = defaultValue;
        // A null defaultValue sends the call to the error branch, which returns a fresh empty
        // array.
        if (filename != null && filename.length() > 0 && defaultValue != null)
        {
            final File file = new File(filename);
            final byte[] encodedData = FileManager.readRawData(file);
            // Null here means the file is missing or could not be read in full; result stays the
            // default and nothing is logged.
            if (encodedData != null)
            {
                final byte[] decodedData = cipher.decrypt(encodedData, 0, encodedData.length);
                if (decodedData != null)
                {
                    result = decodedData;
                }
                else
                {
                    Logging.d("EncryptedPreferenceManager", "getByteArray: decoded data error");
                }
            }
        }
        else
        {
            Logging.d("EncryptedPreferenceManager", "getByteArray params error");
            if (defaultValue == null)
            {
                result = new byte[0];
            }
        }
        return result;
    }

}
