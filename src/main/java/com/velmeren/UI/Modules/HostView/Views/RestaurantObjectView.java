/*
 * Draws one floor-plan object (table, area, wall, flower or text label) as a layout holding a
 * shape view, a centred label and a time badge used by tables. Position and size come from the
 * object's relative coordinates scaled by the parent view's current width and height. Status and
 * order changes are written to the model, saved and broadcast through LocalSyncManager, then shown
 * through the overridden invalidate, which rebuilds background, size and text. In resize or rotate
 * mode, touches near anchor circles reshape or spin the object, write the result back as relative
 * values and notify a TransformationListener when the finger lifts.
 */
package com.velmeren.UI.Modules.HostView.Views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Date;
import java.util.Locale;

public class RestaurantObjectView extends RelativeLayout {
    /**
     * Generated so the time label can be placed with a RelativeLayout BELOW rule against the shape
     * view.
     */
    private final int mShapeViewId = View.generateViewId();
    private DBRestaurantObject mRestaurantObject;
    private HatchedView mShapeView;
    private TextView mTextView;
    private TextView mTimeTextView;
    private Paint mTransformPaint;
    private TransformationListener mTransformationListener;
    private boolean mRotatable;
    private boolean mTransformable;

    /**
     * Index into the array from getTransformationAnchors of the anchor being dragged, or -1 when
     * no drag is under way.
     */
    private int mSelectedAnchorIndex = -1;

    /**
     * Grid in dp that resizes snap to; a move shorter than one step changes nothing.
     */
    public static final int TRANSFORMATION_STEP = 8; // real stuff is in dp
    public static final int MIN_SIDE_SIZE = 40; // real stuff is in dp
    public static final int WALL_HEIGHT = 4; // real stuff is in dp
    /**
     * Space left on every side of the shape inside this view, so the 5dp anchor circles drawn on
     * the shape's edges still fall within this layout.
     */
    public static final int MARGINS = 10; // real stuff is in dp

    /**
     * Values match the positions in the rectangle anchor array: four corners clockwise from
     * top-left, then the four edge midpoints left, top, right, bottom.
     */
    private static final int ANCHOR_TOP_LEFT = 0;
    private static final int ANCHOR_TOP_RIGHT = 1;
    private static final int ANCHOR_BOTTOM_RIGHT = 2;
    private static final int ANCHOR_BOTTOM_LEFT = 3;
    private static final int ANCHOR_LEFT = 4;
    private static final int ANCHOR_TOP = 5;
    private static final int ANCHOR_RIGHT = 6;
    private static final int ANCHOR_BOTTOM = 7;

    private final Resources mResources = getResources();

    public RestaurantObjectView(Context context,
                                DBRestaurantObject restaurantObject) {
        super(context);
        mRestaurantObject = restaurantObject;

        mTransformPaint = new Paint();
        mTransformPaint.setColor(mResources.getColor(R.color.ic_theme_selected_color));
        mTransformPaint.setAntiAlias(true);

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClipChildren(false);
        setBackgroundColor(Color.TRANSPARENT);

        // Shape must be set up before the time label, whose BELOW rule refers to the shape's id.
        // The text view is added after the shape so it draws on top of it.
        setUpShapeView();
        setUpTextView();
        setUpTimeLabel();
        // Does nothing here because the view has no parent yet; the real sizing happens on later
        // invalidate calls.
        invalidateSize();

        invalidateText(true);
    }

    private void invalidateShapeBackground() {
        // Walls and flowers get a plain colour or an image in setUpShapeView instead of a
        // state-dependent drawable.
        if (getType() != DBRestaurantObject.Type.Area && getType() != DBRestaurantObject.Type.Table) {
            return;
        }

        GradientDrawable selectedDrawable = mRestaurantObject.getDrawable(getContext());
        selectedDrawable.setStroke(1, mResources.getColor(R.color.ic_theme_selected_color));

        // StateListDrawable uses the first state set that matches, so selected or pressed shows
        // the stroked drawable ahead of the plain entries.
        StateListDrawable drawables = new StateListDrawable();
        drawables.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        drawables.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
        drawables.addState(new int[]{-android.R.attr.state_pressed}, mRestaurantObject.getDrawable(getContext()));
        drawables.addState(new int[]{-android.R.attr.state_selected}, mRestaurantObject.getDrawable(getContext()));

        mShapeView.setBackground(drawables);
    }

