/*
 * Sends an employee's tips for a shift to the tip-off report resource. Callers build the map with
 * prepareParams, which formats both shift dates with the shared SyncableEntity send formatter, and
 * pass it to the constructor, which uses any map as given.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TipOffTask extends AuthenticatedJsonTask
{
    public TipOffTask(Map<String, Object> params) {
        super(1, "reports/tipoff", params);
    }

    public static Map<String, Object> prepareParams(int employeeId, double tips, Date shiftStartDate, Date shiftEndDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("employeeId", employeeId);
        params.put("tips", tips);
        params.put("shiftStartDate", SyncableEntity.sSendDateFormatter.format(shiftStartDate));
        params.put("shiftEndDate", SyncableEntity.sSendDateFormatter.format(shiftEndDate));

        return params;
    }
}
