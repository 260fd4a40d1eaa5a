package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.PoslinkKeys;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 選擇 EMV 應用: the candidate AIDs come in the message's list
 * </pre>
 */
public class SelectEMVAIDStep implements CallbackStep {

    @Override
    public void handle(String json, CallbackHost host) {
        // Starts empty, so a message that fails to parse, or has no list, still reaches the host
        // with no AIDs.
        List<String> aids = new ArrayList<>();
        try {
            // optJSONArray gives null for a missing or non-array LIST; the loop condition checks
            // for that null.
            JSONArray list = new JSONObject(json).optJSONArray(PoslinkKeys.LIST);
            for (int i = 0; list != null && i < list.length(); i++) {
                // Entries keep their order in the message, and each is read with optString.
                aids.add(list.optString(i));
            }
        } catch (JSONException e) {
            // After logging, execution falls through, so the host is still called with the empty
            // list.
            CommLog.exceptionLog(e);
        }
        CommLog.v("onSelectEMVApp");
        ((InputAccountCallback) host).onSelectEMVApp(aids);
    }
}
