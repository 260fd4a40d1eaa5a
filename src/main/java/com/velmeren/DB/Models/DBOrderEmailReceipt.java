/*
 * Email receipt request attached to an order, holding the recipient and sender addresses and a
 * loyalty opt-in flag. The constructor stamps the current session's company id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.UserSession;

@Table(id = "_id", name = "DBOrderEmailReceipt")
public class DBOrderEmailReceipt extends OrderChildObject {

    @Column
    public String toEmail;
    @Column
    public String fromEmail;
    @Column
    public boolean joinLoyaltyProgram;
    @Column
    public Integer companyId;

    public DBOrderEmailReceipt() {
        companyId = UserSession.getInstance().getCurrentCompanyId();
    }
}
