/*
 * Sends a message with parameters built by the caller and reads the data node of the reply. A sent
 * flag shows a success dialog; otherwise the error text goes to onError.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Map;

import org.json.JSONObject;

public class SendMessageTask extends AuthenticatedJsonTask {
    public enum ContactType {
        Email,
        CellPhone;

        /**
         * Email maps to 0 and CellPhone to 1; with only these two constants, the default branch is
         * not taken.
         */
        public int getId() {
            switch (this) {
                case Email:
                    return 0;
                case CellPhone:
                    return 1;
                default:
                    return CellPhone.getId();
            }
        }
    }

    public SendMessageTask(Map<String, Object> params) {
        super(1, "common/sendMessage", params);
    }

    @Override
    protected void onReceivedValidJson(JSONObject root) {
        logServerResponse();

        JSONObject target = root.optJSONObject("data");
        if (target == null) {
            // A missing data node goes straight to the listener error path, while a message that
            // was not sent goes through onError.
            notifyListenerOfError(new Exception("No 'data' node in response"));
            return;
        }

        // optBoolean gives false when the flag is absent, so a missing flag counts as not sent.
        boolean isMessageSent = target.optBoolean("isMessageSent");
        if (isMessageSent) {
            ICAlertDialog.success(R.string.text_message_sent);
        } else {
            String errorText = target.optString("error", "No 'error' node in 'data'");
            onError(new Exception(errorText));
        }
    }
}
