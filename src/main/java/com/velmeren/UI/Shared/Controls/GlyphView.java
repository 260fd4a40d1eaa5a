/*
 * Text view that shows icon glyphs in a font the subclass passes in at construction. The
 * two-argument setIcon can also swap the font at runtime before it sets the glyph text.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velmeren.UI.Shared.FontCache;

abstract class GlyphView extends AppCompatTextView {

    public GlyphView(Context context, AttributeSet attrs, FontCache.TypeFaceName typeFaceName) {
        super(context, attrs);

        // Layout editor previews skip the font cache, so in previews the view keeps the default
        // typeface.
        if(!isInEditMode()) {
            setTypeface(FontCache.getInstance().getTypeFace(context, typeFaceName));
        }
    }

    public void setIcon(int resId) {
        setText(resId);
    }

    public void setIcon(int resId, FontCache.TypeFaceName typeFaceName) {
        if(!isInEditMode()) {
            setTypeface(FontCache.getInstance().getTypeFace(getContext(), typeFaceName));
        }
        setIcon(resId);
    }

    public void setIcon(String text) {
        setText(text);
    }
}
