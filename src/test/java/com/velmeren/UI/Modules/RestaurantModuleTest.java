package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The restaurant register of a restaurant location opens on an empty ticket whose charge shows in the synced currency's format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class RestaurantModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(102);
    }

    @Test
    public void showsTheChargeInTheSyncedCurrency() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.RESTAURANT, RestaurantFragment.class, R.string.app_name_register, R.string.ic_shopping_cart));
        assertTrue(texts, texts.contains("Register charge\n$0.00"));
    }
}
