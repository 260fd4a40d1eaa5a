/*
 * Radio button whose label is rendered in the extended material icon font from the shared font
 * cache, so its text shows as glyphs.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.velmeren.UI.Shared.FontCache;

public class GlyphRadioButton extends RadioButton {
    public GlyphRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface(FontCache.getInstance().getTypeFace(context, FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED));
    }
}
