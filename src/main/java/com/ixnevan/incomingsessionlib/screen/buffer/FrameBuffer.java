/*
 * Holds the layout of one captured screen frame: its size, position, pixel depth, row stride and
 * format. It also keeps a reusable rectangle for the changed region, while subclasses supply the
 * pixel memory and how bytes are written into it. The layout is fixed at construction except for
 * the position, which updateRegion may move when nothing else differs. Address, compression and
 * quality return zero here unless a subclass overrides them.
 */
package com.ixnevan.incomingsessionlib.screen.buffer;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * One screen frame: its pixel memory (in the subclass), its layout and the region that changed
 * since the last frame.
 */
public abstract class FrameBuffer
{
    /**
     * Byte size of the pixel memory, reported unchanged by getCapacity.
     */
    protected final int bufferSize;
    private int width;
    private int height;
    private int left;
    private int top;
    private int bitsPerPixel;
    private int rowStride;
    private int pixelFormat;
    private final Rect dirtyRect = new Rect();

    protected FrameBuffer(int bufferSize, int width, int height, int left, int top,
                          int bitsPerPixel, int rowStride, int pixelFormat)
    {
        this.bufferSize = bufferSize;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.bitsPerPixel = bitsPerPixel;
        this.rowStride = rowStride;
        this.pixelFormat = pixelFormat;
    }

    public abstract void release();

    public abstract boolean isSharedMemory();

    public abstract boolean isDirect();

    public abstract ByteBuffer getBuffer();

    public abstract void writeBytes(byte[] bytes, int offset);

    /**
     * Takes a new position for the same layout; any other change of layout is refused (false), and
     * the caller then needs a new frame over the memory.
     */
    public boolean updateRegion(int width, int height, int left, int top, int bitsPerPixel, int rowStride, int pixelFormat)
    {
        // For example, a 1080x2340 frame with stride 4320 asked to move to left 0, top 100, with
        // the same size, depth, stride and format, is updated in place. The same request with
        // stride 4352 returns false and leaves every field as it was.
        if (width != this.width || height != this.height || bitsPerPixel != this.bitsPerPixel
                || rowStride != this.rowStride || pixelFormat != this.pixelFormat)
            return false;
        this.left = left;
        this.top = top;
        return true;
    }

    public void setDirtyRegion(int left, int top, int right, int bottom)
    {
        // Overwrites the single rectangle this frame keeps; the coordinates are stored as given,
        // with no check against width or height.
        dirtyRect.set(left, top, right, bottom);
    }

    /**
     * Returns the stored rectangle itself, so a later setDirtyRegion changes what an earlier
     * caller holds.
     */
    public Rect getDirtyRect() { return dirtyRect; }

    public int getCapacity() { return bufferSize; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getRowStride() { return rowStride; }

    public int getPixelFormat() { return pixelFormat; }

    /**
     * Only shared memory has an address the native side can read; it is not known in Java.
     */
    public boolean hasAddress() { return isSharedMemory(); }

    public long getAddress() { return 0; }

    /**
     * 0 leaves the compression type and quality to the quality settings of the sender.
     */
    public int getCompression() { return 0; }

    public int getQuality() { return 0; }
}
