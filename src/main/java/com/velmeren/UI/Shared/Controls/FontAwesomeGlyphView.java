/*
 * A GlyphView built with the FONT_AWESOME type-face name, passed to its parent constructor.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class FontAwesomeGlyphView extends GlyphView {
    public FontAwesomeGlyphView(Context context, AttributeSet attrs) {
        super(context, attrs, FontCache.TypeFaceName.FONT_AWESOME);
    }
}
