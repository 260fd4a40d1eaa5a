/*
 * Downloads the access-permission rule maps. It first forces a version reset when an active
 * employee with store access has a permission id with no local map row. execute() runs that local
 * check and then hands over to the standard get.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessPermissionMapsGetTask extends StandardGetTask {

    public AccessPermissionMapsGetTask() {
        super(0, "employee/accessPermissionRulesMaps", new HashMap<>(), DBAccessPermissionRulesMaps.class);
    }

    @Override
    public void execute() {
        // When even one employee lacks a local map, the stored table version for the map entity is
        // reset before the request is made.
        if (this.getMissingPermissionsIdsList().size() > 0) {
            DBTableVersion.resetVersionForEntity(DBAccessPermissionRulesMaps.class);
        }
        super.execute();
    }

    /**
     * The left join with "id IS NULL" keeps only employees that have no matching map. The set
     * removes ids shared by several employees, so permission ids 4, 4, 7 become two entries
     * (HashSet order is not fixed).
     */
    private List<Integer> getMissingPermissionsIdsList() {
        Set<Integer> idsSet = new HashSet<>();
        List<DBEmployee> employees = new Select()
                .from(DBEmployee.class)
                .leftJoin(DBAccessPermissionRulesMaps.class)
                .on("DBEmployee.accessPermissionId = DBAccessPermissionRulesMaps.accessPermissionId")
                .where("DBEmployee.isDeleted = 0")
                .where("DBEmployee.hasAccessToStore = 1")
                .and("DBAccessPermissionRulesMaps.id IS NULL")
                .execute();

        for (DBEmployee employee : employees) {
            idsSet.add(employee.accessPermissionId);
        }
        return new ArrayList<>(idsSet);
    }
}
