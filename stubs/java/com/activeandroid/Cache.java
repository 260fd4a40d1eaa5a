// Replacement for the ActiveAndroid ORM, not served by the registry: the open database, the table
// of each model class, the type serializers and the loaded entities (one instance per row).
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.SQLiteUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static final int ENTITY_CACHE_SIZE = 1024;

    private static final Map<Class<?>, TableInfo> sTableInfos = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TypeSerializer> sSerializers = new HashMap<>();
    private static final LruCache<String, Model> sEntities = new LruCache<>(ENTITY_CACHE_SIZE);
    private static SQLiteDatabase sDatabase;

    private Cache() {
    }

    static synchronized void initialize(Configuration configuration) {
        if (sDatabase != null) {
            return;
        }
        // Only the configured serializers are registered in this stub, while the library also
        // registers built-in ones for Calendar, java.sql.Date, java.util.Date and File.
        sSerializers.clear();
        for (Class<? extends TypeSerializer> serializerClass : configuration.getTypeSerializers()) {
            try {
                TypeSerializer serializer = serializerClass.newInstance();
                sSerializers.put(serializer.getDeserializedType(), serializer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + serializerClass, e);
            }
        }
        sDatabase = configuration.getContext().openOrCreateDatabase(configuration.getDatabaseName(), Context.MODE_PRIVATE, null);
        sDatabase.beginTransaction();
        try {
            for (Class<? extends Model> modelClass : configuration.getModelClasses()) {
                createOrCompleteTable(getTableInfo(modelClass));
            }
            sDatabase.setTransactionSuccessful();
        } finally {
            sDatabase.endTransaction();
        }
    }

    /**
     * Creates the model's table with its indices, or adds the columns that an existing table lacks
     * (models that share a table add theirs); a view of that name is left alone.
     */
    private static void createOrCompleteTable(TableInfo tableInfo) {
        String type = null;
        Cursor cursor = sDatabase.rawQuery("SELECT type FROM sqlite_master WHERE name = ?", new String[]{tableInfo.getTableName()});
        try {
            if (cursor.moveToFirst()) {
                type = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if ("view".equals(type)) {
            return;
        }
        if (type == null) {
            sDatabase.execSQL(SQLiteUtils.createTableDefinition(tableInfo));
        } else {
            // Missing columns are added here with ALTER TABLE, without UNIQUE or NOT NULL, while
            // the library changes an existing table only through migration scripts.
            Set<String> existing = new HashSet<>();
            cursor = sDatabase.rawQuery("PRAGMA table_info(" + tableInfo.getTableName() + ")", null);
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase(Locale.US));
                }
            } finally {
                cursor.close();
            }
            for (String column : SQLiteUtils.createColumnDefinitions(tableInfo)) {
                if (!existing.contains(column.split(" ")[0].toLowerCase(Locale.US))) {
                    sDatabase.execSQL("ALTER TABLE " + tableInfo.getTableName() + " ADD COLUMN " + column.replace(" UNIQUE", "").replace(" NOT NULL", ""));
                }
            }
        }
        for (String index : SQLiteUtils.createIndexDefinitions(tableInfo)) {
            sDatabase.execSQL(index);
        }
    }

    static synchronized void dispose() {
        sEntities.evictAll();
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
    }

    public static synchronized boolean isInitialized() {
        return sDatabase != null;
    }

    static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return sDatabase;
    }

    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo tableInfo = sTableInfos.get(type);
        if (tableInfo == null) {
            tableInfo = new TableInfo(type);
            sTableInfos.put(type, tableInfo);
        }
        return tableInfo;
    }

    public static synchronized TypeSerializer getSerializer(Class<?> type) {
        return sSerializers.get(type);
    }

    private static String key(Class<? extends Model> type, long id) {
        return getTableInfo(type).getTableName() + "@" + id;
    }

    public static Model getEntity(Class<? extends Model> type, long id) {
        Model entity = sEntities.get(key(type, id));
        return type.isInstance(entity) ? entity : null;
    }

    public static void addEntity(Model entity) {
        sEntities.put(key(entity.getClass(), entity.getId()), entity);
    }

    public static void removeEntity(Model entity) {
        if (entity.getId() != null) {
            sEntities.remove(key(entity.getClass(), entity.getId()));
        }
    }

    /** Drops the loaded entities of one table, after SQL changed its rows behind them. */
    public static void removeEntities(Class<? extends Model> type) {
        String prefix = getTableInfo(type).getTableName() + "@";
        for (String key : sEntities.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                sEntities.remove(key);
            }
        }
    }
}
