/*
 * Base type for timer-driven drag animations that can also be ended early through finish().
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.animation;

import java.util.TimerTask;

public abstract class DragAnimationTask extends TimerTask {
    public abstract void finish();
}
