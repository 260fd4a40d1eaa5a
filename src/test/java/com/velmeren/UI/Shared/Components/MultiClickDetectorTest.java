/*
 * Checks MultiClickDetector with a count of 3 and a 500 ms window: the action fires once only when
 * three clicks fall within the window.
 */
package com.velmeren.UI.Shared.Components;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiClickDetectorTest {

    @Test
    public void firesOnTheCountWithinTheTimeoutAndStartsOverAfterAGap() {
        AtomicInteger fired = new AtomicInteger();
        MultiClickDetector detector = new MultiClickDetector(3, 500, fired::incrementAndGet);

        detector.onClickEvent();
        detector.onClickEvent();
        // 600 ms is beyond the 500 ms window, so the two clicks so far count for nothing and the
        // next click starts a new run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        detector.onClickEvent();
        assertEquals(0, fired.get());

        detector.onClickEvent();
        // The run after the gap has clicks at 0, 0 and 400 ms, all within 500 ms, so the third one
        // fires exactly once.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        detector.onClickEvent();
        assertEquals(1, fired.get());
    }
}
