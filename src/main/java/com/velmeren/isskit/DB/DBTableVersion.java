/*
 * Keeps one sync version number per entity type in its own ActiveAndroid table, keyed by the
 * class's simple name. A read returns the version of the highest-versioned row for that name, or
 * null when none exists. A write updates the existing row or creates one. Zero or negative values
 * are stored as null, so they read back the same as a reset.
 */
package com.velmeren.isskit.DB;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "DBTableVersion", id = "_id")
public class DBTableVersion extends Model {
    @Column(index = true)
    public String name;

    @Column
    public Long version;

    /**
     * Null means no version is known yet; reads of an unknown name and reset writes both use it.
     */
    public final static Long INITIAL_VERSION = null;

    /**
     * Only the simple name is used, so a.b.Order and c.d.Order share the key "Order".
     */
    public static String getEntityClassKey(Class<? extends SyncableEntity> tClass) {
        return tClass.getSimpleName();
    }

    public static Long getVersionForEntity(Class<? extends SyncableEntity> tClass) {
        return getVersionForEntity(getEntityClassKey(tClass));
    }

    public static Long getVersionForEntity(String name) {
        DBTableVersion tableVersion = new Select()
                .from(DBTableVersion.class)
                .where("name=?", name)
                .orderBy("version DESC")
                .executeSingle();

        if (tableVersion != null) {
            return tableVersion.version;
        }

        return INITIAL_VERSION;
    }

    public static void setVersionForEntity(Class<? extends SyncableEntity> tClass, Long version) {
        setVersionForEntity(getEntityClassKey(tClass), version);
    }

    public static void setVersionForEntity(String name, Long version) {
        // For example, 0 or -3 is stored as null, which is the same as calling reset.
        if (version != null && version <= 0) {
            version = null;
        }

        DBTableVersion tableVersion = new Select()
                .from(DBTableVersion.class)
                .where("name=?", name)
                .executeSingle();

        // With no row for this name yet, a new one is created, so every write behaves as an
        // upsert.
        if (tableVersion == null) {
            tableVersion = new DBTableVersion();
            tableVersion.name = name;
        }
        tableVersion.version = version;
        tableVersion.save();
    }

    public static void resetVersionForEntity(Class<? extends SyncableEntity> tClass) {
        setVersionForEntity(tClass, INITIAL_VERSION);
    }
}
