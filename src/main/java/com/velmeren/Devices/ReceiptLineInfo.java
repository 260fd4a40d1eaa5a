/*
 * Describes one line of a printed receipt: its kind, font size, color, alignment and text. Each
 * constructor sets only some of these, and the field initializers supply the rest: TEXT, REGULAR,
 * PRIMARY, left alignment and null text.
 */
package com.velmeren.Devices;

/**
 * Utility class holding parameters for receipt line and the actual text
 */

public class ReceiptLineInfo {
    public enum Type {
        TEXT,
        SEPARATOR,
        LINE_FEED,
        LINE_CUT,
        IMAGE
    }

    public enum FontAlignment {
        ALIGNMENT_LEFT,
        ALIGNMENT_CENTER,
        ALIGNMENT_RIGHT
    }

    public ReceiptLineInfo(FontAlignment fontAlignment, String text) {
        mFontAlignment = fontAlignment;
        mText = text;
    }

    public ReceiptLineInfo(FontColor color, String text) {
        mFontColor = color;
        mText = text;
    }

    /**
     * This constructor sets styling only, so the text stays null.
     */
    public ReceiptLineInfo(FontSize fontSize, FontColor fontColor, FontAlignment fontAlignment) {
        mFontSize = fontSize;
        mFontColor = fontColor;
        mFontAlignment = fontAlignment;
    }

    public ReceiptLineInfo(FontSize fontSize, String text) {
        mFontSize = fontSize;
        mText = text;
    }

    /**
     * Used for non-text entries such as separators, line feeds and cuts, which carry no text.
     */
    public ReceiptLineInfo(Type type) {
        mType = type;
        if(type == Type.SEPARATOR){
            mFontAlignment = FontAlignment.ALIGNMENT_LEFT;
        }
    }

    public ReceiptLineInfo(String text){
        mText = text;
    }

    /**
     * These initializers run before every constructor body even though they are declared after the
     * constructors, so values passed to a constructor override them.
     */
    private Type mType = Type.TEXT;
    private FontSize mFontSize = FontSize.REGULAR;
    private FontColor mFontColor = FontColor.PRIMARY;
    private FontAlignment mFontAlignment = FontAlignment.ALIGNMENT_LEFT;
    private String mText;

    public Type getType() {
        return mType;
    }

    /**
     * Each size holds width and height multipliers; for example MEDIUM_NARROW is normal width and
     * double height.
     */
    public enum FontSize {
        REGULAR  (1, 1),
        MEDIUM_NARROW  (1, 2),
        MEDIUM_WIDE (2, 1),
        LARGE (2, 2),
        EXTRA_LARGE (3, 3);

        private int mWidth = 1;
        private int mHeight = 1;

        FontSize(int width, int height){
            this.mWidth = width;
            this.mHeight = height;
        }

        public int getFontWidth(){
            return this.mWidth;
        }

        public int getFontHeight(){
            return  this.mHeight;
        }
    }

    public enum FontColor {
        PRIMARY,
        SECONDARY
    }

    public FontSize getFontSize() {
        return mFontSize;
    }

    public void setFontSize(FontSize fontSize) {
        mFontSize = fontSize;
    }

    public FontColor getFontColor() {
        return mFontColor;
    }

    public void setFontColor(FontColor fontColor) {
        mFontColor = fontColor;
    }

    public FontAlignment getFontAlignment() {
        return mFontAlignment;
    }

    public void setFontAlignment(FontAlignment fontAlignment) {
        mFontAlignment = fontAlignment;
    }

    public String getText() {
        return mText;
    }
}
