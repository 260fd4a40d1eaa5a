/*
 * Tests BroadcastManager's static methods on a plain Application. setup binds the manager to the
 * app before anything is sent. One shared receiver records each action it hears, in order. send
 * idles the main looper after each broadcast, so delivery has happened before the next step runs.
 */
package com.velmeren.isskit.Helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide events by name: a receiver hears the events it observes, and a sticky event reaches a
 * receiver that starts observing later, until it is cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastManagerTest {
    /**
     * JUnit makes a new instance for each test, so the recorded actions never carry over from one
     * test to another.
     */
    private final List<String> mHeard = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHeard.add(intent.getAction());
        }
    };

    private void send(String action, boolean sticky) {
        if (sticky) {
            BroadcastManager.sendStickyBroadcast(new Intent(action));
        } else {
            BroadcastManager.sendBroadcast(new Intent(action));
        }
        // Delivery is queued on the main looper, so without this idle nothing would be heard yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void observedEventsArriveUntilUnobserved() {
        BroadcastManager.setup(RuntimeEnvironment.getApplication());
        BroadcastManager.observeBroadcast(true, "A", mReceiver);
        BroadcastManager.observeBroadcast(true, "B", mReceiver);
        // A repeated observe of A must not deliver A twice, as the expected list shows.
        BroadcastManager.observeBroadcast(true, "A", mReceiver);

        send("A", false);
        send("B", false);
        // C is never observed, so it is never heard.
        send("C", false);
        // One call stops the receiver observing both A and B, so the A sent after it is not heard.
        BroadcastManager.observeBroadcasts(false, mReceiver, "A", "B");
        send("A", false);

        assertEquals(List.of("A", "B"), mHeard);
    }

    @Test
    public void stickyEventReachesLateObserverUntilCleared() {
        BroadcastManager.setup(RuntimeEnvironment.getApplication());
        // The sticky event is sent before any receiver observes it.
        send("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE", true);

        BroadcastManager.observeStickyBroadcast(true, "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE", mReceiver);
        // A sticky event reaches a new observer through the main looper, so the looper is idled
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastManager.observeStickyBroadcast(false, "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE", mReceiver);
        // Every sticky event whose action starts with "CUSTOMER_DISPLAY" is cleared, including the
        // one sent above.
        BroadcastManager.clearAllStickyBroadcastsWithPrefix("CUSTOMER_DISPLAY");
        BroadcastManager.observeStickyBroadcast(true, "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE", mReceiver);
        shadowOf(Looper.getMainLooper()).idle();

        // A single entry shows that the first observe heard the sticky event and the observe after
        // the clear heard nothing.
        assertEquals(List.of("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE"), mHeard);
    }
}
