/*
 * Glyph text view fixed to the material icon font, which GlyphView applies at construction except
 * in editor previews.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class MaterialGlyphView extends GlyphView {
    public MaterialGlyphView(Context context, AttributeSet attrs) {
        super(context, attrs, FontCache.TypeFaceName.FONT_MATERIAL);
    }
}
