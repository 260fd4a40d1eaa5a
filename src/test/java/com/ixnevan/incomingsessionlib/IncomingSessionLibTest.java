package com.ixnevan.incomingsessionlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.ixnevan.incomingsessionlib.monitor.MonitorController;
import com.ixnevan.incomingsessionlib.monitor.MonitorHost;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorProvider;
import com.ixnevan.incomingsessionlib.monitor.MonitorSubscriptions;
import com.ixnevan.incomingsessionlib.screen.overlay.OverlayUiHandler;
import com.ixnevan.incomingsessionlib.screen.overlay.OverlayViewFactory;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.TVContentLayout;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncomingSessionLibTest {

    /** A peer that subscribes while another peer's last unsubscription disables the type still gets a running monitor. */
    @Test
    public void subscriptionDuringLastUnsubscriptionKeepsMonitorEnabled() throws Exception {
        final AtomicBoolean enabled = new AtomicBoolean();
        final Thread[] second = new Thread[1];
        final MonitorSubscriptions[] subscriptions = new MonitorSubscriptions[1];
        final MonitorController monitor = new MonitorController((type, data) -> { }, new MonitorId[] {MonitorId.RamUsage}) {
            @Override public boolean enable(MonitorId type) { enabled.set(true); return true; }
            @Override protected void onRelease() { }
            @Override public void disable(MonitorId type) {
                second[0] = new Thread(() -> subscriptions[0].registerListener(type, 2, (peerId, t, data) -> { }));
                second[0].start();
                try { second[0].join(500); } catch (InterruptedException e) { throw new AssertionError(e); }
                enabled.set(false);
            }
        };
        final MonitorProvider provider = new MonitorProvider() {
            @Override public MonitorController getMonitor(MonitorId type) { return monitor; }
            @Override public MonitorController createMonitor(MonitorId type, MonitorHost listener) { return monitor; }
            @Override public void release() { }
            @Override public boolean isSupported(MonitorId type) { return true; }
            @Override public ArrayList<RsModuleFeature> getSupportedFeatures() { return new ArrayList<>(); }
        };
        subscriptions[0] = new MonitorSubscriptions(false) {
            @Override protected MonitorProvider getProvider() { return provider; }
        };

        subscriptions[0].registerListener(MonitorId.RamUsage, 1, (peerId, type, data) -> { });
        subscriptions[0].unregisterListener(MonitorId.RamUsage, 1);
        second[0].join();
        assertTrue(enabled.get());
    }

    /** The content bubble draws its frame in onDraw, which a layout created in code without a background only gets when it will draw. */
    @Test
    public void contentLayoutCreatedInCodeDraws() {
        assertFalse(new TVContentLayout(RuntimeEnvironment.getApplication()).willNotDraw());
    }

    /** An enable message shows the overlay view of the factory that was set. */
    @Test
    public void enableMessageShowsTheOverlay() {
        AppContextHelper.initialize(RuntimeEnvironment.getApplication());
        final View view = new View(RuntimeEnvironment.getApplication());
        OverlayUiHandler handler = new OverlayUiHandler();
        handler.setOverlayFactory(new OverlayViewFactory() {
            @Override public View createView(Context context) { return view; }
            @Override public WindowManager.LayoutParams createLayoutParams() {
                return new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
        });
        handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isAttachedToWindow());
    }

    /** The session's notifications come from the provider that was set. */
    @Test
    public void notificationsComeFromTheProvider() {
        final Notification shown = new Notification();
        NotificationFactory.setProvider(new NotificationFactory.NotificationProvider() {
            @Override public Notification getNotification(String connectedRemoteDevice) { return shown; }
            @Override public Notification getAlternateNotification(String connectedRemoteDevice) { return shown; }
            @Override public Notification getDefaultNotification() { return shown; }
        });
        assertSame(shown, NotificationFactory.getNotification("Support"));
    }
}
