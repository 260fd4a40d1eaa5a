/*
 * Attachment rows for conversation messages, linked by messageId. The JSON upsert matches existing
 * rows by url rather than by any id, so re-applying the same url updates that row, while media
 * without a url always adds a new row. The steps mirror the message upsert: find or create, map
 * the JSON fields, then save.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

@Table(name = "DBConversationMessageMedia", id = "_id")
public class DBConversationMessageMedia extends SyncableEntity {

    public static final String URL_FIELD_NAME = "url";

    @Column
    public String messageId;
    @Column
    public String url;
    @Column
    public String name;
    @Column
    public boolean isImage;
    @Column
    public boolean isBigImage;

    /**
     * Returns every media row for the message in no set order, without filtering on isDeleted.
     */
    public static List<DBConversationMessageMedia> getMediaByMessageId(String messageId) {
        return new Select().from(DBConversationMessageMedia.class).where("messageId = ?", messageId).execute();
    }

    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> clazz, JSONObject jsonData)
            throws InstantiationException, IllegalAccessException, ParseException {
        // Only DBConversationMessageMedia.class is accepted; any other class throws before any
        // lookup.
        if (clazz != DBConversationMessageMedia.class) {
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
        // The url acts as the identity key; two media entries with the same url end up updating
        // one row.
        String url = jsonData.optString(URL_FIELD_NAME);
        if (!TextUtils.isEmpty(url)) {
            object = findByField(clazz, URL_FIELD_NAME, url);
        }

        if (object == null) {
            object = clazz.newInstance();
        }

        return object;
    }
}
