package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Method;

/**
 * The class can be used to operate the cash drawer of the terminal.
 *
 * <b>How to use it ?</b></br>
 * <pre>
 *     <code>POSLinkCashDrawer.getInstance(context).open()</code>
 * </pre>
 *
 */
public class POSLinkCashDrawer {
    private Context context;

    private static POSLinkCashDrawer instance = null;

    private POSLinkCashDrawer(Context context) {
        this.context = context;
    }


    /**
     * The system manager is reached by reflection through a class loaded from NeptuneBase.loadDex,
     * so this compiles without the terminal API. Any failure surfaces as an exception to the
     * caller.
     */
    private static Object getSystemManager(Context context) throws Exception {
        Class baseSystemManagerClass = NeptuneBase.loadDex(context).loadClass("com.pax.api.BaseSystemManager");
        Method getInstanceMethod = baseSystemManagerClass.getMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }

    /**
     * Returns an instance of this class, and if one does not exist create a new instance.
     *
     * @param context Activity Context {@link Context}
     * @return {@link POSLinkCashDrawer}
     */
    public static synchronized POSLinkCashDrawer getInstance(Context context) {
        if (instance == null) {
            // Holds only the application context, so later calls with a different context get the
            // same instance.
            instance = new POSLinkCashDrawer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Access to the status of drawer
     *
     * @return status value, or -1 on failure
     */
    public int cashBoxStatus() {
        try {
            Object systemManager = getSystemManager(context);
            Method cashBoxStatus = systemManager.getClass().getMethod("cashBoxStatus");
            // The reflective result is unboxed to int. A missing method or a failed call is logged
            // and turned into -1.
            return (int) cashBoxStatus.invoke(systemManager);
        } catch (Exception e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return -1;
    }

    /**
     * This method is to open out drawer.
     *
     * @return result {@link ProcessResult}
     */
    public ProcessResult open() {
        LogStaticWrapper.getLog().v("Open Cash Drawer...");
        try {
            Object systemManager = getSystemManager(context);
            //no exception so open cash box successful.
            Method cashBoxPopup = systemManager.getClass().getMethod("cashBoxPopup");
            // Success is taken to mean that no exception was thrown, since the popup call returns
            // nothing that is checked.
            cashBoxPopup.invoke(systemManager);
            return new ProcessResult("000000");
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            // Every failure, from loading the class through invoking the method, is reported the
            // same way as 209901.
            return new ProcessResult("209901");
        }
    }
}
