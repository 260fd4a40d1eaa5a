/*
 * Sets up the library on an Android device. init first configures logging, unless the app has
 * already done so. It then runs base initialisation, loads the Neptune dex and installs Android
 * logging, and finally queues a background task that starts the proxy listener. initPOSListener
 * stops the listener when the proxy is off or the communication type is unsupported. Otherwise it
 * builds a listener with four command handlers, starts it, and restarts it whenever a USB attach
 * broadcast arrives. The static posListenerStarted flag is shared by all init overloads and keeps
 * a later init from setting up the listener again.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.device.TaskExecutor;
import com.pax.poslink.log.AndroidRealLog;
import com.pax.poslink.log.SubLogSetting;
import com.pax.poslink.poslink.BasePOSLinkAndroid;
import com.pax.poslink.proxy.POSListener;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.ProxyUtil;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00HandlerPOSListener;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06POSlistenerHandler;
import com.pax.poscomm.usb.utils.USBUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * POSLink Android初始化接口
 */
public class POSLinkAndroid {
    /**
     * Set to true only at the end of initPOSListener's start path and never reset in this class,
     * even when the launcher is stopped.
     */
    private static boolean posListenerStarted = false;

    /**
     * Initialize POSLink SDK, use USB type on E500, otherwise TCP type
     *
     * @param context android app context
     */
    public static void init(Context context) {
        CommSetting commSetting = new CommSetting();
        // The model check ignores case. Only this model gets USB; every other device gets TCP.
        if ("E500".equalsIgnoreCase(Build.MODEL)) {
            commSetting.setType(CommSetting.USB);
        } else {
            commSetting.setType(CommSetting.TCP);
        }
        // Passes the application context rather than the caller's context into the full init.
        init(context.getApplicationContext(), commSetting);
    }

    public static void initPOSListener(final Context context, CommSetting setting) {
        // On this path any running listener is stopped and posListenerStarted stays false, so a
        // later init with proxy enabled can still start it.
        if (!setting.isEnableProxy() || !ProxyUtil.SUPPORT_COMM_TYPE.contains(setting.getType())) {
            POSListenerLauncher.getInstance().stop();
            return;
        }

        // enableProxy and support commType, then use proxy
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            // On older API levels nothing happens: no listener is stopped or started, and the flag
            // stays false.
            return;
        }

        // PROXY Part
        ProxyHostConnectionAndroid proxyHostConnectionAndroid = new ProxyHostConnectionAndroid(context);
        List<CommandHandler> commandHandlerList = new ArrayList<>();

        // The proxy factory receives exactly these four handlers.
        commandHandlerList.add(new CommandP00HandlerPOSListener());
        commandHandlerList.add(new CommandP02Handler());
        commandHandlerList.add(new CommandP04Handler());
        commandHandlerList.add(new CommandP06POSlistenerHandler());


        POSListener proxyListener = new POSListener(new ProxyFactoryAndroid(context, commandHandlerList,
                proxyHostConnectionAndroid));
        // The singleton launcher gets its listener and settings before start is called.
        POSListenerLauncher.getInstance().init(proxyListener);
        POSListenerLauncher.getInstance().setCommSetting(setting);
        POSListenerLauncher.getInstance().start();

        // Each USB attach broadcast calls start again on the same launcher. The registration uses
        // the context passed in, which init supplies as the application context.
        USBUtil.registerAttachDeviceBroadcast(context, new Runnable() {
            @Override
            public void run() {
                POSListenerLauncher.getInstance().start();
            }
        });
        // Set only after the listener started and the broadcast was registered; the early returns
        // above leave it false.
        posListenerStarted = true;
    }

    private static void loadNeptuneDex(Context context) {
        //load neptune dex
        try {
            // Any exception is printed and swallowed, so init carries on even when the dex cannot
            // be loaded.
            NeptuneBase.loadDex(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Initialize POSLink SDK, set communication type
     *
     * @param context      android app context
     * @param commSetting  communication setting
     */
    public static void init(final Context context, final CommSetting commSetting) {
        // A null context is logged and stops init before any logging, base or listener setup is
        // done.
        if (context == null) {
            LogStaticWrapper.getLog().e("Initialization failed: Context is null");
            return;
        }
        // Logging is set up only when not already configured, so an earlier configuration by the
        // app wins. getExternalFilesDir(null) can return null when shared storage is unavailable;
        // in that case log mode is on but no output path is set.
        if (!LogSetting.isConfigured()) {
            LogSetting.setLogMode(true);
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                LogSetting.setOutputPath(externalFilesDir.getAbsolutePath());
            } else {
                LogStaticWrapper.getLog().e("LogSetting init failed: getExternalFilesDir is null");
            }
        }
        // Base initialisation and the dex load run before the real log implementation is
        // installed.
        BasePOSLinkAndroid.baseInit();
        loadNeptuneDex(context);
        Log.setRealLogImpl(new AndroidRealLog());
        // Listener setup runs on TaskExecutor, so init returns before the listener is up. Once
        // posListenerStarted is true, later init calls skip it.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (posListenerStarted) {
                    return;
                }
                POSLinkAndroid.initPOSListener(context.getApplicationContext(), commSetting);
            }
        });

    }

    /**
     * Same steps as the two-argument init; the only difference is that the given SubLogSetting is
     * passed to AndroidRealLog.
     */
    public static void init(final Context context, final CommSetting commSetting, SubLogSetting logSetting) {
        if (context == null) {
            LogStaticWrapper.getLog().e("Initialization failed: Context is null");
            return;
        }
        if (!LogSetting.isConfigured()) {
            LogSetting.setLogMode(true);
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                LogSetting.setOutputPath(externalFilesDir.getAbsolutePath());
            } else {
                LogStaticWrapper.getLog().e("LogSetting init failed: getExternalFilesDir is null");
            }
        }
        BasePOSLinkAndroid.baseInit();
        loadNeptuneDex(context);
        // The only line that differs from the two-argument overload.
        Log.setRealLogImpl(new AndroidRealLog(logSetting));
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (posListenerStarted) {
                    return;
                }
                POSLinkAndroid.initPOSListener(context.getApplicationContext(), commSetting);
            }
        });

    }

}
