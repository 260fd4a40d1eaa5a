package com.velmeren.UI.Modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The open orders list shows the order that its search on the server brought from the back office.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OrdersModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        // A register's full sync brings the location's customers, whom the list shows the orders of.
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario());
    }

    @Test
    public void listsTheOrderThatTheSearchBrought() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        Module orders = new ReplaceModule(Module.Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, R.string.ic_receipt);
        assertFalse(mApp.open(orders).contains("#501"));
        // The search that the list's "search on server" sends for an order id.
        mApp.sync(ICSyncScenario.ordersSearchSyncScenario(Collections.<String, Object>singletonMap("orderId", "501"), "ORDER_SEARCH_FINISHED"));
        String texts = mApp.shown(orders);
        assertTrue(texts, texts.contains("#501"));
        assertTrue(texts, texts.contains("Nora H."));
    }
}
