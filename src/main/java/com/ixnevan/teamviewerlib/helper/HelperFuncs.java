/*
 * Static helpers shared across the library: converting between strings and bytes in fixed
 * encodings, packing integers into little-endian byte arrays, parsing numbers and dotted IPv4
 * text, reading files and command output into lines, and querying device, account and network
 * details. The methods keep no state between calls, apart from the shared timer and a flag that
 * limits command error logging to the first stderr line. Most failures become a fallback return
 * value (empty string, empty array, zero, null or false) plus a log entry rather than an
 * exception, so callers must check those values.
 */
package com.ixnevan.teamviewerlib.helper;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.swig.tvguibackend.IAccountAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.BackendFactoryAndroid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class HelperFuncs
{
    private static final char[] BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public enum NavigationBarState {
        Unknown,
        Yes,
        No
    }

    /**
     * One process-wide Timer; every task scheduled on it shares its single background thread, so a
     * slow task delays the others.
     */
    static public Timer timer = new Timer();

    /**
     * Set by execLines after it logs its first stderr line and never reset, so across all calls in
     * the process only that one stderr line is ever logged.
     */
    private static boolean errorLogged = false;

    /**
     * The three decoders differ only in charset name; every result is trimmed, so leading or
     * trailing spaces in the data are lost.
     */
    public static final String toAsciiString(final byte[] valueBytes)
    {
        return decodeString(valueBytes, "ASCII");
    }

    public static final String toUtf16LeString(final byte[] valueBytes)
    {
        return decodeString(valueBytes, "UTF-16LE");
    }

    public static final String toUtf8String(final byte[] valueBytes)
    {
        return decodeString(valueBytes, "UTF-8");
    }

    /**
     * Decodes the bytes with the given encoding and trims the result.
     *
     * @param valueBytes The binary value.
     * @param encoding   The encoding of valueBytes.
     * @return The converted string or an empty string if there is an error.
     */
    protected static String decodeString(final byte[] valueBytes, final String encoding)
    {
        try
        {
            String result = new String(valueBytes, encoding);
            // trim() drops every leading and trailing char at or below U+0020, which includes NUL,
            // so a zero-padded buffer such as {'a','b',0,0} decodes to "ab".
            return result.trim();
        }
        catch (UnsupportedEncodingException e)
        {
            Logging.d("HelperFuncs", "toEncoding UnsupportedEncodingException " + e.getMessage());
        }

        // Reached only when the runtime does not know the charset name.
        return "";
    }

    /**
     * No terminator or byte-order mark is added; UTF-16LE gives two bytes per basic character,
     * e.g. "ab" becomes {0x61,0,0x62,0}.
     */
    public static final byte[] toAsciiBytes(final String value)
    {
        return encodeString(value, "ASCII");
    }

    public static final byte[] toUtf16LeBytes(final String value)
    {
        return encodeString(value, "UTF-16LE");
    }

    public static final byte[] toUtf8Bytes(final String value)
    {
        return encodeString(value, "UTF-8");
    }

    /**
     * Converts a string to a byte array using the given encoding.
     *
     * @param value The string to convert.
     * @return The byte values of the string or the empty array on null input or error.
     */
    public static final byte[] encodeString(final String value, String encoding)
    {
        if (value == null)
            return new byte[0];

        try
        {
            return value.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            Logging.d("HelperFuncs", "toEncodedBytes UnsupportedEncodingException " + e.getMessage());
        }

        return new byte[0];
    }

    /**
     * Round-trips the string through UTF-8; null becomes an empty string.
     */
    public static final String encodeUTF8(String s)
    {
        if(s == null)
        {
            Logging.d("HelperFuncs", "encodeUTF8: got null string");
            s = "";
        }

        try
        {
            // For a well-formed string the decoded result equals the input, so the visible effect
            // is then only the null-to-empty replacement above.
            byte[] utf8Enc = s.getBytes("UTF8");

            return new String(utf8Enc, "UTF8"); // Decode the same bytes into a string
        } catch (UnsupportedEncodingException e)
        {
            Logging.d("HelperFuncs", "encodeUTF8: "+e.getMessage());
        }
        return s;
    }


    /**
     * The default value will be returned if parsing fails.
     */
    public static final int parseIntOrDefault(String text, int defaultValue)
    {
        int parsedValue = defaultValue;
        try
        {
            // Integer.parseInt also throws NumberFormatException for null, empty text, surrounding
            // spaces or values outside the int range, so all of those yield defaultValue; e.g.
            // "42" gives 42, while " 42" gives the default.
            parsedValue = Integer.parseInt(text);
        }
        catch (NumberFormatException nfe)
        {
        }
        return parsedValue;
    }

    /**
     * Parses the incoming string, returns 0 if parsing fails.
     */
    public static final int parseIntOrZero(String text)
    {
        return parseIntOrDefault(text, 0);
    }

    public static final int readLittleEndianInt(byte[] b, int offset)
    {
        // Each byte is masked after shifting because Java bytes are signed and would otherwise
        // sign-extend over the higher bits; e.g. {0x01,0x02,0x03,0xFF} at offset 0 gives
        // 0xFF030201. offset+3 must lie inside the array.
        return (b[offset + 0] & 0xFF) | ((b[offset + 1] << 8) & 0xFF00)
                | ((b[offset + 2] << 16) & 0xFF0000)
                | ((b[offset + 3] << 24) & 0xFF000000);
    }

    /**
     * Milliseconds since 1970 as a Windows file time: 100-nanosecond ticks since 1601-01-01 UTC.
     */
    public static final long toFileTime(long millis)
    {
        // Epoch millisecond 0 maps to 116444736000000000 ticks.
        return (millis + 11644473600000L) * 10000L;
    }

    public static final byte[] intToBytes(int value)
    {
        byte[] b = new byte[4];
        for (int k = 0; k < 4; ++k)
        {
            // Least significant byte goes first (little-endian), e.g. 0x12345678 becomes
            // {0x78,0x56,0x34,0x12}; the sign-preserving shift does not matter because only four
            // bytes are taken.
            b[k] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return b;
    }

    /**
     * Only the low 16 bits are kept; higher bits of value are dropped.
     */
    public static final byte[] shortToBytes(int value)
    {
        byte[] b = new byte[2];
        for (int k = 0; k < 2; ++k)
        {
            // E.g. 0x1ABCD gives {0xCD,0xAB}.
            b[k] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return b;
    }

    public static final byte[] longToBytes(long value)
    {
        byte[] b = new byte[8];
        for (int k = 0; k < 8; ++k)
        {
            // Same little-endian layout as intToBytes over eight bytes, so readLittleEndianInt on
            // the first four bytes returns the low 32 bits.
            b[k] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return b;
    }

    /**
     * Executes a command and reads in its output.
     *
     * @param cmd
     * @return Text lines that were retrieved or null on error.
     */
    public static final List<String> execLines(String cmd)
    {
        BufferedReader in = null;
        BufferedReader err = null;
        try
        {
            // Runtime.exec(String) splits the command on whitespace without a shell, so quoting,
            // pipes and redirection are not interpreted.
            Process p = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            LinkedList<String> result = new LinkedList<String>();
            String line;
            // Standard output is read to its end before stderr is looked at, and the method does
            // not wait for the process to exit; the lines are returned whatever the exit status.
            while ((line = in.readLine()) != null)
            {
                result.add(line);
            }
            // ready() only reports stderr data already buffered at this moment, so error output
            // that arrives later is not read.
            if (err.ready())
            {
                while ((line = err.readLine()) != null)
                {
                    // Every stderr line is consumed, but only the first one seen since process
                    // start is logged, through the static errorLogged flag.
                    if (!errorLogged)
                    {
                        errorLogged = true;
                        Logging.c("HelperFuncs", "exec: error" + line);
                    }
                }
            }
            return result;

        }
        catch (IOException e)
        {
            Logging.d("HelperFuncs", "IOException in exec()");
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
                if (err != null)
                    err.close();
            }
            catch (IOException e)
            {
                Logging.c("HelperFuncs", "IOException in exec()");
            }
        }
        // Reached only after an IOException while starting or reading the process.
        return null;
    }

    /**
     * Read the first line from the Path provided
     * NOTE: this should not be used for reading continuous process,
     * this is for reading one single value
     *
     * @param path
     * @return the first line of the file, null if it could not be read
     */
    public static String readFirstLine(String path)
    {
        String line = null;
        final FileReader fileReader;
        try
        {
            fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            try
            {
                // readLine also returns null for an empty file, so null means empty, missing or
                // unreadable.
                line = bufferedReader.readLine();
            }
            catch (IOException e)
            {
                Logging.d("HelperFuncs", "readFirstLineFromFile(): read error");
            }
            finally
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
        catch (FileNotFoundException e)
        {
            Logging.d("HelperFuncs", "readFirstLineFromFile(): file not found: +'" + path + "'");
        }
        return line;
    }

    /**
     * Reads all lines in the file.
     *
     * @param name Path to the file.
     * @return Lines of text or null on error.
     */
    public static final List<String> readFileLines(String name)
    {
        RandomAccessFile raf = null;
        try
        {
            // RandomAccessFile.readLine turns each byte into one char, so multi-byte UTF-8 text
            // comes back as separate Latin-1 characters instead of being decoded.
            raf = new RandomAccessFile(name, "r");
            LinkedList<String> result = new LinkedList<String>();
            String line;
            while ((line = raf.readLine()) != null)
            {
                result.add(line);
            }
            return result;
        }
        catch (FileNotFoundException e)
        {
            Logging.d("HelperFuncs", "File '" + name + "' not found!");
        }
        catch (IOException e)
        {
            Logging.d("HelperFuncs", "IOException in readFile()");
        }
        finally
        {
            try
            {
                if (raf != null)
                {
                    raf.close();
                }
            }
            catch (IOException e)
            {
                Logging.c("HelperFuncs", "IOException in readFile()");
            }
        }

        // Null, not an empty list, signals a missing or unreadable file; an empty file yields an
        // empty list.
        return null;
    }

    public static final boolean openUrl(String urlStr)
    {
        if (urlStr == null)
            return false;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlStr));
        // Android requires this flag when an activity is started from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            AppContextHelper.startActivity2(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // No installed app can handle the URI; other exceptions from the start are not caught
            // here.
            return false;
        }
        return true;
    }


    public static final boolean isMainThread()
    {
        // A background thread without a Looper gets null from myLooper and so yields false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isQnx()
    {
        // Compares the JVM os.name property case-insensitively; a missing property gives false.
        return "qnx".equalsIgnoreCase(System.getProperty("os.name"));
    }


    public static final String getDisplayNameOrDevice()
    {
        // Falls back to the device name both when no one is logged in and when the account display
        // name is empty.
        String displayName = getAccountDisplayName();
        if (isNullOrEmpty(displayName))
        {
            displayName = getDeviceName();
        }

        return displayName;
    }

    public static final String getAccountDisplayName()
    {
        // Null is returned for a logged-out account and for an empty display name alike.
        IAccountAndroid account = BackendFactoryAndroid.GetBackendRootAndroid().GetAccount();
        if (account.IsLoggedIn())
        {
            String displayName = account.GetDisplayName();
            if (!isNullOrEmpty(displayName))
            {
                return displayName;
            }
        }

        return null;
    }

    /**
     * Generates a user friendly device name: the user part of the first Google account if available,
     * otherwise the manufacturer (or brand) and the model of the device.
     */
    public static final String getDeviceName()
    {
        Context context = AppContextHelper.getContext();
        if (context.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
        {
            AccountManager acm = AccountManager.get(context);
            Account[] accounts = acm.getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0)
            {
                // Only the first account in the returned array is used; "name@host" yields "name",
                // and a name starting with "@" yields an empty string.
                String[] usernameAndDomain = accounts[0].name.split("@");
                if (usernameAndDomain.length > 0 && usernameAndDomain[0] != null)
                {
                    return usernameAndDomain[0];
                }
            }
        }

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null || manufacturer.length() == 0)
        {
            manufacturer = Build.BRAND;
        }

        // Maker and model are joined by one space, e.g. maker "M" and model "X1" give "M X1"; with
        // both null the result is a single space.
        return ((manufacturer != null) ? manufacturer : "") + " " + ((Build.MODEL != null) ? Build.MODEL : "");
    }

    public static boolean isNullOrEmpty(String text)
    {
        return text == null || text.length() == 0;
    }

    public static boolean hasPermission(Context context, String permission)
    {
        // Checks the permission for this process's own pid and uid, unlike getDeviceName, whose
        // checkCallingOrSelfPermission also considers an IPC caller.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static final String getOwnIpAddress()
    {
        try
        {
            // The first non-loopback IPv4 address in interface enumeration order wins; an
            // exception or no match gives the empty string, and toUpperCase leaves a dotted IPv4
            // string unchanged.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress inetAddress : Collections.list(nif.getInetAddresses()))
                {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        return inetAddress.getHostAddress().toUpperCase(Locale.US);
                    }
                }
            }

        }
        catch (Exception e)
        {
            Logging.c("HelperFuncs", "getOwnIPAddress: " + e.getMessage());
        }
        return "";
    }

    public static final int parseIpv4(String ip)
    {
        int res = 0;
        int octet = 0;
        int count = 0;
        int digits = 0;
        for (int i = 0; i < ip.length(); i++)
        {
            char c = ip.charAt(i);
            if (c >= '0' && c <= '9')
            {
                octet = octet * 10 + (c - '0');
                digits++;
                // Each octet is limited to three digits, which also stops it from overflowing.
                if (digits > 3)
                    return 0;
            }
            else if (c == '.')
            {
                // An empty octet (as in "1..2.3") or one above 255 rejects the input; count above
                // 3 means a fourth dot.
                if (digits == 0 || octet > 255)
                    return 0;
                count++;
                if (count > 3)
                    return 0;
                res = (res << 8) + octet;
                octet = 0;
                digits = 0;
            }
            else if (c == ' ' || c == '\t')
            {
                // Ignore
            }
            else
            {
                return 0;
            }
        }
        // The last octet has no trailing dot, so it is validated and added here; exactly three
        // dots are required.
        if (digits == 0 || octet > 255 || count != 3)
            return 0;
        res = (res << 8) + octet;
        return res;
    }

    /**
     * Reformats the resource-string and returns the reformatted string.
     * The default locale will be used for formatting.
     *
     * @param resourceID ID of resource which holds the formattable string
     * @return formatted string
     */
    public static final String formatString2(int resourceID, Object... args)
    {
        // The locale shapes how arguments are rendered, such as digits and decimal separators.
        return formatStringLocalized(Locale.getDefault(), resourceID, args);
    }

    public static final String formatStringLocalized(Locale locale, int resourceId, Object... args)
    {
        String fmt = AppContextHelper.getString2(resourceId);
        if (fmt != null)
        {
            try
            {
                // On a mismatch between pattern and arguments the unformatted pattern is returned
                // below, so callers still get text.
                return String.format(locale, fmt, args);
            }
            catch (IllegalFormatException e)
            {
                e.printStackTrace();
                Logging.d("HelperFuncs", "formatString() " + e.getMessage() + " with format=" + fmt);
                return fmt;
            }
        }
        // A null pattern from the resource lookup is passed straight back as null.
        return fmt;
    }

    public static Bitmap reuseBitmap(Bitmap original, int width, int height, Bitmap.Config config)
    {
        if (original != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                // reconfigure reuses the existing allocation and throws IllegalArgumentException
                // when the new size needs more bytes than the bitmap holds or the bitmap is not
                // mutable; the code then falls through to a fresh allocation.
                original.reconfigure(width, height, config);
                return original;
            }
            catch (IllegalArgumentException e)
            {
                // Ignore. We'll then just allocate a new one.
            }
        }

        if (original != null)
        {
            // The original is recycled before a new bitmap is created, so in either path callers
            // must use only the returned bitmap afterwards.
            original.recycle();
        }

        return Bitmap.createBitmap(width, height, config);
    }

    public static void copyFile(File fromFile, File toFile) throws IOException
    {
        FileInputStream is = new FileInputStream(fromFile);
        // The streams opened here are closed by copyStream once the copy completes; an existing
        // toFile is overwritten.
        OutputStream os = new FileOutputStream(toFile);

        copyStream(is, os);
    }

    public static void copyStream(InputStream streamIn, OutputStream streamOut) throws IOException
    {
        Logging.b("HelperFuncs", "Transfer Data");
        byte[] buffer = new byte[1024];
        int length;

        // Copies in 1 KB chunks until read reports end of stream with -1.
        while ((length = streamIn.read(buffer)) > 0)
        {
            streamOut.write(buffer, 0, length);
        }

        // Both streams are closed here, so streams passed in by a caller cannot be used after this
        // method returns.
        streamIn.close();
        streamOut.close();
        Logging.b("HelperFuncs", "copy done!");

    }
}
