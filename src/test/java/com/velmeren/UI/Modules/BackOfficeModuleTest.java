/*
 * Opens the back office module for a signed-in app and checks that the web dialog it shows loads
 * the sign-in address carrying that app's session key. Before each test a new signed-in app is
 * made. The test builds the module's entry itself, with a web view dialog as its fullscreen
 * dialog, and checks the texts that opening it returns.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.UI.Modules.BackOffice.BackOfficeFragment;
import com.velmeren.UI.Shared.Components.WebViewBasedDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The back office module shows the back office web site, signed in with the app's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BackOfficeModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        // The session key that the assertion reads comes from this signed-in app.
        mApp = new SignedInApp(101);
    }

    @Test
    public void showsTheSignedInBackOffice() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new FullscreenDialogModule(Module.Type.BACK_OFFICE, BackOfficeFragment.class, R.string.app_name_back_office, R.string.ic_cloud) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new WebViewBasedDialog();
            }
        });
        // The whole text is the assertion's message, so a failure shows everything the dialog
        // held.
        assertTrue(texts, texts.contains("/account/signin?sessionId=" + mApp.sessionKey));
    }
}
