/*
 * Draws a framed bubble around content placed beside a parent overlay widget. Corner and edge
 * drawables form the frame, and an arrow on the left or right edge points at the parent's vertical
 * center. onDraw asks the enclosing PositionedContentWidget for its position, converts the
 * parent's position into local coordinates and clamps the arrow between the top and bottom strips.
 * It then splits that side's strip around the arrow. onMeasure applies the frame padding and
 * raises the measured size to the frame's minimum so the corners and the arrow have room. All
 * three constructors load the same resources.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;

public class TVContentLayout extends LinearLayout {
    /**
     * These edge strips are stretched between the corners; the left or right one is also split
     * around the arrow.
     */
    private final Drawable middleLeftDrawable;
    private final Drawable middleTopDrawable;
    private final Drawable middleRightDrawable;
    private final Drawable middleBottomDrawable;
    /**
     * Corner pieces are drawn at a fixed size taken from the edge thicknesses.
     */
    private final Drawable topLeftDrawable;
    private final Drawable topRightDrawable;
    private final Drawable bottomRightDrawable;
    private final Drawable bottomLeftDrawable;
    /**
     * Only one arrow is drawn per frame, on the side facing the parent; the left arrow's height
     * also sets the clamping and the minimum height.
     */
    private final Drawable arrowLeftDrawable;
    private final Drawable arrowRightDrawable;

    /**
     * Padding comes from dimension resources and is reapplied on every measure and draw, so it
     * replaces any padding set from XML or by callers.
     */
    private final int paddingLeft;
    private final int paddingTop;
    private final int paddingRight;
    private final int paddingBottom;

    /**
     * Intrinsic edge thicknesses are cached once; they fix the corner sizes, the strip positions
     * and the insets of the content rectangle.
     */
    private final int middleLeftWidth;
    private final int middleTopHeight;
    private final int middleRightWidth;
    private final int middleBottomHeight;

    /**
     * These are lower bounds that onMeasure enforces on the measured size.
     */
    private final int minimumWidth;
    private final int minimumHeight;

    /**
     * This rectangle is reused across draws, so onDraw allocates no Rect for the background.
     */
    private final Rect contentRect;
    /**
     * computePosition of the enclosing widget fills this point with the widget's position, which
     * is then used to turn the parent's coordinates into local ones.
     */
    private final Point parentOffset;

    /**
     * A solid fill for the area inside the frame, configured in initPaint.
     */
    private final Paint backgroundPaint;

    /**
     * Each constructor loads the same drawables and dimensions, so a change to one must be
     * mirrored in the other two.
     */
    public TVContentLayout(final Context a_context)
    {
        super(a_context);
        this.middleLeftDrawable = getResources().getDrawable(R.drawable.tv_content_middle_left);
        this.middleTopDrawable = getResources().getDrawable(R.drawable.tv_content_middle_top);
        this.middleRightDrawable = getResources().getDrawable(R.drawable.tv_content_middle_right);
        this.middleBottomDrawable = getResources().getDrawable(R.drawable.tv_content_middle_bottom);

        this.topLeftDrawable = getResources().getDrawable(R.drawable.tv_content_top_left);
        this.topRightDrawable = getResources().getDrawable(R.drawable.tv_content_top_right);
        this.bottomRightDrawable = getResources().getDrawable(R.drawable.tv_content_bottom_right);
        this.bottomLeftDrawable = getResources().getDrawable(R.drawable.tv_content_bottom_left);

        this.arrowLeftDrawable = getResources().getDrawable(R.drawable.tv_content_arrow_left);
        this.arrowRightDrawable = getResources().getDrawable(R.drawable.tv_content_arrow_right);

        this.paddingLeft = (int) getResources().getDimension(R.dimen.tv_content_padding_left);
        this.paddingTop = (int) getResources().getDimension(R.dimen.tv_content_padding_top);
        this.paddingRight = (int) getResources().getDimension(R.dimen.tv_content_padding_right);
        this.paddingBottom = (int) getResources().getDimension(R.dimen.tv_content_padding_bottom);

        this.middleLeftWidth = this.middleLeftDrawable.getIntrinsicWidth();
        this.middleTopHeight = this.middleTopDrawable.getIntrinsicHeight();
        this.middleRightWidth = this.middleRightDrawable.getIntrinsicWidth();
        this.middleBottomHeight = this.middleBottomDrawable.getIntrinsicHeight();

        // The width must hold both side strips, for example 14 + 14 = 28 pixels.
        this.minimumWidth = this.middleLeftWidth + this.middleRightWidth;
        // The height must hold the top and bottom strips plus one arrow, so both arrow clamps in
        // onDraw can be met, for example 12 + 12 + 30 = 54.
        this.minimumHeight = this.middleTopHeight + this.middleBottomHeight + this.arrowLeftDrawable.getIntrinsicHeight();

        this.contentRect = new Rect();
        this.parentOffset = new Point();
        this.backgroundPaint = new Paint();
        initPaint();
    }

    /**
     * Same initialisation as the single-argument constructor, used when inflating from XML.
     */
    public TVContentLayout(final Context a_context, final AttributeSet a_attrs)
    {
        super(a_context, a_attrs);

        this.middleLeftDrawable = getResources().getDrawable(R.drawable.tv_content_middle_left);
        this.middleTopDrawable = getResources().getDrawable(R.drawable.tv_content_middle_top);
        this.middleRightDrawable = getResources().getDrawable(R.drawable.tv_content_middle_right);
        this.middleBottomDrawable = getResources().getDrawable(R.drawable.tv_content_middle_bottom);

        this.topLeftDrawable = getResources().getDrawable(R.drawable.tv_content_top_left);
        this.topRightDrawable = getResources().getDrawable(R.drawable.tv_content_top_right);
        this.bottomRightDrawable = getResources().getDrawable(R.drawable.tv_content_bottom_right);
        this.bottomLeftDrawable = getResources().getDrawable(R.drawable.tv_content_bottom_left);

        this.arrowLeftDrawable = getResources().getDrawable(R.drawable.tv_content_arrow_left);
        this.arrowRightDrawable = getResources().getDrawable(R.drawable.tv_content_arrow_right);

        this.paddingLeft = (int) getResources().getDimension(R.dimen.tv_content_padding_left);
        this.paddingTop = (int) getResources().getDimension(R.dimen.tv_content_padding_top);
        this.paddingRight = (int) getResources().getDimension(R.dimen.tv_content_padding_right);
        this.paddingBottom = (int) getResources().getDimension(R.dimen.tv_content_padding_bottom);

        this.middleLeftWidth = this.middleLeftDrawable.getIntrinsicWidth();
        this.middleTopHeight = this.middleTopDrawable.getIntrinsicHeight();
        this.middleRightWidth = this.middleRightDrawable.getIntrinsicWidth();
        this.middleBottomHeight = this.middleBottomDrawable.getIntrinsicHeight();

        this.minimumWidth = this.middleLeftWidth + this.middleRightWidth;
        this.minimumHeight = this.middleTopHeight + this.middleBottomHeight + this.arrowLeftDrawable.getIntrinsicHeight();

        this.contentRect = new Rect();
        this.parentOffset = new Point();
        this.backgroundPaint = new Paint();
        initPaint();
    }

    // CHECKSTYLE:OFF
    public TVContentLayout(final Context a_context, final AttributeSet a_attrs, final int a_defStyle)
    {
        // Same initialisation again, with a default style passed to LinearLayout.
        super(a_context, a_attrs, a_defStyle);

        this.middleLeftDrawable = getResources().getDrawable(R.drawable.tv_content_middle_left);
        this.middleTopDrawable = getResources().getDrawable(R.drawable.tv_content_middle_top);
        this.middleRightDrawable = getResources().getDrawable(R.drawable.tv_content_middle_right);
        this.middleBottomDrawable = getResources().getDrawable(R.drawable.tv_content_middle_bottom);

        this.topLeftDrawable = getResources().getDrawable(R.drawable.tv_content_top_left);
        this.topRightDrawable = getResources().getDrawable(R.drawable.tv_content_top_right);
        this.bottomRightDrawable = getResources().getDrawable(R.drawable.tv_content_bottom_right);
        this.bottomLeftDrawable = getResources().getDrawable(R.drawable.tv_content_bottom_left);

        this.arrowLeftDrawable = getResources().getDrawable(R.drawable.tv_content_arrow_left);
        this.arrowRightDrawable = getResources().getDrawable(R.drawable.tv_content_arrow_right);

        this.paddingLeft = (int) getResources().getDimension(R.dimen.tv_content_padding_left);
        this.paddingTop = (int) getResources().getDimension(R.dimen.tv_content_padding_top);
        this.paddingRight = (int) getResources().getDimension(R.dimen.tv_content_padding_right);
        this.paddingBottom = (int) getResources().getDimension(R.dimen.tv_content_padding_bottom);

        this.middleLeftWidth = this.middleLeftDrawable.getIntrinsicWidth();
        this.middleTopHeight = this.middleTopDrawable.getIntrinsicHeight();
        this.middleRightWidth = this.middleRightDrawable.getIntrinsicWidth();
        this.middleBottomHeight = this.middleBottomDrawable.getIntrinsicHeight();

        this.minimumWidth = this.middleLeftWidth + this.middleRightWidth;
        this.minimumHeight = this.middleTopHeight + this.middleBottomHeight + this.arrowLeftDrawable.getIntrinsicHeight();

        this.contentRect = new Rect();
        this.parentOffset = new Point();
        this.backgroundPaint = new Paint();
        initPaint();
    }
    // CHECKSTYLE:ON

    private void initPaint()
    {
        // The background colour comes from a resource and is fixed at construction.
        this.backgroundPaint.setColor(getResources().getColor(R.color.tv_content_bg_color));
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        // A LinearLayout without a background skips onDraw, where the frame is drawn.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas a_canvas)
    {
        // The direct parent must be a PositionedContentWidget; any other parent makes this cast
        // throw.
        final ContentWidget widget = (PositionedContentWidget) getParent();
        // Reapplying the frame padding here keeps children inset by the frame even if the padding
        // was changed after the last measure.
        setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
        // Drawing uses the measured size from onMeasure, not the size of the canvas.
        final int canvasWidth = getMeasuredWidth();
        final int canvasHeight = getMeasuredHeight();

        // draw the frame on ...
        // ... upper left corner
        this.topLeftDrawable.setBounds(0, 0, this.middleLeftWidth, this.middleTopHeight);
        // Each corner takes the full edge thickness in both directions: the left or right width by
        // the top or bottom height.
        this.topLeftDrawable.draw(a_canvas);
        // ... upper right corner
        this.topRightDrawable.setBounds(canvasWidth - this.middleRightWidth, 0, canvasWidth, this.middleTopHeight);
        this.topRightDrawable.draw(a_canvas);
        // ... bottom left corner
        this.bottomLeftDrawable.setBounds(0, canvasHeight - this.middleBottomHeight, this.middleLeftWidth,
                canvasHeight);
        this.bottomLeftDrawable.draw(a_canvas);
        // ... bottom right corner
        this.bottomRightDrawable.setBounds(canvasWidth - this.middleRightWidth, canvasHeight - this.middleBottomHeight,
                canvasWidth, canvasHeight);
        this.bottomRightDrawable.draw(a_canvas);
        // ... top side
        this.middleTopDrawable.setBounds(this.middleLeftWidth, 0, canvasWidth - this.middleRightWidth,
                this.middleTopHeight);
        // The top strip spans the gap between the corners; for example, a width of 300 with
        // 14-pixel sides covers x from 14 to 286.
        this.middleTopDrawable.draw(a_canvas);
        // ... bottom side
        this.middleBottomDrawable.setBounds(this.middleLeftWidth, canvasHeight - this.middleBottomHeight,
                canvasWidth - this.middleRightWidth, canvasHeight);
        this.middleBottomDrawable.draw(a_canvas);

        // draw the left or right side (and the arrow)
        final OverlayWidget parentWidget = widget.getParentWidget();
        // Without a parent widget, only the corners and the top and bottom strips are drawn; the
        // sides, the arrow and the background are skipped.
        if (parentWidget != null)
        {
            // parentOffset becomes this widget's position. The arrow top is the parent's y in
            // local coordinates plus half the parent's height minus half the arrow, for example
            // 300 - 200 + 80/2 - 30/2 = 125.
            widget.computePosition(this.parentOffset);

            // compute the position
            int arrowTopPosition = parentWidget.getViewPosition().y - this.parentOffset.y + parentWidget.getHeight() / 2
                    - this.arrowLeftDrawable.getIntrinsicHeight() / 2;

            // ...arrow reached the top border
            if (arrowTopPosition < this.middleTopHeight)
            {
                // The arrow is clamped to the top strip so it never overlaps the top corners; a
                // computed value of -20 becomes middleTopHeight.
                arrowTopPosition = this.middleTopHeight;
            }
            // ...arrow reached the bottom border
            if (arrowTopPosition + this.arrowLeftDrawable.getIntrinsicHeight() > canvasHeight - this.middleBottomHeight)
            {
                // The bottom clamp runs after the top one, and onMeasure's minimum height leaves
                // room for both; for example, a height of 200 with a 12-pixel bottom strip and a
                // 30-pixel arrow gives a top of 158.
                arrowTopPosition =
                        canvasHeight - this.middleBottomHeight - this.arrowLeftDrawable.getIntrinsicHeight();
            }

            // The arrow bottom is derived from the clamped top, so the arrow always keeps its
            // intrinsic height.
            final int arrowBottomPosition = arrowTopPosition + this.arrowLeftDrawable.getIntrinsicHeight();

            // if true draw at left side, else draw at the right one
            final boolean placeLeft = parentWidget.getViewPosition().x < this.parentOffset.x;

            // placeLeft is true when the parent starts left of this widget's x, so the arrow sits
            // on the left edge facing it; PositionedContentWidget puts content to the right of
            // parents in the left half of the screen.
            if (placeLeft)
            {
                // draw the left arrow
                this.arrowLeftDrawable.setBounds(0, arrowTopPosition, this.middleLeftWidth, arrowBottomPosition);
                this.arrowLeftDrawable.draw(a_canvas);

                // draw the left side
                this.middleLeftDrawable.setBounds(0, this.middleTopHeight, this.middleLeftWidth, arrowTopPosition);
                // The same left drawable is drawn twice with new bounds, above and below the
                // arrow, leaving the arrow's slot free.
                this.middleLeftDrawable.draw(a_canvas);
                this.middleLeftDrawable
                        .setBounds(0, arrowBottomPosition, this.middleLeftWidth, canvasHeight
                                - this.middleBottomHeight);
                this.middleLeftDrawable.draw(a_canvas);

                // draw the right side
                this.middleRightDrawable.setBounds(canvasWidth - this.middleRightWidth, this.middleTopHeight,
                        canvasWidth, canvasHeight - this.middleBottomHeight);
                // With the arrow on the left, the right strip is one piece between the top and
                // bottom strips.
                this.middleRightDrawable.draw(a_canvas);
            }
            else
            {
                // draw the right arrow
                this.arrowRightDrawable.setBounds(canvasWidth - this.middleRightWidth, arrowTopPosition, canvasWidth,
                        arrowBottomPosition);
                // In the mirror case, the arrow sits on the right edge, the right strip is split
                // around it and the left strip is drawn whole.
                this.arrowRightDrawable.draw(a_canvas);

                // draw the left and the right side
                this.middleLeftDrawable.setBounds(0, this.middleTopHeight, this.middleLeftWidth, canvasHeight
                        - this.middleBottomHeight);
                this.middleLeftDrawable.draw(a_canvas);
                this.middleRightDrawable.setBounds(canvasWidth - this.middleRightWidth, this.middleTopHeight,
                        canvasWidth, arrowTopPosition);
                this.middleRightDrawable.draw(a_canvas);
                this.middleRightDrawable.setBounds(canvasWidth - this.middleRightWidth, arrowBottomPosition, canvasWidth,
                        canvasHeight - this.middleBottomHeight);
                this.middleRightDrawable.draw(a_canvas);
            }

            // draw the content
            this.contentRect.set(this.middleLeftWidth, this.middleTopHeight, canvasWidth - this.middleRightWidth,
                    canvasHeight - this.middleBottomHeight);
            // The fill covers only the rectangle inside the four strips, so it never paints over
            // the frame.
            a_canvas.drawRect(this.contentRect, this.backgroundPaint);
        }

        // View.draw calls dispatchDraw after onDraw, so the children appear on top of the frame
        // and the fill.
        super.onDraw(a_canvas);
    }

    @Override
    protected void onMeasure(final int a_widthMeasureSpec, final int a_heightMeasureSpec)
    {
        // Padding must be set before super.onMeasure so that LinearLayout measures the children
        // inside the frame.
        setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
        super.onMeasure(a_widthMeasureSpec, a_heightMeasureSpec);

        // The height is raised to minimumHeight when the content is shorter and never lowered; for
        // example, a measured 40 with a minimum of 54 gives 54.
        final int height =
                this.minimumHeight > getMeasuredHeight() ? this.minimumHeight : getMeasuredHeight();
        // The incoming mode is kept and only the size is replaced.
        final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(a_heightMeasureSpec));

        final int width = this.minimumWidth > getMeasuredWidth() ? this.minimumWidth : getMeasuredWidth();
        // The width follows the same rule, measured against the two side strips.
        final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(a_widthMeasureSpec));

        setMeasuredDimension(widthSpec, heightSpec);
    }
}
