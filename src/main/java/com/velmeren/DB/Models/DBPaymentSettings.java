/*
 * Holds the settings of one payment method for one company. Most of them are boolean switches,
 * alongside a provider id and a free-form settings string.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPaymentSettings", id = "_id")
public class DBPaymentSettings extends SyncableEntity {
    @Column
    public int paymentMethodId;
    @Column
    public int companyId;
    @Column
    public boolean giveChange;
    @Column
    public boolean openDrawer;
    @Column
    public boolean checkPrint;
    @Column
    public boolean promptTip;
    @Column
    public boolean tipAdjust;
    @Column
    public boolean isActive;
    @Column
    public Integer providerId;
    @Column
    public String settings;

    /**
     * Tips are prompted only when both flags hold. A setting with promptTip true but isActive
     * false returns false.
     */
    public boolean isTipPromptNeeded() {
        return isActive && promptTip;
    }
}
