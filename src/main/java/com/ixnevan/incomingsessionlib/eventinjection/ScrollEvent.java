package com.ixnevan.incomingsessionlib.eventinjection;

/**
 * A remote scroll request: which way, and the pointer that drags from where.
 */
public class ScrollEvent
{
  private final ScrollManager.ScrollDirection direction;
  private final int pointerId;
  private final int x;
  private final int y;

  public ScrollEvent(ScrollManager.ScrollDirection direction, int pointerId, int x, int y)
  {
    this.direction = direction;
    this.pointerId = pointerId;
    this.x = x;
    this.y = y;
  }

  public ScrollManager.ScrollDirection getDirection() { return direction; }

  public int getPointerId() { return pointerId; }

  public int getX() { return x; }

  public int getY() { return y; }
}
