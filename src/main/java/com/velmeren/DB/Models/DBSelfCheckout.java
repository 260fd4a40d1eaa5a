/*
 * Holds the kiosk configuration as one synced record, read with currentSelfCheckout, which returns
 * a single non-deleted row or null when none exists. The service-menu password lives only in
 * device settings under a fixed key, so it is never part of the synced row.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Settings of the self-checkout kiosk: texts, images, time-outs and the payment methods it takes.
 */
@Table(name = "DBSelfCheckout", id = "_id")
public class DBSelfCheckout extends SyncableEntity {
    private static final String SERVICE_MENU_PASSWORD_KEY = "SELF_CHECKOUT_SERVICE_MENU_PASSWORD";

    @Column
    public String applicationTitle;

    @Column
    public String buttonTitle;

    @Column
    public String thankYouPageTitle;

    @Column
    public String thankYouPageContent;

    @Column
    public String imageUrl1;

    @Column
    public String imageUrl2;

    @Column
    public String imageUrl3;

    @Column
    public String marketAccountPrefixes;

    /**
     * Nullable, so callers must handle a timeout that was never synced. receiptScreenTimeout is
     * the same.
     */
    @Column
    public Integer checkoutScreenTimeout;

    @Column
    public Integer receiptScreenTimeout;

    @Column
    public boolean enableCreditCard;

    @Column
    public boolean enableGiftCard;

    /**
     * Boxed, unlike the two card flags, so it can be null when no value was synced; callers must
     * check before unboxing.
     */
    @Column
    public Boolean enableItemGrouping;

    public static DBSelfCheckout currentSelfCheckout() {
        return new Select().from(DBSelfCheckout.class)
                .where("isDeleted = 0")
                .executeSingle();
    }

    /**
     * The password of the kiosk's service menu, set on the device; null when none is set.
     */
    public static String getServiceMenuPassword() {
        return Settings.getString(SERVICE_MENU_PASSWORD_KEY);
    }

    public static void setServiceMenuPassword(String password) {
        // Stored only on this device. Each register keeps its own password.
        Settings.putString(SERVICE_MENU_PASSWORD_KEY, password);
    }
}
