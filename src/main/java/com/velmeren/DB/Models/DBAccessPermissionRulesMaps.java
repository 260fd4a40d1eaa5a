/*
 * Stores one row per pairing of an access permission id with a rule id, plus a boolean allowAccess
 * flag for that pairing.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@SuppressWarnings("unused")
@Table(name = "DBAccessPermissionRulesMaps", id = "_id")
public class DBAccessPermissionRulesMaps extends SyncableEntity {
    /**
     * These column-name strings equal the field names, which ActiveAndroid uses as column names by
     * default, so they stay valid only while the fields keep those names.
     */
    public static final String COLUMN_NAME_ACCESS_PERMISSION_ID = "accessPermissionId";
    public static final String COLUMN_NAME_ACCESS_PERMISSION_RULE_ID = "accessPermissionRuleId";

    @Column
    public Integer accessPermissionId;

    @Column
    public Integer accessPermissionRuleId;

    @Column
    public boolean allowAccess;
}
