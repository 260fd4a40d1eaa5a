/*
 * A GlyphButton whose getTypeFaceName override reports FONT_AWESOME. All three constructors pass
 * straight through to GlyphButton without extra setup.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class FontAwesomeGlyphButton extends GlyphButton {

    public FontAwesomeGlyphButton(Context context) {
        super(context);
    }

    public FontAwesomeGlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontAwesomeGlyphButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_AWESOME;
    }
}
