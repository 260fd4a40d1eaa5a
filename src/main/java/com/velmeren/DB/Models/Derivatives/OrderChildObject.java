/*
 * Base class for rows that belong to an order, linking them by both the server order id and the
 * local mobile id. This lets a child be attached before its order has a server id. It lazily
 * resolves and caches the DBOrder and builds queries for an order's children.
 */
package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;

public abstract class OrderChildObject extends SyncableEntity {

    @Column
    public Long orderMobileId;

    @Column
    public Integer orderId;

    private DBOrder mOrder;

    /**
     * Caches the order and copies both of its ids into the stored columns; the order must not be
     * null.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;

        setOrderId(mOrder.id);
        setOrderMobileId(mOrder.mobileId);
    }

    /**
     * Looks up the order by server id or mobile id on the first call. A null result is looked up
     * again next time, and the id setters do not reset an order already cached.
     */
    public DBOrder getOrder() {
        if(mOrder == null) {
            mOrder = DBOrder.findByIdOrMobileId(DBOrder.class, getOrderId(), getOrderMobileId());
        }
        return mOrder;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public Long getOrderMobileId() {
        return orderMobileId;
    }

    public void setOrderId(Integer id) {
        this.orderId = id;
    }

    public void setOrderMobileId(Long mobileId) {
        this.orderMobileId = mobileId;
    }

    /**
     * Always filters on the order's mobile id and adds the server id condition only when the order
     * has one, so the children of an unsynced order are still found. Example: an order with
     * mobileId 7 and a null id gives only orderMobileId = 7.
     */
    public static <T extends OrderChildObject> From getOrderChildrenQuery(Class<T> tableType, DBOrder order) {
        From query = new Select()
                .from(tableType)
                .where("orderMobileId = ?", order.mobileId);
        if (order.id != null) {
            query.and("orderId = ?", order.id);
        }
        return query;
    }
}
