/*
 * Delivery data attached to an order through OrderChildObject, adding only a routePosition column.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;

@Table(id="_id", name="DBOrderDeliveryInfo")
public class DBOrderDeliveryInfo extends OrderChildObject {

    @Column
    public Integer routePosition;

}
