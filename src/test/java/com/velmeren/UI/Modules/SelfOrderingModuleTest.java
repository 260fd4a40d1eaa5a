package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingModuleFragment;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The self ordering kiosk of a restaurant location: its welcome page from the synced self checkout
 * settings, and an order taken, paid by card on the pin pad and placed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SelfOrderingModuleTest extends ModuleTest {
    private Module mModule;

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(102);
        // What the self checkout app config syncs for the kiosk; the catalog's scenarios read the signed-in company.
        ICSyncScenario kiosk = ICSyncScenario.customerSyncScenario();
        kiosk.appendScenario(ICSyncScenario.productSyncScenario());
        kiosk.appendScenario(ICSyncScenario.menuSyncScenario());
        kiosk.addTask(new StandardGetTask("location/selfcheckouts", ICSyncScenario.getStandardParams(), DBSelfCheckout.class));
        kiosk.addTask(new StandardGetTask("location/hours", ICSyncScenario.getStandardParams(), DBCompanyHour.class));
        kiosk.addTask(new StandardGetTask("common/orderTypes", ICSyncScenario.getStandardParams(), DBOrderType.class));
        mApp.sync(kiosk);
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mModule = new FullscreenDialogModule(Module.Type.SELF_ORDERING, SelfOrderingModuleFragment.class, R.string.app_name_self_ordering, R.string.ic_desktop_mac) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new SelfOrderingModuleFragment.DialogFragment();
            }
        };
    }

    @Test
    public void showsTheSyncedWelcomePage() throws Exception {
        String texts = mApp.open(mModule);
        assertTrue(texts, texts.contains("Tap to start your order"));
    }

    @Test
    public void takesAnOrderPaidByCardAndPlacesIt() throws Exception {
        // The register's self ordering entry turns the mode on before it opens the module.
        Settings.putBool("SELF_ORDERING_ACTIVE", true);
        try (KioskPinPad pinPad = new KioskPinPad(mApp.activity)) {
            mApp.open(mModule);
            View page = mModule.getModulePageFragment().getView();
            UserTaps.tap(page, "Tap to start your order");
            addAMediumBurger(page);
            // The Meals Tax of a dine-in order: $11.00 + $0.94.
            assertTrue(mApp.shown(mModule), mApp.shown(mModule).contains("1 item\nPay $11.94"));

            // The cart bar opens the cart, which shows the dine-in total and its Check out.
            UserTaps.click(page.findViewById(R.id.order_items_count_container));
            assertTrue(mApp.shown(mModule), mApp.shown(mModule).contains("$11.94\nCheck out"));
            UserTaps.click(page.findViewById(R.id.check_out_button));
            UserTaps.tap(page, "Payment method credit card");
            DBOrder order = pinPad.finalizedOrder();
            // The terminal approved the card for the total; the order is placed and its receipt page shows.
            assertTrue(String.valueOf(order), order.isFinalized());
            assertEquals(11.94, order.getPayments().get(0).paymentAmount, 0.001);
            assertTrue(mApp.shown(mModule), mApp.shown(mModule).contains("Print control\nClose"));

            // Close starts the next customer's order; the placed order's receipt timeout (30 seconds)
            // passes while that customer orders, and the new order stays.
            UserTaps.tap(page, "Close");
            addAMediumBurger(page);
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            SignedInApp.settle();
            assertTrue(mApp.shown(mModule), mApp.shown(mModule).contains("1 item\nPay $11.94"));
        }
    }

    @Test
    public void closingAnItemAfterRaisingItsQuantityTwiceKeepsItsQuantity() throws Exception {
        Settings.putBool("SELF_ORDERING_ACTIVE", true);
        mApp.open(mModule);
        View page = mModule.getModulePageFragment().getView();
        UserTaps.tap(page, "Tap to start your order");
        addAMediumBurger(page);

        // The burger opens again from the cart; its quantity goes up twice, and the popup closes without Apply.
        UserTaps.click(page.findViewById(R.id.order_items_count_container));
        UserTaps.click(((RecyclerView) page.findViewById(R.id.order_items_recycler_view)).getChildAt(0));
        View product = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View plus = product.findViewById(R.id.product_quantity).findViewById(R.id.plusButton);
        UserTaps.click(plus);
        UserTaps.click(plus);
        UserTaps.tap(product, mApp.activity.getString(R.string.ic_close));

        // Opened again, the burger shows its one and its total.
        UserTaps.click(((RecyclerView) page.findViewById(R.id.order_items_recycler_view)).getChildAt(0));
        StringBuilder texts = new StringBuilder();
        SignedInApp.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains("Product quantity\nMinus\n1\n") && texts.toString().contains("Self ordering order total $11.00"));
    }

    /** A dine-in order's medium Harbour Burger, added to the cart from the menu. */
    private static void addAMediumBurger(View page) throws Exception {
        UserTaps.tap(page, "Dine In");
        UserTaps.tap(page, "Harbour Burger");
        View product = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        UserTaps.tap(product, "Medium");
        UserTaps.tap(product, "Check in add to cart");
    }
}
