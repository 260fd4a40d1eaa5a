/*
 * Records one cash-machine exchange as a syncable row. createAndInsert takes an optional payment,
 * the amount and per-denomination counts accepted, and the amount and breakdown dispensed. It
 * stamps the row with the session's current company, the current kiosk device and the current
 * time, turns the denomination maps into JSON text, marks the row inserted and saves it. It reads
 * shared state from UserSession and DBKioskDevice.getCurrent(), so a null current kiosk device
 * throws at the .id access.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.HashMap;

import org.json.JSONObject;

@Table(name = "DBCashMachineTransaction", id = "_id")
public class DBCashMachineTransaction extends SyncableEntity {
    @Column
    public Long paymentMobileId;
    @Column
    public Integer paymentId;
    @Column
    public Integer companyId;
    @Column
    public Integer kioskDeviceId;
    @Column
    public Double amountAccepted;
    @Column
    public Double amountDispensed;
    @Column
    public String acceptedDetails;
    @Column
    public String dispensedDetails;
    @Column
    public Date transactionDate;

    public static void createAndInsert(
            DBPayment payment,
            Double acceptedAmount,
            HashMap<String, Integer> accepted,
            Double dispensed,
            BillsMachine.DispenseResult dispenseResult) {
        DBCashMachineTransaction object = new DBCashMachineTransaction();
        // A null payment leaves both payment ids null, so a transaction can still be stored
        // without a payment link.
        if (payment != null) {
            object.paymentId = payment.id;
            object.paymentMobileId = payment.mobileId;
        }
        object.companyId = UserSession.getInstance().getCurrentCompanyId();
        object.kioskDeviceId = DBKioskDevice.getCurrent().id;
        object.amountAccepted = acceptedAmount;
        object.amountDispensed = dispensed;
        // The accepted map of denomination keys to counts is stored as one JSON object string with
        // the same keys.
        object.acceptedDetails = new JSONObject(accepted).toString();
        // Without a dispense result, dispensedDetails stays null. Any exception while building the
        // bills/coins JSON is swallowed and also leaves it null, and the row is still saved.
        if (dispenseResult != null) {
            try {
                JSONObject dispensed2 = new JSONObject();
                dispensed2.put("bills", new JSONObject(dispenseResult.bills));
                dispensed2.put("coins", new JSONObject(dispenseResult.coins));
                object.dispensedDetails = dispensed2.toString();
            } catch (Exception ignored) {
            }
        }
        object.transactionDate = DateUtil.sqlNow();
        // The insert mark is set before the save so that the stored row carries it.
        object.markAsInserted();
        object.saveWithoutRelations();
    }
}
