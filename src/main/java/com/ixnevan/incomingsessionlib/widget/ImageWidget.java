/*
 * Shows a single drawable as a non-interactive overlay and shifts every show and move by the
 * hotspot, so the given point lands on the hotspot rather than on the top left corner.
 */
package com.ixnevan.incomingsessionlib.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An overlay that shows one drawable (a marker) whose hotspot sits on the point it is shown at;
 * touches pass through it.
 */
public class ImageWidget extends OverlayWidget
{
    private final int hotspotX;
    private final int hotspotY;

    public ImageWidget(Context context, int drawableId, int hotspotX, int hotspotY)
    {
        super(context, false);
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
        ImageView image = new ImageView(context);
        image.setImageResource(drawableId);
        addView(image);
    }

    @Override
    public void show(int x, int y)
    {
        // Example: hotspot (10, 30) and show(100, 200) put the corner at (90, 170). A later show()
        // reuses that stored, already shifted corner through showAt, so the hotspot is not
        // subtracted twice.
        showAt(x - hotspotX, y - hotspotY);
    }

    @Override
    public void moveTo(int x, int y)
    {
        super.moveTo(x - hotspotX, y - hotspotY);
    }
}
