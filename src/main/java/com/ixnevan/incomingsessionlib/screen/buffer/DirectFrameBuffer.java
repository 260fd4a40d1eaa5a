/*
 * Keeps frame pixels in a direct, little-endian ByteBuffer that is allocated when the object is
 * built. The second constructor makes a view with new geometry that shares the parent's buffer and
 * size, so a write through either one is seen by both. writeBytes copies an array in at an
 * absolute offset.
 */
package com.ixnevan.incomingsessionlib.screen.buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DirectFrameBuffer extends FrameBuffer
{
    private final ByteBuffer buffer;

    public DirectFrameBuffer(int bufferSize, int width, int height,
                             int pixelStride, int rowStride,
                             int orientationWidth, int orientationHeight,
                             int modificationCount)
    {
        super(bufferSize, width, height, pixelStride, rowStride, orientationWidth, orientationHeight, modificationCount);

        buffer = ByteBuffer.allocateDirect(bufferSize);
        // The buffer is little-endian, so multi-byte gets and puts read and write the least
        // significant byte first.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public DirectFrameBuffer(DirectFrameBuffer parent,
                             int width, int height,
                             int pixelStride, int rowStride,
                             int orientationWidth, int orientationHeight,
                             int modificationCount)
    {
        super(parent.bufferSize, width, height, pixelStride, rowStride, orientationWidth, orientationHeight, modificationCount);
        // Both objects share one buffer and nothing is copied, so they also share its position.
        buffer = parent.buffer;
    }

    @Override
    public void release() {}

    @Override
    public boolean isSharedMemory() { return false; }

    @Override
    public boolean isDirect() { return buffer.isDirect(); }

    @Override
    public ByteBuffer getBuffer() { return buffer; }

    @Override
    public void writeBytes(byte[] bytes, int offset)
    {
        ((Buffer) buffer).position(offset);
        // The copy starts at the offset set just above and moves the position forward by
        // bytes.length. If offset plus the length is past the capacity, it throws instead of
        // copying.
        buffer.put(bytes);
    }
}
