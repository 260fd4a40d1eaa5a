// Replacement for the ActiveAndroid ORM, not served by the registry: table definitions from a
// TableInfo, statements with bound arguments, and cursor rows turned into models.
package com.activeandroid.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        ActiveAndroid.getDatabase().execSQL(sql);
    }

    public static void execSql(String sql, Object[] args) {
        ActiveAndroid.getDatabase().execSQL(sql, args);
    }

    public static String createTableDefinition(TableInfo tableInfo) {
        List<String> columns = new ArrayList<>();
        columns.add(tableInfo.getIdName() + " INTEGER PRIMARY KEY AUTOINCREMENT");
        columns.addAll(createColumnDefinitions(tableInfo));
        return "CREATE TABLE IF NOT EXISTS " + tableInfo.getTableName() + " (" + android.text.TextUtils.join(", ", columns) + ")";
    }

    /** "name TYPE [UNIQUE] [NOT NULL]" of each @Column field (not the row id). */
    public static List<String> createColumnDefinitions(TableInfo tableInfo) {
        List<String> columns = new ArrayList<>();
        for (Field field : tableInfo.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                // Unlike ActiveAndroid, this adds no column length, no ON CONFLICT clause and, for
                // Model fields, no REFERENCES clause with ON DELETE or ON UPDATE; a definition
                // here is only the name, the type and the two flags.
                columns.add(tableInfo.getColumnName(field) + " " + sqlType(field.getType())
                        + (column.unique() ? " UNIQUE" : "") + (column.notNull() ? " NOT NULL" : ""));
            }
        }
        return columns;
    }

    /** One index per @Column(index = true), named index_Table_column. */
    public static List<String> createIndexDefinitions(TableInfo tableInfo) {
        List<String> indices = new ArrayList<>();
        for (Field field : tableInfo.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null && column.index()) {
                String name = tableInfo.getColumnName(field);
                indices.add(String.format("CREATE INDEX IF NOT EXISTS index_%s_%s ON %s (%s)",
                        tableInfo.getTableName(), name, tableInfo.getTableName(), name));
            }
        }
        return indices;
    }

    private static String sqlType(Class<?> type) {
        TypeSerializer serializer = Cache.getSerializer(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                || Model.class.isAssignableFrom(type) || java.util.Date.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        return "TEXT";
    }

    public static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Double || arg instanceof Float) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) arg);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }

    public static long longForCursor(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** One model per row; a row already loaded is refreshed in its existing instance. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> processCursor(Class<? extends Model> type, Cursor cursor) {
        List<T> entities = new ArrayList<>();
        try {
            int idIndex = cursor.getColumnIndex(Cache.getTableInfo(type).getIdName());
            while (cursor.moveToNext()) {
                Model entity = null;
                if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                    entity = Cache.getEntity(type, cursor.getLong(idIndex));
                }
                if (entity == null) {
                    entity = type.newInstance();
                }
                entity.loadFromCursor(cursor);
                if (entity.getId() != null) {
                    Cache.addEntity(entity);
                }
                entities.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type, e);
        } finally {
            cursor.close();
        }
        return entities;
    }
}
