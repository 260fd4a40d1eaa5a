package com.ixnevan.teamviewerlib.helper;

import android.os.Environment;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.settings.DebugSettingKey;
import com.ixnevan.teamviewerlib.settings.ServerSettingKey;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Custom settings for developers. To enable custom settings create a file customsettings.cfg
 * in the TeamViewer folder of the app's private files directory, which other apps cannot write.
 */
public final class CustomSettings {
    private static final CustomSettings instance = new CustomSettings();

    private final boolean usesTestMasterKeys;
    private final String testMasterUrl;
    private final String customRouter;
    private final String statisticsDebug;

    private CustomSettings() {
        Properties props = loadProperties();

        //parse test master; false if not present
        usesTestMasterKeys = Boolean.parseBoolean(props.getProperty("usetestmaster"));

        //grab custom testmaster, "" if not present
        testMasterUrl = props.getProperty("testmasterurl", "");

        //custom router, should be "" if not present
        customRouter =  props.getProperty("customrouter", "");

        //statistics debug setting
        statisticsDebug = props.getProperty("clientstatisticsdebug", "");

        applySettings();
        logSettings();
    }

    public static CustomSettings getInstance() {
        return instance;
    }

    private void applySettings() {
        Settings.set(Settings.Scope.MACHINE, ServerSettingKey.P_USE_TESTMASTER_KEYS, usesTestMasterKeys);
        Settings.set(Settings.Scope.MACHINE, ServerSettingKey.P_USES_CUSTOM_SERVER, !testMasterUrl.isEmpty());
        Settings.set(Settings.Scope.MACHINE, ServerSettingKey.P_CUSTOM_SERVER, testMasterUrl);
        Settings.set(Settings.Scope.MACHINE, DebugSettingKey.P_CUSTOM_ROUTER, customRouter);
        Settings.set(Settings.Scope.MACHINE, DebugSettingKey.P_CLIENT_STATISTICS_DEBUG, statisticsDebug);
    }

    private void logSettings() {
        if (usesTestMasterKeys) {
            Logging.warning("ServiceManager", "Using test master key");
        }
        if (!testMasterUrl.isEmpty()) {
            Logging.warning("ServiceManager", "Using master " + testMasterUrl);
        }
        if (!customRouter.isEmpty()) {
            Logging.warning("ServiceManager", "Using router " + customRouter);
        }
        if (!statisticsDebug.isEmpty()) {
            Logging.warning("ServiceManager", "Using statistics " + statisticsDebug);
        }
    }

    private static Properties loadProperties() {
        Properties props = new Properties();
        //custom settings are read only while external storage is readable
        if (!isExternalStorageReadable()) {
            Logging.info("ServiceManager", "startup");
            return props;
        }

        File appDirectory = new File(AppContextHelper.getContext().getFilesDir().getAbsolutePath() +
                File.separatorChar + "TeamViewer" + File.separatorChar);
        File configFile = new File(appDirectory, "customsettings.cfg");

        //check if we have a config file
        if (!isReadableFile(configFile)) {
            Logging.info("ServiceManager", "starting up");
            return props;
        }

        //open file if we have one
        try {
            InputStream input = new BufferedInputStream(new FileInputStream(configFile));
            props.load(input);
        } catch (FileNotFoundException e) {
            Logging.info("ServiceManager", "created");
        } catch (IOException ignored) {
            Logging.info("ServiceManager", "started");
        }
        Logging.info("ServiceManager", "verified");

        return props;
    }

    /* Checks if external storage is available for read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static boolean isReadableFile(File file) {
        return file.exists() && file.isFile() && file.canRead();
    }
}
