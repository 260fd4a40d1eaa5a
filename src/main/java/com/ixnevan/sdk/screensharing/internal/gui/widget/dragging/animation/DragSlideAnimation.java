/*
 * Slides an overlay widget toward the nearer horizontal screen edge and removes it once it
 * arrives. The constructor fixes the target point: x goes to the left edge (shifted by the left
 * hit box offset) or to the widget's maximum x, and y is the current y clamped into the allowed
 * range. Each timer run posts one step to the handler's thread. That step moves the widget four
 * fifths of the way from the target to its current position, and finishes once both axes are
 * within 4 pixels.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.animation;

import android.graphics.Point;
import android.os.Handler;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;

public class DragSlideAnimation
  extends DragAnimationTask
{
  /**
   * A Handler created with no looper argument binds to the looper of the thread that constructs
   * this task, so every step runs there.
   */
  private Handler handler = new Handler();
  private final Point targetPoint = new Point();
  private OverlayWidget widget;

  public DragSlideAnimation(OverlayWidget overlayWidget)
  {
    int screenWidth = overlayWidget.getContext().getResources().getDisplayMetrics().widthPixels;
    Point position = overlayWidget.getViewPosition();
    int widgetWidth = overlayWidget.getMeasuredWidth();
    // snap to the nearer horizontal screen edge
    if (widgetWidth / 2 + position.x < screenWidth / 2)
      this.targetPoint.x = (0 - overlayWidget.getHitBoxOffsetLeft());
    else
      this.targetPoint.x = overlayWidget.getMaximumX();
    // The min is applied last, so if the lower bound ever exceeds getMaximumY the maximum wins.
    this.targetPoint.y = Math.max(0 - overlayWidget.getHitBoxOffsetTop(), position.y);
    this.targetPoint.y = Math.min(overlayWidget.getMaximumY(), this.targetPoint.y);
    this.widget = overlayWidget;
  }

  @Override
  public void finish()
  {
    cancel();
    // The null check lets finish run twice, from a step or from outside, while removing the widget
    // only once; the nulled field also makes any step still queued return early.
    if (this.widget != null)
    {
      this.widget.remove();
      this.widget = null;
    }
  }

  @Override
  public void run()
  {
    this.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        OverlayWidget currentWidget = DragSlideAnimation.this.widget;
        if (currentWidget == null)
          return;
        Point position = currentWidget.getViewPosition();
        // Integer arithmetic: with target x 0 and position x 100, successive steps give 80, 64,
        // 51, 40 and so on, truncating toward the target.
        int i = DragSlideAnimation.this.targetPoint.x + 4 * (position.x - DragSlideAnimation.this.targetPoint.x) / 5;
        int j = DragSlideAnimation.this.targetPoint.y + 4 * (position.y - DragSlideAnimation.this.targetPoint.y) / 5;
        // With 4 * d / 5 the gap shrinks by at least one pixel per step, so the widget reaches
        // this threshold and is then snapped exactly onto the target.
        if ((Math.abs(i - DragSlideAnimation.this.targetPoint.x) < 4) && (Math.abs(j - DragSlideAnimation.this.targetPoint.y) < 4))
        {
          currentWidget.moveTo(DragSlideAnimation.this.targetPoint.x, DragSlideAnimation.this.targetPoint.y);
          DragSlideAnimation.this.finish();
          return;
        }
        currentWidget.moveTo(i, j);
      }
    });
  }
}
