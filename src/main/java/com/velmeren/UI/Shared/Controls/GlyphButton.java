/*
 * Button that draws its text as icon glyphs. Each constructor applies the typeface named by
 * getTypeFaceName, so a subclass picks the font by overriding that method. setIcon only sets the
 * text, which the font then renders as a glyph.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.velmeren.UI.Shared.FontCache;

abstract class GlyphButton extends AppCompatButton {

    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_AWESOME;
    }

    public GlyphButton(Context context) {
        super(context);

        instanceInitialize(context);
    }

    public GlyphButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        instanceInitialize(context);
    }

    public GlyphButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        instanceInitialize(context);
    }

    /**
     * Runs inside the constructor chain, so an override of getTypeFaceName cannot use subclass
     * fields, because they are not yet initialized at this point.
     */
    protected void instanceInitialize(Context context) {
        setTypeface(FontCache.getInstance().getTypeFace(context, getTypeFaceName()));
    }

    public void setIcon(int resId) {
        setText(resId);
    }

    public void setIcon(String text) {
        setText(text);
    }
}
