/*
 * Base for ActiveAndroid models that are kept in step with a server. Each row carries a server id,
 * a random mobileId made at construction, and inserted/updated/deleted flags for local changes.
 * Incoming JSON goes through replaceFromArray and replaceFromJSON. These find the local row by
 * server id and then by mobileId, copy the fields by reflection with type adaptation, and save
 * without change logging. By default they skip rows that still hold local changes. After an
 * upload, assignPrimaryKeys writes server ids back by mobileId and clears the flags. The static
 * finders and deleters match on the id or mobileId column.
 */
package com.velmeren.isskit.DB;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncableEntity extends Model {
    public static final String INTENT_EXTRA_COUNT_KEY = "ENTITY_COUNT";
    public static final String ID_MAPPING_KEY = "key";
    public static final String ID_MAPPING_VALUE = "value";
    /**
     * Reflected field name for the local primary key; getModelColumnNames maps it to
     * ID_COLUMN_NAME and toMapRepresentation leaves it out.
     */
    public static final String ID_FIELD_NAME = "mId";
    public static final String ID_COLUMN_NAME = "_id";
    /**
     * Server-assigned id, used both as the JSON key and as the column that findById and deleteById
     * query.
     */
    public static final String SERVER_ID_FIELD_NAME = "id";
    public static final String MOBILE_ID_FIELD_NAME = "mobileId";
    public static final String RECEIVING_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String SENDING_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // Shared by the sync threads and the UI, so each format and parse holds the formatter's lock.
    public static final SimpleDateFormat sReceiveDateFormatter = new LockedDateFormat(RECEIVING_DATE_FORMAT);
    public static final SimpleDateFormat sSendDateFormatter = new LockedDateFormat(SENDING_DATE_FORMAT);
    public static final String FAILED_INSERT_EVENT = "FAILED_INSERT_EVENT";

    static {
        // Only the receiving formatter is strict, so an impossible value such as month 13 throws
        // ParseException instead of rolling over; the sending formatter keeps the default lenient
        // mode.
        sReceiveDateFormatter.setLenient(false);
    }

    /**
     * Server id; null or 0 means the row has not been synced (see isValidEntityId).
     */
    @Column(index = true, unique = true)
    @LogIgnore
    public Integer id;

    /**
     * Client-made key set in generateIdentifiers, which lets server replies be matched before a
     * server id exists.
     */
    @Column(index = true, unique = true)
    @LogIgnore
    public Long mobileId;

    @Column(notNull = true)
    @LogIgnore
    public boolean isInserted = false;

    @Column(notNull = true)
    @LogIgnore
    public boolean isUpdated = false;

    /**
     * Soft-delete flag set by markAsDeleted; setting it does not remove the row.
     */
    @Column(notNull = true)
    @LogIgnore
    public boolean isDeleted = false;

    /**
     * One-shot switch: false skips logChanges for the next save only, and logChangesIfNeeded then
     * sets it back to true.
     */
    private boolean mLogChanges = true;
    /**
     * Not a column, so it is never stored; it only tags this instance in toString and
     * toMapRepresentation.
     */
    private String mInMemoryIdentifier;

    /**
     * Every instance, including the ones built by newInstance in findOrCreateObjectForJson and
     * loadFromDb, starts with a fresh mobileId and isInserted true; column values loaded or mapped
     * afterwards replace them.
     */
    public SyncableEntity() {
        generateIdentifiers();
        markAsInserted();
    }

    public String getInMemoryIdentifier()
    {
        return mInMemoryIdentifier;
    }

    /**
     * isDeleted is kept, so a soft delete survives a sync round that clears the other flags.
     */
    public void clearModifiedState() {
        isUpdated = false;
        isInserted = false;
    }

    public void markAsUpdated() {
        // Only a synced row that is not pending insert becomes updated; a never-synced row stays
        // marked inserted only.
        if (!isInserted && isValidEntityId(this.id)) {
            isUpdated = true;
        }
    }

    public void markAsInserted() {
        // A row that already has a server id is never marked inserted again.
        if (isValidEntityId(this.id)) {
            return;
        }
        isInserted = true;
    }

    /**
     * On a synced row this also sets isUpdated; on an unsynced row only isDeleted changes.
     */
    public void markAsDeleted() {
        isDeleted = true;
        markAsUpdated();
    }

    /**
     * Checks the local primary key from getId(); isSynced checks the server id instead.
     */
    public boolean isSaved() {
        return isValidEntityId(getId());
    }

    public boolean isSynced() {
        return isValidEntityId(id);
    }

    public boolean isInModifiedState() {
        return (isInserted || isUpdated);
    }

    public void generateIdentifiers() {
        mobileId = getRandomNumber();
        // Object.toString gives "java.lang.Object@<hex hash>", and the part after '@' of a
        // throwaway Object is kept: "java.lang.Object@1b6d3586" gives "1b6d3586".
        mInMemoryIdentifier = new Object().toString().split("@")[1];
    }

    public static boolean isValidEntityId(Integer id) {
        // Zero counts as missing, which matches the 0 defaults from optInt and optLong in
        // findOrCreateObjectForJson.
        return id != null && id != 0;
    }

    public static boolean isValidEntityId(Long id) {
        return id != null && id != 0;
    }

    public static Long getRandomNumber() {
        UUID uuid = UUID.randomUUID();
        // The mask clears the sign bit, so the result lies in 0..Long.MAX_VALUE; for example, top
        // bits 0xF000… become 0x7000….
        return uuid.getMostSignificantBits() & Long.MAX_VALUE;
    }

    public static String getDataDidChangeEventName(Class tClass) {
        // For example, a class a.b.Order gives "a.b.Order_DATA_DID_CHANGE_EVENT".
        return String.format("%s_%s", tClass.getName(), "DATA_DID_CHANGE_EVENT");
    }

    /**
     * Uses each reflected field name as its column name, except that mId becomes _id.
     */
    public List<String> getModelColumnNames(Class<? extends Model> tClass) {
        List<String> names = new ArrayList<>();
        List<Field> fields = Cache.getTableInfo(tClass).getFields();
        for (Field field : fields) {
            String name = field.getName();
            if (name.equals(ID_FIELD_NAME)) {
                name = ID_COLUMN_NAME;
            }
            names.add(name);
        }

        return names;
    }

    public boolean saveWithRelations() {
        // The base class has no relations, so this is the same as saveWithoutRelations.
        return saveWithoutRelations();
    }

    /**
     * Passing false turns off logChanges for this one save only.
     */
    public boolean saveWithoutRelations(boolean changes) {
        mLogChanges = changes;

        return saveWithoutRelations();
    }

    public boolean saveWithoutRelations() {
        // Changes are logged before the write, so logChanges runs even if the save then fails.
        logChangesIfNeeded();
        // save() returns the row id, and a negative value means the insert failed; that case
        // broadcasts FAILED_INSERT_EVENT and returns false.
        if (this.save() < 0) {
            LogManager.log("AA insert failure for object: %s", this);
            BroadcastManager.sendBroadcast(new Intent(FAILED_INSERT_EVENT));
            return false;
        }

        LogManager.log("%s saved", this);

        return true;
    }

    public String getLogEntityId() {
        return null;
    }

    /**
     * Hook with no body here; logChangesIfNeeded calls it before each save unless the next save is
     * suppressed.
     */
    protected void logChanges() {}

    private void logChangesIfNeeded() {
        if (!mLogChanges) {
            // The switch is reset before returning so that only this one save goes unlogged.
            mLogChanges = true;
            return;
        }

        logChanges();
    }

    public boolean deleteWithRelations() {
        // Only a row with a local primary key is deleted; the method returns true either way.
        if (getId() != null) {
            this.delete();
            LogManager.log("%s deleted", this);
        }
        return true;
    }

    public void removeFromCache() {
        Cache.removeEntity(this);
    }

    public void removeFromCacheWithRelations() {
        removeFromCache();
    }

    public static List<? extends SyncableEntity> replaceFromArray(Class<? extends SyncableEntity> tClass, JSONArray debugData)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {

        List<SyncableEntity> entities = new ArrayList<>();
        // A thread id of 1 is taken to mean the main thread.
        boolean isCurrentlyMainThread = Thread.currentThread().getId() == 1;

        for (int i = 0; i < debugData.length(); ++i) {
            JSONObject objectData = debugData.getJSONObject(i);
            // Empty objects are skipped but still advance i, so the pause below follows array
            // positions, not processed rows.
            if (objectData.length() == 0) {
                continue;
            }
            entities.add(SyncableEntity.replaceFromJSON(tClass, objectData));

            // Yield briefly on background threads every 10 items
            if (!isCurrentlyMainThread && i > 0 && ((i % 10) == 0)) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
            }
        }

        return entities;
    }

    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> tClass, JSONObject objectData) throws InstantiationException, IllegalAccessException, ParseException {
        // Defaults to skipping rows that are saved and still hold local changes, so pending local
        // edits are not overwritten.
        return replaceFromJSON(tClass, objectData, true);
    }

    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> tClass, JSONObject objectData, boolean skipMObjects) throws InstantiationException, IllegalAccessException, ParseException {
        SyncableEntity newObject = findOrCreateObjectForJson(tClass, objectData);
        if (skipMObjects && newObject.isSaved() && newObject.isInModifiedState()) {
            return (T) newObject;
        }

        newObject.mapPropertyValuesFromJSON(objectData);
        // This is read after mapping, so flag values carried in the JSON count too.
        boolean isModified = newObject.isInModifiedState();
        newObject.clearModifiedState();
        // When not skipping, local-change flags are rebuilt after the overwrite. Example:
        // isInserted was true and the JSON brings id 5; after clearing, markAsInserted does
        // nothing because the id is valid, and markAsUpdated sets isUpdated.
        if (!skipMObjects && isModified) {
            newObject.markAsInserted();
            newObject.markAsUpdated();
        }
        // Saved with logging off, so server-side values do not trigger logChanges.
        newObject.saveWithoutRelations(false);

        return (T) newObject;
    }

    public void mapPropertyValuesFromJSON(JSONObject objectData) throws ParseException, IllegalAccessException {
        if (objectData == null) {
            return;
        }
        Class tClass = getClass();
        // Only the table's column fields are read; JSON keys with no column are ignored, and
        // columns absent from the JSON keep their current value.
        List<Field> fields = Cache.getTableInfo(tClass).getFields();
        for (Field field : fields) {
            Class fieldType = field.getType();
            String fieldName = field.getName();
            Object value = objectData.opt(fieldName);
            if (value != null) {
                // An explicit JSON null sets the field to null; on a primitive field such as
                // isDeleted, field.set then throws IllegalArgumentException.
                if (objectData.isNull(fieldName)) {
                    value = null;
                } else {
                    value = getAdaptedValueForType(fieldType, value);
                }

                // A null mobileId is never written, so the instance keeps its constructor-made
                // key.
                if (value == null && fieldName.equals(MOBILE_ID_FIELD_NAME)) {
                    continue;
                }

                try {
                    field.set(this, value);
                } catch (IllegalArgumentException ex) {
                    // The exception is rethrown with the entity, field, type and value added.
                    String message = String.format("Entity %s: failed to set field '%s' (%s) to value '%s'",
                            tClass.getSimpleName(), fieldName, fieldType, value);
                    throw new IllegalArgumentException(message, ex);
                }
            }
        }
    }

    /**
     * Each element is {"key": mobileId, "value": serverId}. For example, [{"key":42,"value":7}]
     * gives the row whose mobileIdField is 42 the server id 7 and clears its flags. getInt and
     * getLong throw JSONException on a missing or non-numeric entry.
     */
    public static void assignPrimaryKeys(JSONArray idMapping, Class<? extends SyncableEntity> tClass, String mobileIdField) {
        // Malformed pairs and mobileIds with no matching row are skipped.
        for (int i = 0; i < idMapping.length(); ++i) {
            Integer id;
            Long mobileId;

            try {
                JSONObject idPair = idMapping.getJSONObject(i);
                id = idPair.getInt(ID_MAPPING_VALUE);
                mobileId = idPair.getLong(ID_MAPPING_KEY);
            } catch (JSONException ex) {
                continue;
            }

            SyncableEntity entity = new Select()
                    .from(tClass)
                    .where(String.format("%s = ?", mobileIdField), mobileId)
                    .executeSingle();

            if (entity == null) {
                continue;
            }

            assignPrimaryKey(id, entity);
        }
    }

    public static void assignPrimaryKey(Integer id, SyncableEntity entity) {
        // The id is set first, then the flags are cleared, then the row is saved with the default
        // logging.
        entity.onPermanentIdAssigned(id);
        entity.clearModifiedState();
        entity.saveWithoutRelations();
    }

    /**
     * Removes at most one row per array entry; entries that are not numbers are skipped.
     */
    public static void deleteByMobileIds(JSONArray mobileIds, Class<? extends SyncableEntity> tClass) {

        // As with id mapping, a missing row is skipped and the loop goes on to the next id.
        for (int i = 0; i < mobileIds.length(); ++i) {
            Long mobileId;

            try {
                mobileId = mobileIds.getLong(i);
            } catch (JSONException ex) {
                continue;
            }

            SyncableEntity entity = new Select()
                    .from(tClass)
                    .where("mobileId == ?", mobileId)
                    .executeSingle();

            if (entity == null) {
                continue;
            }

            entity.delete();
        }
    }

    public static void deleteById(Class<? extends SyncableEntity> tClass, Integer id) {
        // Widened to long so that the null/0 guard in deleteByField applies.
        deleteByField(tClass, SERVER_ID_FIELD_NAME, id.longValue());
    }

    public static void deleteByMobileId(Class<? extends SyncableEntity> tClass, Long mobileId) {
        deleteByField(tClass, MOBILE_ID_FIELD_NAME, mobileId);
    }

    public static void deleteByField(Class<? extends SyncableEntity> tClass, String field, Long value) {
        // A null or 0 value deletes nothing; otherwise every row matching the column is removed in
        // one statement.
        if (!isValidEntityId(value)) {
            return;
        }

        new Delete().from(tClass)
                .where(String.format("%s=?", field), value)
                .execute();
    }

    /**
     * Overridable step that assignPrimaryKey runs before it clears the flags.
     */
    protected void onPermanentIdAssigned(Integer id) {
        this.id = id;
    }

    public Map<String, Object> toMapRepresentation() {
        // Builds the outgoing field map from inMemoryIdentifier plus every column except mId,
        // keyed by field name.
        Map<String, Object> map = new HashMap<>();
        Class tClass = getClass();
        map.put("inMemoryIdentifier", getInMemoryIdentifier());
        List<Field> fields = Cache.getTableInfo(tClass).getFields();
        for (Field field : fields) {
            if (field.getName().equals(ID_FIELD_NAME)) {
                continue;
            }
            Object value = null;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                // On an access failure the value stays null and is sent as JSONObject.NULL.
                Log.w(getClass().getName(), "Failed to get " + field.getName() + " from " + toString());
            }

            // Only java.sql.Date values, the imported Date, are formatted, for example to
            // "yyyy-MM-dd HH:mm:ss".
            if (value instanceof Date) {
                value = sSendDateFormatter.format((Date)value);
            }

            if (value == null) {
                // JSONObject.NULL keeps the key present with an explicit null when the map becomes
                // JSON.
                value = JSONObject.NULL;
            }
            map.put(field.getName(), value);
        }

        return map;
    }

    @Override
    public String toString() {
        // Produces text like "Order@12:1b6d3586@mid:42@id:7:u", where a part is omitted when the
        // server id is null or a flag is false.
        return new StringBuilder()
                .append(getClass().getSimpleName())
                .append("@").append(getId())
                .append(":").append(getInMemoryIdentifier())
                .append("@mid:").append(mobileId)
                .append((id != null ? "@id:" + id : ""))
                .append((isInserted ? ":i" : ""))
                .append((isUpdated ? ":u" : ""))
                .append((isDeleted ? ":d" : ""))
                .toString();
    }

    public boolean hasMatchingIdOrMobileId(Integer id, Long mobileId) {
        // Server ids are compared only when both are known. For example, this.id 7 with id null
        // falls back to comparing mobileIds.
        if (this.id != null && id != null) {
            // Both id's are set - let's compare them
            return this.id.equals(id);
        } else {
            return this.mobileId.equals(mobileId);

        }
    }

    private static Object getAdaptedValueForType(Class fieldType, Object value) throws ParseException {
        // Date fields go through the strict receiving formatter; JSONObject fields are parsed
        // again from their string form.
        if (fieldType.equals(Date.class)) {
            value = parseDate(value, sReceiveDateFormatter);
        } else if (fieldType.equals(JSONObject.class)) {
            try {
                value = new JSONObject(value.toString());
            } catch (JSONException e) {
                // On bad JSON the stack trace is printed and the raw value is passed on unchanged.
                e.printStackTrace();
            }
        }
        // org.json gives Integer, Long or Double, so numbers are converted to the field's boxed
        // type. For example, 3 into a Long field becomes 3L, and 2.9 into an Integer field becomes
        // 2.
        if (Number.class.isAssignableFrom(fieldType) && Number.class.isAssignableFrom(value.getClass())) {
            Number numberValue = (Number)value;
            value = getAdaptedNumberForType(fieldType, numberValue);
        }

        return value;
    }

    /**
     * Number types not listed, such as BigDecimal, are returned unchanged.
     */
    private static Number getAdaptedNumberForType(java.lang.Class<?> fieldType, Number value) {
        if (fieldType.equals(Integer.class)) {
            value = value.intValue();
        } else if (fieldType.equals(Long.class)) {
            value = value.longValue();
        } else if (fieldType.equals(Float.class)) {
            value = value.floatValue();
        } else if (fieldType.equals(Double.class)) {
            value = value.doubleValue();
        } else if (fieldType.equals(Byte.class)) {
            value = value.byteValue();
        } else if (fieldType.equals(Short.class)) {
            value = value.shortValue();
        }

        return value;
    }

    protected static java.util.Date parseDate(org.json.JSONObject object, String key, SimpleDateFormat dateFormatter) throws ParseException {
        Object value = object.opt(key);
        // A missing key or an explicit JSON null gives null instead of throwing.
        if (value == null || object.isNull(key)) {
            return null;
        }

        return parseDate(value, dateFormatter);
    }

    /**
     * Any failure, including a null value or a text that does not match the format, gives null.
     */
    public static Date parseDate(Object value) {
        try {
            return parseDate(value, sReceiveDateFormatter);
        } catch (Exception e) {
            return null;
        }
    }

    private static Date parseDate(Object value, SimpleDateFormat dateFormatter) throws ParseException {
        java.util.Date date = dateFormatter.parse(value.toString());
        // Keeps the full millisecond value, so the time of day is preserved inside the
        // java.sql.Date.
        return new Date(date.getTime());
    }

    /**
     * DateFormat's public format(Date) and parse(String) call these overloads, so locking them
     * serializes use of each instance. Setters such as setLenient are not locked. Locale.US fixes
     * the digits and symbols used.
     */
    private static class LockedDateFormat extends SimpleDateFormat {
        LockedDateFormat(String pattern) {
            super(pattern, Locale.US);
        }

        @Override
        public synchronized StringBuffer format(java.util.Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized java.util.Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    }

    private static <T extends SyncableEntity> T findOrCreateObjectForJson(Class<T> tClass, JSONObject objectData)
            throws IllegalAccessException, InstantiationException {
        // Missing keys default to 0, which isValidEntityId treats as absent.
        Integer id = objectData.optInt(SERVER_ID_FIELD_NAME, 0);
        Long mobileId = objectData.optLong(MOBILE_ID_FIELD_NAME, 0);
        SyncableEntity entity = null;
        // The lookup tries the server id first and uses mobileId only when no row has that id.
        if (id != 0) {
            entity = findById(tClass, id);
        }

        if (entity == null) {
            entity = findByMobileId(tClass, mobileId);
            // A conflict is a mobileId match whose server id differs from the JSON's nonzero id.
            // For example, JSON id 9 with mobileId 42, while row 42 has id 5.
            boolean idsConflicted = (entity != null && entity.id != null && id != 0 && !entity.id.equals(id));
            if (idsConflicted) {
                LogManager.log("%s JSON import error: Object found by mobileId = %s, but has permanent id = %s",
                        tClass.toString(), entity.mobileId, entity.id);
                // Removing the key changes the caller's object. With mobileId gone, the new
                // instance keeps its own random mobileId instead of clashing with the existing
                // row.
                objectData.remove(MOBILE_ID_FIELD_NAME);
                entity = null;
            }
        }

        // A new instance arrives with isInserted true, which replaceFromJSON then clears.
        return entity == null ? (T) tClass.newInstance() : (T) entity;
    }

    public static <T extends SyncableEntity> T findById(Class<T> tClass, int id) {
        return findByField(tClass, SERVER_ID_FIELD_NAME, id);
    }

    public static <T extends SyncableEntity> T findByMobileId(Class<T> tClass, long mobileId) {
        return findByField(tClass, MOBILE_ID_FIELD_NAME, mobileId);
    }

    public static <T extends SyncableEntity> T findByIdOrMobileId(Class<T> tClass, Integer id, Long mobileId) {
        // Returns null when neither id is valid; otherwise it queries the server id if that is
        // valid, else the mobileId, and never both.
        if (!isValidEntityId(id) && !isValidEntityId(mobileId)) {
            return null;
        }

        From query = new Select()
                .from(tClass);

        if (isValidEntityId(id)) {
            query.where(String.format("%s=?", SERVER_ID_FIELD_NAME), id);
        } else {
            query.where(String.format("%s=?", MOBILE_ID_FIELD_NAME), mobileId);
        }

        return (T) query.executeSingle();
    }

    /**
     * Applies the same id-first rule as findByIdOrMobileId, but the caller names the columns. The
     * query is returned unexecuted so more clauses can be added. A null Pair value counts as
     * invalid.
     */
    public static <T extends SyncableEntity> From getRelationClause(Class<T> tClass, Pair<String, Integer> idRelation, Pair<String, Long> mobileIdRelation) {
        if (!isValidEntityId(idRelation.second) && !isValidEntityId(mobileIdRelation.second)) {
            return null;
        }

        From query = new Select()
                .from(tClass);

        if (isValidEntityId(idRelation.second)) {
            query.where(String.format("%s=?", idRelation.first), idRelation.second);
        } else {
            query.where(String.format("%s=?", mobileIdRelation.first), mobileIdRelation.second);
        }

        return query;
    }

    public static <T extends SyncableEntity> T findByField(Class<T> tClass, String fieldName, Object value) {
        String selection = String.format("%s=?", fieldName);
        // executeSingle gives the first matching row, or null when none matches.
        return (T) new Select().from(tClass)
                .where(selection, value)
                .executeSingle();
    }

    public static <T extends SyncableEntity> From queryForAllWithFieldIn(Class<T> tClass, String fieldName, Object... values) {
        // Adds one "?" per value, so 3 values give "fieldName IN ( ?,?,? )" with the values bound
        // in order.
        Character[] characters = new Character[values.length];
        for (int i = 0; i < values.length; ++i) {
            characters[i] = '?';
        }
        String placeholderString = TextUtils.join(",", characters);
        String selection = String.format("%s IN ( %s )", fieldName, placeholderString);
        return new Select().from(tClass)
                .where(selection, values);
    }

    protected static <T extends SyncableEntity> T loadFromDb(final Class<T> tClass, SyncableEntity entity) {
        // Reads the row with this entity's local primary key through a raw query, so entity must
        // already be saved (getId() non-null). The result is a separate instance from entity.
        String query = String.format("SELECT * FROM %s WHERE %s = ?", Cache.getTableInfo(tClass).getTableName(), ID_COLUMN_NAME);
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, new String[] {entity.getId().toString()});
        List<T> list = ListHelper.processCursor(cursor, new ListHelper.ItemDelegate<Cursor, T>() {
            @Override
            public T getItem(Cursor cursor) {
                try {
                    SyncableEntity newEntity = tClass.newInstance();
                    newEntity.loadFromCursor(cursor);
                    return (T) newEntity;
                } catch (Exception e) {
                    // A row that fails to load becomes a null item instead of stopping the read.
                    return null;
                }
            }
        }, true);

        // Returns the first row read, or null when the cursor gave none.
        return list.isEmpty() ? null : list.get(0);
    }
}
