/*
 * Signs in at location 101 with customers synced and opens the orders module built from its entry.
 * The server search for an order id runs as a sync scenario that ends with ORDER_SEARCH_FINISHED.
 * The first test also checks the grid's layout. The second posts a ticket to the server, finds it
 * by its returned id, taps Pay and checks that the register shows the ticket's balance. Pay needs
 * the register among the enabled modules, so that test adds one to Module's private static list,
 * removes it in finally, and reloads the enabled modules both times.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.WrapperListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.isskit.DB.SyncableEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The open orders list shows the order that its search on the server brought from the back office,
 * and the ticket's details, beside the list on the tablet, take its balance to the register with Pay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OrdersModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        // A register's full sync brings the location's customers, whom the list shows the orders of.
        mApp = new SignedInApp(101, ICSyncScenario.customerSyncScenario());
    }

    /**
     * The app's page leaves with the test, as Android pauses it: its receivers stop (RootActivity.onPause), so the
     * next test's broadcasts (Pay's "activate the register") reach only the next test's page.
     */
    @After
    public void pauseTheApp() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mApp.activity);
    }

    @Test
    public void listsTheOrderThatTheSearchBrought() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        Module orders = new ReplaceModule(Module.Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, R.string.ic_receipt);
        // The order is not listed before the search, so the later match can only come from the
        // search.
        assertFalse(mApp.open(orders).contains("#501"));
        // The search that the list's "search on server" sends for an order id.
        mApp.sync(ICSyncScenario.ordersSearchSyncScenario(Collections.<String, Object>singletonMap("orderId", "501"), "ORDER_SEARCH_FINISHED"));
        String texts = mApp.shown(orders);
        assertTrue(texts, texts.contains("#501"));
        assertTrue(texts, texts.contains("Nora H."));
        assertTheFooterIsUnderTheTiles();
    }

    @Test
    public void paysTheTicketsBalanceFromItsDetails() throws Exception {
        // A ticket of Nora Hale's, $40.00 of which $15.00 is still to pay, found by its id.
        String now = SyncableEntity.sReceiveDateFormatter.format(new Date());
        // The first entry of the reply's "map" gives the server's id for the posted ticket. That
        // id drives the search and the "#" label of its tile.
        int id = mApp.post("orders", "{\"inserted\":[{\"mobileId\":9001,\"companyId\":101,\"customerId\":81,\"salesPersonId\":1,"
                + "\"createdOn\":\"" + now + "\",\"finalizedDate\":\"" + now + "\",\"registerName\":\"Front\",\"currencyCode\":\"USD\","
                + "\"orderSourceId\":0,\"shippingOptionId\":0,\"shippingStatusId\":0,\"subtotalExclTax\":40.0,\"tax\":0.0,\"taxes\":0.0,"
                + "\"total\":40.0,\"balance\":15.0}]}").getJSONArray("map").getJSONObject(0).getInt("value");
        // The register's sync brings the products, one of which carries the balance.
        mApp.sync(ICSyncScenario.productSyncScenario());
        Module orders = new ReplaceModule(Module.Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, R.string.ic_receipt);
        mApp.open(orders);
        mApp.sync(ICSyncScenario.ordersSearchSyncScenario(Collections.<String, Object>singletonMap("orderId", String.valueOf(id)), "ORDER_SEARCH_FINISHED"));

        // The tablet shows the ticket's details beside the list.
        UserTaps.tap(view(R.id.tickets_list_container), "#" + id);
        String details = mApp.shown(orders);
        // The total's label and its amount are on consecutive lines, hence the newline.
        assertTrue(details, details.contains("Nora Hale") && details.contains("Total\n$40.00"));

        // The build's walk-in app config does not list the register, which Pay opens: its entry as the register config lists it.
        Module register = new ReplaceModule(Module.Type.REGISTER, RegisterFragment.class, R.string.app_name_register, R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                // as the register config checks it, but for the config: the user's register rule (68)
                return DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_REGISTER_PAGE);
            }
        };
        // The static list is changed in place, so the register must be removed in finally, or
        // later tests in the same process would still see it.
        List<Module> allModules = allModules();
        allModules.add(register);
        // Reloading recomputes the enabled modules from the list, keeping those that are
        // available. Without it the added register would not be enabled.
        Module.reloadEnabledModules();
        try {
            UserTaps.tap(view(R.id.ticket_details_container), "Pay");
            String ticket = mApp.shown(register);
            // The register lays out its new ticket in a frame or two.
            for (int i = 0; i < 10 && !ticket.contains("Register charge"); i++) {
                SignedInApp.settle();
                ticket = mApp.shown(register);
            }
            assertTrue(ticket, ticket.contains("Order " + id + " has an unpaid balance"));
            assertTrue(ticket, ticket.contains("Register charge\n$15.00"));
        } finally {
            allModules.remove(register);
            Module.reloadEnabledModules();
        }
    }

    /** The app's module entries, of which the app config's enabled modules are those available. */
    @SuppressWarnings("unchecked")
    private static List<Module> allModules() throws ReflectiveOperationException {
        Field field = Module.class.getDeclaredField("ALL_MODULES");
        field.setAccessible(true);
        return (List<Module>) field.get(null);
    }

    /** The grid's order tiles end above its footer row (the last row: the search on the server), which would cover them. */
    private void assertTheFooterIsUnderTheTiles() {
        // The grid sits inside the list container. Its last laid-out child is taken as the footer
        // row.
        GridView grid = (GridView) view(R.id.tickets_list_container).findViewById(R.id.listView);
        View footerRow = grid.getChildAt(grid.getChildCount() - 1);
        // The grid's adapter wraps the orders adapter, so the wrapped adapter's count is the
        // number of order tiles without the footer.
        int orders = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
        // Stops at the last child or once a position passes the last order, so the footer and any
        // cells after the orders are not checked. For example, with first visible position 0, 3
        // orders and 5 children, children 0 to 2 are checked.
        for (int i = 0; i < grid.getChildCount() && grid.getFirstVisiblePosition() + i < orders; i++) {
            View tile = grid.getChildAt(i);
            // A tile whose bottom equals the footer's top still passes, since touching is not
            // covering.
            assertTrue("the footer row (from y=" + footerRow.getTop() + ") covers order tile " + i + " (y=" + tile.getTop() + ".." + tile.getBottom() + ")",
                    tile.getBottom() <= footerRow.getTop());
        }
    }

    private View view(int id) {
        return mApp.activity.findViewById(id);
    }
}
