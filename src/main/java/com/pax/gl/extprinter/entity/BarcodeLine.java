/*
 * Describes one barcode to print as a mutable value object: the content string plus symbology,
 * alignment, width and height. Each constructor first applies the defaults and then the given
 * values. Every setter returns this so calls can be chained. A null argument to any setter other
 * than setBarcode is ignored, so the default or earlier value stays.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ILine;

public class BarcodeLine implements ILine {

    private EAlign align;

    private EBarCodeType barCodeType;

    private String barcode;

    private Integer height;

    private Integer width;

    private Integer style;
    
    public BarcodeLine(String barcode) {
        initDefaults();
        setBarcode(barcode);
    }

    public BarcodeLine(String barcode, EAlign align) {
        initDefaults();
        setBarcode(barcode);
        setAlign(align);
    }

    public BarcodeLine(String barcode, EBarCodeType barCodeType) {
        initDefaults();
        setBarcode(barcode);
        setBarCodeType(barCodeType);
    }

    public BarcodeLine(String barcode, EBarCodeType barCodeType, EAlign align) {
        initDefaults();
        setBarcode(barcode);
        setBarCodeType(barCodeType);
        setAlign(align);
    }

    public BarcodeLine(String barcode, EBarCodeType barCodeType, EAlign align, Integer width, Integer height) {
        initDefaults();
        setBarcode(barcode);
        setBarCodeType(barCodeType);
        setAlign(align);
        setWidth(width);
        setHeight(height);
    }

    /**
     * Runs at the start of every constructor so the setters called afterwards only overwrite what
     * was passed. For example, new BarcodeLine("123", EBarCodeType.CODE128, null) still ends with
     * CENTER alignment, width 2 and height 162.
     */
    private void initDefaults() {
        this.barcode = null;
        this.barCodeType = EBarCodeType.UPC_A;
        this.width = 2;
        this.height = 162;
        this.align = EAlign.CENTER;
        this.style = 0; 
    }

    public EAlign getAlign() {
        return align;
    }

    public EBarCodeType getBarCodeType() {
        return barCodeType;
    }

    public String getBarcode() {
        return barcode;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getWidth() {
        return width;
    }

    public BarcodeLine setAlign(final EAlign val) {
        if (val != null) {
            this.align = val;
        }
        
        return this;
    }

    public BarcodeLine setBarCodeType(final EBarCodeType val) {
        if (val != null) {
            this.barCodeType = val;
        }
        
        return this;
    }

    /**
     * Unlike the other setters this one has no null check, so null clears the content; the barcode
     * is null until set.
     */
    public BarcodeLine setBarcode(final String val) {
        this.barcode = val;
        
        return this;
    }

    public BarcodeLine setHeight(final Integer val) {
        if (val != null) {
            this.height = val;
        }
        
        return this;
    }

    public BarcodeLine setWidth(final Integer val) {
        if (val != null) {
            this.width = val;
        }
        
        return this;
    }

}
