package com.ixnevan.sdk.screensharing.internal.method;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcsharedlib.communication.GrabMethodType;
import com.ixnevan.incomingsessionlib.screen.AbstractScreenSource;
import com.ixnevan.incomingsessionlib.screen.AbstractScreenSource.ScreenSourceListener;
import com.ixnevan.incomingsessionlib.screen.BitmapUtils;
import com.ixnevan.incomingsessionlib.screen.HardwareButton;
import com.ixnevan.incomingsessionlib.screen.ScreenScale;
import com.ixnevan.incomingsessionlib.screen.buffer.DirectFrameBuffer;
import com.ixnevan.incomingsessionlib.screen.buffer.FrameBuffer;
import com.ixnevan.incomingsessionlib.screen.virtualbuttonbar.VirtualButtonBar;
import com.ixnevan.incomingsessionlib.screen.virtualbuttonbar.VirtualButtonBarFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Screen source that pulls frames by drawing the current activity into a bitmap, with a virtual
 * button bar added below it.
 */
final class BitmapScreenGrabber extends AbstractScreenSource {

    private final ViewGrabber viewGrabber;

    private DirectFrameBuffer frameBuffer;
    private VirtualButtonBar virtualButtonBar;

    private final ActivityProvider activityProvider;

    BitmapScreenGrabber(ViewGrabber grabber, ActivityProvider activityProvider) {
        this.viewGrabber = grabber;
        this.activityProvider = activityProvider;
    }

    public boolean releaseBuffer() {
        FrameBuffer oldBuffer = frameBuffer;
        frameBuffer = null;
        if (oldBuffer != null)
            oldBuffer.release();
        return true;
    }

    @Override
    public void setScale(ScreenScale scale) {
    }

    @Override
    public long getCapabilities() {
        return 0;
    }

    public boolean setCallback(ScreenSourceListener listener) {
        return true;
    }

    @Override
    public GrabMethodType getType() {
        return GrabMethodType.Pull;
    }

    @Override
    public FrameBuffer getBuffer() {
        Activity activity = activityProvider.getActivity();
        Bitmap bitmap = viewGrabber.grab(activity);
        if (bitmap == null)
            return null;

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // The buffer holds the bitmap rows followed by the button bar rows, so its size is
        // rowStride times (height plus bar height).
        final int buttonBarHeight = VirtualButtonBar.getHeight();
        final int totalHeight = height + buttonBarHeight;

        final int rowStride = bitmap.getRowBytes();
        final int bitsPerPixel = BitmapUtils.getBitsPerPixelForConfig(bitmap);
        final int sampleSize = BitmapUtils.getSampleSizeForConfig(bitmap);

        boolean bitmapChanged = updateBuffer(rowStride * totalHeight, width, totalHeight, bitsPerPixel, rowStride, sampleSize);

        // frameBuffer is never null here, since updateBuffer always leaves a buffer in place.
        if (!frameBuffer.isDirect()) {
            Logging.error("GrabMethodSDK", "Image buffer is not direct.");
            return null;
        }

        ByteBuffer buffer = frameBuffer.getBuffer();
        if (buffer == null) {
            Logging.error("GrabMethodSDK", "Image buffer is null.");
            return null;
        }
        ((Buffer) buffer).rewind();

        // Pixels fill the top of the buffer; the bar region after them is left untouched.
        bitmap.copyPixelsToBuffer(buffer);

        // The bar is drawn only when the buffer was created again; otherwise the bar pixels from
        // the earlier frame stay valid.
        if (bitmapChanged) {
            virtualButtonBar = VirtualButtonBarFactory.createButtonBar(width);
            int bytesPerRow = bitmap.getRowBytes();
            // The bar starts right after the last bitmap row: 1080 px at 4 bytes a pixel and 1920
            // rows gives 4320 times 1920 bytes.
            int offset = bytesPerRow * bitmap.getHeight();
            virtualButtonBar.copyToBuffer(frameBuffer, offset);

            // first update of image so set dirty region to everything
            frameBuffer.setDirtyRegion(0, 0, width, totalHeight);
        } else {
            // successive update, only the bitmap region above the button bar is dirty
            frameBuffer.setDirtyRegion(0, 0, width, bitmap.getHeight());
        }

        return frameBuffer;
    }

    /**
     * Retrieves the destination for a click with the specified coordinates
     *
     * @param x x position
     * @param y y position
     * @return the destination.
     */
    @Override
    public HardwareButton findButton(int x, int y) {

        FrameBuffer localBuffer = frameBuffer;
        if (localBuffer == null) {
            Logging.error("GrabMethodSDK", "Buffer not set. Cannot retrieve click destination.");
            return HardwareButton.Unknown;
        }

        final int fullWidth = localBuffer.getWidth();
        final int fullHeight = localBuffer.getHeight();
        // A buffer with no size, or negative coordinates, never maps to a target.
        if (fullWidth <= 0 || fullHeight <= 0 || x < 0 || y < 0)
            return HardwareButton.Unknown;

        if (x < fullWidth && y < fullHeight - VirtualButtonBar.getHeight()) {
            return HardwareButton.Screen;
        } else {
            VirtualButtonBar localVirtualButtonBar = virtualButtonBar;
            if (localVirtualButtonBar != null)
                return localVirtualButtonBar.findButtonAt(x, y - (fullHeight - VirtualButtonBar.getHeight()));
            else
                Logging.error("GrabMethodSDK", "Cannot retrieve click destination. VirtualButtonBar is null.");
        }
        return HardwareButton.Unknown;
    }

    /**
     * Prepare the frame buffer that contains the screen pixels for a framebuffer that can
     * contain the screen including buttonBar.
     *
     * @param bufferSize    The capacity of the buffer.
     * @param width         The total width of the buffer.
     * @param height        The total height of the buffer.
     * @param depth         The bits per pixel for the buffer.
     * @param rowStride     The row stride for the buffer.
     * @param sampleSize    The sample size for the buffer.
     * @return True if a new buffer was created, false otherwise.
     */
    private boolean updateBuffer(int bufferSize, int width, int height, int depth, int rowStride, int sampleSize) {
        // A change in capacity needs a new direct buffer; for the same capacity the old one is
        // reused when its layout can be updated.
        if (frameBuffer == null || frameBuffer.getCapacity() != bufferSize) {
            if (frameBuffer != null) {
                frameBuffer.release();
                frameBuffer = null;
            }

            frameBuffer = new DirectFrameBuffer(bufferSize, width, height, 0, 0, depth, rowStride, sampleSize);
            return true;
        } else {
            if (!frameBuffer.updateRegion(width, height, 0, 0, depth, rowStride, sampleSize)) {
                // Builds a new frame buffer from the existing one when updateRegion rejects the
                // new layout.
                frameBuffer = new DirectFrameBuffer(frameBuffer, width, height, 0, 0, depth, rowStride, sampleSize);
                return true;
            }
        }

        return false;
    }
}
