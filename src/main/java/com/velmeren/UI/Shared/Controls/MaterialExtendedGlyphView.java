/*
 * Glyph text view fixed to the extended material icon font; GlyphView applies that font at
 * construction except in editor previews.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class MaterialExtendedGlyphView extends GlyphView {
    public MaterialExtendedGlyphView(Context context, AttributeSet attrs) {
        super(context, attrs, FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED);
    }
}
