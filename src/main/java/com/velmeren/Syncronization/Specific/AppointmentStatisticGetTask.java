/*
 * Requests one customer's appointment counts (total, no-show, cancelled) for a period and passes
 * them, as a StatisticObject, to an optional listener. The constructor builds the request
 * parameters. onReceivedValidJson parses the data node, and onError reports the exception's
 * message. Each outcome notifies the listener once.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppointmentStatisticGetTask extends AuthenticatedJsonTask {

    private static final String resourceUrl = "customer/dashboard";

    /**
     * Plain holder for the three counts; any count that is never set stays at 0.
     */
    public static class StatisticObject {
        private int totalAppointments;
        private int noShowAppointments;
        private int cancelledAppointments;

        public int getTotalAppointments() {
            return totalAppointments;
        }

        public void setTotalAppointments(int totalAppointments) {
            this.totalAppointments = totalAppointments;
        }

        public int getNoShowAppointments() {
            return noShowAppointments;
        }

        public void setNoShowAppointments(int noShowAppointments) {
            this.noShowAppointments = noShowAppointments;
        }

        public int getCancelledAppointments() {
            return cancelledAppointments;
        }

        public void setCancelledAppointments(int cancelledAppointments) {
            this.cancelledAppointments = cancelledAppointments;
        }
    }

    /**
     * May be null, in which case results and errors are dropped silently.
     */
    private final TaskWithResultCompletionListener<StatisticObject> listener;

    public AppointmentStatisticGetTask(DBCustomer customer, int months, TaskWithResultCompletionListener<StatisticObject> listener) {
        super(0, resourceUrl, prepareParams(customer, months));
        this.listener = listener;
    }

    /**
     * Converts months to days at 30 days per month, so 3 months sends 90 and 12 months sends 360.
     * The customer must not be null, because its id is read directly.
     */
    private static Map<String, Object> prepareParams(DBCustomer customer, int months) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customer.id);
        params.put("days", months * 30);
        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        // The listener receives the exception's message and no statistic.
        notifyCompletionListener(false, e.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject content) {
        JSONObject data = content.optJSONObject("data");
        // A missing or non-object data node counts as a failure with a localized message, and the
        // base handling is skipped in that case.
        if (data == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }
        super.onReceivedValidJson(content);

        StatisticObject statistic = new StatisticObject();
        // optInt yields 0 for missing fields, so an absent count reads as zero instead of failing.
        statistic.setTotalAppointments(data.optInt("totalAppointments"));
        statistic.setNoShowAppointments(data.optInt("noShowAppointments"));
        statistic.setCancelledAppointments(data.optInt("cancelledAppointments"));

        notifyCompletionListener(true, null, statistic);
    }

    private void notifyCompletionListener(boolean success, String errorMessage, StatisticObject statistic) {
        if (this.listener != null) {
            this.listener.onCompleted(this, success, errorMessage, statistic);
        }
    }
}
