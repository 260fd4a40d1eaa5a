/*
 * Signs in to location 102 with the delivery sync scenario added, so the driver's orders reach the
 * local database, and then drives the delivery module. The tests list order 501, move it through
 * its statuses by confirming each action's dialog, and check both the local row and the server's
 * copy. The last test denies the location permission and still expects the en route status to
 * reach the server.
 */
package com.velmeren.UI.Modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.ReplaceModule;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Delivery.DeliveryModuleFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/**
 * The delivery module lists the back office's orders that the signed-in driver delivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeliveryModuleTest extends ModuleTest {
    private Module mDelivery;

    @Before
    public void setUp() throws Exception {
        // The delivery app config's full sync appends this scenario; the build's walk-in config does not.
        Method delivery = ICSyncScenario.class.getDeclaredMethod("deliverySyncScenario");
        delivery.setAccessible(true);
        mApp = new SignedInApp(102, (ICSyncScenario) delivery.invoke(null));
        // The build's walk-in app config does not list this module: its entry as Module builds it.
        mDelivery = new ReplaceModule(Module.Type.DELIVERY, DeliveryModuleFragment.class, R.string.delivery, R.string.ic_receipt);
    }

    @Test
    public void listsTheDriversOrders() throws Exception {
        String texts = mApp.open(mDelivery);
        assertTrue(texts, texts.contains("#501"));
        assertTrue(texts, texts.contains("3 Bay Road"));
        assertTrue(texts, texts.contains("Nora H."));
    }

    @Test
    public void takesTheOrderFromPickUpToDelivered() throws Exception {
        mApp.open(mDelivery);
        // Location is off on this phone: en route goes out without an arrival estimate.
        Shadows.shadowOf((LocationManager) mApp.activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // The tablet shows the order's details beside the list, with the button of its next status.
        UserTaps.tap(mApp.activity.findViewById(R.id.container), "#501");
        View details = mApp.activity.findViewById(R.id.details_container);
        // Each action is confirmed through the positive button of the dialog that it opens. The
        // order of the three actions matters, because each button appears only after the previous
        // status is reached.
        for (String action : new String[]{"Pick up", "En route", "Deliver"}) {
            UserTaps.tap(details, action);
            UserTaps.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        }
        DBOrder order = new Select().from(DBOrder.class).where("id = ?", 501).executeSingle();
        // After the three confirmed steps the local order's shipping status id is 4. The server's
        // copy must hold the same id.
        assertEquals(Integer.valueOf(4), order.shippingStatusId);
        // Version 0 asks the server for its orders from the start. The first entry in "inserted"
        // is taken as order 501.
        JSONArray orders = mApp.post("v1/orders/full", "{\"version\":0}").getJSONArray("inserted");
        assertEquals(4, orders.getJSONObject(0).getInt("shippingStatusId"));
    }

    @Test
    public void sendsEnRouteWithoutAnEstimateWhenTheDriverDeniesTheLocation() throws Exception {
        mApp.open(mDelivery);
        UserTaps.tap(mApp.activity.findViewById(R.id.container), "#501");
        View details = mApp.activity.findViewById(R.id.details_container);
        for (String action : new String[]{"Pick up", "En route"}) {
            UserTaps.tap(details, action);
            UserTaps.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        }
        // En route asks Android for the location, which the driver denies.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(mApp.activity).getLastRequestedPermission();
        mApp.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // settle() lets the app send the en route update that follows the denial before the server
        // is queried.
        SignedInApp.settle();
        JSONArray orders = mApp.post("v1/orders/full", "{\"version\":0}").getJSONArray("inserted");
        assertEquals(Shipping.Status.EnRoute.getId(), orders.getJSONObject(0).getInt("shippingStatusId"));
    }
}
