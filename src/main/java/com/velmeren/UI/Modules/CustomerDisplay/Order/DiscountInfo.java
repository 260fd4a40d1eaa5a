/*
 * Keeps a discount order line's name and total as a serializable pair for the customer display;
 * the amount is the line total, taken unchanged.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBOrderItem;

import java.io.Serializable;

public class DiscountInfo implements Serializable {

    private String mName;
    private double mAmount;

    public DiscountInfo(DBOrderItem discountItem){
        this.mName = discountItem.name;
        this.mAmount = discountItem.total;
    }

    public String getName() {
        return mName;
    }

    public double getAmount() {
        return mAmount;
    }
}
