/*
 * GlyphButton using the material icon font. GlyphButton's initializer reads the getTypeFaceName
 * override during construction, so every constructor here draws its text as material glyphs.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class MaterialGlyphButton extends GlyphButton {

    public MaterialGlyphButton(Context context) {
        super(context);
    }

    public MaterialGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialGlyphButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }

}
