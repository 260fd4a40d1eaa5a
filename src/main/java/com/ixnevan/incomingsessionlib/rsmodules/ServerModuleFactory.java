/*
 * Decides whether a screen module can be offered and builds one. A pluggable Factory, installed
 * through setFactory, answers which module types are supported. createScreenModule then takes the
 * first screen host that is available or already active and that initializes. That host's control
 * ability and active state become the module's feature list, and null is returned whenever
 * support, a usable host or initialization is missing.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.manager.ScreenListManager;
import com.ixnevan.incomingsessionlib.screen.ScreenHost;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.util.ArrayList;
import java.util.List;

public final class ServerModuleFactory
{
    /**
     * Shared static state read by every support check. Until setFactory is called, isSupported
     * logs and answers false, so createScreenModule returns null.
     */
    private static Factory factory;

    public interface Factory
    {
        boolean isSupported(RsModuleType type);
    }

    public static void setFactory(Factory factory)
    {
        ServerModuleFactory.factory = factory;
    }

    public static boolean isSupported(RsModuleType type)
    {
        // The field is read once into a local, so the null check and the call use the same object
        // even if setFactory replaces it in between.
        Factory currentFactory = factory;
        if (currentFactory != null)
        {
            return currentFactory.isSupported(type);
        }
        else
        {
            Logging.d("RSServerModuleFactory", "no factory!");
            return false;
        }
    }

    public static ScreenModule createScreenModule()
    {
        if (!ServerModuleFactory.isSupported(RsModuleType.Screen))
        {
            return null;
        }

        final ScreenHost session = findScreenSession();
        if (session == null)
        {
            return null;
        }

        // Capacity 2 covers the at most two features added below. The list may also stay empty
        // when the host can neither be controlled nor is active.
        List<RsModuleFeature> features = new ArrayList<>(2);
        if (session.canControl())
        {
            features.add(RsModuleFeature.MS_CAN_CONTROL);
        }

        if (ModuleUtils.isScreenItemActive(session))
        {
            features.add(RsModuleFeature.MS_MUST_EXPAND_SCREEN_GRABBING_FIRST);
        }

        return new ScreenModule(session, features);
    }

    private static ScreenHost findScreenSession()
    {
        List<ScreenHost> hosts = ScreenListManager.getScreens();
        for (ScreenHost host : hosts)
        {
            // Hosts are tried in list order. A host that fails init is logged and skipped, so a
            // later host can still be chosen; when none qualifies the result is null.
            if (host.isAvailable() || ModuleUtils.isScreenItemActive(host))
            {
                if (host.init())
                {
                    return host;
                }
                else
                {
                    Logging.d("RSServerModuleFactory", "method " + host.getName() + " init failed");
                }
            }
        }
        return null;
    }
}
