package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The settings module opens on the location's details that the sync brought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class SettingsModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
    }

    @Test
    public void showsTheSyncedLocation() throws Exception {
        String texts = mApp.open(Module.getModuleByType(Module.Type.SETTINGS));
        assertTrue(texts, texts.contains("Velmeren Goods"));
        assertTrue(texts, texts.contains("12 Harbour Street"));
    }
}
