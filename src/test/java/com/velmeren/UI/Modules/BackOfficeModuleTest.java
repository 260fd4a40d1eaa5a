package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.UI.Modules.BackOffice.BackOfficeFragment;
import com.velmeren.UI.Shared.Components.WebViewBasedDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The back office module shows the back office web site, signed in with the app's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BackOfficeModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
    }

    @Test
    public void showsTheSignedInBackOffice() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        Module module = new FullscreenDialogModule(Module.Type.BACK_OFFICE, BackOfficeFragment.class, R.string.app_name_back_office, R.string.ic_cloud) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new WebViewBasedDialog();
            }
        };
        mApp.open(module);
        String page = webPage(module);
        assertTrue(page, page.contains("/account/signin?sessionId=" + mApp.sessionKey));
    }

    /**
     * The page that the module's web view shows, where its place on the screen shows with a size.
     * Robolectric gives a WebView no frame (WebView.setFrame goes to the web engine, which its
     * stand-in leaves out), so the web view's place is its container, which the page lays out.
     */
    private static String webPage(Module module) {
        WebView web = module.getModulePageFragment().getView().findViewById(R.id.web_view);
        View place = (View) web.getParent();
        if (!place.isShown() || !SignedInApp.onScreen(place)) {
            throw new AssertionError("Not shown: the web view's place (" + place.getWidth() + "x" + place.getHeight() + ")");
        }
        return Shadows.shadowOf(web).getLastLoadedUrl();
    }
}
