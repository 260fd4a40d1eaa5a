/*
 * Collects display and hardware facts about the device for the rest of the library. A lazily
 * created singleton measures the screen diagonal, the permanent menu key, OpenGL ES 2.0 support,
 * TV mode and navigation bar presence once, in its constructor, from the application context, and
 * later calls return those cached values. Screen width, height, density, real resolution and
 * refresh rate are instead read afresh on each call. The first getInstance call therefore needs
 * AppContextHelper to already hold a usable context.
 */
package com.ixnevan.teamviewerlib.helper;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents some resource restrictions of the client device.
 */
public class LocalConstraints
{
    /**
     * Physical diagonal in inches, used by isLargeScreen.
     */
    private final double screenDiagonal;
    private final boolean hasHardwareMenuButton;
    /**
     * Unknown when the chosen detection route could not answer.
     */
    private final HelperFuncs.NavigationBarState navigationBar;
    private final boolean supportsGlEs2;
    private final boolean isAndroidTv;
    private int retryCount = 0;

    private static LocalConstraints instance = null;

    public static LocalConstraints getInstance()
    {
        // Created on first use; later calls return the same object, so values captured in the
        // constructor never refresh.
        if (instance == null)
        {
            instance = new LocalConstraints();
        }
        return instance;
    }

    private LocalConstraints()
    {
        final Context context = AppContextHelper.getContext();
        screenDiagonal = calculateScreenDiagonal(context);
        hasHardwareMenuButton = checkHardwareMenuButton(context);
        supportsGlEs2 = checkOpenGlEs2(context);
        isAndroidTv = checkAndroidTv(context);
        // API 17 and newer ask the window manager service through reflection; older versions read
        // the framework boolean resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            navigationBar = detectNavBarFromWindowManager();
        else
            navigationBar = detectNavBarFromResources();

        Logging.b("LocalConstraints", "ScreenDiagonal is " + screenDiagonal);
        Logging.b("LocalConstraints", "HardwareMenuButton is " + hasHardwareMenuButton);
        Logging.b("LocalConstraints", "AndroidTV is " + isAndroidTv);
        Logging.b("LocalConstraints", "NavigationBar is " + navigationBar.name());
    }

    private static HelperFuncs.NavigationBarState detectNavBarFromResources()
    {
        try
        {
            // getIdentifier returns 0 when the framework has no such resource, and getBoolean(0)
            // then throws NotFoundException, which leads to Unknown.
            int id = Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android");
            return AppContextHelper.getResources2().getBoolean(id)
                    ? HelperFuncs.NavigationBarState.Yes
                    : HelperFuncs.NavigationBarState.No;
        }
        catch (Resources.NotFoundException e)
        {
            Logging.d("LocalConstraints", "Could not determine whether the system has a navigation bar");
        }

        return HelperFuncs.NavigationBarState.Unknown;
    }

    private static HelperFuncs.NavigationBarState detectNavBarFromWindowManager()
    {
        try
        {
            // Reaches framework classes through reflection: the static getWindowManagerService is
            // invoked with a null receiver, and hasNavigationBar is then called on the returned
            // service object.
            Class windowManagerClass = Class.forName("android.view.WindowManagerGlobal");
            Method method = windowManagerClass.getDeclaredMethod("getWindowManagerService");
            Object windowManagerInstance = method.invoke(null);
            windowManagerClass = Class.forName("android.view.IWindowManager");
            method = windowManagerClass.getDeclaredMethod("hasNavigationBar");
            boolean res = (Boolean) method.invoke(windowManagerInstance);
            return res ? HelperFuncs.NavigationBarState.Yes : HelperFuncs.NavigationBarState.No;
        }
        catch (ClassNotFoundException e)
        {
            Logging.d("LocalConstraints", "could not determine if the device has a navigation bar: ClassNotFoundException");

        }
        catch (NoSuchMethodException e)
        {
            Logging.d("LocalConstraints", "could not determine if the device has a navigation bar: NoSuchMethodException");
        }
        catch (InvocationTargetException e)
        {
            Logging.d("LocalConstraints", "could not determine if the device has a navigation bar: InvocationTargetException");
        }
        catch (IllegalAccessException e)
        {
            Logging.d("LocalConstraints", "could not determine if the device has a navigation bar: IllegalAccessException");
        }

        // Any of the four reflection failures above ends here; other runtime exceptions are not
        // caught.
        return HelperFuncs.NavigationBarState.Unknown;
    }

