/*
 * Builds an audit row that records which fields of a syncable entity changed, with old and new
 * values stored as JSON. createAuditLog loads the stored copy of a saved model, turns both copies
 * into maps, drops ignored fields and keeps only the keys whose values differ. If no field
 * differs, nothing is written. The ignore list for each class is built once by reflection and kept
 * in a static cache shared by every call. The constructor stamps the current time, company and
 * employee on each row.
 */
package com.velmeren.DB.Models;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.DB.LogIgnore;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBAuditLog", id = "_id")
public class DBAuditLog extends VersionedSyncableEntity {
    public enum Operation {
        Create(1),
        Update(3);

        public final int id;

        private Operation(int id) {
            this.id = id;
        }
    }

    /**
     * Keyed by model class and filled on the first request for that class. Entries are never
     * removed, so annotation changes take effect only on a fresh process.
     */
    private static final Map<Class<? extends SyncableEntity>, List<String>> ignoredFieldsCache = new HashMap<>();

    @Column
    public String auditDescription;

    @Column(index = true)
    public String entityId;

    @Column
    public Integer entityType;

    @Column
    public String newData;

    @Column
    public String oldData;

    @Column
    public Integer operation;

    @Column
    public Date createdDate;

    @Column
    public Integer companyId;

    @Column
    public Integer employeeId;

    /**
     * The company id and employee id fall back to 0 when no company or user is current, so these
     * columns are never null.
     */
    public DBAuditLog() {
        DBCompany company = DBCompany.currentCompany();
        DBEmployee currentUser = DBEmployee.getCurrentUser();
        createdDate = DateUtil.sqlNow();
        companyId = company != null ? company.id.intValue() : 0;
        employeeId = currentUser != null ? currentUser.id.intValue() : 0;
    }

    private static List<String> getIgnoredFieldNames(Class<? extends SyncableEntity> clazz) {
        if (ignoredFieldsCache.containsKey(clazz)) {
            return ignoredFieldsCache.get(clazz);
        }
        TableInfo tableInfo = Cache.getTableInfo(clazz);
        List<String> ignoredFields = new ArrayList<>();
        // inMemoryIdentifier is skipped for every class, whether or not it carries LogIgnore.
        ignoredFields.add("inMemoryIdentifier");

        for (Field f : tableInfo.getFields()) {
            if (f.getAnnotation(LogIgnore.class) != null) {
                ignoredFields.add(f.getName());
            }
        }
        ignoredFieldsCache.put(clazz, ignoredFields);
        return ignoredFields;
    }

    public static void createAuditLog(Class<? extends SyncableEntity> modelClass, SyncableEntity model) {
        Map<String, Object> oldRepresentation = new HashMap<>();
        // An unsaved model has no stored copy, so the old map stays empty and the row is treated
        // as a creation.
        if (model.isSaved()) {
            SyncableEntity oldModel = SyncableEntity.loadFromDb(modelClass, model);
            if (oldModel != null) {
                oldRepresentation = oldModel.toMapRepresentation();
            }
        }
        Map<String, Object> newRepresentation = model.toMapRepresentation();

        Map<String, Object> auditOldRepresentation = new HashMap<>();
        Map<String, Object> auditNewRepresentation = new HashMap<>();

        Set<String> ignoredFields = new HashSet<>(getIgnoredFieldNames(modelClass));

        // With an empty old map, oldData stays null and every non-ignored key with a non-null new
        // value goes into newData. For example, new {name:"A", notes:null} gives newData
        // {"name":"A"}.
        boolean createAuditRecord = oldRepresentation.isEmpty();

        for (String key : newRepresentation.keySet()) {
            if (ignoredFields.contains(key)) {
                continue;
            }

            Object newValue = newRepresentation.get(key);
            Object oldValue = null;
            // Keys missing from the stored copy compare as null, so a field added since the last
            // save counts as changed when its new value is non-null.
            if (oldRepresentation.containsKey(key)) {
                oldValue = oldRepresentation.get(key);
            }

            // For example, old {price:10.0, name:"X"} and new {price:12.0, name:"X"} give oldData
            // {"price":10.0} and newData {"price":12.0}.
            if (!Objects.equals(oldValue, newValue)) {
                if (!createAuditRecord) {
                    auditOldRepresentation.put(key, oldValue);
                }
                auditNewRepresentation.put(key, newValue);
            }
        }

        // No differing field means no audit row at all.
        if (auditNewRepresentation.isEmpty()) {
            return;
        }

        String oldDataJson = null;
        String newDataJson = null;

        DBAuditLog auditLog = new DBAuditLog();
        auditLog.entityId = model.getLogEntityId();
        // The operation follows isSaved, read again here, and not whether a stored copy was found.
        auditLog.operation = (model.isSaved() ? Operation.Update : Operation.Create).id;
        // Every row is tagged with the Bookings entity type, whatever modelClass is passed.
        auditLog.entityType = FranposEntityType.Bookings.id;
        if (!createAuditRecord) {
            oldDataJson = JsonParser.toJson(auditOldRepresentation);
        }
        auditLog.oldData = oldDataJson;

        newDataJson = JsonParser.toJson(auditNewRepresentation);
        auditLog.newData = newDataJson;
        auditLog.saveWithoutRelations();
    }
}
