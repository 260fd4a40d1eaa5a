/*
 * Lets the user draw freehand strokes with one finger and exports the drawing as a Base64 PNG.
 * Finished strokes are painted into an offscreen bitmap the size of the view. The stroke in
 * progress is a path drawn on top of that bitmap each frame. Touch down starts the path, moves
 * extend it, and touch up commits it to the bitmap. The bitmap exists only after the first size
 * change, so export and committing strokes depend on layout having run.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.velmeren.R;

import java.io.ByteArrayOutputStream;

public class DrawingView extends View {

    /**
     * Fired on each touch down and on clear, which are the points where the empty flag is set. It
     * is not fired when a stroke ends.
     */
    public interface ChangeStateListener {
        void onChangeStateNotification();
    }

    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private boolean mIsEmpty = true;

    private ChangeStateListener mChangeStateListener;

    public ChangeStateListener getChangeStateListener() {
        return mChangeStateListener;
    }

    public void setChangeStateListener(ChangeStateListener changeStateListener) {
        this.mChangeStateListener = changeStateListener;
    }

    /**
     * This is the live stroke paint, so changing its color or width affects the stroke in progress
     * and later strokes, but not strokes already in the bitmap.
     */
    public Paint getPaint() {
        return mPaint;
    }

    public boolean isEmpty() { return mIsEmpty; }

    public String base64Representation() {
        String result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the platform ignores the quality value 80.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            byte[] byteArray = baos.toByteArray();
            result = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (NullPointerException exception) {
            // the bitmap does not exist until the view has been sized
        }
        return result;
    }

    public DrawingView(Context context){
        super(context);
        instanceInitialize(context);
    }

    public DrawingView(Context context, AttributeSet attrs){
        super(context, attrs);
        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(context.getResources().getColor(R.color.ic_theme_primary_color));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
    }

    public void clear() {
        mIsEmpty = true;
        mPath.reset();
        // CLEAR mode sets every pixel of the offscreen bitmap to transparent instead of painting
        // over it.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (getChangeStateListener() != null) {
            getChangeStateListener().onChangeStateNotification();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(isInEditMode())
            return;

        // A new bitmap is created on every size change, so strokes drawn before a resize are
        // dropped while the empty flag keeps its value.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(isInEditMode())
            return;

        canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;

    private void touch_start(float x, float y) {
        mIsEmpty = false;
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        if (getChangeStateListener() != null) {
            getChangeStateListener().onChangeStateNotification();
        }
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The last accepted point is the control point and the midpoint is the end point,
            // which smooths corners. Example: from (10,10), a move to (20,12) adds a curve ending
            // at (15,11). A move to (12,11) is under tolerance and is ignored, and the next delta
            // is still measured from (10,10).
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        // This ends at the last accepted point, not where the finger lifted, so a final movement
        // under tolerance is dropped.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen bitmap
        mCanvas.drawPath(mPath, mPaint);
        // reset the path
        mPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes touches, so nothing beneath it receives them, but nothing
        // is drawn.
        if(!isEnabled())
            return true;

        float x = event.getX();
        float y = event.getY();

        // The raw action is compared, so extra-finger and cancel actions change nothing. Every
        // event is reported as handled.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        return true;
    }
}
