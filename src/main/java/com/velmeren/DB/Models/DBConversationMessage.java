/*
 * Chat message rows keyed by a string messageId, with queries for one customer's messages and for
 * their latest modification time. replaceFromJSON upserts a message from JSON: it finds an
 * existing row by messageId or creates a new one, maps the JSON onto it through the inherited
 * mapPropertyValuesFromJSON, and saves. Applying the same message twice therefore updates one row,
 * while JSON without a messageId always adds a new row.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;
import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

@Table(name = "DBConversationMessage", id = "_id")
public class DBConversationMessage extends SyncableEntity {

    public static final String MESSAGE_ID_FIELD_NAME = "messageId";

    @Column
    public String messageId;
    @Column
    public boolean isReceived;
    @Column
    public boolean isMediaReady;
    @Column
    public Integer customerId;
    @Column
    public Date createdTime;
    @Column
    public Date modifiedTime;
    @Column
    public String text;
    @Column
    public String date;
    @Column
    public String statusText;

    public static List<DBConversationMessage> getMessagesByCustomerId(Integer customerId) {
        From from = new Select().from(DBConversationMessage.class).where("customerId = ?", customerId);
        // Returns the messages oldest first by createdTime.
        from.orderBy("createdTime");
        return from.execute();
    }

    /**
     * Returns null when the customer has no messages. SQLite sorts NULL lowest, so a row without
     * modifiedTime is picked only if no row has one.
     */
    public static java.util.Date getLastModifiedTime(Integer customerId) {
        DBConversationMessage message = new Select()
                .from(DBConversationMessage.class)
                .where("customerId = ?", customerId)
                .orderBy("modifiedTime DESC")
                .executeSingle();

        return message == null ? null : message.modifiedTime;
    }

    /**
     * Only DBConversationMessage.class is accepted; any other class throws a RuntimeException
     * before the JSON is read.
     */
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> clazz, JSONObject jsonData)
            throws InstantiationException, IllegalAccessException, ParseException {
        if (clazz != DBConversationMessage.class) {
            throw new RuntimeException("Entity class doesn't match, expected DBConversationMessage. Must call generic version of this method defined in SyncableEntity.java!");
        }

        T object = findOrCreateObjectFromJson(clazz, jsonData);
        object.mapPropertyValuesFromJSON(jsonData);
        object.saveWithoutRelations();
        return object;
    }

    private static <T extends SyncableEntity> T findOrCreateObjectFromJson(Class<T> clazz, JSONObject jsonData)
            throws IllegalAccessException, InstantiationException {
        T object = null;
        // A missing or empty messageId skips the lookup, so a new row is created.
        String messageId = jsonData.optString(MESSAGE_ID_FIELD_NAME);
        if (!TextUtils.isEmpty(messageId)) {
            object = findByField(clazz, MESSAGE_ID_FIELD_NAME, messageId);
        }

        if (object == null) {
            // Needs a public no-argument constructor; the reflection exceptions are passed on to
            // the caller.
            object = clazz.newInstance();
        }

        return object;
    }
}
