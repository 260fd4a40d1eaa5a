package com.ixnevan.teamviewerlib.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.settings.DebugSettingKey;
import com.ixnevan.teamviewerlib.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomSettingsTest {

    /** The developer settings file is read from the app's own files, not from shared storage that any app can write. */
    @Test
    public void settingsFileIsReadFromTheAppsPrivateFiles() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHelper.initialize(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        write(new File(Environment.getExternalStorageDirectory(), "TeamViewer"), "customrouter=shared");
        write(new File(app.getFilesDir(), "TeamViewer"), "customrouter=private");

        CustomSettings.getInstance();

        assertEquals("private", Settings.getString(Settings.Scope.MACHINE, DebugSettingKey.P_CUSTOM_ROUTER));
    }

    private static void write(File folder, String line) throws IOException {
        folder.mkdirs();
        try (FileWriter out = new FileWriter(new File(folder, "customsettings.cfg"))) {
            out.write(line + "\n");
        }
    }
}
