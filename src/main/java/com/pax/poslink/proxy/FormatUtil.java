/*
 * Helpers that turn strings into hex text and back, one char per byte; failures are logged and
 * yield an empty string.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.Log;

import java.io.UnsupportedEncodingException;

public class FormatUtil {

    /**
     * ISO-8859-1 maps each char up to U+00FF to one byte, printed as two lowercase digits, so "AB"
     * gives "4142".
     */
    public static String convertDspToHex(String dspData) {
        try {
            byte[] array = dspData.getBytes("iso-8859-1");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                sb.append(String.format("%02x", array[i]));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        return "";
    }

    public static String toByteToStr(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            // The byte cast keeps only the low 8 bits and %x prints it unsigned, so 'A' adds "0x41
            // " with a trailing space.
            sb.append(String.format("0x%x ", (byte) input.charAt(i)));
        }
        return sb.toString();
    }

    public static String convertHexToAscii(String hexStr) {
        try {
            StringBuilder output = new StringBuilder();
            // Reads two digits at a time, so an odd trailing digit is dropped; a non-hex pair
            // throws and the result is empty.
            for (int i = 0; i < hexStr.length() - 1; i += 2) {
                String str = hexStr.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
            return output.toString();
        } catch (Exception e) {
            Log.exceptionLog(e);
            return "";
        }
    }
}
