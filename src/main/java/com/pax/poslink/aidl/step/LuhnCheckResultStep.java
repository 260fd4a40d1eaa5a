/*
 * Relays the Luhn check outcome by passing the event's state string to the card-number callback
 * without interpreting it. Per the examples, that string is STATE_INPUT_LUHN_CHECK_OK or
 * STATE_INPUT_LUHN_CHECK_ERROR.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * example:
 * *
 * // Luhn's verification: a legal result
 * {"state":"STATE_INPUT_LUHN_CHECK_OK"}
 * // Luhn's verification: an illegal result
 * {"state":"STATE_INPUT_LUHN_CHECK_ERROR"}
 */
public class LuhnCheckResultStep implements IOneStep{
    private InputAccount.InputCardNumCallback cardNumCallback;

    public LuhnCheckResultStep(InputAccount.InputCardNumCallback inputCardNumCallback){
        this.cardNumCallback = inputCardNumCallback;
    }

    @Override
    public void handle(String jsonString, BaseAIDLCallback baseAidlCallback) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // optString gives an empty string when state is missing, so the callback still fires
            // and must cope with "". For example, {"state":"STATE_INPUT_LUHN_CHECK_OK"} passes
            // STATE_INPUT_LUHN_CHECK_OK.
            String state = jsonObject.optString("state");
            InputAccount.InputCardNumCallback input = cardNumCallback;
            if (input != null) {
                input.onLuhnCheckResults(state);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            LogStaticWrapper.getLog().v("Error Json:" + jsonString);
        }
    }
}
