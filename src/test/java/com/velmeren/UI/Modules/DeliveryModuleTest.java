package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Delivery.DeliveryModuleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/**
 * The delivery module lists the back office's orders that the signed-in driver delivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class DeliveryModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        // The delivery app config's full sync appends this scenario; the build's walk-in config does not.
        Method delivery = ICSyncScenario.class.getDeclaredMethod("deliverySyncScenario");
        delivery.setAccessible(true);
        mApp = new SignedInApp(102, (ICSyncScenario) delivery.invoke(null));
    }

    @Test
    public void listsTheDriversOrders() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.DELIVERY, DeliveryModuleFragment.class, R.string.delivery, R.string.ic_receipt));
        assertTrue(texts, texts.contains("#501"));
        assertTrue(texts, texts.contains("3 Bay Road"));
        assertTrue(texts, texts.contains("Nora H."));
    }
}
