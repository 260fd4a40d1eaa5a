/*
 * Tax line stored on an order, holding the tax name, the rate, whether the rate is a percentage,
 * the computed amount, and the source tax id and type. The company id is stamped from the session
 * at construction.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.UserSession;

@Table(id="_id", name="DBOrderTax")
public class DBOrderTax extends OrderChildObject {

    @Column
    public String name;

    @Column
    public double rate;

    @Column
    public boolean isTaxPercentage;

    @Column
    public double amount;

    @Column
    public Integer taxId;

    @Column
    public Integer taxType;

    @Column
    public Integer companyId;

    /**
     * A null taxType reads as DBTax.Type.Tax, and any other value is mapped by fromValue.
     */
    public DBTax.Type getType() {
        return (this.taxType == null) ?  DBTax.Type.Tax : DBTax.Type.fromValue(taxType);
    }

    public DBOrderTax() {
        companyId = UserSession.getInstance().getCurrentCompanyId();
    }

    @Override
    public String toString() {
        // Builds super:name:type:value:rate:rate:amount:amount, adding a percent marker right
        // after the rate when isTaxPercentage is set.
        return String.format("%s:%s:type:%s:rate:%s%s:amount:%s",
                super.toString(), name,
                getType().getValue(), rate,
                isTaxPercentage ? "%%" : "", amount);
    }
}
