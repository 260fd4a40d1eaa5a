/*
 * Drives a WeekView under Robolectric with one visible day from 08:00 to 18:00, 30-minute slots
 * 100 px high, and two sections. It sends made-up touch sequences and records what the click and
 * double-tap listeners receive. Two events in the second section overlap from 10:30 to 11:00, so
 * taps at the same height in the left and right parts of that column must pick the first and then
 * the second event. A quick pair of taps in the first column then checks the section id and that
 * the time is moved back to the slot's start.
 */
package com.alamkanak.weekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Taps on the calendar find the event under the finger (overlapping events share their column
 * side by side), and a double tap on empty time gives the section and the time slot there.
 */
@RunWith(RobolectricTestRunner.class)
public class WeekViewTest {
    /**
     * Seconds and milliseconds are cleared so getTimeInMillis comparisons are exact.
     */
    private static Calendar at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * Down and up at the same point 50 ms apart, which reads as a tap rather than a scroll or long
     * press.
     */
    private static void tap(WeekView view, float x, float y, long downTime) {
        view.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapsFindEventsAndDoubleTapGivesSectionAndSlot() {
        WeekView view = new WeekView(RuntimeEnvironment.getApplication());
        view.setMinDate(at(0, 0));
        view.setNumberOfVisibleDays(1);
        view.setHoursToShow(8, 18);
        view.setTimeSlotInterval(30);
        view.setTimeSlotHeight(100);
        view.setSections(Arrays.asList(new SectionObject(1, "Ann", null), new SectionObject(2, "Bob", null)));
        WeekViewEvent first = new WeekViewEvent(2, 11, "first", at(10, 0), at(11, 0));
        WeekViewEvent second = new WeekViewEvent(2, 12, "second", at(10, 30), at(11, 30));
        view.setEvents(Arrays.asList(first, second));

        List<WeekViewEvent> clicked = new ArrayList<>();
        List<Object> doubleTaps = new ArrayList<>();
        view.setOnEventClickListener((event, rect) -> clicked.add(event));
        view.setEmptyViewDoubleTapListener((sectionId, date) -> {
            doubleTaps.add(sectionId);
            doubleTaps.add(date);
        });

        // A 1000 by 2000 px layout and one draw into an off-screen bitmap run the view's real
        // measuring and drawing before any touch.
        view.layout(0, 0, 1000, 2000);
        view.draw(new Canvas(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888)));

        // Header 60px, 200px an hour from 8:00: 10:45 is at y=610. Bob's column is the right
        // half; the two overlapping events split it into a left and a right lane.
        long now = SystemClock.uptimeMillis();
        tap(view, 600, 610, now);
        // Idling the main looper for a second lets the single tap be confirmed and delivered, and
        // the next tap starts 2000 ms later, so the two are never read as a double tap.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        tap(view, 990, 610, now + 2000);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, clicked.size());
        assertSame(first, clicked.get(0));
        assertSame(second, clicked.get(1));

        // A double tap in Ann's column at 10:06 is the 10:00 slot of section 1.
        tap(view, 300, 480, now + 4000);
        // 100 ms after the first tap and with no idling between them, so the pair counts as a
        // double tap. At y=480, 480 − 60 = 420 px, and 420 / 200 = 2.1 hours after 8:00 gives
        // 10:06.
        tap(view, 300, 480, now + 4100);
        // The section id arrives boxed, and assertEquals compares it with equals, so Integer 1
        // matches.
        assertEquals(1, doubleTaps.get(0));
        assertEquals(at(10, 0).getTimeInMillis(), ((Calendar) doubleTaps.get(1)).getTimeInMillis());
    }
}
