// Replacement for the ActiveAndroid ORM, not served by the registry: a row of a model's table,
// saved, deleted and loaded by its row id through Android's SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it once it has an id; returns the row id, or -1 when the insert fails. */
    public Long save() {
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        for (Field field : tableInfo.getFields()) {
            if (field.getDeclaringClass() == Model.class) {
                continue;
            }
            try {
                putValue(values, tableInfo.getColumnName(field), toSqlValue(field.get(this)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // A failed insert leaves the id null in this stub, while the library stores the -1 from
        // insert as the id.
        if (mId == null) {
            long id = Cache.openDatabase().insert(tableInfo.getTableName(), null, values);
            if (id < 0) {
                return -1L;
            }
            mId = id;
        } else {
            Cache.openDatabase().update(tableInfo.getTableName(), values, tableInfo.getIdName() + "=?", new String[]{mId.toString()});
        }
        // No change is notified to the content resolver here, unlike the library's save and
        // delete.
        Cache.addEntity(this);
        return mId;
    }

    public void delete() {
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(tableInfo.getTableName(), tableInfo.getIdName() + "=?", new String[]{String.valueOf(mId)});
        Cache.removeEntity(this);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.getTableInfo(type).getIdName() + "=?", id).executeSingle();
    }

    /** Reads every column of the cursor's current row that the cursor holds; others keep their value. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo tableInfo = Cache.getTableInfo(getClass());
        for (Field field : tableInfo.getFields()) {
            int index = cursor.getColumnIndex(tableInfo.getColumnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(this, null);
                    }
                    continue;
                }
                TypeSerializer serializer = Cache.getSerializer(type);
                Object value = serializer != null
                        ? serializer.deserialize(readValue(cursor, index, serializer.getSerializedType()))
                        : readValue(cursor, index, type);
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return cursor.getInt(index);
        } else if (type == Long.class || type == long.class) {
            return cursor.getLong(index);
        } else if (type == Double.class || type == double.class) {
            return cursor.getDouble(index);
        } else if (type == Float.class || type == float.class) {
            return cursor.getFloat(index);
        } else if (type == Short.class || type == short.class) {
            return cursor.getShort(index);
        } else if (type == Byte.class || type == byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == Boolean.class || type == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            // A referenced model is always loaded with a query here, while the library first looks
            // it up in Cache.
            return load((Class<? extends Model>) type, cursor.getLong(index));
        }
        return cursor.getString(index);
    }

    /** The value that SQLite stores for a field value or a query argument. */
    public static Object toSqlValue(Object value) {
        if (value == null) {
            return null;
        }
        TypeSerializer serializer = Cache.getSerializer(value.getClass());
        if (serializer != null) {
            return serializer.serialize(value);
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Model) {
            return ((Model) value).getId();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        } else if (value instanceof Number || value instanceof byte[]) {
            return value;
        }
        return value.toString();
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, value.toString());
        }
    }

    /** Two models are equal when they are rows of the same table with the same id. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Model) || mId == null) {
            return false;
        }
        Model other = (Model) obj;
        return mId.equals(other.mId)
                && Cache.getTableInfo(getClass()).getTableName().equals(Cache.getTableInfo(other.getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * Cache.getTableInfo(getClass()).getTableName().hashCode() + mId.hashCode();
    }
}
