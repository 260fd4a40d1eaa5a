/*
 * Records a cash-in or cash-out movement in a cash register drawer as a synced row. A new entry
 * fills in the active register, the session's current user and the current time when it is
 * constructed. Callers then set the amount and notes.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;

@Table(id = "_id", name = "DBDrawerEntry")
public class DBDrawerEntry extends SyncableEntity {

    /**
     * Each option's label is looked up once, in the enum constructor, so toString returns whatever
     * text LocalizationManager gave when the enum class first loaded.
     */
    public enum EntryOption {
        CashIn(R.string.cash_in),
        CashOut(R.string.cash_out);

        private String mDescription;

        EntryOption(int description) {
            mDescription = LocalizationManager.getString (description);
        }

        @Override
        public String toString() {
            return mDescription;
        }
    }

    @Column
    public Integer cashRegisterId;

    @Column
    public Long cashRegisterMobileId;

    @Column
    public double amount;

    @Column
    public Integer employeeId;

    @Column
    public Date entryDate;

    @Column
    public String notes;

    /**
     * With no active cash register, both register ids stay null. The entry is still created, with
     * the employee and date set.
     */
    public DBDrawerEntry() {
        DBCashRegister currentCashRegister = DBCashRegister.getActiveCashRegister();
        cashRegisterId = currentCashRegister != null ? currentCashRegister.id : null;
        cashRegisterMobileId = currentCashRegister != null ? currentCashRegister.mobileId : null;
        employeeId = UserSession.getInstance().getCurrentUserId();
        entryDate = DateUtil.sqlNow();
    }

    @Override
    public String toString() {
        // Adds the entry date in the send format, or "null", and the amount as currency to the
        // base entity text.
        return String.format("%s:date:%s:amount:%s",
                super.toString(),
                entryDate != null ? sSendDateFormatter.format(entryDate) : "null",
                Money.formatCurrency(amount));
    }
}
