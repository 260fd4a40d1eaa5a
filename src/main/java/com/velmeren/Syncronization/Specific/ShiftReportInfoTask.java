/*
 * Requests a shift report for a date range and employee, then picks from the returned array the
 * entry for the employee given by setEmployee. It copies that entry's figures into a
 * ShiftReportInfo and reports finish. setEmployee must be called before the reply is handled;
 * otherwise the task reports an error.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShiftReportInfoTask extends AuthenticatedJsonTask {

    /**
     * A non-static inner class, so it is created from a task instance, as onReceivedValidJson
     * does.
     */
    public class ShiftReportInfo {
        public DBEmployee employee;
        public int transactionsNumber;
        public double productsTotal;
        public double servicesTotal;
        public double cashTotal;
        public double creditCardTotal;
        public double totalSales;
        public double tips;
        public double tipOffAmount;
        public double commissions;
        public int workingMinutes;
        public double workingPay;
    }

    private ShiftReportInfo mShiftReportInfo;
    private DBEmployee mEmployee;

    public ShiftReportInfo getShiftReportInfo() {
        return mShiftReportInfo;
    }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    public ShiftReportInfoTask(Map<String, Object> params) {
        super(1, "reports/shiftreport", params);
    }

    /**
     * The end date comes before the start date in the argument list; both are formatted with the
     * shared send formatter.
     */
    public static Map<String, Object> prepareParams(int employeeId, Date shiftEndDate, Date shiftStartDate) {
        final Map<String, Object> params = new HashMap<>();
        params.put("shiftStartDate", SyncableEntity.sSendDateFormatter.format(shiftStartDate));
        params.put("shiftEndDate", SyncableEntity.sSendDateFormatter.format(shiftEndDate));
        params.put("employeeId", employeeId);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject root) {
        // The data node must be an array; an object or an absent node is reported as an error.
        JSONArray infoArray = root.optJSONArray("data");
        if (infoArray == null) {
            notifyListenerOfError(new Exception("Failed to find 'data' in response"));
            return;
        }

        if (getEmployee() == null) {
            notifyListenerOfError(new Exception("Employee not found"));
            return;
        }

        JSONObject employeeInfo = null;
        // The first matching entry wins, and null or non-object entries are skipped. optInt
        // returns 0 when employeeId is missing, so such an entry matches only an employee whose id
        // is 0.
        for (int i = 0; i < infoArray.length(); i++) {
            JSONObject node = infoArray.optJSONObject(i);
            if (node == null) {
                continue;
            }

            if (node.optInt("employeeId") == getEmployee().id) {
                employeeInfo = node;
                break;
            }
        }

        if (employeeInfo == null) {
            notifyListenerOfError(new Exception("Failed to find info for current user"));
            return;
        }

        ShiftReportInfo info = new ShiftReportInfo();
        info.employee = getEmployee();
        info.transactionsNumber = employeeInfo.optInt("transactionsNumber");
        // optDouble returns NaN for a missing key, while optInt returns 0.
        info.productsTotal = employeeInfo.optDouble("productsTotal");
        info.servicesTotal = employeeInfo.optDouble("servicesTotal");
        info.cashTotal = employeeInfo.optDouble("cashTotal");
        info.creditCardTotal  = employeeInfo.optDouble("creditCardTotal");
        info.totalSales = employeeInfo.optDouble("totalSales");
        info.tips = employeeInfo.optDouble("tips");
        info.tipOffAmount = employeeInfo.optDouble("tipOffAmount");
        info.commissions = employeeInfo.optDouble("commissions");
        info.workingMinutes = employeeInfo.optInt("workingMinutes");
        info.workingPay = employeeInfo.optDouble("workingPay");

        // The result is stored before finish is notified, so listeners that call
        // getShiftReportInfo see it.
        mShiftReportInfo = info;
        notifyListenerOfFinish();
    }
}
