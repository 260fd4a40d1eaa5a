/*
 * Reads the offered language from VALUE and passes it to the InputAccountCallback host.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.PoslinkKeys;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 語系選擇: the language offered comes in the message's value
 * </pre>
 */
public class SelectLanguageStep implements CallbackStep {

    @Override
    public void handle(String json, CallbackHost host) {
        // Stays "" when the text does not parse; optString also gives "" for a missing VALUE.
        String language = "";
        try {
            language = new JSONObject(json).optString(PoslinkKeys.VALUE);
        } catch (JSONException e) {
            // After logging, execution falls through, so the host still gets the empty language.
            CommLog.exceptionLog(e);
        }
        CommLog.v("onSelectLanguage");
        ((InputAccountCallback) host).onSelectLanguage(language);
    }
}
