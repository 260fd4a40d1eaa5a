/*
 * File and bitmap helpers that use the application context from setup. Asset text is read whole
 * through the shared copy loop and parsed as JSON. Folders are searched by file-name pattern,
 * files are zipped either directly or on a background task, and bitmaps are encoded, resized or
 * saved to the cache folder. Read and write failures are logged and become null results, except
 * zipping, which reports them by exception or callback.
 */
package com.velmeren.isskit.Helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's files, bundled assets and bitmaps.
 */
public class AssetManager extends ActivityManagerBase {
    /**
     * Chunk size for copy; it only changes how many reads a copy takes.
     */
    private static final int BUFFER_SIZE = 8192;

    public static String getFilesDir() {
        return getApplicationContext().getFilesDir().getPath();
    }

    public static String getCacheDir() {
        return getApplicationContext().getCacheDir().getPath();
    }

    public static int dpToPx(float dp) {
        return GraphicsHelper.dpToPx(getApplicationContext(), dp);
    }

    /**
     * Returns null when the asset is missing or unreadable, and try-with-resources closes the
     * stream either way. The bytes are decoded as UTF-8.
     */
    private static String loadAssetText(String assetName) {
        try (InputStream stream = getApplicationContext().getAssets().open(assetName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(stream, output);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogManager.log(e, "Failed to read asset " + assetName);
            return null;
        }
    }

    /**
     * The parsed asset, or null when it is missing or not a JSON object.
     */
    public static JSONObject loadJSONObject(String assetName) {
        String text = loadAssetText(assetName);
        try {
            // A null text, already logged by loadAssetText, passes through as null without a
            // second log.
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            LogManager.log(e, "Invalid JSON in asset " + assetName);
            return null;
        }
    }

    /**
     * The parsed asset, or null when it is missing or not a JSON array.
     */
    public static JSONArray loadJSONArray(String assetName) {
        String text = loadAssetText(assetName);
        try {
            return text != null ? new JSONArray(text) : null;
        } catch (JSONException e) {
            LogManager.log(e, "Invalid JSON in asset " + assetName);
            return null;
        }
    }

    /**
     * The files in the folder whose names match the regular expression (also in sub-folders when
     * recursive).
     */
    public static List<File> fileListInDir(String dir, String namePattern, boolean recursive) {
        List<File> result = new ArrayList<>();
        // listFiles returns null for a missing path or a non-folder, so those cases give an empty
        // list, as a null dir does.
        File[] files = dir != null ? new File(dir).listFiles() : null;
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    // Matches from sub-folders are added in listing order; folders themselves
                    // never appear in the result, even when their name matches.
                    result.addAll(fileListInDir(file.getPath(), namePattern, true));
                }
            } else if (file.getName().matches(namePattern)) {
                result.add(file);
            }
        }
        return result;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // read blocks until it has at least one byte or returns -1 at the end, so with this
        // non-empty buffer the loop ends only at end of stream.
        while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
        }
    }

    /**
     * Packs the files, each under its own name, into a new zip file at the path.
     */
    public static void zipFilesToArchive(List<File> files, String zipFilePath) throws IOException {
        // Any existing file at the path is overwritten. The archive is complete only after closing
        // the stream, which writes the zip directory.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            for (File file : files) {
                // Entries use bare file names, so two same-named files from different folders make
                // putNextEntry throw a ZipException for the duplicate entry.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream input = new FileInputStream(file)) {
                    copy(input, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * zipFilesToArchive off the main thread; the callback hears on the main thread.
     */
    public static void zipFilesToArchiveAsync(final List<File> files, final String zipFilePath, final Callback callback) {
        // Returning the exception from the background step carries it to onPostExecute, which runs
        // on the main thread.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    zipFilesToArchive(files, zipFilePath);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                // Without a callback the archive is still written, and the outcome is dropped.
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(zipFilePath);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The bitmap as PNG, Base64 encoded.
     */
    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // NO_WRAP yields a single line with no line breaks.
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The bitmap scaled down, keeping its proportions, to fit maxWidth x maxHeight; a bitmap that
     * fits is returned as a mutable copy.
     */
    public static Bitmap clampBitmapSize(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The scale is the smaller of the two ratios, capped at 1 so a bitmap is never enlarged:
        // 4000x3000 into 1000x1000 gives 0.25 and 1000x750.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale >= 1f) {
            // The result is always a new mutable ARGB_8888 bitmap, so callers may draw on it
            // without changing the input.
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Math.max keeps a thin side from rounding to zero: 1000x2 into 100x100 gives scale 0.1
        // and 100x1 rather than 100x0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // Ensures a mutable result, as in the unscaled branch.
        return scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Saves the bitmap as JPEG under the file name in the cache folder; null when it fails.
     */
    public static File writeToFile(Bitmap bitmap, String fileName) {
        // A file of the same name left earlier in the cache folder is replaced.
        File file = new File(getCacheDir(), fileName);
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            return file;
        } catch (IOException e) {
            LogManager.log(e, "Failed to write " + file);
            return null;
        }
    }
}
