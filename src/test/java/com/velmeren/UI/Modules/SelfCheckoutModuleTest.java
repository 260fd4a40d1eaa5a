package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A shopper scans a synced product's barcode on the self checkout's start page: the sale starts with it in the cart
 * (with the modifier that the product requires); a second scan adds to it; the shopper pays by card on the pin pad
 * and the order is placed and reaches the back office.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SelfCheckoutModuleTest extends ModuleTest {
    private Module mModule;

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
        // The self checkout app config syncs the catalog (its scenario reads the signed-in company) and the kiosk's settings.
        ICSyncScenario kiosk = ICSyncScenario.productSyncScenario();
        kiosk.addTask(new StandardGetTask("location/selfcheckouts", ICSyncScenario.getStandardParams(), DBSelfCheckout.class));
        mApp.sync(kiosk);
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mModule = new FullscreenDialogModule(Module.Type.SELF_CHECKOUT, SelfCheckoutFragment.class, R.string.app_name_self_checkout, R.string.ic_desktop_mac) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new SelfCheckoutFragment.DialogFragment();
            }
        };
    }

    @Test
    public void scanningASyncedSkuStartsTheSale() throws Exception {
        String texts = openAndScan("MUG-001");
        // The cart lists the product at its synced price and totals it with the synced tax.
        assertTrue(texts, texts.contains("Stoneware Mug\n$12.00"));
        assertTrue(texts, texts.contains("Receipt total\n$12.75"));
    }

    @Test
    public void theSaleShowsTheProductsWithoutTheCategories() throws Exception {
        String texts = openAndScan("MUG-001");
        // Without self ordering the kiosk hides the categories beside its products, though the location shows them
        // on its register.
        assertFalse(texts, texts.contains("Register inventory categories all items"));
    }

    @Test
    public void paysByCardOnThePinPadAndPlacesTheOrder() throws Exception {
        try (KioskPinPad pinPad = new KioskPinPad(mApp.activity)) {
            openAndScan("MUG-001");
            // A second item scanned during the sale: the beans, with their Grind.
            scan("COF-001");
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            View modifiers = dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
            UserTaps.tap(modifiers, "Ground");
            UserTaps.tap(modifiers, "Done");
            // The cart shows its payment methods beside the search, where a shopper can tap them.
            assertTrue(mModule.getModulePageFragment().getView().findViewById(R.id.paymentMethodsGridView).getHeight() > 0);
            UserTaps.tap(mModule.getModulePageFragment().getView(), "Payment method credit card");
            DBOrder order = pinPad.finalizedOrder();
            // The terminal approved the card for the total; the order is placed and the kiosk's thank-you page shows
            // with its receipt choices (no phone: the location sends no SMS receipts).
            assertTrue(String.valueOf(order), order.isFinalized());
            assertEquals(28.69, order.getPayments().get(0).paymentAmount, 0.001);
            assertTrue(mApp.shown(mModule), mApp.shown(mModule).contains("Thank you!\nTake your receipt and your goods.\n\nEmail\nPrint control\nClose"));
            // The self checkout app config's order sync sends the sale with both items to the back office.
            mApp.sync(ICSyncScenario.orderSyncScenario(null));
            JSONArray orders = mApp.post("v1/orders/full", "{}").getJSONArray("inserted");
            String sale = orders.getJSONObject(orders.length() - 1).toString();
            assertTrue(sale, sale.contains("\"name\":\"Stoneware Mug\"") && sale.contains("\"name\":\"House Blend Beans\"")
                    && sale.contains("Ground") && sale.contains("\"total\":28.69"));
        }
    }

    @Test
    public void theNextCardSaleTakesThePlaceOfTheLastOnesPinPadPage() throws Exception {
        try (KioskPinPad pinPad = new KioskPinPad(mApp.activity)) {
            openAndScan("MUG-001");
            View page = mModule.getModulePageFragment().getView();
            UserTaps.tap(page, "Payment method credit card");
            assertTrue(String.valueOf(pinPad.finalizedOrder()), pinPad.finalizedOrder().isFinalized());
            UserTaps.tap(page, "Close");
            ViewPager pager = page.findViewById(R.id.contentPager);
            int pages = pager.getAdapter().getCount();

            // The next shopper pays by card too: the kiosk's pages stay as many, and the sale is placed.
            scan("MUG-001");
            UserTaps.tap(page, "Payment method credit card");
            for (long end = System.currentTimeMillis() + 30000; !mApp.shown(mModule).contains("Thank you!") && System.currentTimeMillis() < end; ) {
                SignedInApp.settle();
            }
            assertTrue(mApp.shown(mModule), mApp.shown(mModule).contains("Thank you!"));
            assertEquals(pages, pager.getAdapter().getCount());
        }
    }

    /** Opens the kiosk, whose start page shows its Start, Help and Exit, and scans the SKU there. Returns the texts shown then. */
    private String openAndScan(String sku) throws Exception {
        String start = mApp.open(mModule);
        assertTrue(start, start.contains("Start\nHelp\nExit"));
        return scan(sku);
    }

    /** The barcode scanner types the SKU and Enter into the kiosk's page. Returns the texts shown then. */
    private String scan(String sku) throws Exception {
        View page = mModule.getModulePageFragment().getView();
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents((sku + "\n").toCharArray())) {
            page.dispatchKeyEvent(key);
        }
        SignedInApp.settle();
        return mApp.shown(mModule);
    }
}
