package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Customers.CustomersFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The customers module lists the customers that the sync brought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class CustomersModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario());
    }

    @Test
    public void listsTheSyncedCustomer() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.CUSTOMERS, CustomersFragment.class, R.string.app_name_customers, R.string.ic_people));
        assertTrue(texts, texts.contains("Nora Hale"));
    }
}
