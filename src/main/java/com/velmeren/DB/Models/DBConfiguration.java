/*
 * Key-value settings stored by name. getValue returns the default both when no row exists and when
 * the stored value is empty. setValue updates the row the query returns or creates a new one.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBConfiguration", id = "_id")
public class DBConfiguration extends SyncableEntity {

    @Column
    public String configName;

    @Column
    public String configValue;

    public static String getValue(String name, String defaultValue) {
        // If several rows share a name, only the one executeSingle returns is read.
        DBConfiguration value = new Select()
                .from(DBConfiguration.class)
                .where("configName == ?", name)
                .executeSingle();

        return value != null && !TextUtils.isEmpty(value.configValue) ? value.configValue : defaultValue;
    }

    public static void setValue(String name, String value) {
        DBConfiguration config = new Select()
                .from(DBConfiguration.class)
                .where("configName == ?", name)
                .executeSingle();

        if (config == null) {
            config = new DBConfiguration();
            config.configName = name;
        }

        // Storing a null or empty value is allowed, but getValue will then return the caller's
        // default.
        config.configValue = value;
        config.saveWithoutRelations();
    }
}
