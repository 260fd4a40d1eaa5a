/*
 * Turns scroll events into short synthetic drag gestures injected on a single background thread.
 * The constructor derives a pixel step from the display's vertical density, and scroll queues a
 * ScrollTask carrying that step. Tasks run one at a time in submission order, and each pauses
 * after its gesture so consecutive scrolls are spaced apart.
 */
package com.ixnevan.incomingsessionlib.eventinjection;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcsharedlib.communication.PointerAction;
import com.ixnevan.incomingrcsharedlib.eventinjection.EventInjector;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ScrollManager
{
  public static enum ScrollDirection
  {
    ScrollUp, ScrollDown;
  }

  public ScrollManager(Context context)
  {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display;
    // Fallback density used when no window manager or default display is available, which gives a
    // step of 30 px.
    float yDpi = 160.0F;
    if ((wm != null) && ((display = wm.getDefaultDisplay()) != null))
    {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      display.getMetrics(displayMetrics);
      yDpi = displayMetrics.ydpi;
    }

    // This is kind of a magic constant, may need some adjustment
    int baseDpi = DisplayMetrics.DENSITY_MEDIUM;
    int scrollDistanceDp = 30;
    // Converts 30 dp to pixels, e.g. ydpi 320 against DENSITY_MEDIUM (160) gives 30 * 320 / 160 =
    // 60 px.
    scrollStepPx = (int)(scrollDistanceDp * yDpi / baseDpi);
    // A single worker thread keeps the down/move/up sequences of different scrolls from
    // interleaving.
    executor = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r) {
        return new Thread(r, "ScrollManager");
      }
    });

  }

  public void scroll(ScrollEvent scrollEvent, EventInjector injector)
  {
    executor.execute(new ScrollTask(injector, scrollEvent, scrollStepPx));
  }

  private final Executor executor;

  private final int scrollStepPx;

  /**
   * Helper class for injecting scroll events with a delay on the scroll worker thread.
   */
  static class ScrollTask implements Runnable
  {
    private ScrollTask(EventInjector injector, ScrollEvent scrollEvent, int stepSize)
    {
      this.injector = injector;
      this.scrollEvent = scrollEvent;
      this.stepSize = stepSize;
    }

    @Override
    public void run()
    {
      // With a null injector or event the task injects nothing and skips the pause.
      if ((injector == null) || (scrollEvent == null))
        return;
      switch (scrollEvent.getDirection())
      {
        case ScrollDown:
          scrollDown(scrollEvent.getPointerId(), scrollEvent.getX(), scrollEvent.getY(), injector);
          break;
        case ScrollUp:
          scrollUp(scrollEvent.getPointerId(), scrollEvent.getX(), scrollEvent.getY(), injector);
          break;
      }
      try
      {
        // Holds the worker for 100 ms, so the next queued scroll starts no earlier than that after
        // this gesture.
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        Logging.error("ScrollManager", "Sleeping in scroll worker thread failed");
      }
    }

    /**
     * Drags the pointer toward smaller y. With startY 500 and step 60, the moves go to 440 and 380
     * (last arguments 30 and 60), and the pointer lifts at 380 with 70.
     */
    private void scrollDown(int id, int startX, int startY, EventInjector injector)
    {
      injector.injectPointerDown(id, startX, startY);

      for (int i = 1; i <= 2; ++i)
        injector.injectPointerEvent(id, PointerAction.Move, startX, startY - (stepSize * i), i * 30);

      injector.injectPointerEvent(id, PointerAction.Up, startX, startY - (2 * stepSize), 70);
    }

    /**
     * Mirrors scrollDown but adds each step to y, ending 2 * stepSize below the start.
     */
    private void scrollUp(int id, int startX, int startY, EventInjector injector)
    {
      injector.injectPointerDown(id, startX, startY);

      for (int i = 1; i <= 2; ++i)
        injector.injectPointerEvent(id, PointerAction.Move, startX, startY + (stepSize * i), i * 30);

      injector.injectPointerEvent(id, PointerAction.Up, startX, startY + (2 * stepSize), 70);
    }

    private final EventInjector injector;

    private final int stepSize;

    private final ScrollEvent scrollEvent;
  }
}
