/*
 * Holds the text and formatting of one piece of a text line: alignment, ASCII and Chinese font
 * size, scale width and height, style, character spacing and weight. The constructor fills every
 * field with a default. Each setter ignores null and returns this, so the setters never store
 * null, and units built by TextLine from partial arguments keep defaults for the rest.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine.ITextUnit;

public class TextUnit implements ITextUnit {

    private EAlign align;

    private EAsciiFontSize asciiSize;

    private EChineseFontSize chineseSize;

    private Integer charSpacing;

    private Integer scaleHeight;

    private Integer scaleWidth;

    private Integer style;

    private String text;

    /**
     * Package-private, unlike the other fields, so code in this package can read or write it
     * directly as well as through the accessors.
     */
    Integer weight;

    /**
     * Protected, so units come from TextLine's createUnit and addUnit overloads, from this package
     * or from subclasses. The defaults are empty text, NORMAL sizes, LEFT alignment, scales of 1,
     * style and spacing 0, and weight 1.
     */
    protected TextUnit() {
        this.text = "";
        this.asciiSize = EAsciiFontSize.NORMAL;
        this.chineseSize = EChineseFontSize.NORMAL;
        this.align = EAlign.LEFT;
        this.scaleHeight = 1;
        this.scaleWidth = 1;
        this.style = 0;
        this.charSpacing = 0;
        this.weight = 1;
    }

    public EAlign getAlign() {
        return align;
    }

    public EAsciiFontSize getAsciiSize() {
        return asciiSize;
    }

    public Integer getCharSpacing() {
        return charSpacing;
    }

    public EChineseFontSize getChineseSize() {
        return chineseSize;
    }

    public Integer getScaleHeight() {
        return scaleHeight;
    }

    public Integer getScaleWidth() {
        return scaleWidth;
    }

    public Integer getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public Integer getWeight() {
        return weight;
    }

    public ITextUnit setAlign(final EAlign val) {
        if (val != null) {
            this.align = val;
        }
        
        return this;
    }

    public ITextUnit setAsciiSize(final EAsciiFontSize val) {
        if (val != null) {
            this.asciiSize = val;
        }
        
        return this;
    }

    public ITextUnit setCharSpacing(final Integer val) {
        if (val != null) {
            this.charSpacing = val;
        }
        
        return this;
    }

    public ITextUnit setChineseSize(final EChineseFontSize val) {
        if (val != null) {
            this.chineseSize = val;
        }
        
        return this;
    }

    public ITextUnit setScaleHeight(final Integer val) {
        if (val != null) {
            this.scaleHeight = val;
        }
        
        return this;
    }

    public ITextUnit setScaleWidth(final Integer val) {
        if (val != null) {
            this.scaleWidth = val;
        }
        
        return this;
    }

    public ITextUnit setStyle(final Integer val) {
        if (val != null) {
            this.style = val;
        }
        
        return this;
    }

    /**
     * Null is ignored, so text stays the empty string rather than becoming null.
     */
    public ITextUnit setText(final String val) {
        if (val != null) {
            this.text = val;
        }
        
        return this;
    }

    public ITextUnit setWeight(final Integer val) {
        if (val != null) {
            this.weight = val;
        }
        
        return this;
    }

}
