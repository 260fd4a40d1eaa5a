/*
 * Holds one add-on line of a booking, with its product and price. Each link to a booking, order or
 * order item is kept as a server id together with a mobile id. setOrder and setOrderItem fill both
 * ids of a pair from one object, or clear both when given null.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.IgnoreServerValue;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;

@Table(name = "DBBookingAddon", id = "_id")
public class DBBookingAddon extends SyncableEntity {
    @Column
    public Integer bookingId;

    @Column
    public Long bookingMobileId;

    @Column
    public Integer orderId;

    @Column
    @IgnoreServerValue
    public Long orderMId;

    @Column
    public Integer orderItemId;

    @Column
    @IgnoreServerValue
    public Long orderItemMId;

    @Column
    public Integer productId;

    @Column
    public Double price;

    @Column
    public String modifiedBy;

    @Column
    public Date modifiedDate;

    /**
     * Defaults to the time the object is constructed.
     */
    @Column
    public Date createdDate = DateUtil.sqlNow();

    public void setOrder(DBOrder order) {
        orderId = order == null ? null : order.id;
        orderMId = order == null ? null : order.mobileId;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        orderItemMId = orderItem == null ? null : orderItem.mobileId;
        orderItemId = orderItem == null ? null : orderItem.id;
    }
}
