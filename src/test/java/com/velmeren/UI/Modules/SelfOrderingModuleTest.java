package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingModuleFragment;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The self ordering kiosk opens on the welcome page that the synced self checkout settings describe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class SelfOrderingModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        ICSyncScenario kiosk = new ICSyncScenario();
        kiosk.addTask(new StandardGetTask("location/selfcheckouts", ICSyncScenario.getStandardParams(), DBSelfCheckout.class));
        mApp = new SignedInApp(102, kiosk);
    }

    @Test
    public void showsTheSyncedWelcomePage() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new FullscreenDialogModule(Module.Type.SELF_ORDERING, SelfOrderingModuleFragment.class, R.string.app_name_self_ordering, R.string.ic_desktop_mac) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new SelfOrderingModuleFragment.DialogFragment();
            }
        });
        assertTrue(texts, texts.contains("Tap to start your order"));
    }
}