    private void setUpShapeView() {
        mShapeView = new HatchedView(getContext());
        mShapeView.setId(mShapeViewId);
        mShapeView.setDrawHash(false);

        switch (mRestaurantObject.getType()) {
            // No break after Area on purpose: areas get hatching and then also the table
            // background.
            case Area:
                mShapeView.setDrawHash(true);
            case Table:
                invalidateShapeBackground();
                break;
            case Wall:
                mShapeView.setBackgroundColor(mResources.getColor(R.color.ic_theme_divider_color));
                break;
            case Flower:
                mShapeView.setImageResource(R.drawable.im_plant);
                break;
        }

        addView(mShapeView);
    }

    private void setUpTimeLabel() {
        mTimeTextView = new TextView(getContext());

        LayoutParams timeTextViewLayouparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeTextViewLayouparams.addRule(RelativeLayout.BELOW, mShapeViewId);
        timeTextViewLayouparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Negative top margin pulls the badge up so it overlaps the bottom edge of the shape.
        timeTextViewLayouparams.topMargin = -GraphicsHelper.dpToPx(getContext(), 15);
        timeTextViewLayouparams.bottomMargin = GraphicsHelper.dpToPx(getContext(), 5);
        mTimeTextView.setLayoutParams(timeTextViewLayouparams);

        mTimeTextView.setGravity(Gravity.CENTER_VERTICAL);
        mTimeTextView.setTextSize(12);
        mTimeTextView.setTextColor(Color.WHITE);
        mTimeTextView.setBackgroundResource(R.drawable.bg_table_time);

        mTimeTextView.setPadding(GraphicsHelper.dpToPx(getContext(), 5), GraphicsHelper.dpToPx(getContext(), 2),
                GraphicsHelper.dpToPx(getContext(), 5), GraphicsHelper.dpToPx(getContext(), 2));

        // Kept hidden until invalidateText sees an occupied table.
        mTimeTextView.setVisibility(View.INVISIBLE);

        addView(mTimeTextView);
    }

    private void setUpTextView() {
        mTextView = new TextView(getContext());
        mTextView.setGravity(Gravity.CENTER);

        if (mRestaurantObject.getType() == DBRestaurantObject.Type.Text ||
                mRestaurantObject.getType() == DBRestaurantObject.Type.Area) {
            mTextView.setTextSize(18);
            mTextView.setTextColor(mResources.getColor(R.color.ic_theme_default_text_color));
            mTextView.setTypeface(Typeface.SERIF);
            mTextView.setMaxLines(1);
        } else {
            mTextView.setTextSize(12);
            mTextView.setTextColor(mResources.getColor(R.color.ic_theme_default_text_color));
        }

        addView(mTextView);
    }

    public DBRestaurantObject.Status getStatus() {
        return mRestaurantObject.getStatus();
    }

    public DBRestaurantObject getRestaurantObject() {
        return mRestaurantObject;
    }

    /**
     * Each status change is persisted and broadcast immediately, before the redraw.
     */
    public void setStatus(DBRestaurantObject.Status status) {
        mRestaurantObject.setStatus(status);
        mRestaurantObject.saveWithoutRelations();
        LocalSyncManager.getInstance().broadcastEntity(mRestaurantObject);

        invalidate();
    }

    public void setTransformationListener(TransformationListener transformationListener) {
        mTransformationListener = transformationListener;
    }

    public DBRestaurantObject.Type getType() {
        return mRestaurantObject.getType();
    }

    public DBRestaurantObject.Shape getShape() {
        return mRestaurantObject.getShape();
    }

    public String getName() {
        return mRestaurantObject.name;
    }

