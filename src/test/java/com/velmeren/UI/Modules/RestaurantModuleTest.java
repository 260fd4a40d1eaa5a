/*
 * Drives the restaurant register through a signed-in test app. Each test syncs the location's
 * customers, products, menus and order types through openWithTheRestaurantData, opens the module,
 * and taps views by their text. It then reads back what is shown, the rows stored by ActiveAndroid
 * and the orders posted to the back office. openWithABurger and openSplitBillOfABurgerAndALemonade
 * build on that helper, so every ticket starts with the burger. Dialogs are always read as the
 * latest one shown, so the taps must follow the order in which the app opens its popups, and the
 * kitchen display singletons are closed after each test.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Helpers.RegisterTasksManager;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The restaurant register of a restaurant location: its empty ticket, the synced menu grid with the burger's
 * modifier and the Meals Tax, the order type that a ticket sent to the kitchen asks for, and a Take Out
 * ticket without a customer (the guest's), its pickup time from the back office's delivery times, held, reopened
 * and paid in cash, scheduled for the kitchen and sent to the back office.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RestaurantModuleTest extends ModuleTest {
    /**
     * The module entry under test, built in setUp rather than taken from the app config, and
     * passed to mApp.open and mApp.shown by every test.
     */
    private Module mModule;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new signed-in app; mApp comes from ModuleTest and the number is
        // passed as given.
        mApp = new SignedInApp(102);
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mModule = new ReplaceModule(Module.Type.RESTAURANT, RestaurantFragment.class, R.string.app_name_register, R.string.ic_shopping_cart);
    }

    @Test
    public void showsTheChargeInTheSyncedCurrency() throws Exception {
        // The texts come back joined by newlines, so a label and its value are matched as two
        // consecutive lines.
        String texts = mApp.open(mModule);
        assertTrue(texts, texts.contains("Register charge\n$0.00"));
    }

    @Test
    public void addsTheBurgerWithItsModifierAndTheMealsTax() throws Exception {
        View page = openWithABurger("Medium");

        String texts = mApp.shown(mModule);
        // The default order type (Dine In) taxes the burger with the 8.5% Meals Tax: $11.00 + $0.94.
        assertTrue(texts, texts.contains("Harbour Burger\n@$11.00\nCooking: Medium"));
        // 8.5% of $11.00 is $0.935, which the charge rounds to $0.94.
        assertTrue(texts, texts.contains("Register charge\n$11.94"));
    }

    @Test
    public void asksForTheOrderTypeWhenSendingToTheKitchen() throws Exception {
        // This register's settings set no default order type: each ticket asks for one.
        DBOrderType.setDefaultOrderType(null);
        // The default is cleared before the ticket is built, so the Send order to kitchen tap
        // below finds none.
        View page = openWithABurger("Medium");

        // With no default order type, sending shows the order type dialog before anything is sent.
        UserTaps.tap(page, "Send order to kitchen");
        // getLatestDialog returns the most recently shown dialog, so it must be read right after
        // the tap that opened it.
        View orderTypes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        // collect appends the texts of the whole view tree to the builder in order.
        SignedInApp.collect(orderTypes, texts);
        // Each synced order type shows with its icon's glyph.
        assertTrue(texts.toString(), texts.toString().matches("(?s).*Select order type\n.\nDine In\n.\nTake Out\n.*"));
        UserTaps.tap(orderTypes, "Dine In");
        // The first ticket of the day opens the cash drawer (no starting cash, confirmed).
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Open drawer");
        // Continue confirms the drawer, after which the ticket is sent.
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continue");

        // The ticket is held with its order type and its burger is sent to the kitchen; a new ticket starts.
        DBOrder order = new Select().from(DBOrder.class).executeSingle();
        // The id of the type tapped, Dine In, is stored on the held order.
        assertEquals(Integer.valueOf(111), order.orderTypeId);
        assertTrue(DBSentToKitchen.isItemSentToKitchen(order.getItems().get(0)));
        // The register moves on to a new empty ticket numbered 2.
        assertTrue(mApp.shown(mModule).contains("Order 2 (0 items)"));
    }

    @Test
    public void takeOutTicketKeepsItsPickupTimeFromTheKitchenToPayment() throws Throwable {
        // No default order type: the ticket sent to the kitchen asks for one.
        DBOrderType.setDefaultOrderType(null);
        View page = openWithABurger("Well Done");
        // On a tablet the menu stands beside the ticket: the lemonade is tapped in its grid.
        UserTaps.tap(page, "Lemonade");

        UserTaps.tap(page, "Send order to kitchen");
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Take Out");
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Open drawer");
        // Once the drawer is confirmed, the pickup page opens instead of the ticket being sent,
        // since Take Out needs a pickup time.
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continue");
        // The pickup page lists the days and quarter hours that the location's hours allow, the first chosen.
        String pickup = mApp.shown(mModule);
        // (?s) lets . cross newlines, and \n? allows an optional blank line after each label. The
        // minutes must be 00, 15, 30 or 45, and the single . before AM or PM matches whatever
        // space character the formatter puts there.
        assertTrue(pickup, pickup.matches("(?s).*Pickup date\\n\\n?Please select\\n[A-Z][a-z]+ \\d+, \\d{4}\\n.*"
                + "Pickup time\\n\\n?Please select\\n\\d+:(00|15|30|45).[AP]M\\n.*"));
        // No customer is on the ticket: the pickup contact is typed in by hand.
        View form = (View) mApp.activity.findViewById(R.id.first_name).getParent();
        // fields and values are parallel arrays: the id at index i receives the value at index i.
        int[] fields = {R.id.first_name, R.id.last_name, R.id.cell_phone, R.id.email};
        String[] values = {"Sam", "Reed", "6035550199", "sam.reed@example.com"};
        for (int i = 0; i < fields.length; i++) {
            EditText field = ((TextInputFormItem) form.findViewById(fields[i])).getEditText();
            // The click focuses the field, and the Done action ends the edit as a keyboard would,
            // so the form takes each value in turn.
            UserTaps.click(field);
            field.setText(values[i]);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        UserTaps.tap(page, "Done");
        // With the pickup details set, the second send holds the ticket.
        UserTaps.tap(page, "Send order to kitchen");

        DBOrder held = new Select().from(DBOrder.class).executeSingle();
        // The held ticket is the location's guest's, by which the orders module lists it.
        assertTrue(held.isOnHold() && held.shippingDate != null && Integer.valueOf(230).equals(held.customerId));
        // The pickup time lies on a quarter hour: its epoch millis divide by 900,000 with no
        // remainder, as a time ending in :45:00.000 does.
        assertEquals(0, held.shippingDate.getTime() % TimeUnit.MINUTES.toMillis(15));
        // The orders module lists the held ticket; Pay resumes it in the restaurant register (the
        // module list of a register config, which the walk-in build lacks) and opens the payment.
        Module orders = new ReplaceModule(Module.Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, R.string.ic_receipt);
        // sEnabledModulesCache is private and static, so it is written by reflection with a null
        // target; listing both modules lets the orders module's Pay find the restaurant register.
        Field modules = Module.class.getDeclaredField("sEnabledModulesCache");
        modules.setAccessible(true);
        modules.set(null, new ArrayList<>(Arrays.asList(mModule, orders)));
        mApp.open(orders);
        // On the tablet the list selects its first ticket, whose details stand beside it: the held ticket's
        // order type, and Pay there (a tap on the selected ticket would deselect it).
        StringBuilder list = new StringBuilder();
        // tickets_list_container and ticket_details_container are the two panes that stand side by
        // side in the tablet layout.
        SignedInApp.collect(mApp.activity.findViewById(R.id.tickets_list_container), list);
        // The tax of 1.23 checked below leaves a 14.50 subtotal, and 8.5% of 14.50 is 1.2325,
        // rounded to 1.23, for 15.73 in all.
        assertTrue(list.toString(), list.toString().contains("$15.73"));
        View details = mApp.activity.findViewById(R.id.ticket_details_container);
        StringBuilder ticket = new StringBuilder();
        SignedInApp.collect(details, ticket);
        assertTrue(ticket.toString(), ticket.toString().contains("Take Out"));
        UserTaps.tap(details, "Pay");
        View payment = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(payment, texts);
        assertTrue(texts.toString(), texts.toString().contains("Sale $15.73"));
        // The register fragment now holds the resumed order, whose pickup time is still the one
        // stored when it was held.
        assertEquals(held.shippingDate.getTime(), ((RestaurantFragment) mModule.getModulePageFragment()).getOrder().shippingDate.getTime());
        // Cash on the location's methods, then the order completes and the sync sends it.
        UserTaps.tap(payment, "Payment method cash");
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Payment complete");
        // Each payment dialog is read as the latest shown, so these taps follow the order in which
        // the screens appear.
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Order complete");

        // The paid pickup goes to the kitchen when its preparation starts, a quarter hour before it.
        List<DBRegisterTask> toKitchen = DBRegisterTask.findForOrder(held.mobileId, DBRegisterTask.Type.SendToKitchen);
        // findForOrder returns this order's SendToKitchen tasks; only the first is checked.
        assertEquals(held.processingStartDate.getTime(), toKitchen.get(0).scheduledDate.getTime());

        JSONObject sale = null;
        // Polls the back office for up to 30 seconds, settling the app between tries so its sync
        // can run. If the order never arrives, sale stays null and the next line throws.
        for (long end = System.currentTimeMillis() + 30000; sale == null && System.currentTimeMillis() < end; SignedInApp.settle()) {
            JSONArray inserted = mApp.post("v1/orders/full", "{}").getJSONArray("inserted");
            // Only the last inserted order is compared, by mobileId, with the held ticket.
            JSONObject last = inserted.getJSONObject(inserted.length() - 1);
            sale = last.optLong("mobileId") == held.mobileId ? last : null;
        }
        assertEquals(112, sale.getInt("orderTypeId"));
        // The back office keeps the pickup time as text in this pattern, formatted here in the
        // default time zone, so both must agree to the second.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(held.shippingDate), sale.getString("shippingDate"));
        JSONObject tax = sale.getJSONArray("orderTaxes").getJSONObject(0);
        // Name, rate and amount are joined so one comparison checks all three; the doubles print
        // as 8.5 and 1.23.
        assertEquals("Meals Tax 8.5 1.23", tax.getString("name") + " " + tax.getDouble("rate") + " " + tax.getDouble("amount"));
        JSONObject cash = sale.getJSONArray("payments").getJSONObject(0);
        assertEquals(1, cash.getInt("paymentMethodId"));
        // 0.001 is the tolerance of the double comparison.
        assertEquals(15.73, cash.getDouble("paymentAmount"), 0.001);

        // The kitchen display: the register's server in this process on 127.0.0.1, started as a register's
        // (as in KitchenDisplayModuleTest), and the app's display client connected to it as a second device.
        KitchenDisplayServer register = KitchenDisplayServer.getInstance();
        // findSpecial with KitchenDisplayServer as the caller invokes SocketServer's own start on
        // this instance, as a super call would, passing over any override in KitchenDisplayServer.
        // privateLookupIn gives the private access that this needs.
        MethodHandles.privateLookupIn(KitchenDisplayServer.class, MethodHandles.lookup())
                .findSpecial(SocketServer.class, "start", MethodType.methodType(void.class), KitchenDisplayServer.class).invoke(register);
        // The client is pointed at the loopback address before it reopens, so it connects to the
        // server just started.
        DBKitchenDisplay.setServerIPAddresses(Collections.singleton("127.0.0.1"));
        StringBuilder display = new StringBuilder();
        // Every order info broadcast to the display is appended as text, so later checks search
        // all of them together.
        BroadcastManager.observeBroadcast(true, "KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                display.append(intent.getSerializableExtra("KITCHEN_DISPLAY_ORDER_INFO_KEY"));
            }
        });
        KitchenDisplayClient.getInstance().reopenGettingUpdatesCommunication();
        // Waits up to 20 seconds for the client to connect. A timeout is not asserted here; it
        // shows up later as a missing order on the display.
        for (long end = System.currentTimeMillis() + 20000; register.getConnectedDevices().isEmpty() && System.currentTimeMillis() < end; ) {
            SignedInApp.settle();
        }
        // Its preparation starts: the register's clock reaches the task's time within a quarter hour, here
        // brought to now; the register's task loop (started in a register app config only) runs its cycle.
        toKitchen.get(0).scheduledDate = DateUtil.toSqlDate(DateUtil.addSecondsToDate(DateUtil.now(), -1));
        // Only the task's own row is saved with the new time.
        toKitchen.get(0).saveWithoutRelations();
        // sIsStarted is a private static AtomicBoolean, set to true as though the task loop had
        // been started; executeNow then runs one cycle and stop ends it.
        Field started = RegisterTasksManager.class.getDeclaredField("sIsStarted");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(true);
        RegisterTasksManager.executeNow();
        RegisterTasksManager.stop();
        // 0 means no status has been read yet; optInt below also gives 0 when the field is
        // missing.
        int shippingStatus = 0;
        // Loops for up to 30 seconds until the back office reports Preparing and the display has
        // received the burger's code 3001.
        for (long end = System.currentTimeMillis() + 30000; (shippingStatus != Shipping.Status.Preparing.getId() || !display.toString().contains("3001")) && System.currentTimeMillis() < end; SignedInApp.settle()) {
            JSONArray stored = mApp.post("v1/orders/full", "{}").getJSONArray("inserted");
            shippingStatus = stored.getJSONObject(stored.length() - 1).optInt("shippingStatusId");
        }
        // The kitchen knows the burger by its code and its modifier by the synced kitchen names (COOK: WELL);
        // the back office holds the order as Preparing.
        assertTrue(display.toString(), display.toString().matches("(?s).*\"itemName\":\"3001\",[^}]*COOK: <\\\\/b>WELL.*"));
        assertEquals(Shipping.Status.Preparing.getId(), shippingStatus);
    }

    @Test
    public void splitsTheTicketEquallyInTwoBills() throws Exception {
        View split = openSplitBillOfABurgerAndALemonade();
        UserTaps.tap(split, "Split equally");
        View parts = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog's 2 picks two bills and Enter confirms them.
        UserTaps.tap(parts, "2");
        UserTaps.tap(parts, "Enter");

        // The two bills stand side by side, each with the ticket's items: $15.73 is paid as $7.86 and $7.87.
        StringBuilder bills = new StringBuilder();
        SignedInApp.collect(split, bills);
        // $15.73 in two is $7.865 per bill: the first bill gets $7.86 and the second the leftover
        // cent, $7.87, so the bills still add up to the ticket.
        assertTrue(bills.toString(), bills.toString().matches(
                "(?s).* - 1\nLemonade\n.*Harbour Burger\n.*Receipt split total\n\\$7.86\n.* - 2\nLemonade\n.*Harbour Burger\n.*Receipt split total\n\\$7.87\n.*"));
        UserTaps.tap(split, "Save");
        DBOrder order = new Select().from(DBOrder.class).executeSingle();
        // Saving keeps the ticket on hold, now marked as split.
        assertTrue(order.isSplit && order.isOnHold());
        assertEquals(2, order.getCheckSplitCount());
    }

    @Test
    public void savesAManualSplitWithoutItsEmptyBills() throws Exception {
        View split = openSplitBillOfABurgerAndALemonade();
        // Two bills, the second empty, and two more empty bills; the lemonade is moved to the last one.
        UserTaps.tap(split, "Split manually");
        UserTaps.tap(split, "Add bill");
        UserTaps.tap(split, "Add bill");
        // bills_layout holds one child view per bill, in order.
        ViewGroup bills = split.findViewById(R.id.bills_layout);
        // Tapping the lemonade in the first bill selects it; Drop items in the fourth bill moves
        // it there.
        UserTaps.tap(bills.getChildAt(0), "Lemonade");
        UserTaps.tap(bills.getChildAt(3), "Drop items");
        UserTaps.tap(split, "Save");

        // The empty bills are dropped: the ticket is saved as bills 1 and 2 (listed from its first item, the lemonade).
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(split, texts);
        // Bills 2 and 3 are empty, so the fourth bill, which holds the lemonade, is saved as bill
        // 2.
        assertTrue(texts.toString(), texts.toString().matches("(?s).* - 2\nLemonade\n.* - 1\nHarbour Burger\n.*"));
    }

    /** The ticket's customer section holds Split bill; the first ticket of the day opens the cash drawer. */
    private View openSplitBillOfABurgerAndALemonade() throws Exception {
        View page = openWithABurger("Medium");
        UserTaps.tap(page, "Lemonade");
        // The split bill view is clicked by its id rather than found by text.
        UserTaps.click(page.findViewById(R.id.split_bill_view));
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Open drawer");
        UserTaps.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Continue");
        // Returns the split dialog's view, the latest one shown once the drawer is confirmed.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @After
    public void stopKitchenDisplay() {
        // The client is closed before the server stops. Both are singletons, so this runs after
        // every test, including tests that never started them.
        KitchenDisplayClient.getInstance().closeGettingUpdatesCommunication();
        KitchenDisplayServer.getInstance().stop();
    }

    /** Syncs what the restaurant app config syncs for the register and opens it; its menu list selects the first menu. */
    /** Opens the register with the restaurant's data and puts a Harbour Burger cooked as given on the ticket. */
    private View openWithABurger(String cooking) throws Exception {
        View page = openWithTheRestaurantData();
        // Tapping the burger in the menu grid opens its modifiers.
        UserTaps.tap(page, "Harbour Burger");
        // On a tablet the burger's modifiers open in a popup over the register; Done saves the item.
        View modifiers = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // cooking is the text of the Cooking option to tap, such as Medium or Well Done.
        UserTaps.tap(modifiers, cooking);
        UserTaps.tap(modifiers, "Done");
        return page;
    }

    private View openWithTheRestaurantData() throws Exception {
        // The customer, product and menu scenarios are merged into one, with the order types added
        // as a task, so a single sync loads them all.
        ICSyncScenario data = ICSyncScenario.customerSyncScenario();
        data.appendScenario(ICSyncScenario.productSyncScenario());
        data.appendScenario(ICSyncScenario.menuSyncScenario());
        data.addTask(new StandardGetTask("common/orderTypes", ICSyncScenario.getStandardParams(), DBOrderType.class));
        mApp.sync(data);
        mApp.open(mModule);
        // Runs the main looper tasks due within the next second; settle then lets the rest finish
        // before the page is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SignedInApp.settle();
        // The fragment's root view is where later taps search for texts.
        return mModule.getModulePageFragment().getView();
    }
}
