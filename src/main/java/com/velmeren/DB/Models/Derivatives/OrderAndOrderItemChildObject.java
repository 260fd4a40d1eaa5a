/*
 * Adds a link to an order item, by server id and local mobile id, for order child rows, on top of
 * the order link inherited from OrderChildObject.
 */
package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Column;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.DB.SyncableEntity;

public abstract class OrderAndOrderItemChildObject extends OrderChildObject {

    @Column
    public Long orderItemMobileId;

    @Column
    public Integer orderItemId;

    private DBOrderItem mOrderItem;

    /**
     * Caches the item and copies both of its ids into the stored columns; the item must not be
     * null.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;

        setOrderItemId(mOrderItem.id);
        setOrderItemMobileId(mOrderItem.mobileId);
    }

    /**
     * Loads the item lazily by server id or mobile id and caches it. A null result is retried on
     * the next call, and setting the id columns directly does not clear an item already cached.
     */
    public DBOrderItem getOrderItem() {
        if(mOrderItem == null) {
            mOrderItem = SyncableEntity.findByIdOrMobileId(DBOrderItem.class, getOrderItemId(), getOrderItemMobileId());
        }
        return mOrderItem;
    }

    public Integer getOrderItemId() {
        return orderItemId;
    }

    public Long getOrderItemMobileId() {
        return orderItemMobileId;
    }

    public void setOrderItemId(Integer id) {
        this.orderItemId = id;
    }

    public void setOrderItemMobileId(Long mobileId) {
        this.orderItemMobileId = mobileId;
    }
}
