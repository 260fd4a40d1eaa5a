/*
 * Tests the table view module on company 102, whose sign-in sync adds the restaurant scenario. One
 * test only reads the room and table names. The other two go through a private helper that syncs
 * customers and employees, clocks an employee in with the pincode pad, opens the table view,
 * clicks the table named T1 and picks that employee as its server. They then open the table for a
 * party and check the shown texts and the saved order, or open and cancel the customer search.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.HostView.HostViewFragment;
import com.velmeren.UI.Modules.HostView.Views.RestaurantObjectView;
import com.velmeren.UI.Modules.HostView.Views.RoomView;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The table view of a full service restaurant shows the synced rooms with their tables, and opens a
 * table for a party with a clocked-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TableViewModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        // The restaurant scenario is appended to the full sync, so the rooms and tables are in the
        // database before any test.
        mApp = new SignedInApp(102, ICSyncScenario.restaurantSyncScenario());
    }

    @Test
    public void showsTheSyncedRoomAndTable() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        String texts = mApp.open(new ReplaceModule(Module.Type.TABLE_VIEW, HostViewFragment.class, R.string.app_name_table_view, R.string.ic_restaurant));
        assertTrue(texts, texts.contains("Main Room"));
        assertTrue(texts, texts.contains("T1"));
    }

    @Test
    public void opensTheTableForAPartyWithItsServer() throws Exception {
        // T1, its server Maya, Quinn party of 3 covers, Open: the servers and then the guest's page stand
        // beside the room.
        Module tables = openT1ForMaya();
        View page = tables.getModulePageFragment().getView();
        EditText guest = mApp.activity.findViewById(R.id.guest_name_edit_text);
        UserTaps.click(guest);
        guest.setText("Quinn party");
        // The covers are picked by the label 3 in the recycler view, which becomes the order's
        // partySize below.
        UserTaps.tap(mApp.activity.findViewById(R.id.covers_recycler_view), "3");
        UserTaps.tap(page, "Open table");

        String texts = mApp.shown(tables);
        // The texts must appear consecutively in this order. collect adds a newline after each
        // text, which gives the joined form.
        assertTrue(texts, texts.contains("T1\nMaya Ortiz\n3/4\n"));
        // The single order row read here is taken to be the one just opened.
        DBOrder order = new Select().from(DBOrder.class).executeSingle();
        assertEquals("Quinn party", order.partyName);
        assertEquals(3, order.partySize);
        // The order's salesperson is the employee picked as the server in the helper.
        assertEquals(Integer.valueOf(3), order.getSalesperson().id);
        assertTrue(order.isOnHold());
    }

    @Test
    public void closingTheCustomerSearchReturnsToTheGuestsPage() throws Exception {
        // Maya is T1's server.
        Module tables = openT1ForMaya();

        // The guest's page searches the customers beside the room; the search's Cancel goes back to the guest's page.
        UserTaps.click(mApp.activity.findViewById(R.id.search_customer_view));
        UserTaps.tap(tables.getModulePageFragment().getView(), "Cancel");
        String texts = mApp.shown(tables);
        // The customer name that the customer sync brings must no longer show once the search is
        // cancelled.
        assertFalse(texts, texts.contains("Nora Hale"));
        // onScreen is used rather than a visibility check, since a VISIBLE view is still hidden
        // when a later opaque sibling covers it.
        assertTrue("the guest's page shows", SignedInApp.onScreen(mApp.activity.findViewById(R.id.guest_name_edit_text)));
    }

    /** The register config's sync of the employees, their rules and time clocks; Maya clocks in with 3333 and
     * is picked as T1's server. */
    private Module openT1ForMaya() throws Exception {
        // Runs after sign-in so the employees and their time clocks exist before the time clock
        // opens.
        mApp.sync(ICSyncScenario.customerSyncScenario());
        Module clock = new ReplaceModule(Module.Type.TIME_CLOCK, TimeClockFragment.class, R.string.time_clock, R.string.ic_schedule);
        mApp.open(clock);
        // Searches the whole decor view, so the employee row is found wherever the time clock
        // places its list.
        UserTaps.tap(mApp.activity.getWindow().getDecorView(), "Maya Ortiz");
        UserTaps.click(clock.getModulePageFragment().getView().findViewById(R.id.clockButton));
        DialogFragment pad = (DialogFragment) mApp.activity.getFragmentManager().findFragmentByTag("PincodeDialog");
        for (char digit : "3333".toCharArray()) {
            UserTaps.tap(pad.getView(), String.valueOf(digit));
        }
        // Advances the main looper two seconds so tasks the pad posted for the full pincode run
        // before the table view opens.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Module tables = new ReplaceModule(Module.Type.TABLE_VIEW, HostViewFragment.class, R.string.app_name_table_view, R.string.ic_restaurant);
        mApp.open(tables);
        // Every table in the room is checked, and only the one named T1 is clicked.
        for (RestaurantObjectView table : ((RoomView) mApp.activity.findViewById(R.id.room_view)).getAllTablesInRoom()) {
            if ("T1".equals(table.getName())) {
                UserTaps.click(table);
            }
        }
        UserTaps.tap(mApp.activity.findViewById(R.id.servers_list), "Maya Ortiz");
        return tables;
    }
}
