/*
 * Performs one cash-register operation against its endpoint, always adding the active register's
 * id when one exists. For the Prepare operation, it copies the returned info onto the local active
 * register. The response data may be an object, an object holding a nested cashRegister, or an
 * array, and it is normalized to an array before use.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncTask;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashRegisterTask extends SyncTask {
    /**
     * Defines available operations with cash register
     */
    public enum Operation {
        // Open cash register
        Open("pos/cashregister/open", 1),

        // Fetch info of the active cash register
        Prepare("pos/cashregister/info", 0),

        // Close cash register
        Close("pos/cashregister/close", 1);

        private String resource;
        private int method;

        /**
         * Each operation pairs its resource path with the method code passed to SyncTask.
         */
        Operation(String resource, int method) {
            this.resource = resource;
            this.method = method;
        }
    }

    private Operation mOperation;

    public CashRegisterTask(Operation operation, Map<String, Object> params) {
        super(operation.method, operation.resource, params, DBCashRegister.class);
        mOperation = operation;
    }

    @Override
    public Map<String, Object> getParams() {
        // make sure that cash register id is passed with request
        Map<String, Object> params = super.getParams();
        // Added on every getParams call and overrides any caller value. When there is no active
        // register, or it has no id yet, the parameter is left out.
        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        if (cashRegister != null && cashRegister.id != null) {
            params.put("cashRegisterId", cashRegister.id);
        }
        return params;
    }

    @Override
    protected void performHttpRequest() {
        // Logs the task and its parameters before the request is sent.
        LogManager.log("CashRegisterTask %s\nparams: %s\n" +
                        "started executing", this, getParamsJsonString());
        super.performHttpRequest();
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject content) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        // The base processing runs first, then the server response is logged.
        super.processJsonInBackgroundDbTransaction(content);
        logServerResponse();

        JSONObject data = content.optJSONObject("data");
        JSONArray dataArray = content.optJSONArray("data");
        // If data is neither an object nor an array, nothing more is done.
        if (data == null && dataArray == null) {
            return;
        }

        if (data != null) {
            // A nested register object is preferred: {"data":{"cashRegister":{...}}} uses the
            // inner object. {"data":{"cashRegister":null}} turns into an empty object, because
            // has() is true while optJSONObject is null. {"data":{"id":5}} is used as it stands.
            JSONObject cashRegisterInfoJson = data.optJSONObject("cashRegister");
            if (cashRegisterInfoJson != null) {
                data = cashRegisterInfoJson;
            } else {
                if (data.has("cashRegister") && cashRegisterInfoJson == null) {
                    data = new JSONObject();
                }
            }

            // Wraps the single object so the following code only has to handle the array form.
            dataArray = new JSONArray();
            dataArray.put(data);
        }

        // Only Prepare updates the local register; Open and Close rely on the base processing
        // alone.
        if (mOperation == Operation.Prepare) {
            DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
            // With no active register, or an empty array, the local register is left unchanged.
            if (cashRegister != null && dataArray.length() > 0) {
                JSONObject json = (JSONObject) dataArray.opt(0);
                if (json == null) {
                    return;
                }
                cashRegister.removeFromCache();
                cashRegister.mapPropertyValuesFromJSON(json);

                JSONArray payments = json.optJSONArray("payments");
                if (payments != null) {
                    // The payments array is kept as raw JSON text; when it is absent, the previous
                    // breakdown stays.
                    cashRegister.creditCardPaymentsBreakdown = payments.toString();
                }

                cashRegister.saveWithoutRelations();
            }
        }
    }
}
