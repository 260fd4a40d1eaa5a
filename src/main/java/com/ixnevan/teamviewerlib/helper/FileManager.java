/*
 * Copies or zips files into a TeamViewer folder at the root of external storage, and reads and
 * writes whole byte arrays in the app's private files directory. copyFilesToExternalStorage turns
 * path strings into File objects and passes them to copyToExternalStorage, which names each copy
 * and calls copyFile. It then returns the destinations as absolute paths. readRawData and
 * writeRawData are the storage behind EncryptedPreferences. Every public method except zipFiles is
 * static synchronized, so these calls run one at a time on the class lock.
 */
package com.ixnevan.teamviewerlib.helper;

import android.content.Context;
import android.os.Environment;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * FileManager 
 * 
 * Class implements export functionality. Files that are exported are copied to 
 * the external storage or zipped there. It also reads and writes raw data in 
 * the app's private files. 
 */
public class FileManager
{
    /**
     * Errors are logged and swallowed, so callers cannot tell a failed copy from a successful one.
     */
    private static synchronized void copyFile(final File src, final File dst)
    {
        try
        {
            HelperFuncs.copyFile(src, dst);
        }
        catch (final FileNotFoundException fne)
        {
            Logging.d("FileManager", "copy: File not found Exception!");
            fne.printStackTrace();
        }
        catch (final IOException ioe)
        {
            Logging.d("FileManager", "copy: IOException Exception!");
            ioe.printStackTrace();
        }
    }

    /**
     * A null list gives an empty result. Null entries are skipped with a log, and unreadable
     * sources also drop out, so the output can be shorter than the input.
     */
    public static synchronized List<String> copyFilesToExternalStorage(final List<String> files)
    {
        List<String> filesInExternalStorage = new LinkedList<String>();

        if (files != null)
        {
            final List<File> srcFiles = new ArrayList<File>(files.size());
            for (final String file : files)
            {
                if (file != null)
                {
                    final File srcFile = new File(file);
                    srcFiles.add(srcFile);
                }
                else
                {
                    Logging.d("FileManager", "copyFilesToExternalStorage: input filename is null");
                }
            }

            final List<File> dstFiles = copyToExternalStorage(srcFiles);

            // Null entries were already left out of srcFiles, so a mismatch comes from unreadable
            // sources or unmounted storage; it is only logged, and the shorter list is still
            // returned.
            if (dstFiles.size() != srcFiles.size())
            {
                Logging.c("FileManager", "copyFilesToExternalStorageS: input and output file count differs");
            }

            for (final File file : dstFiles)
            {
                filesInExternalStorage.add(file.getAbsolutePath());
            }
        }

        return filesInExternalStorage;
    }

    /**
     * Returns an empty list when external storage is not mounted. Otherwise each readable source
     * goes to external/TeamViewer, keeping its name when it sits directly in the app's files
     * directory and otherwise taking a prefix from its grandparent folder.
     */
    private static List<File> copyToExternalStorage(List<File> files)
    {
        List<File> copiedFiles = new LinkedList<File>();

        // check is external storage available?
        final String state = Environment.getExternalStorageState();
        Logging.b("FileManager", "check storage");
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            File extStorageDir = Environment.getExternalStorageDirectory();
            File teamviewerDir = new File(extStorageDir, "TeamViewer");
            // create TV directory
            teamviewerDir.mkdirs();

            for (File src : files)
            {
                String name = src.getName();
                // check if src file is in internal or external storage
                String dirParent = src.getParentFile() != null ? src.getParentFile().getAbsolutePath() : "";
                String prefix = null;
                // Example: for /data/data/app/cache/logs/x.log the parent is not the files
                // directory and the grandparent is "cache", so the copy is named cache_x.log; a
                // file directly in the files directory keeps the name x.log.
                if (!dirParent.equals(AppContextHelper.getContext().getFilesDir().getAbsolutePath()))
                {
                    // take the name of the parent's parent directory as prefix
                    // for the new file name
                    File dirFiles = src.getParentFile();
                    // A source with no parent gets dirParent "", which never matches the files
                    // directory, but the null parent then leaves prefix null and the plain name is
                    // used.
                    File dirPurpose = dirFiles != null ? dirFiles.getParentFile() : null;
                    prefix = dirPurpose != null ? dirPurpose.getName() : null;
                }
                if (src.canRead())
                {
                    File dst = new File(teamviewerDir, prefix != null ? prefix + "_" + name : name);
                    Logging.b("FileManager", "copyFilesToExternalStorage: copy " + name);
                    copyFile(src, dst);
                    // The destination is listed once the source is readable, whether or not
                    // copyFile then succeeded.
                    copiedFiles.add(dst);
                }
                else
                {
                    Logging.d("FileManager", "copyFilesToExternalStoragef: copy " + name
                            + " failed: file not found");
                }
            }
        }

