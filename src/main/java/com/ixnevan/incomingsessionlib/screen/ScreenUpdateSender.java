/*
 * Runs a dedicated thread that takes frames from the host's current ScreenSource and hands them to
 * native compression and sending through a handle created in the constructor. Each pass of run
 * starts one frame with sendFrame, waits on frameLock until onUpdateFinished reports completion,
 * sleeps as FrameTimer advises, then blocks on frameReady until the native side reports the
 * subscriber ready, which onUpdateReceived and stopSender can signal. Quality changes posted
 * through setPendingQuality are applied on the worker at the start of the next frame. stopSender
 * ends the loop, waits for the thread and releases the handle.
 */
package com.ixnevan.incomingsessionlib.screen;

import android.os.Message;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcsharedlib.communication.GrabMethodType;
import com.ixnevan.incomingsessionlib.screen.buffer.FrameBuffer;
import com.ixnevan.incomingsessionlib.screen.overlay.OverlayUiHandler;
import com.ixnevan.incomingsessionlib.session.ConnectivityRating;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.helper.LocalConstraints;
import com.ixnevan.teamviewerlib.settings.SettingKey;
import com.ixnevan.teamviewerlib.settings.Settings;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenUpdateSender extends Thread {
    private final FrameTimer frameTimer;
    /**
     * Created by jniCreate and passed to every native call; released only in stopSender.
     */
    private final long nativeHandle;
    private final ScreenHost grabSource;
    private final ConnectivityRating connectivityRating;
    private final float density;
    /**
     * Only the latest profile set is kept; sendFrame takes it with getAndSet(null), so each one is
     * applied at most once.
     */
    private final AtomicReference<QualityProfile> pendingQuality = new AtomicReference<>();
    /**
     * Monitor for the compression wait in run and the notify in onUpdateFinished, kept apart from
     * lock, which guards the subscriber-readiness wait.
     */
    private final Object frameLock = new Object();
    private volatile boolean clientSupportsScaling = false;
    /**
     * Set by stopSender, which joins the worker and so runs on another thread; volatile lets the
     * worker's checks see it.
     */
    private volatile boolean stopped = false;
    private long lastUpdateTime = 0;
    private long lastFinishedTime = 0;
    private final Lock lock = new ReentrantLock();
    private final Condition frameReady = lock.newCondition();
    /**
     * The buffer handed to native compression, kept referenced until the wait for completion ends,
     * then cleared.
     */
    private FrameBuffer currentBuffer;
    private OverlayUiHandler overlayHandler;

    private static native boolean jniInit();

    private static native long jniCreate(ScreenUpdateSender c, int streamEncoding, int sessionID, long subscriber);

    private static native void jniSetStreamInfo(long ptr, int streamEncoding, long miscInfo);

    private static native void jniRelease(long ptr);

    private static native void jniReceivedUpdateReceived(long ptr, long command_id);

    private static native void jniReceivedDataCache(long ptr, long command_id);

    private static native boolean jniIsSubscriberReadyForNextUpdate(long ptr);

    private static native boolean jniCompressAndSendBufferAddress(long ptr, long bufferPtr, int width, int height,
                                                                  int imageFormat, int imageStride, long imageTimestamp,
                                                                  int imageDirtyLeft, int imageDirtyTop, int imageDirtyRight,
                                                                  int imageDirtyBottom, int compressionType, int compressionQuality);

    private static native boolean jniCompressAndSendBufferDirect(long ptr, ByteBuffer ib, int width, int height,
                                                                 int imageFormat, int imageStride, long imageTimestamp,
                                                                 int imageDirtyLeft, int imageDirtyTop, int imageDirtyRight,
                                                                 int imageDirtyBottom, int compressionType, int compressionQuality);

    private static native void jniUpdateBandwidthInformation(long ptr, int connectivity, long capacity);

    private static native void jniUpdateQualitySettings(long ptr, int qualityLevel, int depth, int quality);

    static {
        // Runs once when the class loads, before any jniCreate in the constructor.
        jniInit();
    }

    public ScreenUpdateSender(ScreenHost grabSource, int dataCompressionType, ConnectivityRating connectivityRating, ParticipantIdentifier subscriber) {
        this.setName("ScreenUpdateSender");
        nativeHandle = jniCreate(this, dataCompressionType, subscriber.getSessionID(), subscriber.getDynGateID());
        this.grabSource = grabSource;
        this.connectivityRating = connectivityRating;

        LocalConstraints constraints = LocalConstraints.getInstance();
        this.density = constraints.getPixelDensity();

        ScreenSource source = grabSource.getSource();
        // The host may have no source yet; the timer then paces as for a non-virtual display.
        boolean virtualDisplay = source != null && source.getType() == GrabMethodType.VirtualDisplay;
        frameTimer = new FrameTimer(virtualDisplay);
        Logging.b("ScreenUpdateSender", "Created screen update sender. Scaling features: " + (source != null ? source.getCapabilities() : null));
    }

    @Override
    public synchronized void start() {
        Logging.a("ScreenUpdateSender", "Starting screen update sender");
        // The thread is started before the monitor info is pushed, so run's first frame may push
        // it as well; MonitorInfoHelper sends only on a resolution change.
        super.start();
        MonitorInfoHelper.updateMonitorInfo();
    }

    public void stopSender() {
        // Set before signalling, so a worker woken from awaitUninterruptibly, or reaching any
        // stopped check, leaves the loop.
        stopped = true;
        Logging.a("ScreenUpdateSender", "Shut down screen update sender.");
        lock.lock();
        try {
            // awaitUninterruptibly ignores interrupts, so this signal is what frees a worker
            // waiting for readiness; Condition.signal must be called while holding lock.
            frameReady.signal();
        } finally {
            lock.unlock();
        }
        if (overlayHandler != null) {
            Message update = overlayHandler.obtainMessage(1);
            overlayHandler.sendMessage(update);
        }
        // join waits for run to return; the native handle is released in finally only once run has
        // returned, so an interrupted wait never frees it under a worker that may still use it.
        if (!isInterrupted()) {
            try {
                // isInterrupted reads the worker thread's flag, not the caller's; join also waits
                // out a compression in progress, because the worker's frameLock wait ends only on
                // onUpdateFinished or an interrupt.
                join();
            } catch (InterruptedException e) {
                Logging.d("ScreenUpdateSender", "Failed to wait for completion");
            } finally {
                if (!isAlive())
                    jniRelease(nativeHandle);
            }
        }
    }

    public void onUpdateReceived(ParticipantCommand command) {
        // The native update and the signal happen under lock, and run checks readiness under the
        // same lock, so an update arriving between that check and the wait cannot be missed.
        lock.lock();
        try {
            jniReceivedUpdateReceived(nativeHandle, command.getNativeHandle());
            frameReady.signal();
        } finally {
            lock.unlock();
        }
    }

    public void onDataCacheReceived(ParticipantCommand command) {
        // Forwarded without lock or signal, so it never wakes a worker waiting for readiness.
        jniReceivedDataCache(nativeHandle, command.getNativeHandle());
    }

    public void setClientSupportsScaling(boolean hasScaling) {
        Logging.b("ScreenUpdateSender", "Client supports scaling: " + hasScaling);
        clientSupportsScaling = hasScaling;
    }

    public void setStreamInfo(int streamEncoding, long miscInfo) {
        jniSetStreamInfo(nativeHandle, streamEncoding, miscInfo);
    }

    public void setPendingQuality(QualityProfile pendingQuality) {
        // Replaces any profile not yet applied; it takes effect the next time sendFrame runs.
        this.pendingQuality.set(pendingQuality);
    }

    @Override
    public void run() {
        while (!stopped) {
            // sendFrame runs while frameLock is held, so a completion notified from another thread
            // cannot arrive before wait releases the monitor and be lost.
            synchronized (frameLock) {
                // true only when native compression started; on false there is no wait and no
                // markFrameEnd, so the timer samples only frames actually sent.
                if (sendFrame()) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        Logging.d("ScreenUpdateSender", "Interrupted during wait for compression complete.");
                        return;
                    } finally {
                        // Runs on interrupt too; the sample spans sendFrame's markFrameStart to
                        // completion, covering grab and compression.
                        frameTimer.markFrameEnd();
                        currentBuffer = null;
                    }
                }
            }
            if (stopped)
                return;
            try {
                frameTimer.throttle();
            } catch (InterruptedException ignored) {
                Logging.d("ScreenUpdateSender", "Interrupted during wait for next update.");
                return;
            }
            if (stopped)
                return;
            lock.lock();
            try {
                // The stop flag is read again under the lock, so a stopSender signal cannot fall
                // between this check and the wait.
                if (!stopped && !isSubscriberReady()) {
                    Logging.a("ScreenUpdateSender", "Waiting until subscriber is ready for the next update");
                    // Woken by onUpdateReceived or stopSender; after waking, the loop sends the
                    // next frame without checking readiness again.
                    frameReady.awaitUninterruptibly();
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private boolean sendFrame() {
        // The source is fetched from the host for every frame; with none, nothing is sent and no
        // timer sample is started.
        ScreenSource grabMethod = grabSource.getSource();
        if (grabMethod == null) {
            Logging.c("ScreenUpdateSender", "Cannot create ScreenUpdate: Grabmethod is null");
            return false;
        }
        frameTimer.markFrameStart();
        long currentTime = System.currentTimeMillis();
        // The pending profile is consumed before getBuffer, so a new scale is set before this
        // frame's buffer is requested; if getBuffer then returns null, the profile is not applied
        // again.
        QualityProfile pendingQuality = this.pendingQuality.getAndSet(null);
        if (pendingQuality != null)
            applyQuality(grabMethod, pendingQuality);
        FrameBuffer buffer = currentBuffer = grabMethod.getBuffer();
        if (buffer == null)
            return false;
        MonitorInfoHelper.updateMonitorInfo();
        updateBandwidth();
        if (overlayHandler != null) {
            Message update = overlayHandler.obtainMessage(2);
            overlayHandler.sendMessage(update);
        }
        lastUpdateTime = currentTime;
        // An addressed buffer is preferred over a direct ByteBuffer; a buffer offering neither
        // makes sendFrame return false without logging.
        if (buffer.hasAddress()) {
            long ptr = buffer.getAddress();
            if (ptr != 0) {
                // The timestamp is the wall-clock time of this call, and the dirty rectangle is
                // passed as left, top, right, bottom.
                if (!jniCompressAndSendBufferAddress(nativeHandle, ptr,
                        buffer.getWidth(), buffer.getHeight(),
                        buffer.getPixelFormat(), buffer.getRowStride(),
                        System.currentTimeMillis(),
                        buffer.getDirtyRect().left, buffer.getDirtyRect().top,
                        buffer.getDirtyRect().right, buffer.getDirtyRect().bottom,
                        buffer.getCompression(), buffer.getQuality()))
                    Logging.d("ScreenUpdateSender", "Failed to start compression with addressed ImageBuffer.");
                else
                    return true;
            } else {
                Logging.d("ScreenUpdateSender", "Invalid buffer address.");
            }
        } else if (buffer.isDirect()) {
            ByteBuffer buf = buffer.getBuffer();
            if (buf != null) {
                if (!jniCompressAndSendBufferDirect(nativeHandle, buf,
                        buffer.getWidth(), buffer.getHeight(),
                        buffer.getPixelFormat(), buffer.getRowStride(),
                        System.currentTimeMillis(),
                        buffer.getDirtyRect().left, buffer.getDirtyRect().top,
                        buffer.getDirtyRect().right, buffer.getDirtyRect().bottom,
                        buffer.getCompression(), buffer.getQuality()))
                    Logging.d("ScreenUpdateSender", "Failed to start compression with direct ImageBuffer.");
                else
                    return true;
            } else {
                Logging.d("ScreenUpdateSender", "Buffer is empty or not direct.");
            }
        }
        return false;
    }

    private boolean isSubscriberReady() {
        return jniIsSubscriberReadyForNextUpdate(nativeHandle);
    }

    private void updateBandwidth() {
        // Both values use the Average rating level and are sent on every frame that has a buffer.
        ConnectivityRating.Connectivity connectivity = connectivityRating.getConnectivity(ConnectivityRating.RatingLevel.Average);
        long capacity = connectivityRating.getLowestCapacity(ConnectivityRating.RatingLevel.Average);
        jniUpdateBandwidthInformation(nativeHandle, connectivity.getValue(), capacity);
    }

    private void applyQuality(ScreenSource grabMethod, QualityProfile quality) {
        Logging.b("ScreenUpdateSender", "Updating quality (mode=" + quality.mode.getValue() + ", bpp=" + quality.bitsPerPixel + ", q=" + quality.quality + ", move=" + quality.moveDetection + ")");
        long capabilities = grabMethod.getCapabilities();
        // Bit 0 of the capabilities marks scaling support
        boolean hasScaling = (capabilities & 1L) == 1L;
        // Scaling needs the client, the profile and the source to allow it, e.g. Speed on a
        // 480-density device gives 5/16; a source without bit 0 never gets setScale, while one
        // with it gets null to turn scaling off.
        if (clientSupportsScaling && quality.scalingAllowed && hasScaling) {
            ScreenScale scale = ScreenScale.forDensity(density);
            Logging.b("ScreenUpdateSender", "Scaling changed to " + scale.scaleFactor + "/" + scale.scaleStep);
            grabMethod.setScale(scale);
        } else if (hasScaling) {
            Logging.b("ScreenUpdateSender", "Scaling disabled");
            grabMethod.setScale(null);
        }
        // Move detection is stored as a client-scope setting rather than passed to native code;
        // mode, depth and quality go to jniUpdateQualitySettings.
        Settings.set(Settings.Scope.CLIENT, SettingKey.P_MOVE_DETECTION, quality.moveDetection);
        jniUpdateQualitySettings(nativeHandle, quality.mode.getValue(), quality.bitsPerPixel, quality.quality);
    }

    private void onUpdateFinished() {
        synchronized (frameLock) {
            // notifyAll ends the frameLock wait in run, after which markFrameEnd records the
            // frame's duration.
            lastFinishedTime = System.currentTimeMillis();
            frameLock.notifyAll();
        }
    }
}
