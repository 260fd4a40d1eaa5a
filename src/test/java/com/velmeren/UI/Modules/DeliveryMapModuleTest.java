/*
 * Opens the delivery map module for signed-in location 102 and checks that the text it shows names
 * the back office's map page with the session key.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.UI.Modules.DeliveryMap.DeliveryMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The delivery map module shows the back office's map page, signed in with the app's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeliveryMapModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(102);
    }

    @Test
    public void showsTheBackOfficeMapPage() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new FullscreenDialogModule(Module.Type.DELIVERY_MAP, DeliveryMapFragment.class, R.string.app_name_delivery_map, R.string.ic_map));
        // Matching the path and the query together checks both the page and that the current
        // session key was appended as sessionId.
        assertTrue(texts, texts.contains("/delivery/map?sessionId=" + mApp.sessionKey));
    }
}
