/*
 * Builds one static Volley ImageLoader whose cache looks up a bitmap in three places in turn: an
 * in-memory LRU cache, then a JPEG disk cache, then a PNG disk cache. New bitmaps are stored in
 * memory and in the one disk cache that fits whether the bitmap has alpha. setup must run before
 * getImageLoader returns anything but null. setup takes a request queue from ImageRequestQueue,
 * wires up the cache and starts the queue. The nested DiskLruImageCache wraps DiskLruCache and
 * keys entries by the URL's hash code. On a disk miss it tries to decode a local file named inside
 * the key.
 */
package com.velmeren.isskit.Helpers.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageLoadingManager {
    /**
     * 1024 * 1024 * 250 = 262,144,000 bytes (250 MiB) for each of the two disk caches, so up to
     * 500 MiB in all.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 250;
    /**
     * LruCache's default sizeOf counts each entry as 1, so this caps the memory cache at 1024
     * bitmaps whatever their byte size.
     */
    private static final int MEMORY_CACHE_ENTITIES_COUNT = 1024;
    private static ImageLoader mImageLoader;

    public static void setup(final Context context) {
        RequestQueue queue = ImageRequestQueue.getRequestQueue(context);

        // Each setup call replaces the loader with a new queue and new caches, while code still
        // holding the previous loader keeps using the old ones.
        mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mMemoryCache = new LruCache<>(MEMORY_CACHE_ENTITIES_COUNT);
            private final DiskLruImageCache mDiskJPEGCache = new DiskLruImageCache(context,
                    "IC_Image_Cache_JPEG",
                    DISK_CACHE_SIZE,
                    Bitmap.CompressFormat.JPEG,
                    100
            );
            private final DiskLruImageCache mDiskPNGCache = new DiskLruImageCache(context,
                    "IC_Image_Cache_PNG",
                    DISK_CACHE_SIZE,
                    Bitmap.CompressFormat.PNG,
                    100
            );

            // A disk hit is promoted into the memory cache, so the next request for the same URL
            // skips decoding from disk.
            @Override
            public Bitmap getBitmap(String url) {
                Bitmap bitmap = mMemoryCache.get(url);
                if (bitmap != null) {
                    return bitmap;
                }

                bitmap = mDiskJPEGCache.getBitmap(url);
                if (bitmap == null) {
                    // Reached only when the JPEG cache misses and its local-file fallback also
                    // finds nothing, because that fallback runs inside mDiskJPEGCache.getBitmap.
                    bitmap = mDiskPNGCache.getBitmap(url);
                }
                if (bitmap == null) {
                    return null;
                }

                // LruCache.put throws NullPointerException for a null key or value; bitmap is
                // non-null here, so this only catches a null url, and the bitmap is returned
                // uncached.
                try {
                    mMemoryCache.put(url, bitmap);
                } catch (NullPointerException ex) {
                    // nothing to do here
                }

                return bitmap;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mMemoryCache.put(url, bitmap);

                // Bitmaps with an alpha channel go to the PNG cache because JPEG has no
                // transparency, and opaque ones go to JPEG; PNG ignores the quality value of 100.
                if (bitmap.hasAlpha()) {
                    mDiskPNGCache.putBitmap(url, bitmap);
                } else {
                    mDiskJPEGCache.putBitmap(url, bitmap);
                }
            }
        });

        queue.start();
    }

    /**
     * Returns null until setup has run.
     */
    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Implementation of a disk cache for bitmaps.
     */
    public static class DiskLruImageCache implements ImageLoader.ImageCache {
        /**
         * APP_VERSION is passed to DiskLruCache.open as the cache version; VALUE_COUNT of 1 gives
         * each entry a single stream, which is always read and written at index 0.
         */
        private static final int APP_VERSION = 1;
        private static final int VALUE_COUNT = 1;
        private static int IO_BUFFER_SIZE = 8 * 1024;
        private DiskLruCache mDiskCache;
        private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
        private int mCompressQuality = 70;

        public DiskLruImageCache(
                Context context,
                String uniqueName,
                int diskCacheSize,
                Bitmap.CompressFormat compressFormat,
                int quality
        ) {
            try {
                final File diskCacheDir = getDiskCacheDir(context, uniqueName);
                // If open fails, mDiskCache stays null and later get or put calls on this instance
                // skip the disk cache.
                mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize);
                // Format and quality are stored only after open succeeds; if it fails, the JPEG/70
                // defaults remain but go unused because mDiskCache is null.
                mCompressFormat = compressFormat;
                mCompressQuality = quality;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the result of compress; the finally block closes the stream even when compress
         * throws, so the caller can still abort the editor.
         */
        private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
                throws IOException {
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
                return bitmap.compress(mCompressFormat, mCompressQuality, out);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /**
         * Resolves to a subfolder of the app's internal cache directory, e.g.
         * <cacheDir>/IC_Image_Cache_PNG, so each instance keeps its own journal and files.
         */
        private File getDiskCacheDir(Context context, String uniqueName) {
            final String cachePath = context.getCacheDir().getPath();
            return new File(cachePath + File.separator + uniqueName);
        }

        @Override
        public void putBitmap(String key, Bitmap data) {
            DiskLruCache.Editor editor = null;
            try {
                // Entries are keyed by the decimal String of key.hashCode(), so two URLs with
                // equal hashes share one entry. A null editor means the cache is unavailable or the
                // entry is already being edited, and the write is skipped.
                editor = mDiskCache == null ? null : mDiskCache.edit(String.valueOf(key.hashCode()));
                if (editor == null) {
                    return;
                }
                // The entry is committed only after compress succeeds; a false result aborts, so
                // no partly written entry becomes readable.
                if (writeBitmapToFile(data, editor)) {
                    mDiskCache.flush();
                    editor.commit();
                } else {
                    editor.abort();
                }
            } catch (IOException e) {
                // Aborting on any IOException releases the entry, so a later put for the same key
                // can get an editor again.
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException ignored) {
                    }
                }
            }

        }

        @Override
        public Bitmap getBitmap(String key) {
            Bitmap bitmap = null;
            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = mDiskCache == null ? null : mDiskCache.get(String.valueOf(key.hashCode()));
                if (snapshot != null) {
                    final InputStream in = snapshot.getInputStream(0);
                    if (in != null) {
                        final BufferedInputStream buffIn =
                                new BufferedInputStream(in, IO_BUFFER_SIZE);
                        // decodeStream yields null for unreadable data, which the caller treats as
                        // a miss; the snapshot is closed in finally either way.
                        bitmap = BitmapFactory.decodeStream(buffIn);
                    }
                } else {
                    // fall back to a local file path contained in the key
                    String path = key.substring(key.indexOf("/"));

                    File file = new File(path);
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(path);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
            return bitmap;
        }

    }
}
