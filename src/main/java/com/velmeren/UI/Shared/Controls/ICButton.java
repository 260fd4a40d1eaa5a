/*
 * Draws a two-line button itself: an icon glyph in a cached icon font, centered above a smaller
 * title in the default typeface, over a flat fill in the theme background color. Every constructor
 * calls instanceInitialize, which reads the icon text, margins and font once; subclasses change
 * the icon font by overriding getIconFont. onDraw does not call the superclass, so it replaces the
 * button's usual background and text drawing. Both lines take their color from a selector matched
 * against the current drawable state.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.FontCache;

public class ICButton extends AppCompatButton {
    private Paint mBgPaint = new Paint();
    private TextPaint mIconPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density used by getDpSize; it stays zero until instanceInitialize reads it.
     */
    private float mDensity;

    /**
     * Last size reported by onSizeChanged; onDraw centers on these values, so they are zero before
     * the first layout.
     */
    private int mWidth;
    private int mHeight;
    private float mIconTopMargin;
    private float mIconRightMargin;
    private float mIconBottomMargin;
    /**
     * Glyph text for the icon line; when it is null, only the title is drawn.
     */
    private String mMaterialIcon;

    private Rect mRect = new Rect();
    private Rect mBounds = new Rect();
    private ColorStateList mColorStateList;

    public ICButton(Context context) {
        super(context);
        instanceInitialize(context, null);
    }

    public ICButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize(context, attrs);
    }

    public ICButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instanceInitialize(context, attrs);
    }

    /**
     * Changes only the stored text and does not request a redraw.
     */
    public void setMaterialIcon(String materialIcon) {
        mMaterialIcon = materialIcon;
    }

    private void instanceInitialize(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ICButton);
            mMaterialIcon = arr.getString(R.styleable.ICButton_materialIcon);
            mIconRightMargin = arr.getDimension(R.styleable.ICButton_iconRightMargin, getDpSize(4));
            mIconBottomMargin = arr.getDimension(R.styleable.ICButton_iconBottomMargin, 0);
            mIconTopMargin = arr.getDimension(R.styleable.ICButton_iconTopMargin, 0);
            arr.recycle();
        }

        mColorStateList = getResources().getColorStateList(R.color.button_selector);

        mDensity = context.getResources().getDisplayMetrics().density;
        int bgColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_background_color);
        // Layout editor previews use plain white instead of the theme color.
        if(isInEditMode()) {
            bgColor = Color.WHITE;
        }
        mBgPaint.setColor(bgColor);

        mIconPaint.setTextAlign(Paint.Align.CENTER);
        mIconPaint.setTextSize(getDpSize(26));

        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(getDpSize(12));

        mIconPaint.setTypeface(FontCache.getInstance().getTypeFace(context, getIconFont()));
        mTitlePaint.setTypeface(Typeface.DEFAULT);
    }

    protected FontCache.TypeFaceName getIconFont() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Baselines are built top-down in pixels. Example at density 2 and height 100: start at 8,
        // then add half the height to get the icon baseline 58 (shifted by bottom minus top
        // margin). Next add a right margin of 8 and an 'A' height of 17, giving a title baseline
        // of 83.
        int verticalLevel = getDpSize(4);

        canvas.getClipBounds(mRect);
        canvas.drawRect(mRect, mBgPaint);

        // Matches the selector against states such as pressed or focused, and falls back to black
        // when no entry matches.
        int textColor = mColorStateList.getColorForState(getDrawableState(), Color.BLACK);
        // Half the width via a shift; both paints use centered alignment, so this x marks the
        // middle of each line.
        int centerHorizontal = mWidth >> 1;

        // Without an icon, the title's baseline starts only 4 dp plus margin and letter height
        // from the top.
        if(mMaterialIcon != null) {
            mIconPaint.getTextBounds("A", 0, 1, mBounds);

            verticalLevel += (mHeight >> 1);
            mIconPaint.setColor(textColor);
            canvas.drawText(mMaterialIcon, centerHorizontal, verticalLevel + mIconBottomMargin - mIconTopMargin, mIconPaint);
        }

        String title = getText().toString();
        // mIconRightMargin is used here as the vertical gap between the icon baseline and the
        // title.
        verticalLevel += mIconRightMargin;
        mTitlePaint.getTextBounds("A", 0, 1, mBounds);
        int heightOffset = mBounds.height();
        verticalLevel += heightOffset;
        mTitlePaint.setColor(textColor);
        canvas.drawText(title, centerHorizontal, verticalLevel, mTitlePaint);
    }

    /**
     * Truncates toward zero, so 4 dp at density 1.5 gives 6 px and 26 dp gives 39 px.
     */
    private int getDpSize(int size) {
        return (int) (size * mDensity);
    }
}
