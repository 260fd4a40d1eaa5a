package com.velmeren.UI.Modules;

import static org.junit.Assert.assertTrue;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A shopper scans a synced product's barcode on the self checkout's start page: the sale starts with it in the cart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class SelfCheckoutModuleTest extends ModuleTest {
    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(101);
        // The self checkout app config syncs the catalog: its scenario reads the signed-in company.
        mApp.sync(ICSyncScenario.productSyncScenario());
    }

    @Test
    public void scanningASyncedSkuStartsTheSale() throws Exception {
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        Module module = new FullscreenDialogModule(Module.Type.SELF_CHECKOUT, SelfCheckoutFragment.class, R.string.app_name_self_checkout, R.string.ic_desktop_mac) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new SelfCheckoutFragment.DialogFragment();
            }
        };
        mApp.open(module);

        // The barcode scanner types the SKU and Enter into the page.
        View page = module.getModulePageFragment().getView();
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("MUG-001\n".toCharArray())) {
            page.dispatchKeyEvent(key);
        }
        SignedInApp.settle();
        String texts = mApp.shown(module);
        // The cart lists the product at its synced price and totals it with the synced tax.
        assertTrue(texts, texts.contains("Stoneware Mug\n$12.00"));
        assertTrue(texts, texts.contains("Receipt total\n$12.75"));
    }
}
