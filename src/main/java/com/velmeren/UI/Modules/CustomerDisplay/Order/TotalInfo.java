/*
 * Holds one order total line for the customer display as a title and a value that is already
 * formatted as text, both copied from an order total when it is built.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBOrder;

import java.io.Serializable;

public class TotalInfo implements Serializable {
    public TotalInfo(DBOrder.OrderTotal total){
        mTitle = total.getTitle();
        mValue = total.getFormattedValue();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Replaces only the displayed text; the title keeps the value taken from the order total.
     */
    public void setValue(String value) {
        mValue = value;
    }

    public String mTitle;
    public String mValue;
}
