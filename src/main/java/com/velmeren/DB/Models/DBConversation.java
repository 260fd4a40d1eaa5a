/*
 * Conversation summary rows for customers, with one query that narrows the rows by customer and by
 * an optional raw SQL filter, and a lookup of the linked customer record.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBConversation", id = "_id")
public class DBConversation extends SyncableEntity {

    public static final String CONVERSATION_DID_SYNC = "CONVERSATION_DID_SYNC";

    @Column
    public Integer customerId;
    @Column
    public Long version;
    @Column
    public String lastActivityDt;
    @Column
    public String contactPhone;
    @Column
    public String contactName;
    @Column
    public Integer unreadMessages;
    @Column
    public Integer sharedCompanyId;
    @Column
    public String sharedCompanyName;

    public static List<DBConversation> getConversations(Integer customerId, String filter) {
        // With neither a customer id nor a filter, no condition is added and every conversation
        // row is returned.
        From from = new Select().from(DBConversation.class);
        if (customerId != null) {
            from.and("customerId = ?", customerId);
        }
        if (!TextUtils.isEmpty(filter)) {
            // The filter is added as raw SQL text with no bound arguments, so it must be a valid
            // condition over this table's columns.
            from.and(filter);
        }
        return from.execute();
    }

    public DBCustomer getCustomer() {
        return DBCustomer.findById(DBCustomer.class, this.customerId);
    }
}
