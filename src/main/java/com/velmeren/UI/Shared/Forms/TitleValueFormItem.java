package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.AppearanceManager;

/**
 * Form item whose layout carries a title label above the value; subclasses supply the layout and
 * the value handling.
 */
public abstract class TitleValueFormItem<T> extends FormItem<T> {
    private String mTitle;
    private int mTitleColor;
    private TextView mTitleTextView;

    private int mLayoutResourceId;
    protected int getLayoutResourceId() { return mLayoutResourceId; }
    protected void setLayoutResourceId(int value) { mLayoutResourceId = value; }

    /**
     * Hiding uses GONE, so an empty title takes no space in the layout.
     */
    public void showTitle(boolean show) {
        getTitleTextView().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public TitleValueFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    private void setTitleTextView(TextView titleLabel) {
        mTitleTextView = titleLabel;
    }

    /**
     * Gets title text
     *
     * @return Title text
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets title text
     *
     * @param title Title text
     */
    public void setTitle(String title) {
        mTitle = title;
        invalidateView();
    }

    /**
     * Sets the title text by loading the provided string resource
     *
     * @param value String resource id
     */
    public void setTitle(int value) {
        setTitle(getContext().getString(value));
    }

    /**
     * Get the color of the title text
     *
     * @return Title text color
     */
    public int getTitleColor() {
        return mTitleColor;
    }

    /**
     * Sets the color of the title text
     *
     * @param titleColor The color of the title text
     */
    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
        invalidateView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitleValueFormItem, 0, 0);

        String title = a.getString(R.styleable.TitleValueFormItem_titleText);
        // Defaults to true, but is only applied below when the attribute is actually set in XML.
        boolean inEditableState = a.getBoolean(R.styleable.TitleValueFormItem_inEditableState, true);
        // A subclass overriding getLayoutResourceId supplies the fallback layout when XML gives
        // none.
        int layoutId = a.getResourceId(R.styleable.TitleValueFormItem_layoutResource, getLayoutResourceId());
        boolean isHighlightedTitle = a.getBoolean(R.styleable.TitleValueFormItem_highlightedTitle, false);

        int defaultTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_primary_color);
        int defaultHighlightedTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_highlighted_text_color);

        // An explicit XML color wins; otherwise the highlighted flag picks between the two theme
        // colors.
        int titleColor = a.getColor(R.styleable.TitleValueFormItem_itemTitleColor,
                isHighlightedTitle ? defaultHighlightedTextColor : defaultTextColor);

        // Must run before the title is set: invalidateView does nothing until the title label
        // exists.
        inflater.inflate(layoutId, this, true);
        setTitleTextView((TextView)findViewById(R.id.titleTextView));

        if (a.hasValue(R.styleable.TitleValueFormItem_inEditableState)) {
            setInEditableState(inEditableState);
        }

        // Setting title and color each call invalidateView, so the label is rendered twice here.
        setTitle(title);
        setTitleColor(titleColor);

        // The typed array is recycled only after every attribute has been read.
        a.recycle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateValue() {
        // Restores the normal title color before validation, clearing any red from an earlier
        // failure.
        TextView titleLabel = getTitleTextView();
        if (titleLabel != null) {
            titleLabel.setTextColor(getTitleColor());
        }
        return super.validateValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void invalidateView() {
        TextView titleLabel = getTitleTextView();
        if (titleLabel != null) {
            // A null title is handed to the adapter as is; visibility is decided from the raw
            // title, not the adapted string.
            String strTitle = AppearanceManager.stringAdaptedForClumsyAndroidRendering(getTitle());
            Spanned spanned = Html.fromHtml(strTitle);
            titleLabel.setText(spanned);
            titleLabel.setTextColor(getTitleColor());
            // An empty or null title hides the label entirely.
            showTitle(!TextUtils.isEmpty(getTitle()));
        }
    }

    /**
     * Shows the field with a failed validation state (a shake animation and a color change)
     */
    @Override
    public void showFailedValidationState() {
        if (getTitleTextView() == null) {
            return;
        }
        getTitleTextView().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
        getTitleTextView().setTextColor(Color.RED);
    }

    /**
     * Shows the field with a failed validation state (a shake animation and a color change) for the period specified
     *
     * @param timeout The time to keep the field failed validation state in milliseconds
     */
    public void showFailedValidationState(int timeout) {
        showFailedValidationState();
        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // with one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resetValidationState();
            }
        }, timeout);
    }

    /**
     * Resets the field's validation state
     */
    public void resetValidationState() {
        if (getTitleTextView() == null) {
            return;
        }
        int currentTextColor = getTitleTextView().getCurrentTextColor();
        // Only a red title is reset, so a color changed since the failure is left alone.
        if (currentTextColor == Color.RED) {
            getTitleTextView().setTextColor(getTitleColor());
        }
    }

}
