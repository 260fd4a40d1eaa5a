/*
 * Keeps one POS listener running while the comm settings enable the proxy. A comm-setting hook
 * calls setCommSetting and then start, or calls stop. start makes one attempt and then a 2-second
 * timer keeps retrying. The started and connectError flags decide whether a retry is needed; they
 * are written by callers, the timer thread and the listener's finish callback. init must supply
 * the listener first, or every attempt does nothing.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.CommSetting;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class POSListenerLauncher {

    private static volatile POSListenerLauncher instance = null;

    private ScheduledExecutorService timer;
    private POSListener listener;
    private volatile boolean started;
    private volatile boolean connectError;

    static {
        // Registered once when the class loads, so every comm setting set later restarts or stops
        // the listener.
        POSLinkCommSettingListenerManager.addListener(new POSLinkCommSettingListenerManager.POSLinkCommSettingListener() {
            @Override
            public void onSet(CommSetting commSetting) {
                if (commSetting != null) {
                    LogStaticWrapper.getLog().d("POSLinkCommSettingListener:" + commSetting.isEnableProxy());
                    // A setting change that arrives while a proxied command is in progress is
                    // ignored, leaving that transaction alone.
                    if (getInstance().isProxyProcessing()) {
                        return;
                    }
                    if (commSetting.isEnableProxy() && ProxyUtil.SUPPORT_COMM_TYPE.contains(commSetting.getType())) {
                        getInstance().setCommSetting(commSetting);
                        getInstance().start();
                    } else {
                        getInstance().stop();
                    }
                }
            }
        });
    }

    private POSListenerLauncher() {
    }

    public static POSListenerLauncher getInstance() {
        // Locks on every call; the lock makes sure only one instance is ever created.
        synchronized (POSListenerLauncher.class) {
            if (instance == null) {
                instance = new POSListenerLauncher();
            }
        }
        return instance;
    }

    public void init(POSListener posListener) {
        listener = posListener;
    }

    public boolean isProxyProcessing() {
        return listener != null && listener.isProcessing();
    }

    public void setCommSetting(CommSetting commSetting) {
        stop();
        // The setting reaches the listener only when no POSLink transaction is running and init
        // has been called; otherwise the listener keeps its old proxy.
        if (!AbstractPosLink.isProcessing() && listener != null) {
            listener.setCommSetting(commSetting);
        }
    }

    public void start() {
        if (tryStartListener()) {
            return;
        }
        // Reached after each real start attempt, so the timer keeps checking every 2 seconds and
        // restarts the listener once its worker ends.
        startTimer();
    }

    public void stop() {
        // When nothing was started, only a pending retry timer is cancelled; the listener and
        // flags are left as they are.
        if (!started) {
            if (timer != null) {
                timer.shutdownNow();
            }
            return;
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher stop");
        if (timer != null) {
            timer.shutdownNow();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher timer shutdown");
        if (listener != null) {
            listener.stop();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher stop finish");
        started = false;
        connectError = false;
    }

    private void startTimer() {
        if (timer != null) {
            timer.shutdownNow();
        }
        // Any earlier timer was shut down just above, so at most one retry timer runs at a time.
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("Timer Single Thread");
                return t;
            }
        });
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LogStaticWrapper.getLog().d("POS listener timer runs");
                // Skips a tick that fires after stop has shut the timer down.
                if (!timer.isShutdown()) {
                    tryStartListener();
                }
            }
        }, 2000, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true, meaning no attempt is made, when a start already succeeded, the listener
     * thread is still running, or a POSLink transaction is busy. After a connect error, started
     * stays true but connectError lets the next tick retry.
     */
    private boolean tryStartListener() {
        // when connect error then try to reconnect
        if (started && !connectError ||
                listener != null && listener.isRunning() ||
                AbstractPosLink.isProcessing()) {
            return true;
        }

        try {
            LogStaticWrapper.getLog().d("start pos listener");
            if (listener != null) {
                // Set before starting, so a timer tick during the start does not start a second
                // listener.
                started = true;
                listener.start(new Runnable() {
                    @Override
                    public void run() {
                        // Runs when the listener's worker ends, letting the next timer tick start
                        // it again.
                        started = false;
                    }
                });
            }

            LogStaticWrapper.getLog().d("start pos listener finish");
        } catch (IOException e) {
            // started stays true here; this flag alone lets tryStartListener retry on later ticks.
            connectError = true;
            LogStaticWrapper.getLog().d("pos listener connect error");
        }
        // false means an attempt was made, so start also schedules the retry timer.
        return false;
    }
}