        return copiedFiles;
    }

    public static synchronized byte[] readRawData(final File src)
    {
        byte[] data = null;
        FileInputStream fis = null;
        try
        {
            // The path string is used as a name inside the app's private files directory, not as
            // an absolute path.
            fis = AppContextHelper.getContext().openFileInput(src.toString());
            // The whole file is read in one call sized by available(). If fewer bytes come back,
            // the method returns null rather than a partial array. An empty file gives a
            // zero-length array.
            final int nbytes = fis.available();
            data = new byte[nbytes];

            final int nRead = fis.read(data);
            if (nRead != nbytes)
            {
                Logging.d("FileManager", "readRawData could not read complete data");
                data = null;
            }
        }
        catch (final FileNotFoundException e)
        {
            // A missing file returns null without logging, unlike the other IO errors below.
            data = null;
        }
        catch (final IOException e)
        {
            Logging.d("FileManager", "readRawData " + e.getMessage());
            data = null;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (final IOException e)
                {
                    Logging.d("FileManager", "readFromFile close " + e.getMessage());
                }
            }
        }

        return data;
    }

    public static synchronized boolean writeRawData(final File dst, final byte[] data)
    {
        boolean result = true;
        FileOutputStream fos = null;
        try
        {
            // MODE_PRIVATE without append truncates the file, so each call replaces its previous
            // content.
            fos = AppContextHelper.getContext().openFileOutput(dst.toString(), Context.MODE_PRIVATE);
            fos.write(data);
        }
        catch (final FileNotFoundException e)
        {
            Logging.d("FileManager", "writeRawData " + e.getMessage());
            result = false;
        }
        catch (final IOException e)
        {
            Logging.d("FileManager", "writeRawData " + e.getMessage());
            result = false;
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (final IOException e)
                {
                    // A failure while closing is logged but leaves the result true.
                    Logging.d("FileManager", "writeRawData close " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Writes each non-null path in filenames into a new zip named zipFilename in
     * external/TeamViewer, overwriting any existing file, and returns that file. A missing input
     * file or any IO error ends the loop and returns null.
     */
    public static File zipFiles(final List<String> filenames,
            final String zipFilename)
    {
        /* filenames holds files with their full path; each entry in the zip
         * is stored under the file name without the path.
         */

        File extDir = Environment.getExternalStorageDirectory();
        File zipDir = new File(extDir, "TeamViewer");
        // create TV directory
        zipDir.mkdirs();
        File fileToZip = new File(zipDir, zipFilename);

        try
        {
            final ZipOutputStream zipOut = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(fileToZip)));

            final int BUFFER = 1024;
            final byte[] data = new byte[BUFFER];

            for (int i = 0; i < filenames.size(); i++)
            {
                String file = filenames.get(i);
                if (file != null)
                {
                    final FileInputStream fi = new FileInputStream(file);
                    final BufferedInputStream fin = new BufferedInputStream(fi, BUFFER);
                    try
                    {
                        // Example: "/sdcard/logs/a.txt" becomes entry "a.txt", and a name without
                        // '/' gives lastIndexOf -1, so substring(0) keeps it whole. Two inputs
                        // with the same final name make putNextEntry throw ZipException, an
                        // IOException, so null is returned.
                        final ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf('/') + 1));
                        zipOut.putNextEntry(entry);

                        int count;
                        // Only count bytes are written each pass, so a short final block adds no
                        // stale data from the previous read.
                        while ((count = fin.read(data, 0, BUFFER)) != -1)
                        {
                            zipOut.write(data, 0, count);
                        }
                    }
                    finally
                    {
                        fin.close();
                    }
                }
                else
                {
                    Logging.d("FileManager", "zip: input file is null");
                }
            }

            // Closing writes the end of the zip archive; the file is complete only after this call
            // succeeds.
            zipOut.close();
            // file was zipped successfully
            return fileToZip;
        }
        catch (final FileNotFoundException fnfe)
        {
            Logging.d("FileManager", "zip: FileNotFoundException: " + fnfe.getMessage());
            return null;
        }
        catch (final IOException ioe)
        {
            Logging.d("FileManager", "zip: IOException: " + ioe.getMessage());
            return null;
        }
    }
}
