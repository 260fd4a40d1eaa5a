package com.ixnevan.incomingsessionlib.screen.virtualbuttonbar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixnevan.incomingsessionlib.screen.BitmapUtils;
import com.ixnevan.incomingsessionlib.screen.HardwareButton;
import com.ixnevan.incomingsessionlib.screen.buffer.FrameBuffer;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VirtualButtonBar {

    /**
     * Read once at class load from resources, so every bar has the same height.
     */
    private static final int barHeight;
    private static final int logoMargin;
    private static final int itemMargin;

    static {
        Resources res = AppContextHelper.getResources2();
        barHeight   = res.getDimensionPixelSize(R.dimen.tv_qs_virtualbuttonbar_height);
        logoMargin  = res.getDimensionPixelSize(R.dimen.tv_qs_virtualbuttonbar_margin_logo);
        itemMargin  = res.getDimensionPixelSize(R.dimen.tv_qs_virtualbuttonbar_margin_items);
    }

    /**
     * Filled in addButton order; findButtonAt returns the first entry whose bounds match.
     */
    private final List<ButtonEntry> buttonEntries = new ArrayList<ButtonEntry>(3);

    private final Bitmap barBitmap;

    /**
     * Left edge for the next button; it grows by icon width plus itemMargin on each add.
     */
    private int nextItemX;

    /**
     * Creates a new virtual button bar.
     *
     * @param width the desired btn bar width.
     */
    public VirtualButtonBar(int width) {
        barBitmap = Bitmap.createBitmap(width, barHeight, Bitmap.Config.ARGB_8888);

        Bitmap bg   = BitmapFactory.decodeResource(AppContextHelper.getResources2(), R.drawable.tv_buttonbar_background);
        // Stretched to the full bar size; the logo and separator keep their native size.
        bg      = Bitmap.createScaledBitmap(bg, width, barHeight, false);

        Bitmap logo = BitmapFactory.decodeResource(AppContextHelper.getResources2(), R.drawable.tv_buttonbar_logo);
        Bitmap imgSep = BitmapFactory.decodeResource(AppContextHelper.getResources2(), R.drawable.tv_buttonbar_separator);

        int logoX   = logoMargin;
        int sepX    = logoX + logo.getWidth() + logoMargin;
        // Layout runs margin, logo, margin, separator, item margin; with a 40 px logo, 2 px
        // separator and margins 8 and 6 the first button starts at 8+40+8+2+6 = 64.
        nextItemX   = sepX + imgSep.getWidth() + itemMargin;

        // Vertically centred; integer division rounds an odd gap down.
        int logoY   = (barHeight - logo.getHeight()) / 2;
        int sepY    = (barHeight - imgSep.getHeight()) / 2;

        // We want the bar bitmap to be rendered exactly like the given bitmap - i.e. without any scaling.
        Canvas barCanvas = new Canvas(barBitmap);
        barCanvas.setDensity(Bitmap.DENSITY_NONE);
        barCanvas.drawBitmap(bg, 0, 0, null);
        barCanvas.drawBitmap(logo, logoX, logoY, null);
        barCanvas.drawBitmap(imgSep, sepX, sepY, null);
    }

    /**
     * Returns the appropriate hardware button for the given bar position.
     *
     * @param posX the x position to test; given relative to the bar shown on the device.
     * @param posY the y position to test; given relative to the bar shown on the device.
     * @return the button for the given position, or {@link HardwareButton#Unknown} if the position doesn't match any button.
     */
    public final HardwareButton findButtonAt(int posX, int posY)
    {
        for(ButtonEntry button : buttonEntries)
            if(button.getBounds().contains(posX, posY))
                return button.getButton();

        return HardwareButton.Unknown;
    }

    /**
     * Adds a new button to the bar.
     * Note that only Android hardware buttons are supported. It is not possible to add new keys.
     *
     * @param iconRes the button icon.
     * @param button the hardware button ID.
     */
    public final void addButton(int iconRes, HardwareButton button)
    {
        Bitmap imgIcon = BitmapFactory.decodeResource(AppContextHelper.getResources2(), iconRes);

        int buttonX = nextItemX;
        int buttonY = (barHeight - imgIcon.getHeight()) / 2;

        // No width check, so buttons past the bar width are cut off when drawn but still counted
        // for hits.
        nextItemX += imgIcon.getWidth() + itemMargin;

        // We want the bar bitmap to be rendered exactly like the given bitmap - i.e. without any scaling.
        Canvas barCanvas = new Canvas(barBitmap);
        barCanvas.setDensity(Bitmap.DENSITY_NONE);
        barCanvas.drawBitmap(imgIcon, buttonX, buttonY, null);

        Rect buttonBounds = new Rect(
                buttonX,
                buttonY,
                buttonX + imgIcon.getWidth(),
                buttonY + imgIcon.getHeight()
        );

        buttonEntries.add(new ButtonEntry(buttonBounds, button));
    }

    /**
     * Returns the height of the virtual button bar.
     */
    public static int getHeight() {
        return barHeight;
    }

    public void copyToBuffer(FrameBuffer buffer, int offset)
    {
        copyBitmapToBuffer(buffer, offset, barBitmap);
    }

    /**
     * Copies the virtual button bar to the given buffer at the given offset.
     * New bitmaps for the virtual buttonbar should be added via the addButton methods before this method is called.
     *
     * @param dst the frame buffer.
     * @param offset the offset.
     */
    private void copyBitmapToBuffer(FrameBuffer dst, int offset, Bitmap barBitmap)
    {
        // The fast path copies raw ARGB_8888 rows straight into the buffer and applies only when
        // the row sizes match exactly.
        if(dst.isDirect()
            && dst.getRowStride() == barBitmap.getRowBytes())
        {
            ByteBuffer buffer = dst.getBuffer();
            ((Buffer) buffer).position(offset);

            barBitmap.copyPixelsToBuffer(buffer);
        }
        else
        {
            // Otherwise the pixels are repacked with the destination row stride into a temporary
            // array and written at offset.
            byte[] temp = new byte[barBitmap.getHeight() * dst.getRowStride()];

            BitmapUtils.copyBitmapToBytes(temp, dst.getRowStride(), barBitmap);
            dst.writeBytes(temp, offset);
        }
    }

    static class ButtonEntry
    {
        private final Rect bounds;
        private final HardwareButton button;

        public ButtonEntry(Rect bounds, HardwareButton button)
        {
            this.bounds = bounds;
            this.button = button;
        }

        public Rect getBounds()             { return bounds; }
        public HardwareButton getButton()   { return button; }
    }
}
