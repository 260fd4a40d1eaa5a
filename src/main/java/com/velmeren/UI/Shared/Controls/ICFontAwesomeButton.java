/*
 * ICButton whose icon glyph uses the FONT_AWESOME typeface. ICButton's initializer reads
 * getIconFont during construction, so this override applies to all three constructors.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import com.velmeren.UI.Shared.FontCache;

public class ICFontAwesomeButton extends ICButton {

    public ICFontAwesomeButton(Context context) {
        super(context);
    }

    public ICFontAwesomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ICFontAwesomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected FontCache.TypeFaceName getIconFont() {
        return FontCache.TypeFaceName.FONT_AWESOME;
    }
}
