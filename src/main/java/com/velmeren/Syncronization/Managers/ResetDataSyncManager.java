/*
 * Rebuilds selected groups of settings data by resetting their stored table versions and adding
 * GET tasks that download them again. Each reset*Scenario method resets its versions immediately
 * when called, then returns a scenario of download tasks. resetData hands a scenario to a fresh
 * manager, whose callback learns of success or failure after the base hooks run.
 * resetAllSettingsScenario joins all five group scenarios, so calling it resets every group's
 * versions up front.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.AccessPermissionMapsGetTask;
import com.velmeren.Syncronization.Specific.AdvertisementsGetTask;
import com.velmeren.Syncronization.Specific.DiscountsGetTask;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

public class ResetDataSyncManager extends ICSyncManager {
    private Callback<Void> mCallback;

    public void setCallback(Callback<Void> callback) {
        mCallback = callback;
    }

    @Override
    protected void onSyncFinished() {
        super.onSyncFinished();

        if (mCallback != null) {
            mCallback.onSuccess(null);
        }
    }

    @Override
    protected void onSyncFailed() {
        super.onSyncFailed();

        if (mCallback != null) {
            // Failure is reported with a null exception.
            mCallback.onError(null);
        }
    }

    /**
     * A new instance for each request keeps each caller's callback separate from other resets.
     */
    private static ResetDataSyncManager getSyncManager(Callback<Void> callback) {
        ResetDataSyncManager syncManager = new ResetDataSyncManager();
        syncManager.setCallback(callback);
        return syncManager;
    }

    /**
     * Callers build a scenario with one of the methods below and pass it here. The callback is
     * reached through onSyncFinished or onSyncFailed.
     */
    public static void resetData(ICSyncScenario scenario, Callback<Void> callback) {
        getSyncManager(callback).addSyncScenario(scenario);
    }

    /**
     * Version resets happen here at build time, not when the scenario runs. A scenario that is
     * built but never passed to resetData still leaves these four tables reset.
     */
    public static ICSyncScenario resetCompanySettingsScenario() {
        DBTableVersion.resetVersionForEntity(DBCompany.class);
        DBTableVersion.resetVersionForEntity(DBCompanyHour.class);
        DBTableVersion.resetVersionForEntity(DBFormFieldSettings.class);
        DBTableVersion.resetVersionForEntity(DBReceiptDesignerSettings.class);

        ICSyncScenario syncScenario = new ICSyncScenario();
        // The same params map object is passed to all four tasks.
        Map<String, Object> defaultParams = ICSyncScenario.getStandardParams();

        syncScenario.addTask(new StandardGetTask("locations", defaultParams, DBCompany.class));
        syncScenario.addTask(new StandardGetTask("location/hours", defaultParams, DBCompanyHour.class));
        syncScenario.addTask(new StandardGetTask("v1/locations/formcustomization/settings", defaultParams, DBFormFieldSettings.class));
        syncScenario.addTask(new StandardGetTask("v3/locations/receiptdesigner/settings", defaultParams, DBReceiptDesignerSettings.class));

        return syncScenario;
    }

    public static ICSyncScenario resetDiscountsScenario() {
        DBTableVersion.resetVersionForEntity(DBDiscount.class);
        DBTableVersion.resetVersionForEntity(DBDiscountTimeRange.class);
        DBTableVersion.resetVersionForEntity(DBDiscountAppliedToCategories.class);
        DBTableVersion.resetVersionForEntity(DBDiscountAppliedToProductService.class);
        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> defaultParams = ICSyncScenario.getStandardParams();
        // The discounts table is fetched with its own DiscountsGetTask, while the three related
        // tables after it use StandardGetTask.
        syncScenario.addTask(new DiscountsGetTask(defaultParams));

        syncScenario.addTask(new StandardGetTask("pos/discount/timeRanges", defaultParams, DBDiscountTimeRange.class));
        syncScenario.addTask(new StandardGetTask("pos/discount/categories", defaultParams, DBDiscountAppliedToCategories.class));
        syncScenario.addTask(new StandardGetTask("pos/discount/products", defaultParams, DBDiscountAppliedToProductService.class));

        return syncScenario;
    }

    /**
     * Only one table is reset here, and the permissions task is built without the standard params
     * map.
     */
    public static ICSyncScenario resetAccessPermissionScenario() {
        DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.addTask(new AccessPermissionMapsGetTask());
        return syncScenario;
    }

    public static ICSyncScenario resetCustomerDisplayAdsScenario() {
        DBTableVersion.resetVersionForEntity(DBAdvertisements.class);
        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> defaultParams = ICSyncScenario.getStandardParams();
        // Advertisements use a dedicated task type that still takes an endpoint, params and entity
        // class, as StandardGetTask does.
        syncScenario.addTask(new AdvertisementsGetTask("v1/location/advertisements", defaultParams, DBAdvertisements.class));
        return syncScenario;
    }

    public static ICSyncScenario resetFeatureBookingScenario() {
        // Resets all three booking-related table versions before adding their three GET tasks.
        DBTableVersion.resetVersionForEntity(DBBooking.class);
        DBTableVersion.resetVersionForEntity(DBBookingHeader.class);
        DBTableVersion.resetVersionForEntity(DBBookingAddon.class);
        ICSyncScenario syncScenario = new ICSyncScenario();
        Map<String, Object> defaultParams = ICSyncScenario.getStandardParams();
        syncScenario.addTask(new StandardGetTask("bookings", defaultParams, DBBooking.class));
        syncScenario.addTask(new StandardGetTask("booking/headers", defaultParams, DBBookingHeader.class));
        syncScenario.addTask(new StandardGetTask("bookings/addons", defaultParams, DBBookingAddon.class));
        return syncScenario;
    }

    /**
     * Appends, in order, company settings, discounts, access permissions, customer display ads and
     * bookings. Building each sub-scenario triggers its version resets, so every listed table is
     * already reset when this method returns.
     */
    public static ICSyncScenario resetAllSettingsScenario() {
        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.appendScenario(resetCompanySettingsScenario());
        syncScenario.appendScenario(resetDiscountsScenario());
        syncScenario.appendScenario(resetAccessPermissionScenario());
        syncScenario.appendScenario(resetCustomerDisplayAdsScenario());
        syncScenario.appendScenario(resetFeatureBookingScenario());
        return syncScenario;
    }
}
