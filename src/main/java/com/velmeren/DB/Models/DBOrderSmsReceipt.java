/*
 * SMS receipt request attached to an order, with a phone number, a loyalty opt-in flag and the
 * company id taken from the session at construction. checkPhone reduces user input to a ten-digit
 * number or null.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;

@Table(id = "_id", name = "DBOrderSmsReceipt")
public class DBOrderSmsReceipt extends OrderChildObject {

    @Column
    public String phoneNumber;
    @Column
    public boolean joinLoyaltyProgram;
    @Column
    public Integer companyId;

    public DBOrderSmsReceipt() {
        companyId = UserSession.getInstance().getCurrentCompanyId();
    }

    /**
     * Converts the input with getNumericString and rejects anything validatePhone refuses. Ten
     * digits pass through unchanged, and eleven digits starting with 1 lose that digit, so
     * "15551234567" becomes "5551234567". Any other length returns null.
     */
    public static String checkPhone(String phone) {
        phone = LocalizationManager.getNumericString(phone);
        if(!LocalizationManager.validatePhone(phone)) {
            return null;
        }

        if (phone.length() == 10) {
            return phone;
        } else if (phone.length() == 11 && phone.startsWith("1")) {
            // Drop the leading country code 1 to get a 10-digit number
            return phone.substring(1);
        }
        return null;
    }

}