    public void setName(String name) {
        mRestaurantObject.name = name;
        invalidateText(false);
    }

    public int getCapacity() {
        return mRestaurantObject.capacity;
    }

    public DBOrder getOrder() {
        return mRestaurantObject.getOrder();
    }

    public void setOrder(DBOrder order) {
        mRestaurantObject.setOrder(order);
        mRestaurantObject.saveWithoutRelations();
        LocalSyncManager.getInstance().broadcastEntity(mRestaurantObject);

        // Clearing the order also resets the status, which saves and broadcasts the object a
        // second time through setStatus.
        if (order == null) {
            setStatus(DBRestaurantObject.Status.Available);
        }

        invalidate();
    }

    /**
     * The order is marked deleted, saved and broadcast before the link on the object is cleared,
     * and the object is then saved and broadcast as well. A table without an order returns at
     * once.
     */
    public void cancelOrder() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        order.markAsDeleted();
        order.saveWithRelations();

        LocalSyncManager.getInstance().broadcastEntity(order);

        mRestaurantObject.clearOrder();
        mRestaurantObject.saveWithoutRelations();

        LocalSyncManager.getInstance().broadcastEntity(mRestaurantObject);

        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // Deselecting leaves both edit modes, so the anchors disappear on the next redraw.
        // Selecting raises the view above its siblings.
        super.setSelected(selected);
        mShapeView.setActivated(selected);
        if (!selected) {
            mRotatable = false;
            mTransformable = false;
        }

        if (selected) {
            bringToFront();
        }

