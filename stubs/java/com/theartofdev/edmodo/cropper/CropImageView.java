// Replacement for Android Image Cropper (com.theartofdev.edmodo.cropper), which the registry does
// not serve: shows an image with a crop window that the user drags over it, and cuts
// the part under the window out of the image.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint();
    private final RectF mImageRect = new RectF();
    /** The crop window, in image pixels. */
    private final RectF mCrop = new RectF();
    private CropImageOptions mOptions = new CropImageOptions();
    private Bitmap mBitmap;
    private float mLastX;
    private float mLastY;
    private boolean mTouching;

    public CropImageView(Context context) {
        super(context);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(3);
        mShadePaint.setColor(Color.argb(0x88, 0, 0, 0));
    }

    void setOptions(CropImageOptions options) {
        mOptions = options;
        resetCropWindow();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetCropWindow();
    }

    /** The largest window of the aspect ratio, in the middle of the image. */
    private void resetCropWindow() {
        if (mBitmap == null) {
            return;
        }
        float width = mBitmap.getWidth();
        float height = mBitmap.getHeight();
        if (mOptions.fixAspectRatio) {
            float ratio = (float) mOptions.aspectRatioX / mOptions.aspectRatioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = (mBitmap.getWidth() - width) / 2;
        float top = (mBitmap.getHeight() - height) / 2;
        mCrop.set(left, top, left + width, top + height);
        invalidate();
    }

    /** The image under the window, fitted inside the requested size (0 = as is). */
    public Bitmap getCroppedImage(int requestedWidth, int requestedHeight) {
        Rect rect = new Rect();
        mCrop.round(rect);
        rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
        if (requestedWidth > 0 && requestedHeight > 0
                && (cropped.getWidth() > requestedWidth || cropped.getHeight() > requestedHeight)) {
            float scale = Math.min((float) requestedWidth / cropped.getWidth(), (float) requestedHeight / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        if (mOptions.cropShape == CropShape.OVAL) {
            Bitmap oval = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(oval);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawOval(new RectF(0, 0, oval.getWidth(), oval.getHeight()), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(cropped, 0, 0, paint);
            cropped = oval;
        }
        return cropped;
    }

    Rect getCropRect() {
        Rect rect = new Rect();
        mCrop.round(rect);
        return rect;
    }

    private float scale() {
        return mImageRect.width() / mBitmap.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float left = (getWidth() - mBitmap.getWidth() * scale) / 2;
        float top = (getHeight() - mBitmap.getHeight() * scale) / 2;
        mImageRect.set(left, top, left + mBitmap.getWidth() * scale, top + mBitmap.getHeight() * scale);
        canvas.drawBitmap(mBitmap, null, mImageRect, null);

        RectF window = new RectF(left + mCrop.left * scale, top + mCrop.top * scale,
                left + mCrop.right * scale, top + mCrop.bottom * scale);
        Path shade = new Path();
        shade.addRect(mImageRect, Path.Direction.CW);
        if (mOptions.cropShape == CropShape.OVAL) {
            shade.addOval(window, Path.Direction.CCW);
            canvas.drawPath(shade, mShadePaint);
            canvas.drawOval(window, mBorderPaint);
        } else {
            shade.addRect(window, Path.Direction.CCW);
            canvas.drawPath(shade, mShadePaint);
            canvas.drawRect(window, mBorderPaint);
        }
        if (mOptions.guidelines == Guidelines.ON || (mOptions.guidelines == Guidelines.ON_TOUCH && mTouching)) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, mBorderPaint);
                canvas.drawLine(window.left, y, window.right, y, mBorderPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mImageRect.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (event.getX() - mLastX) / scale();
                float dy = (event.getY() - mLastY) / scale();
                dx = Math.max(-mCrop.left, Math.min(mBitmap.getWidth() - mCrop.right, dx));
                dy = Math.max(-mCrop.top, Math.min(mBitmap.getHeight() - mCrop.bottom, dy));
                mCrop.offset(dx, dy);
                break;
            default:
                mTouching = false;
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        invalidate();
        return true;
    }
}
