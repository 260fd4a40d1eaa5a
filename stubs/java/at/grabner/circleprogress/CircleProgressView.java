// Replacement for CircleProgressView (at.grabner.circleprogress, Circle-Progress-View), which the
// registry does not serve: a view that draws its value (0..100) as an arc on a ring, with the value
// as text in the middle, and animates to a new value.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    /**
     * The maximum is fixed at 100 in this stub, unlike the library, where it can be changed with
     * setMaxValue or the cpv_maxValue attribute.
     */
    private static final float MAX_VALUE = 100f;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArea = new RectF();
    private ValueAnimator mAnimator;
    private float mValue;

    public CircleProgressView(Context context, AttributeSet attrs) {
        // Only the standard View attributes take effect here; the library also reads its own cpv_
        // attributes for colours, widths and value, which this stub ignores.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(4 * density);
        mRimPaint.setColor(Color.LTGRAY);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(4 * density);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.DKGRAY);
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public void setValueAnimated(float value, long durationMillis) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mValue, value);
        mAnimator.setDuration(durationMillis);
        mAnimator.addUpdateListener(animation -> setValue((Float) animation.getAnimatedValue()));
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mBarPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mArea.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(mArea, 0, 360, false, mRimPaint);
        canvas.drawArc(mArea, -90, 360 * mValue / MAX_VALUE, false, mBarPaint);
        mTextPaint.setTextSize(size / 4);
        canvas.drawText(Math.round(mValue) + "%", mArea.centerX(),
                mArea.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
