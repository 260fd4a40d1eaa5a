/*
 * Opens the tee sheet module for company 101 as a fullscreen dialog module whose dialog is a
 * TeeSheetDialog. It checks that the shown texts include the sign-in URL with the app's session
 * key. collect records a web view's last loaded URL as its text, which is why a URL can be
 * matched.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetDialog;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The web tee sheet module shows the back office's tee sheet, signed in with the app's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TeeSheetModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
    }

    @Test
    public void showsTheSignedInTeeSheet() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new FullscreenDialogModule(Module.Type.TEE_SHEET, TeeSheetFragment.class, R.string.tee_sheet, R.string.ic_golf_course) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new TeeSheetDialog();
            }
        });
        // The key is the one session/open returned to SignedInApp, so a match shows the app passed
        // its own session on.
        assertTrue(texts, texts.contains("/teesheet/signin?sessionId=" + mApp.sessionKey));
    }
}
