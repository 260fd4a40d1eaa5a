/*
 * Adapts the shared transaction flow of AbstractPosLink to Android. The Context constructor picks
 * plain or Android-specific process and proxy factories by SDK level; the Android proxy factory
 * gets six command handlers and a host connection. Each ProcessTrans overload refuses to run on
 * the UI thread and returns an ERROR result instead. beforeProcessTrans arms a timeout session and
 * stops the POS listener, and afterProcessTrans restarts the listener only when proxying is
 * enabled, then cancels the session. That session is stored in a field, so afterProcessTrans
 * depends on beforeProcessTrans having run first on the same object.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.poslink.ProcessFactoryAndroid;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactory;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.ProxyUtil;
import com.pax.poslink.proxy.commandHandler.CommandBHandler;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06Handler;
import com.pax.poslink.proxy.commandHandler.CommandTHandler;
import com.pax.poslink.runtime.timeout.ProcessTransTask;
import com.pax.poslink.runtime.timeout.TimeoutMonitor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.List;

public class PosLink extends AbstractPosLink {
    private Context appContext = null;
    /**
     * Written by beforeProcessTrans and cancelled by afterProcessTrans. There is one per object,
     * so a second transaction started on the same PosLink replaces it.
     */
    private TimeoutMonitor.CommSession session;

    public PosLink(Context context) {
        // Stores the application context rather than the one passed in, so this field does not tie
        // the object to a short-lived component such as an Activity.
        this.appContext = context.getApplicationContext();
        appDataFolder = context.getFilesDir().getAbsolutePath();

        // Below HONEYCOMB_MR1, uses the same plain factories as the no-argument constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            this.processFactory = new ProcessFactoryDefault();
            this.proxyFactory = new ProxyFactory();
        } else {
            this.processFactory = new ProcessFactoryAndroid(this.appContext);
            // Six command handlers are registered through an anonymous ArrayList subclass. The
            // proxy factory and its host connection receive the caller's context, not appContext.
            this.proxyFactory = new ProxyFactoryAndroid(context, new ArrayList<CommandHandler>() {{
                add(new CommandP00Handler());
                add(new CommandP02Handler());
                add(new CommandP04Handler());
                add(new CommandP06Handler());
                add(new CommandTHandler());
                add(new CommandBHandler());
            }}, new ProxyHostConnectionAndroid(context));
        }
    }
    /**
     * With this constructor, appContext stays null and this class never sets appDataFolder.
     */
    public PosLink(){
        this(new ProcessFactoryDefault(), new ProxyFactory());
    }

    public PosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory) {
        super(processFactory, proxyFactory);
    }

    @Override
    public ProcessTransResult ProcessTrans(){
        // The same guard opens all three overloads. On the UI thread it overwrites Code and Msg of
        // the shared m_transResult and returns that object without calling the superclass.
        if (isMainThread()) {
            LogStaticWrapper.getLog().v("ProcessTrans Start...");
            m_transResult.Code= ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = ProcessTransResult.RUNNING_MAIN_THREAD;
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        return super.ProcessTrans();
    }

    @Override
    public ProcessTransResult ProcessTrans(String jsonPrintFormat){
        if (isMainThread()) {
            LogStaticWrapper.getLog().v("ProcessTrans Start...");
            m_transResult.Code= ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = ProcessTransResult.RUNNING_MAIN_THREAD;
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }

        return super.ProcessTrans(jsonPrintFormat);
    }

    @Override
    public ProcessTransResult ProcessTrans(List<String> printList) {
        if (isMainThread()) {
            LogStaticWrapper.getLog().v("ProcessTrans Start...");
            m_transResult.Code= ProcessTransResult.ProcessTransResultCode.ERROR;
            m_transResult.Msg = ProcessTransResult.RUNNING_MAIN_THREAD;
            LogStaticWrapper.getLog().v(m_transResult.Msg);
            LogStaticWrapper.getLog().v("ProcessTrans End...");
            return m_transResult;
        }
        return super.ProcessTrans(printList);
    }

    @Override
    protected void afterProcessTrans() {
        // The listener is restarted only when commsetting exists, its type is proxy-capable and
        // the proxy is enabled. The timeout session is cancelled in every case.
        if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType()) && commsetting.isEnableProxy()) {
            POSListenerLauncher.getInstance().start();
        }
        TimeoutMonitor.cancel(session);
    }

    @Override
    protected void beforeProcessTrans() {
        // getTimeOut is called before the null check further down, so a null commsetting throws
        // here. Any value up to 10000 is raised to 10000: "5000" schedules 10000, while "60000"
        // stays 60000.
        int timeout = HexUtil.parseIntSafe(commsetting.getTimeOut());
        // The session is keyed by this object's hashCode, which ties the timeout task to this
        // PosLink.
        session = new TimeoutMonitor.CommSession(commsetting, this.hashCode());
        TimeoutMonitor.schedule(new ProcessTransTask(), session,
                (timeout <= 10000? 10000:timeout));
        // Stopped before every transaction, whatever the proxy setting; afterProcessTrans restarts
        // it only under the proxy condition.
        POSListenerLauncher.getInstance().stop();
        if (commsetting != null && ProxyUtil.SUPPORT_COMM_TYPE.contains(commsetting.getType()) && !commsetting.isEnableProxy()) {
            // Only logs a warning; the transaction goes ahead.
            Log.w("POSLink", "You close the proxy. It will disable health report and AppLoad function");
        }
    }

    private static boolean isMainThread() {
        // Compares the current thread with the main Looper's thread, which is the Android UI
        // thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
