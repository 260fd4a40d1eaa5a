/*
 * A timer task that, on its first run, cancels any further scheduled runs and then removes the
 * overlay widget it was given.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.animation;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;

public class DragEndAnimation
  extends DragAnimationTask
{
  private OverlayWidget widget;

  public DragEndAnimation(OverlayWidget overlayWidget)
  {
    this.widget = overlayWidget;
  }

  @Override
  public void finish()
  {
    cancel();
    this.widget.remove();
  }

  @Override
  public void run()
  {
    finish();
  }
}