    private final double calculateScreenDiagonal(Context context)
    {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        // Pixels divided by dots per inch give the physical size of each axis in inches.
        double x = m.widthPixels / m.xdpi;
        double y = m.heightPixels / m.ydpi;

        double screenDensityDpi = Math.abs(m.xdpi / m.densityDpi);

        // The ratio compares reported xdpi with the density bucket; e.g. xdpi 440 against
        // densityDpi 480 gives 0.92 and keeps the measured values, while xdpi 160 against 480
        // gives 0.33 and switches both axes to densityDpi. Only xdpi is checked, though y uses
        // ydpi.
        if (screenDensityDpi > 1.25d || screenDensityDpi < 0.75d)
        {
            // reported xdpi deviates strongly from the density bucket, so the density bucket is used instead
            x = (double) m.widthPixels / (double) m.densityDpi;
            y = (double) m.heightPixels / (double) m.densityDpi;
        }

        // Pythagoras over the two sides; e.g. 1080x1920 pixels at 440 dpi gives 2.45 and 4.36
        // inches, so about 5.0 inches.
        return Math.sqrt(x * x + y * y);
    }

    public final boolean isLargeScreen()
    {
        // Threshold in inches, so the 5.0-inch example above is not large while a 7-inch screen
        // is.
        return screenDiagonal > 6.5;
    }

    public final int getScreenWidth()
    {
        DisplayMetrics m = AppContextHelper.getResources2().getDisplayMetrics();
        return m.widthPixels;
    }

    public final int getScreenHeight()
    {
        DisplayMetrics m = AppContextHelper.getResources2().getDisplayMetrics();
        return m.heightPixels;
    }

    public final float getPixelDensity()
    {
        DisplayMetrics m = AppContextHelper.getResources2().getDisplayMetrics();
        // Average of horizontal and vertical dpi, e.g. 440 and 442 give 441.
        return (m.xdpi + m.ydpi) / 2;
    }

    public final boolean hasHardwareMenuButton()
    {
        return hasHardwareMenuButton;
    }

    private boolean checkHardwareMenuButton(Context context)
    {
        ViewConfiguration config = ViewConfiguration.get(context);
        // Called once by the constructor; the result is cached in hasHardwareMenuButton.
        return config.hasPermanentMenuKey();
    }

    public final Point getRealScreenResolution(Context context)
    {
        Point point = new Point();
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // getRealSize is public from API 17 and reports the full display size.
            display.getRealSize(point);
        }

        //use reflection instead
        else
        {
            // Below API 17 getRealSize is looked up by reflection; if the lookup or call fails,
            // the fallback below applies.
            boolean success = true;
            try
            {
                Class<?> displayClass = Display.class;
                Method method = displayClass.getMethod("getRealSize", new Class[]{Point.class});
                method.invoke(display, new Object[]{point});
            }
            catch (final NoSuchMethodException e)
            {
                Logging.d("LocalConstraints", "getRealScreenResolution: NoSuchMethod ");
                success = false;
            }
            catch (final IllegalArgumentException e)
            {
                Logging.d("LocalConstraints", "getRealScreenResolution: IllegalArgumentException");
                success = false;
            }
            catch (final IllegalAccessException e)
            {
                Logging.d("LocalConstraints", "getRealScreenResolution: IllegalAccessException");
                success = false;
            }
            catch (final InvocationTargetException e)
            {
                Logging.d("LocalConstraints", "getRealScreenResolution: InvocationTargetException");
                success = false;
            }

            // reflection failed: fall back to the display metrics size
            if (!success)
            {
                point.x = getScreenWidth();
                point.y = getScreenHeight();
            }
        }

        return point;
    }

    public final float getRefreshRate2()
    {
        WindowManager windowMgr = (WindowManager) AppContextHelper.getSystemService(Context.WINDOW_SERVICE);
        // Read live from the default display, in frames per second.
        return windowMgr.getDefaultDisplay().getRefreshRate();
    }

    private final boolean checkOpenGlEs2(Context context)
    {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null)
        {
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            if (configurationInfo != null)
            {
                // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
                // lower, so 0x20000 is 2.0 and 0x30001 (3.1) also passes.
                boolean v2Support = configurationInfo.reqGlEsVersion >= 0x20000;
                if (!v2Support)
                    Logging.d("LocalConstraints", "!!! Device does not support OpenGL ES 2.0 !!!");
                return v2Support;
            }
            else
                Logging.d("LocalConstraints", "error obtaining configuration");
        }
        else
            Logging.d("LocalConstraints", "error obtaining activity manager");

        // A missing service or configuration counts as no support.
        return false;
    }

    private boolean checkAndroidTv(Context context)
    {
        // getCurrentModeType needs API 13; earlier versions are treated as not TV.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // Checked once at construction, so a later switch into or out of TV mode is not seen
            // by isAndroidTv.
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                return true;
        }

        return false;
    }

    public final boolean isAndroidTv()
    {
        return isAndroidTv;
    }
}
