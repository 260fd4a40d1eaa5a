package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerFragment;

import net.posprinter.service.PosprinterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The register module at location 101, with the sync that the register config runs: a sale from the grid to
 * the back office, scanned codes, the beans with their grind, the discount grid and the cashier's discount
 * with the owner's pincode, and the cash drawer's day. Receipts go to a network
 * printer whose setting points at 127.0.0.1, where a plain socket listens on its port (9100).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RegisterModuleTest extends ModuleTest {
    // ESC/POS raster image command, which the printer receives for a rendered receipt
    private static final String RASTER_IMAGE = "\u001dv0";

    private Module mRegister;
    private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
    private ServerSocket mPrinter;
    // The binding holds the service; DeviceManager keeps only a weak reference to its binder.
    private PosprinterService mPrinterService;

    @Rule
    public final TestName mTest = new TestName();

    @Before
    public void setUp() throws Exception {
        // The cashier's tests sign in as Caleb (role 2), the others as the owner.
        mApp = mTest.getMethodName().startsWith("cashier") ? new SignedInApp("cashier@velmeren.test", "cashier123", 101) : new SignedInApp(101);
        // The build's walk-in config runs no register sync: the scenarios that the register config's full sync adds.
        ICSyncScenario register = scenario("companySyncScenario");
        register.appendScenario(ICSyncScenario.customerSyncScenario());
        register.appendScenario(ICSyncScenario.conversationSyncScenario());
        register.appendScenario(ICSyncScenario.notesSyncScenario());
        register.appendScenario(ICSyncScenario.productSyncScenario());
        register.appendScenario(ICSyncScenario.menuSyncScenario());
        register.appendScenario(ICSyncScenario.orderSyncScenario(null));
        register.appendScenario(ICSyncScenario.bookingSyncScenario());
        register.appendScenario(ICSyncScenario.auditLogSyncScenario());
        register.appendScenario(ICSyncScenario.messageTemplatesSyncScenario());
        register.appendScenario(scenario("waiversSyncScenario"));
        register.appendScenario(ICSyncScenario.missingCustomersSyncScenario(null, null));
        mApp.sync(register);
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mRegister = new ReplaceModule(Module.Type.REGISTER, RegisterFragment.class, R.string.app_name_register, R.string.ic_shopping_cart);
    }

    @After
    public void closePrinter() throws Exception {
        if (mPrinter != null) {
            mPrinter.close();
        }
    }

    @Test
    public void showsTheChargeInTheSyncedCurrency() throws Exception {
        String texts = mApp.open(mRegister);
        assertTrue(texts, texts.contains("Register charge\n$0.00"));
    }

    @Test
    public void sellsTwoMugsToACustomerForCheckAndCashToTheBackOffice() throws Exception {
        networkPrinter();
        openRegister();
        addFromGrid("Stoneware Mug");
        // The cart's line opens its attributes beside the cart.
        clickRow(view(R.id.orderItemsListView), "Stoneware Mug");
        View attributes = view(R.id.attributes_container);
        UserTaps.click(attributes.findViewById(R.id.product_quantity).findViewById(R.id.plusButton));
        UserTaps.tap(attributes, "Save");
        String cart = shown();
        assertTrue(cart, cart.contains("x   2\n$24.00") && cart.contains("Register charge\n$25.50"));
        // The cart's totals open under Totals.
        UserTaps.click(view(R.id.expandOrderTotalsButton));
        String totals = shown();
        assertTrue(totals, totals.contains("Receipt subtotal\n$24.00") && totals.contains("Receipt tax\n$1.50"));

        UserTaps.click(view(R.id.customerButton));
        View customers = view(R.id.customers_container);
        type(customers.findViewById(R.id.searchEditText), "Nora");
        clickRow(customers.findViewById(R.id.listView), "Nora Hale");
        assertEquals("Nora Hale", ((Button) view(R.id.customerButton)).getText().toString());

        // The drawer opens with its starting cash before the first payment.
        UserTaps.click(view(R.id.chargeButton));
        openDrawerWith100();
        assertDue("$25.50");

        // A zero amount first, then $10.00 by check and $20.00 cash with change.
        UserTaps.click(dialogView(R.id.eraseButton));
        clickRow(dialogView(R.id.paymentMethodsGridView), "Payment method cash");
        assertEquals("Payment amount cannot be negative", ShadowToast.getTextOfLatestToast());
        keys("1000");
        clickRow(dialogView(R.id.paymentMethodsGridView), "Payment method check money order");
        type(dialogView(R.id.check_number), "1234");
        UserTaps.click(dialogView(R.id.actionButton));
        assertDue("$15.50");
        UserTaps.click(dialogView(R.id.eraseButton));
        keys("2000");
        clickRow(dialogView(R.id.paymentMethodsGridView), "Payment method cash");
        assertTrue(dialogTexts(), dialogTexts().contains("Change: $4.50 Change out of $20.00") && dialogTexts().contains("Transaction completed"));
        UserTaps.click(dialogView(R.id.paymentCompleteButton));

        UserTaps.click(dialogView(R.id.customer_receipt_button));
        assertPrinted(RASTER_IMAGE);
        UserTaps.click(dialogView(R.id.orderCompleteButton));

        // The sync that the completed payment starts sends the order.
        JSONObject sale = backOffice("v1/orders/full", "\"total\":25.5");
        assertEquals(sale.toString(), 81, sale.getInt("customerId"));
        assertEquals(25.5, sale.getDouble("total"), 0.001);
        assertEquals(2, sale.getJSONArray("payments").length());

        // The orders module lists the sale, and its details open.
        Module ordersModule = new ReplaceModule(Module.Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, R.string.ic_receipt);
        String orderList = mApp.open(ordersModule);
        String orderNumber = "#" + sale.getInt("id");
        // On a tablet the list (number, then customer) stands beside the details.
        assertTrue(orderList, orderList.matches("(?s).*" + orderNumber + "\n+Nora H\\..*"));
        // The tablet selects the first order and shows its details beside the list (a second tap would deselect
        // it): the order is tapped only where its details do not show.
        String details = ordersDetails(ordersModule);
        if (!details.contains("Stoneware Mug")) {
            clickRow(view(R.id.tickets_list_container).findViewById(R.id.listView), orderNumber);
            details = ordersDetails(ordersModule);
        }
        assertTrue(details, details.contains("Stoneware Mug") && details.contains("Receipt amount paid via Payment method check money order\n$10.00"));
    }

    @Test
    public void guestWhoDeclinesTheLoyaltyProgramStaysOutWhenTextedTheReceiptToo() throws Exception {
        // The location sends receipts by text message too.
        mApp.post("v1/locations", "{\"updated\":[{\"id\":101,\"enableSmsReceipts\":true}]}");
        mApp.sync(scenario("companySyncScenario"));
        openRegister();
        payAMugInCash();

        // The guest takes the receipt by email and declines the loyalty program that it then offers.
        type(dialogView(R.id.emailEditText), "guest@example.com");
        UserTaps.click(dialogView(R.id.emailButton));
        CheckBox join = (CheckBox) dialogView(R.id.join_loyalty_program_check_box);
        assertTrue(join.isChecked());
        UserTaps.click(join);
        // The receipt goes by text message too: the guest stays out of the program.
        type(dialogView(R.id.phoneEditText), "6035550188");
        UserTaps.click(dialogView(R.id.phoneButton));
        assertFalse("the declined program is ticked again", join.isChecked());
    }

    @Test
    public void scannedCodesAddTheirProductAskForTheModifierOrAreNotFound() throws Exception {
        openRegister();
        for (String code : new String[] {"MUG-001", "2001"}) {
            scan(code);
        }
        assertTrue(shown(), shown().contains("Order") && shown().contains("(2 items)"));
        // The beans' page opens for their required Grind.
        scan("COF-001");
        assertTrue(shown(), shown().contains("House Blend Beans\nSave") && shown().contains("Grind"));
        // Back on the inventory beside the cart, the next code goes to its search bar.
        UserTaps.tap(view(R.id.register_detail_container), "Cancel");
        scan("ZZ-404");
        assertTrue(dialogTexts(), dialogTexts().contains("Item with code 'ZZ-404' not found"));
    }

    @Test
    public void scannerRegisteredOnItsSettingsPageSendsItsCodesToTheRegister() throws Exception {
        InputDevice scanner = new InputDevice.Builder().setId(7).setName("Barcode scanner").setDescriptor("usb-0c2e-scanner")
                .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build();
        View root = mApp.activity.getWindow().getDecorView();
        mApp.open(Module.getModuleByType(Module.Type.SETTINGS));
        UserTaps.tap(root, "Settings peripheral devices");
        UserTaps.tap(root, "Register barcode scanner");
        UserTaps.tap(root, "Show register scanner dialog");
        scanWith(scanner, dialogView(R.id.scannerEditText), RegisterScannerFragment.TEST_BARCODE);
        String page = mApp.shown(Module.getModuleByType(Module.Type.SETTINGS));
        assertTrue(page, page.contains("Device name\nBarcode scanner") && page.contains("Device descriptor\nusb-0c2e-scanner"));

        mApp.open(mRegister);
        // The scanner is registered: the register asks for none. The search field takes the focus shortly after the inventory shows.
        pass(1000);
        scanWith(scanner, shownView(R.id.scannerSearchBar), "MUG-001");
        assertTrue(shown(), shown().contains("Stoneware Mug") && shown().contains("(1 item)"));
    }

    /** The scanner types the code and Enter, as a keyboard device, into the window that shows the view. */
    private static void scanWith(InputDevice scanner, View view, String code) throws Exception {
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents((code + "\n").toCharArray())) {
            KeyEvent scanned = new KeyEvent(key.getDownTime(), key.getEventTime(), key.getAction(), key.getKeyCode(),
                    key.getRepeatCount(), key.getMetaState(), scanner.getId(), key.getScanCode());
            ((ShadowInputEvent) Shadow.extract(scanned)).setDevice(scanner);
            view.getRootView().dispatchKeyEvent(scanned);
        }
        SignedInApp.settle();
    }

    @Test
    public void discountButtonListsTheSyncedDiscount() throws Exception {
        openRegister();
        addFromGrid("Stoneware Mug");
        UserTaps.click(view(R.id.orderDiscountButton));
        String discounts = dialogTexts();
        assertTrue(discounts, discounts.contains("Select discount") && discounts.contains("Ten Percent Off"));
    }

    @Test
    public void cashierAppliesTheDiscountWithTheOwnersPincode() throws Exception {
        openRegister();
        addFromGrid("Stoneware Mug");
        UserTaps.click(view(R.id.orderDiscountButton));
        assertTrue(dialogTexts(), dialogTexts().contains("Ten Percent Off\nDis Dec 31, 2030\n10.0%"));
        clickRow(dialogView(R.id.discountsGridView), "Ten Percent Off");
        UserTaps.tap(dialogView(R.id.discountsGridView).getRootView(), "Save");
        // The cashier's role has no discount rule: a manager's pincode is asked for.
        View pad = mApp.activity.getFragmentManager().findFragmentByTag("PincodeDialog").getView();
        for (char digit : "1111".toCharArray()) {
            UserTaps.tap(pad, String.valueOf(digit));
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SignedInApp.settle();
        assertTrue(shown(), shown().contains("Receipt discount: $1.20") && shown().contains("Register charge\n$11.48"));
    }

    @Test
    public void productsKeepTheirCategoryWhenTheirTabShowsAgain() throws Exception {
        openRegister();
        clickRow(shownView(R.id.twoWayView), "Mugs");
        // The customers, then the products' tab again: the products shown are still the mugs.
        UserTaps.click(view(R.id.customerButton));
        tapTab(mApp.activity.getString(R.string.ic_collections));
        String products = shown();
        assertTrue(products, products.contains("Stoneware Mug") && !products.contains("House Blend Beans"));
    }

    @Test
    public void customerSearchKeepsTheFocusThatTheCashierGaveIt() throws Exception {
        openRegister();
        UserTaps.click(view(R.id.customerButton));
        // The cashier goes to the customers' search and types a name there on the keyboard.
        EditText search = (EditText) view(R.id.customers_container).findViewById(R.id.searchEditText);
        assertTrue("customers' search shows", SignedInApp.onScreen(search));
        search.requestFocus();
        pass(1000);
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("Nora".toCharArray())) {
            mApp.activity.getWindow().getDecorView().dispatchKeyEvent(key);
        }
        SignedInApp.settle();
        assertEquals("Nora", search.getText().toString());
    }

    @Test
    public void beansWithGroundAddAtTheirPricePlusTheModifier() throws Exception {
        openRegister();
        addFromGrid("House Blend Beans");
        View attributes = view(R.id.attributes_container);
        UserTaps.tap(attributes, "Ground");
        UserTaps.tap(attributes, "Save");
        assertTrue(shown(), shown().contains("Grind: Ground @ $0.50") && shown().contains("House Blend Beans\nx   1\n$15.00"));
    }

    @Test
    public void savingWithoutTheGrindShakesTheGrindHeaderBelowACollapsedGroup() throws Exception {
        // The back office gives the beans a Roast before their Grind, which nothing requires.
        mApp.post("catalog/productattributes", "{\"updated\":[{\"id\":42,\"companyId\":101,\"productId\":21,\"name\":\"Roast\","
                + "\"allowMultiSelect\":false,\"isRequired\":false,\"displayOrder\":0,\"attributeType\":0}]}");
        mApp.post("catalog/productattributemaps", "{\"updated\":[{\"id\":53,\"productAttributeId\":42,\"companyId\":101,\"productId\":21,"
                + "\"attributeType\":0,\"name\":\"Light\",\"price\":0.0,\"displayOrder\":1},{\"id\":54,\"productAttributeId\":42,"
                + "\"companyId\":101,\"productId\":21,\"attributeType\":0,\"name\":\"Dark\",\"price\":0.0,\"displayOrder\":2}]}");
        mApp.sync(ICSyncScenario.productSyncScenario());
        openRegister();
        addFromGrid("House Blend Beans");
        View attributes = view(R.id.attributes_container);
        // The Roast's header collapses the Roast (and the Grind), the Grind's opens the Grind again; Save with no grind.
        UserTaps.tap(attributes, "Roast");
        UserTaps.tap(attributes, "Grind");
        // The shake lasts 0.4 s: the header is looked at as the tap on Save lands.
        View save = SignedInApp.labelled(attributes, "Save");
        save.performClick();
        View grindHeader = (View) SignedInApp.labelled(attributes, "Grind").getParent();
        assertTrue("the Grind's header shakes", grindHeader.getAnimation() != null);
    }

    @Test
    public void drawerOpensWithStartingCashAndClosesWithItsZReport() throws Exception {
        networkPrinter();
        openRegister();
        moreOption("Drawer open");
        openDrawerWith100();

        moreOption("Drawer close");
        assertEquals("$100.00", ((TextView) dialogView(R.id.startingCashItem).findViewById(R.id.valueTextView)).getText().toString());
        UserTaps.click(dialogView(R.id.drawerCountTotal).findViewById(R.id.valueTextView));
        keys("10000");
        UserTaps.click(dialogView(R.id.enterButton));
        UserTaps.click(dialogView(R.id.printZReportAndCloseButton));
        assertPrinted(RASTER_IMAGE);

        JSONObject drawer = backOffice("pos/cashregister/get", "closeDateTime");
        assertEquals(100, drawer.getDouble("startUpCash"), 0.001);
        assertEquals(100, drawer.getDouble("drawerCount"), 0.001);
        assertTrue(drawer.toString(), drawer.has("closeDateTime"));
    }

    @Test
    public void printsTheOwnersShiftReportOfTodaysSale() throws Exception {
        networkPrinter();
        openRegister();
        // No customer is picked: the sale is the location's guest's.
        payAMugInCash();
        UserTaps.click(dialogView(R.id.orderCompleteButton));
        assertEquals(80, backOffice("v1/orders/full", "\"total\":12.75").getInt("customerId"));

        moreOption("Shift report");
        View pad = mApp.activity.getFragmentManager().findFragmentByTag("PincodeDialog").getView();
        for (char digit : "1111".toCharArray()) {
            UserTaps.tap(pad, String.valueOf(digit));
        }
        pass(2000);
        OptionFormItem quickDates = dialogShowing("Orders filter by date").findViewById(R.id.quick_dates_item);
        quickDates.open();
        for (int i = 0; i < quickDates.getSpinner().getCount(); i++) {
            StringBuilder option = new StringBuilder();
            SignedInApp.collect(quickDates.getSpinner().getAdapter().getView(i, null, quickDates.getSpinner()), option);
            if (option.toString().equals("Quick date today\n")) {
                quickDates.getSpinner().setSelection(i);
            }
        }
        SignedInApp.settle();
        UserTaps.tap(dialogShowing("Orders filter by date"), "Done");
        pass(2000);
        // The back office's figures for the owner's sale of today
        String report = dialogTexts();
        assertTrue(report, report.contains("Employee name\nOlivia Marsh\nTransaction number\n1\nProducts sales\n$12.00"));
        UserTaps.tap(dialogShowing("Shift report"), "Print");
        assertPrinted(RASTER_IMAGE);
    }

    @Test
    public void chargesAgainAfterLeavingTheRegisterWhileItsCampaignWasValidated() throws Exception {
        openRegister();
        addFromGrid("Stoneware Mug");
        // A scanned campaign code (C:7) opens the register with its campaign, as ScannerSearchView asks.
        mApp.activity.activateModule(mRegister, java.util.Collections.<String, Object>singletonMap("marketingCampaignId", 7));
        SignedInApp.settle();
        // Charge sends the campaign to the back office; the cashier opens the settings before it answers.
        View charge = shownView(R.id.chargeButton);
        charge.performClick();
        mApp.open(Module.getModuleByType(Module.Type.SETTINGS));
        mApp.open(mRegister);
        // Back on the register, Charge validates the campaign again (the back office answers it with no result list).
        UserTaps.click(shownView(R.id.chargeButton));
        assertTrue(dialogTexts(), ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogTexts().contains("Error"));
    }

    @Test
    public void leavingTheRegisterBeforeItsScannerPromptKeepsTheAppRunning() throws Exception {
        mApp.open(mRegister);
        // The cashier opens the settings before the register asks to register a barcode scanner.
        Module settings = Module.getModuleByType(Module.Type.SETTINGS);
        mApp.open(settings);
        pass(1100);
        assertTrue(mApp.shown(settings), mApp.shown(settings).contains("Settings peripheral devices") && !dialogTexts().contains("Register barcode scanner"));
        // Back on the register, it asks again.
        mApp.open(mRegister);
        pass(1100);
        UserTaps.tap(dialogShowing("Register barcode scanner"), "Cancel");
    }

    @Test
    public void chargesAgainAfterThePickupTimeWasNoLongerOffered() throws Exception {
        // The location takes pickups all day, every day.
        mApp.post("location/hours", hours("00:00:00", "23:59:59"));
        openRegister();
        addFromGrid("Stoneware Mug");
        // The guest picks the mug up at the first pickup time offered.
        UserTaps.click(shownView(R.id.shippingOptionItem));
        View form = view(R.id.register_detail_container);
        choose(form.findViewById(R.id.order_type_item), "Shipping option store pickup");
        int[] fields = {R.id.first_name, R.id.last_name, R.id.cell_phone, R.id.email};
        String[] values = {"Sam", "Reed", "6035550199", "sam.reed@example.com"};
        for (int i = 0; i < fields.length; i++) {
            type(((TextInputFormItem) form.findViewById(fields[i])).getEditText(), values[i]);
        }
        // A tap on the pickup date loads the days and times that the back office offers; the first are chosen.
        OptionFormItem date = (OptionFormItem) form.findViewById(R.id.shipping_date_item);
        date.getSpinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        date.getSpinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        for (int i = 0; i < 10 && date.getSpinner().getCount() < 2; i++) {
            pass(300);
        }
        choose(date, null);
        choose(form.findViewById(R.id.shipping_time_item), null);
        UserTaps.tap(form, "Done");
        assertTrue(shown(), shown().contains("Shipping option\nShipping option store pickup"));

        // The location stops taking pickups (each day closes before it opens): Charge finds the time no longer
        // offered and opens the pickup form again.
        mApp.post("location/hours", hours("12:00:00", "11:59:59"));
        UserTaps.click(shownView(R.id.chargeButton));
        pass(1000);
        UserTaps.tap(view(R.id.register_detail_container), "Cancel");
        // Charge again opens the pickup form for a new time, and Charge stays there.
        UserTaps.click(shownView(R.id.chargeButton));
        pass(1000);
        assertTrue(shown(), shown().contains("Pickup date") && view(R.id.chargeButton).isShown());
    }

    @Test
    public void asksForTheRequiredCustomerAfterTheEmptyTicketWasNotHeld() throws Exception {
        // The location requires a customer on each sale.
        mApp.post("v1/locations", "{\"updated\":[{\"id\":101,\"isCustomerRequired\":true}]}");
        mApp.sync(scenario("companySyncScenario"));
        openRegister();
        // Hold on the empty ticket holds nothing.
        UserTaps.click(shownView(R.id.putOrderOnHoldButton));
        UserTaps.tap(dialogShowing("Empty order warning"), "Dismiss");

        addFromGrid("Stoneware Mug");
        UserTaps.click(shownView(R.id.chargeButton));
        String texts = dialogTexts();
        assertTrue(texts, texts.contains(mApp.activity.getString(R.string.customer_required_warning)) && !texts.contains("Open drawer"));
    }

    /** The location's hours (91), which open and close at the times given on each day of the week. */
    private static String hours(String open, String close) {
        StringBuilder days = new StringBuilder("{\"id\":91");
        for (String day : new String[] {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}) {
            days.append(",\"").append(day).append("Open\":\"2026-01-04 ").append(open).append("\",\"")
                    .append(day).append("Close\":\"2026-01-04 ").append(close).append('"');
        }
        return "{\"updated\":[" + days + "}]}";
    }

    /** Opens the option item's list and chooses the option that it names so (null: the first option after "Option select"). */
    private static void choose(View item, String option) throws Exception {
        OptionFormItem options = (OptionFormItem) item;
        options.open();
        for (int i = 0; i < options.getSpinner().getCount(); i++) {
            if (option == null ? i == 1 : String.valueOf(options.getSpinner().getAdapter().getItem(i)).equals(option)) {
                options.getSpinner().setSelection(i);
            }
        }
        SignedInApp.settle();
    }

    private static ICSyncScenario scenario(String name) throws Exception {
        Method method = ICSyncScenario.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return (ICSyncScenario) method.invoke(null);
    }

    /**
     * The register config binds the printer service (DeviceManager.isServicesConnectionRequired): the service
     * started and its binder handed to DeviceManager's connection, as the binding does. The network printer is
     * added and enabled as the printers' settings page does it, at 127.0.0.1.
     */
    private void networkPrinter() throws Exception {
        mPrinter = new ServerSocket();
        mPrinter.setReuseAddress(true);
        mPrinter.bind(new InetSocketAddress("127.0.0.1", 9100));
        Thread listener = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = mPrinter.accept(); InputStream in = socket.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            synchronized (mPrinted) {
                                mPrinted.write(buffer, 0, read);
                            }
                        }
                    }
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        listener.setDaemon(true);
        listener.start();

        Field connection = DeviceManager.class.getDeclaredField("sPrinterServiceConnection");
        connection.setAccessible(true);
        mPrinterService = Robolectric.setupService(PosprinterService.class);
        ((ServiceConnection) connection.get(null)).onServiceConnected(new ComponentName(mApp.activity, PosprinterService.class), mPrinterService.onBind(null));
        com.velmeren.Devices.Printer printer = new com.velmeren.Devices.FranposPrinter(mApp.activity, "127.0.0.1");
        printer.setEnabled(true);
        printer.saveDeviceProperties();
        DeviceManager.addFranposPrinter("127.0.0.1");
    }

    /** The last entity at the back office's path once one shows the text given (or after 30 seconds). */
    private JSONObject backOffice(String path, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        JSONArray entities;
        while (!(entities = mApp.post(path, "{}").getJSONArray("inserted")).toString().contains(text) && System.currentTimeMillis() < deadline) {
            pass(500);
        }
        return entities.getJSONObject(entities.length() - 1);
    }

    private void assertPrinted(String command) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!printed().contains(command) && System.currentTimeMillis() < deadline) {
            pass(200);
        }
        assertTrue("printer received " + printed().length() + " bytes", printed().contains(command));
    }

    private String printed() {
        synchronized (mPrinted) {
            return new String(mPrinted.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The orders page's texts once the selected order's details show (or after five seconds). */
    private String ordersDetails(Module ordersModule) throws Exception {
        String texts = mApp.shown(ordersModule);
        for (int i = 0; i < 10 && !texts.contains("Stoneware Mug"); i++) {
            pass(500);
            texts = mApp.shown(ordersModule);
        }
        return texts;
    }

    /** Opens the register; a second later it asks to register a barcode scanner (Android 11 and later), which the cashier cancels. */
    private void openRegister() throws Exception {
        mApp.open(mRegister);
        pass(1100);
        UserTaps.tap(dialogShowing("Register barcode scanner"), "Cancel");
    }

    /** On a tablet the inventory's categories and items stand beside the cart: the product's tile is tapped there. */
    private void addFromGrid(String product) throws Exception {
        clickRow(shownView(R.id.inventoryItemsGrid), product);
    }

    /** A scanner types the code into the inventory's search bar and ends it with Enter. */
    private void scan(String code) throws Exception {
        EditText bar = (EditText) shownView(R.id.scannerSearchBar).findViewById(R.id.searchEditText);
        type(bar, code);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        SignedInApp.settle();
    }

    /** Taps the register's tab that shows the label. */
    private void tapTab(String label) throws Exception {
        TabLayout tabs = (TabLayout) view(R.id.sectionTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab.getCustomView() != null && SignedInApp.labelled(tab.getCustomView(), label) != null) {
                UserTaps.click(tab.view);
                return;
            }
        }
        throw new AssertionError("no tab shows " + label);
    }

    private void moreOption(String option) throws Exception {
        UserTaps.click(view(R.id.additionalOrderSubpagesButton));
        clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), option);
    }

    /** The register's view with the id, which must show with a size. */
    private View shownView(int id) {
        View view = view(id);
        if (view == null || !view.isShown() || !SignedInApp.onScreen(view)) {
            throw new AssertionError("Not shown: " + mApp.activity.getResources().getResourceEntryName(id)
                    + (view == null ? "" : " (" + view.getWidth() + "x" + view.getHeight() + ")"));
        }
        return view;
    }

    /** Types the text into a field that shows with a size, as a user would. */
    private static void type(View field, String text) throws Exception {
        if (field == null || !field.isShown() || !SignedInApp.onScreen(field)) {
            throw new AssertionError("Not shown: " + (field == null ? "null" : field.getResources().getResourceEntryName(field.getId())
                    + " (" + field.getWidth() + "x" + field.getHeight() + ")"));
        }
        field.requestFocus();
        ((EditText) field).setText(text);
        SignedInApp.settle();
    }

    /** Number pad keys by their ids: each key enters its digit whatever its label says. */
    /** The drawer open form: $100 starting cash typed on its pad, then Open drawer. */
    /** Sells a Stoneware Mug for cash, opening the drawer with $100.00 first. */
    private void payAMugInCash() throws Exception {
        addFromGrid("Stoneware Mug");
        UserTaps.click(view(R.id.chargeButton));
        openDrawerWith100();
        clickRow(dialogView(R.id.paymentMethodsGridView), "Payment method cash");
        UserTaps.click(dialogView(R.id.paymentCompleteButton));
    }

    private void openDrawerWith100() throws Exception {
        UserTaps.click(dialogView(R.id.drawerTotal).findViewById(R.id.valueTextView));
        keys("100");
        UserTaps.click(dialogView(R.id.enterButton));
        UserTaps.click(dialogView(R.id.openDrawerButton));
    }

    private void keys(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            UserTaps.click(dialogView(mApp.activity.getResources().getIdentifier("button" + digit, "id", mApp.activity.getPackageName())));
        }
    }

    /** Taps the list's row that shows the text, where the list shows with a height. */
    private static void clickRow(View list, String text) throws Exception {
        if (!(list instanceof AdapterView) || !SignedInApp.onScreen(list)) {
            throw new AssertionError("Not shown: " + (list == null ? "null" : list.getResources().getResourceEntryName(list.getId())
                    + " (" + list.getWidth() + "x" + list.getHeight() + ")"));
        }
        UserTaps.tap(list, text);
    }

    /** Lets time pass on the main looper, for the pages that post their work with a delay. */
    private static void pass(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private View view(int id) {
        return mApp.activity.findViewById(id);
    }

    private String shown() {
        return mApp.shown(mRegister);
    }

    /** The view with the id in the dialog shown last that has it. */
    private static View dialogView(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().getDecorView().findViewById(id) : null;
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no dialog shows view " + id);
    }

    /** The window of the last shown dialog that shows the text. */
    private static View dialogShowing(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            StringBuilder texts = new StringBuilder();
            if (dialogs.get(i).isShowing()) {
                SignedInApp.collect(dialogs.get(i).getWindow().getDecorView(), texts);
            }
            if (texts.indexOf(text) >= 0) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** The payments dialog shows the balance due and no status of a completed payment. */
    private static void assertDue(String balance) {
        String texts = dialogTexts();
        assertTrue("balance " + balance + " due:\n" + texts, texts.contains("Balance\n" + balance));
        assertFalse("\"Transaction completed\" shows while " + balance + " is due:\n" + texts, texts.contains("Transaction completed"));
    }

    private static String dialogTexts() {
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                SignedInApp.collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts.toString();
    }
}
