/*
 * A circle button whose text uses the Font Awesome typeface from the shared FontCache, so icon
 * glyphs can act as labels.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class CircleGlyphButton extends CircleButton {
    public CircleGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontCache fontCache = FontCache.getInstance();
        this.setTypeface(fontCache.getTypeFace(context, FontCache.TypeFaceName.FONT_AWESOME));
    }
}
