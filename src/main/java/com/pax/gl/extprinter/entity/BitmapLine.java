/*
 * Holds a bitmap to print with its alignment, which defaults to CENTER; constructors apply the
 * default before the given values, and setters return this for chaining.
 */
package com.pax.gl.extprinter.entity;

import android.graphics.Bitmap;

import com.pax.gl.extprinter.inf.ILine;

public class BitmapLine implements ILine {

    private EAlign align;

    private Bitmap bitmap;

    public BitmapLine(Bitmap bitmap) {
        initDefaults();
        setBitmap(bitmap);
    }

    public BitmapLine(Bitmap bitmap, EAlign align) {
        initDefaults();
        setBitmap(bitmap);
        setAlign(align);
    }

    private void initDefaults() {
        this.align = EAlign.CENTER;
        this.bitmap = null;
    }

    public EAlign getAlign() {
        return align;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A null alignment is ignored, leaving the current value; setBitmap, by contrast, stores null
     * as given.
     */
    public BitmapLine setAlign(final EAlign val) {
        if (val != null) {
            this.align = val;
        }
        
        return this;
    }

    public BitmapLine setBitmap(final Bitmap val) {
        this.bitmap = val;
        return this;
    }
    
}
