/*
 * Installs the SDK's session creator, server-module factory and virtual-button-bar factory when
 * SingletonManager starts this application manager, and resets DeviceInfoManager when it stops.
 * ScreenSharingManager registers createFactory()'s result with SingletonManager before it creates
 * the SingletonManager instance on the main thread.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.incomingsessionlib.deviceinfo.DeviceInfoManager;
import com.ixnevan.incomingsessionlib.rsmodules.ServerModuleFactory;
import com.ixnevan.incomingsessionlib.screen.virtualbuttonbar.VirtualButtonBarFactory;
import com.ixnevan.incomingsessionlib.session.RemoteSupportSessionFactory;
import com.ixnevan.sdk.screensharing.internal.session.ModuleAccessFilter;
import com.ixnevan.sdk.screensharing.internal.virtualbuttonbar.SdkVirtualButtonBarFactory;
import com.ixnevan.teamviewerlib.manager.SingletonManager;
import com.ixnevan.teamviewerlib.session.SessionCreator;

class ScreenSharingModuleInitializer implements SingletonManager.ApplicationManager {

    public static SingletonManager.ApplicationManagerFactory createFactory() {
        return new ModuleInitializerFactory();
    }

    @Override
    public void start() {
        // Set the RemoteSupportSessionFactory
        SessionCreator.setCreator(new RemoteSupportSessionFactory());
        // ModuleAccessFilter becomes the server module factory used for incoming session modules.
        ServerModuleFactory.setFactory(new ModuleAccessFilter());

        VirtualButtonBarFactory.setFactory(new SdkVirtualButtonBarFactory());
    }

    @Override
    public void stop() {
        DeviceInfoManager.reset();
    }

    /**
     * The private constructor keeps createFactory() as the only way to get this factory. Each
     * createManager() call returns a fresh initializer.
     */
    static class ModuleInitializerFactory implements SingletonManager.ApplicationManagerFactory {
        private ModuleInitializerFactory() {

        }

        @Override
        public SingletonManager.ApplicationManager createManager() {
            return new ScreenSharingModuleInitializer();
        }
    }
}
