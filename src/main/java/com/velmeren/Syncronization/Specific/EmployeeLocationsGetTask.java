/*
 * Downloads employee location maps and keeps a separate sync version for each signed-in user.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.UserSession;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

public class EmployeeLocationsGetTask extends StandardGetTask {
    public EmployeeLocationsGetTask(Map<String, Object> paramsMap) {
        super("employee/locations", paramsMap, DBEmployeeLocationsMap.class);
    }

    @Override
    protected String getEntityVersionClassKey() {
        // Example: for user 42 the key is "class
        // com.velmeren.DB.Models.DBEmployeeLocationsMap_42", because formatting a Class prints
        // "class" followed by its name.
        return String.format("%s_%s", this.getEntityClass(), UserSession.getInstance().getCurrentUserId());
    }
}
