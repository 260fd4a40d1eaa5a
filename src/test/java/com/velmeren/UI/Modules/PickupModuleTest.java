/*
 * Checks the pickup module against a signed-in app whose back office receives posted entities.
 * setUp posts one order stamped with the current time and runs an order-search sync, so the order
 * reaches the local database before any test opens the module. Each test then opens the module
 * through a ReplaceModule entry. The first test reads the texts the module shows. The second taps
 * Prepare, reads the next column and compares the local order's status with the back office's
 * copy. tapInRow is the shared helper that finds and clicks a labelled control inside a list row.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Pickup.PickupFragment;
import com.velmeren.isskit.DB.SyncableEntity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;

/**
 * The pick up module lists today's store-pickup order that the online order check brought from the back office.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PickupModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        // The app signs in with 102, the same value the posted order carries as its companyId.
        mApp = new SignedInApp(102);
        // An online store-pickup order for today (shipping option 1), not yet prepared (status 1).
        mApp.post("orders", "{\"inserted\":[{\"companyId\":102,\"customerId\":231,\"orderSourceId\":5,\"createdOn\":\""
                + SyncableEntity.sReceiveDateFormatter.format(new Date()) + "\",\"shippingDate\":\""
                + SyncableEntity.sReceiveDateFormatter.format(new Date()) + "\",\"shippingOptionId\":1,\"shippingStatusId\":1,"
                + "\"subtotalExclTax\":14.5,\"total\":15.73,\"balance\":0.0}]}");
        // The search that the online order check (NotificationManager) sends.
        mApp.sync(ICSyncScenario.ordersSearchSyncScenario(Collections.<String, Object>singletonMap("shippingStatusId", 1), null));
    }

    @Test
    public void listsTodaysPickupOrder() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.DELIVERY_PICKUP_ORDERS, PickupFragment.class, R.string.pick_up, R.string.ic_traffic));
        // The row shows the posted total of 15.73 after a " - " separator, so this proves the
        // synced order reached the list.
        assertTrue(texts, texts.contains(" - $15.73"));
        // The customer id 231 from the posted order has to resolve to this shortened customer name
        // for the row to show it.
        assertTrue(texts, texts.contains("Nora H."));
    }

    @Test
    public void preparesTheOrder() throws Exception {
        mApp.open(new ReplaceModule(Module.Type.DELIVERY_PICKUP_ORDERS, PickupFragment.class, R.string.pick_up, R.string.ic_traffic));
        // The new orders' column, the first of the four that stand side by side.
        AdapterView<?> notPrepared = mApp.activity.findViewById(R.id.pickup_container).findViewById(R.id.listView);
        // Prepare is tapped on the first row whose control shows that label, which here is the
        // only order.
        tapInRow(notPrepared, "Prepare");
        // It moves to the column of the orders being prepared.
        StringBuilder preparing = new StringBuilder();
        // The texts are gathered from the second column only, so a match proves the order moved
        // out of the first column.
        SignedInApp.collect(mApp.activity.findViewById(R.id.prepared_container), preparing);
        assertTrue(preparing.toString(), preparing.toString().contains(" - $15.73") && preparing.toString().contains("Nora H."));

        // The order is read back from the local database by the customer id posted in setUp;
        // executeSingle returns the first match.
        DBOrder order = new Select().from(DBOrder.class).where("customerId = ?", 231).executeSingle();
        // After Prepare, the local status changes from 1 (as posted) to 20.
        assertEquals(Integer.valueOf(20), order.shippingStatusId);
        // Version 0 asks the back office for every order it holds, so the list includes the order
        // as the app sent it back.
        JSONArray orders = mApp.post("v1/orders/full", "{\"version\":0}").getJSONArray("inserted");
        // The entry at index 1 must carry the local order's id and the new status, which shows the
        // status change was synced up rather than only saved locally.
        assertEquals(order.id.intValue(), orders.getJSONObject(1).getInt("id"));
        assertEquals(20, orders.getJSONObject(1).getInt("shippingStatusId"));
    }

    /** Taps the control that shows the text in a row of the list, where the list and the control show with a size. */
    private static void tapInRow(AdapterView<?> list, String text) throws InterruptedException {
        // A list with no size would report no usable rows, so the test fails here with the
        // measured size instead of a misleading "no row" error.
        if (!SignedInApp.onScreen(list)) {
            throw new AssertionError("Not shown: the list (" + list.getWidth() + "x" + list.getHeight() + ")");
        }
        // Rows are scanned in adapter order, so when several rows show the label the first one
        // wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View control = SignedInApp.labelled(SignedInApp.row(list, i), text);
            // A view can show the text without being clickable, such as a plain label; only a
            // control with a click listener counts as a match.
            if (control != null && control.hasOnClickListeners()) {
                control.performClick();
                // settle runs the work the click posted before the caller reads the screen.
                SignedInApp.settle();
                return;
            }
        }
        throw new AssertionError("No row shows \"" + text + "\"");
    }
}