        // Areas and tables need no case here because their StateListDrawable reacts to the
        // selected state by itself.
        switch (mRestaurantObject.getType()) {
            case Wall:
                int colorStateWall = selected ? R.color.ic_theme_selected_color : R.color.ic_theme_divider_color;
                mShapeView.setBackgroundColor(mResources.getColor(colorStateWall));
                break;
            case Flower:
                int colorState = selected ? R.color.ic_theme_selected_color : R.color.ic_theme_border_color;
                mShapeView.setColorFilter(mResources.getColor(colorState));
                break;
            case Text:
                int textColor = selected ? R.color.ic_theme_selected_color : R.color.ic_theme_border_color;
                mTextView.setTextColor(mResources.getColor(textColor));
                break;
        }
    }

    /**
     * Rotate and resize modes exclude each other: turning one on turns the other off, while
     * turning one off leaves the other as it was.
     */
    public void setRotatable(boolean rotatable) {
        mRotatable = rotatable;
        if (rotatable) {
            mTransformable = false;
        }
        invalidate();
    }

    public void setTransformable(boolean transformable) {
        mTransformable = transformable;
        if (transformable) {
            mRotatable = false;
        }
        invalidate();
    }

    public void reloadOrder() {
        mRestaurantObject.reloadOrder();
    }

    /**
     * Every redraw request rebuilds the background, position, size and labels from the model, so
     * model changes only need an invalidate to appear.
     */
    @Override
    public void invalidate() {
        invalidateShapeBackground();
        invalidateSize();
        invalidateText(false);
        super.invalidate();
    }

    public void invalidateSize() {
        DBRestaurantObject restaurantObject = mRestaurantObject;
        View parentView = (View)getParent();
        // Without a parent there are no dimensions to scale the relative values against, so
        // nothing is changed.
        if (parentView == null) {
            return;
        }

        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();

        setX(mRestaurantObject.getAbsoluteX(parentWidth));
        setY(mRestaurantObject.getAbsoluteY(parentHeight));

        int width = (int)restaurantObject.getAbsoluteWidth(parentWidth);
        int height = (int)restaurantObject.getAbsoluteHeight(parentHeight);

        mShapeView.setMinimumWidth(width);
        mShapeView.setMinimumHeight(height);
        // Drawn unrotated while resizing so the axis-aligned anchors line up with the visible
        // shape; the stored rotation is kept and comes back once resize mode ends.
        setRotation(mTransformable ? 0 : mRestaurantObject.rotation);

        LayoutParams shapeLayoutParams = new LayoutParams(width, height);
        int margins = GraphicsHelper.dpToPx(getContext(), MARGINS);
        shapeLayoutParams.setMargins(margins, margins, margins, margins);

        mShapeView.setLayoutParams(shapeLayoutParams);
        // The text view gets the same box and margins as the shape, so the label sits centred over
        // it.
        mTextView.setLayoutParams(shapeLayoutParams);
        requestLayout();

        LogManager.log("Restaurant object size changed to w:%d, h:%d with parent sizes w:%d, h:%d", width, height, parentWidth, parentHeight);
    }

    public void invalidateText(boolean reloadOrder) {
        if (mRestaurantObject == null) {
            return;
        }

        // Only the constructor passes true, so the order is loaded from storage once at creation
        // and again when reloadOrder is called.
        if (reloadOrder) {
            mRestaurantObject.reloadOrder();
        }

        switch (mRestaurantObject.getType()) {
            case Area:
            case Text:
                mTextView.setText(mRestaurantObject.name);
                break;
            case Table:
                final DBOrder order = mRestaurantObject.getOrder();
                DBEmployee salesperson = null;
                if (order != null) {
                    salesperson = order.getSalesperson();
                }

                String text = String.format("<b>%s</b>", getName());
                if (order != null) {
                    if (salesperson != null) {
                        // Measured with the label's own paint, so the check compares the full
                        // name's real pixel width with the table's width.
                        float textWidth = mTextView.getPaint().measureText(salesperson.fullName);

                        View parentView = (View)getParent();
                        if (parentView == null) {
                            // With an order and salesperson but no parent the method returns
                            // before any label text is set.
                            return;
                        }

                        // Example: a 60px-wide table whose salesperson's full name measures 90px
                        // shows the initials of the first and last name instead.
                        String salespersonDescription = mRestaurantObject.getAbsoluteWidth(parentView.getWidth()) < textWidth ?
                                String.format("<br/>%s%s", salesperson.firstName.charAt(0), salesperson.lastName.charAt(0)) :
                                String.format("<br/>%s", salesperson.fullName);

                        text += salespersonDescription;
                    }

                    text += String.format(Locale.US, "<br/>%d/%d", order.partySize, mRestaurantObject.capacity);

                    Date currentTime = new Date();
                    // Elapsed time since the order was created. For 125000 ms, minutes is 2 and
                    // seconds is 5, giving "02:05". Minutes do not wrap at 60, so 3725000 ms gives
                    // "62:05".
                    long milliseconds = currentTime.getTime() - order.createdOn.getTime();
                    int minutes = (int)(milliseconds / (1000 * 60));
                    int seconds = (int)((milliseconds - (minutes * 60000)) / 1000);

                    String orderTimeString = String.format(Locale.US, "%02d:%02d", minutes, seconds);

                    mTimeTextView.setText(orderTimeString);
                } else {
                    text += String.format(Locale.US, "<br/>%d %s", mRestaurantObject.capacity, LocalizationManager.getQuantityString(R.plurals.seats, mRestaurantObject.capacity));
                }

                mTextView.setText(Html.fromHtml(text));
                // The badge uses GONE rather than INVISIBLE here, so a table that is not occupied
                // takes no room for it.
                mTimeTextView.setVisibility(getStatus() == DBRestaurantObject.Status.Occupied ? View.VISIBLE : View.GONE);

                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside the two edit modes touches go to the normal handling. In either mode the view
        // takes the gesture.
        if (mTransformable || mRotatable) {
            PointF point = new PointF(event.getX(), event.getY());
            PointF[] anchorPoints = getTransformationAnchors();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The first anchor within 16dp of the touch is picked. DOWN returns true even
                    // when none is hit, so this view still receives the rest of the gesture.
                    for (int i = 0; i < anchorPoints.length; i++) {
                        PointF anchorPoint = anchorPoints[i];
                        float distance = (float) Math.hypot(point.x - anchorPoint.x, point.y - anchorPoint.y);
                        if (GraphicsHelper.pxToDp(getContext(), distance) < 16) {
                            mSelectedAnchorIndex = i;
                            break;
                        }
                    }

                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (mSelectedAnchorIndex == -1) {
                        return false;
                    }

                    mSelectedAnchorIndex = -1;
                    if (mTransformationListener != null) {
                        mTransformationListener.onTransformationComplete();
                    }

                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mSelectedAnchorIndex == -1) {
                        return false;
                    }

                    PointF anchorPoint = anchorPoints[mSelectedAnchorIndex];
                    if (mRotatable) {
                        // Only the corner anchors at indexes 0 and 2 rotate, the same two that
                        // getRotationAnchors draws.
                        if (mSelectedAnchorIndex == ANCHOR_TOP_LEFT || mSelectedAnchorIndex == ANCHOR_BOTTOM_RIGHT) {
                            anchorPoint.x -= getPivotX();
                            anchorPoint.y -= getPivotY();
                            point.x -= getPivotX();
                            point.y -= getPivotY();

                            // Signed angle from the anchor's vector to the finger's vector, both
                            // taken from the pivot, using atan2 of their cross and dot products.
                            // Example: anchor (-10,-10), finger (10,-10) gives cross 200 and dot
                            // 0, so 90 degrees.
                            float angle = (float) Math.toDegrees(Math.atan2(anchorPoint.x * point.y - anchorPoint.y * point.x, anchorPoint.x * point.x + anchorPoint.y * point.y));
                            mRestaurantObject.rotation += angle;

                            // Keeps the accumulated angle within 0 to 360 by wrapping once in
                            // either direction.
                            if (mRestaurantObject.rotation > 360) {
                                mRestaurantObject.rotation -= 360;
                            } else if (mRestaurantObject.rotation < 0) {
                                mRestaurantObject.rotation += 360;
                            }

                            invalidateSize();
                        }
                        break;
                    }

                    switch (mRestaurantObject.getShape()) {
                        case Oval:
                            transformOval(point);
                            break;
                        case Rectangle:
                            transformRectangle(point, anchorPoint);
                            break;
                    }
                }
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Resizes against the dragged anchor: the drag vector in dp is snapped to the step grid,
     * converted back to px and applied to the sides the anchor controls.
     */
    private void transformRectangle(PointF point, PointF anchorPoint) {
        float deltaX = GraphicsHelper.pxToDp(getContext(), point.x - anchorPoint.x);
        float deltaY = GraphicsHelper.pxToDp(getContext(), point.y - anchorPoint.y);

        // Despite the name the sign is kept. Example: 13dp rounds to 2 steps, giving 16dp, and
        // -13dp gives -16dp, while 5dp is below one step and gives 0.
        float absDeltaX = Math.abs(deltaX) >= TRANSFORMATION_STEP ?
                (float)(Math.round(deltaX / TRANSFORMATION_STEP) * TRANSFORMATION_STEP) : 0;
        float absDeltaY = Math.abs(deltaY) >= TRANSFORMATION_STEP ?
                Math.round(deltaY / TRANSFORMATION_STEP) * TRANSFORMATION_STEP : 0;

        if (absDeltaX == 0 && absDeltaY == 0) {
            return;
        }

        float newWidth,newHeight;
        boolean updateX = false;
        boolean updateY = false;

        View parent = (View)getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        newWidth = mRestaurantObject.getAbsoluteWidth(parentWidth);
        newHeight = mRestaurantObject.getAbsoluteHeight(parentHeight);
        absDeltaX = GraphicsHelper.dpToPx(getContext(), (int)absDeltaX);
        absDeltaY = GraphicsHelper.dpToPx(getContext(), (int)absDeltaY);

        // Left and top anchors shrink their side as the finger moves in the positive direction, so
        // moving them outward, with a negative delta, grows the shape.
        switch (mSelectedAnchorIndex) {
            case ANCHOR_LEFT:
                newWidth -= absDeltaX;
                updateX = true;
                break;
            case ANCHOR_TOP:
                newHeight -= absDeltaY;
                updateY = true;
                break;
            case ANCHOR_TOP_LEFT:
                newWidth -= absDeltaX;
                newHeight -= absDeltaY;
                updateX = true;
                updateY = true;
                break;
            case ANCHOR_RIGHT:
                newWidth += absDeltaX;
                break;
            case ANCHOR_TOP_RIGHT:
                newWidth += absDeltaX;
                newHeight -= absDeltaY;
                updateY = true;
                break;
            case ANCHOR_BOTTOM_RIGHT:
                newWidth += absDeltaX;
                newHeight += absDeltaY;
                break;
            case ANCHOR_BOTTOM_LEFT:
                newWidth -= absDeltaX;
                newHeight += absDeltaY;
                updateX = true;
                break;
            case ANCHOR_BOTTOM:
                newHeight += absDeltaY;
                break;
        }

        newWidth = Math.max(newWidth, GraphicsHelper.dpToPx(getContext(), MIN_SIDE_SIZE));
        // Walls keep a fixed 4dp thickness whatever anchor is dragged. Every other side is kept at
        // 40dp or more.
        newHeight = mRestaurantObject.getType() == DBRestaurantObject.Type.Wall ? GraphicsHelper.dpToPx(getContext(), WALL_HEIGHT) : Math.max(newHeight, GraphicsHelper.dpToPx(getContext(), MIN_SIDE_SIZE));

        // For anchors on the left or top, the origin moves by the size change so the opposite edge
        // stays put. Example: width 100px grown to 116px moves x from 50 to 34. The result is
        // clamped at 0.
        if (updateX) {
            float deltaW = newWidth - mRestaurantObject.getAbsoluteWidth(parentWidth);
            float newX = Math.max(0, mRestaurantObject.getAbsoluteX(parentWidth) - deltaW);
            mRestaurantObject.setRelativeX(newX, parentWidth);
        }

        if (updateY) {
            float deltaH = newHeight - mRestaurantObject.getAbsoluteHeight(parentHeight);
            float newY = Math.max(0, mRestaurantObject.getAbsoluteY(parentHeight) - deltaH);
            mRestaurantObject.setRelativeY(newY, parentHeight);
        }

        mRestaurantObject.setRelativeWidth(newWidth, parentWidth);
        mRestaurantObject.setRelativeHeight(newHeight, parentHeight);

        invalidateSize();
    }

    /**
     * Ovals are treated as circles: the new diameter is twice the finger's distance from the
     * shape's centre, whatever anchor was grabbed.
     */
    private void transformOval(PointF point) {
        View parent = (View)getParent();
        if (parent == null) {
            return;
        }

        float deltaX = point.x - (mShapeView.getX() + mShapeView.getWidth() / 2.0F);
        float deltaY = point.y - (mShapeView.getY() + mShapeView.getHeight() / 2.0F);

        int distance = (int)Math.hypot(deltaX, deltaY);
        float newWidth = Math.max(GraphicsHelper.pxToDp(getContext(), distance * 2), MIN_SIDE_SIZE);
        // Example at density 1: a distance of 60px gives 120dp, which stays 120 after snapping to
        // 8dp steps (round of 15 times 8) and becomes 120px.
        newWidth = ((float)Math.round(newWidth / TRANSFORMATION_STEP)) * TRANSFORMATION_STEP;
        newWidth = GraphicsHelper.dpToPx(getContext(), (int)newWidth);

        // Applied only when the snapped diameter differs from the current width by at least one
        // step, which avoids relayout for small jitters.
        if (Math.abs(mShapeView.getWidth() - newWidth) >= GraphicsHelper.dpToPx(getContext(), TRANSFORMATION_STEP)) {
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();

            // Half the size change is taken from both x and y so the circle stays centred. Both
            // axes use the width change because the shape stays square.
            float deltaW = (newWidth - mRestaurantObject.getAbsoluteWidth(parentWidth)) / 2;
            float newX = Math.max(0, mRestaurantObject.getAbsoluteX(parentWidth) - deltaW);
            float newY = Math.max(0, mRestaurantObject.getAbsoluteY(parentHeight) - deltaW);

            mRestaurantObject.setRelativeWidth(newWidth, parentWidth);
            mRestaurantObject.setRelativeHeight(newWidth, parentHeight);

            mRestaurantObject.setRelativeX(newX, parentWidth);
            mRestaurantObject.setRelativeY(newY, parentHeight);

            invalidateSize();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Labels are counter-rotated about the view's centre so they stay upright while the layout
        // and its shape are rotated.
        if (child == mTextView || child == mTimeTextView) {
            int pivotX = getWidth() / 2;
            int pivotY = getHeight() / 2;

            int saveState = canvas.save();
            canvas.rotate(-getRotation(), pivotX, pivotY);
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(saveState);
            return result;
        } else if (child == mShapeView) {
            boolean result = super.drawChild(canvas, child, drawingTime);

            // Anchor circles are drawn after the shape so they appear on top of it.
            if (mTransformable) {
                PointF[] anchorPoints = getTransformationAnchors();
                for(PointF anchorPoint : anchorPoints) {
                    canvas.drawCircle(anchorPoint.x, anchorPoint.y, GraphicsHelper.dpToPx(getContext(), 5), mTransformPaint);
                }
            }

            if (mRotatable) {
                PointF[] anchorPoints = getRotationAnchors();
                for(PointF anchorPoint : anchorPoints) {
                    canvas.drawCircle(anchorPoint.x, anchorPoint.y, GraphicsHelper.dpToPx(getContext(), 5), mTransformPaint);
                }
            }

            return result;
        }

        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Returns points in this view's coordinates, in the order the ANCHOR_ constants expect for
     * rectangles.
     */
    private PointF[] getTransformationAnchors() {
        if (mRestaurantObject.getShape() == DBRestaurantObject.Shape.Oval) {
            int padding = GraphicsHelper.dpToPx(getContext(), MARGINS);
            int shapeSide = mShapeView.getWidth();
            // Corner anchors for an oval lie on its circle at 45 degrees: centre plus or minus
            // half the side divided by root two, offset by the margin. Example: side 80 gives
            // about 11.7 and 68.3, each plus the margin.
            double center = shapeSide / 2;
            double radius = shapeSide / Math.sqrt(2) / 2;

            float maxCoordinateValue = (float)(center + radius) + padding;
            float minCoordinateValue = (float)(center - radius) + padding;

            return new PointF[] {
                    new PointF(minCoordinateValue, minCoordinateValue),
                    new PointF(maxCoordinateValue, minCoordinateValue),
                    new PointF(minCoordinateValue, maxCoordinateValue),
                    new PointF(maxCoordinateValue, maxCoordinateValue)};
        } else {
            float maxX = mShapeView.getX() + mShapeView.getWidth();
            float minX = mShapeView.getX();
            float maxY = mShapeView.getY() + mShapeView.getHeight();
            float minY = mShapeView.getY();
            float anchorX = mShapeView.getX() + mShapeView.getWidth() / 2;
            float anchorY = mShapeView.getY() + mShapeView.getHeight() / 2;

            return new PointF[]{
                    new PointF(minX, minY),
                    new PointF(maxX, minY),
                    new PointF(maxX, maxY),
                    new PointF(minX, maxY),
                    new PointF(minX, anchorY),
                    new PointF(anchorX, minY),
                    new PointF(maxX, anchorY),
                    new PointF(anchorX, maxY)};
        }
    }

    private PointF[] getRotationAnchors() {
        PointF[] anchors = getTransformationAnchors();
        // Picks indexes 0 and 2, the only anchors the rotation branch of onTouchEvent responds to.
        return new PointF[] { anchors[0], anchors[2] };
    }

    /**
     * Called once, when a finger that grabbed an anchor lifts; it is not called for each move.
     */
    public interface TransformationListener {
        void onTransformationComplete();
    }
}
