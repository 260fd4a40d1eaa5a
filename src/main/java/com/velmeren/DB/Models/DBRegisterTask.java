/*
 * Persists deferred register jobs as rows. Each factory method fills a type id and a params string
 * (an order mobile id, JSON, or nothing) and saves the row with status Ready and its creation
 * time. Type and Status map enum constants to the integers stored in the columns. findForOrder
 * lets callers look up existing jobs of one type for an order.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.Date;
import java.util.List;

/**
 * Work that the register does later, in the background: send an order to the kitchen, notify
 * about online orders, download an order, add change to a customer's store credit.
 */
@Table(name = "DBRegisterTask", id = "_id")
public class DBRegisterTask extends SyncableEntity {

    public enum Type {
        SendToKitchen(1),
        OnlineOrderNotification(2),
        DownloadOrder(3),
        AddToStoreCredit(4);

        private final int mId;

        Type(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Returns null for null or an unknown id, so a row with an unrecognized type resolves to
         * no Type.
         */
        public static Type withId(Integer id) {
            for (Type type : values()) {
                if (id != null && type.mId == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Ids 0 to 2 are what the status column stores. There is no lookup here from an id back to a
     * Status.
     */
    public enum Status {
        Ready(0),
        Executing(1),
        Failed(2);

        private final int mId;

        Status(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    @Column(index = true)
    public Integer type;

    /**
     * New rows start as Ready (0), so a task is queued as soon as it is saved.
     */
    @Column
    public Integer status = Status.Ready.getId();

    /**
     * The format depends on type: the order mobile id as text for SendToKitchen, a JSON object for
     * DownloadOrder and AddToStoreCredit, and null for OnlineOrderNotification.
     */
    @Column
    public String params;

    @Column
    public int attemptNumber;

    /**
     * Set when the object is constructed, not when it is saved.
     */
    @Column
    public Date createdDate = DateUtil.sqlNow();

    @Column
    public Date scheduledDate;

    @Column(index = true)
    public Long orderMobileId;

    public void setStatus(Status status) {
        this.status = status.getId();
    }

    private static DBRegisterTask create(Type type, String params) {
        DBRegisterTask task = new DBRegisterTask();
        task.type = type.getId();
        task.params = params;
        return task;
    }

    /**
     * Sends the order to the kitchen at scheduledDate, or at the next cycle when it is null.
     */
    public static void createSendToKitchenTask(Long orderMobileId, Date scheduledDate) {
        // The id goes both into params and into the indexed orderMobileId column, which
        // findForOrder queries. String.valueOf turns a null id into the text "null" in params.
        DBRegisterTask task = create(Type.SendToKitchen, String.valueOf(orderMobileId));
        task.orderMobileId = orderMobileId;
        task.scheduledDate = scheduledDate;
        task.saveWithoutRelations();
    }

    public static void createOnlineOrderNotificationTask() {
        create(Type.OnlineOrderNotification, null).saveWithoutRelations();
    }

    /**
     * Downloads the order with the server id; completionEventName is broadcast with the ids once
     * it is stored.
     */
    public static void createDownloadOrderTask(Integer orderId, String orderType, String completionEventName) {
        JSONObject params = new JSONObject();
        try {
            params.put("orderId", orderId);
            params.put("orderType", orderType);
            params.put("completionEventName", completionEventName);
        } catch (JSONException e) {
            // A JSON failure becomes an unchecked IllegalArgumentException, so callers need no
            // checked-exception handling and no row is saved.
            throw new IllegalArgumentException(e);
        }
        create(Type.DownloadOrder, params.toString()).saveWithoutRelations();
    }

    /**
     * Queues an amount for the customer's store credit; the customer is named by its server id,
     * or by its mobile id until it has one.
     */
    public static void createAddToStoreCreditTask(DBCustomer customer, double amount) {
        JSONObject params = new JSONObject();
        try {
            // Example: a customer with server id 42 sends 42. A customer not yet synced sends its
            // mobile id instead, under the same "id" key.
            params.put("id", customer.id != null ? (long) customer.id : customer.mobileId);
            params.put("amount", amount);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        create(Type.AddToStoreCredit, params.toString()).saveWithoutRelations();
    }

    public static List<DBRegisterTask> findForOrder(Long orderMobileId, Type type) {
        // Returns rows of every status, deleted or not. A null orderMobileId is bound as a
        // parameter, and under SQL equality it matches no row.
        return new Select().from(DBRegisterTask.class)
                .where("orderMobileId = ?", orderMobileId)
                .and("type = ?", type.getId())
                .execute();
    }
}
