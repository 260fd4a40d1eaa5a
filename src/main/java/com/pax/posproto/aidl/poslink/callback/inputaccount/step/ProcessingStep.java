/*
 * Reads the STATE and MSG of a processing notice and reports them twice: first to the
 * InputAccountCallback host, then to the optional update listener given at construction.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.PoslinkKeys;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.ProcessingMessageUpdateCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 處理中: the state and message go to the command's callback and to the update listener
 * </pre>
 */
public class ProcessingStep implements CallbackStep {
    private final ProcessingMessageUpdateCallback listener;

    public ProcessingStep(ProcessingMessageUpdateCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        // If the text is not valid JSON, only the raw text is logged and neither the host nor the
        // listener is told.
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            CommLog.v("Error Json:" + json);
            return;
        }
        // optString gives "" for a missing STATE or MSG, so a message missing either is still
        // reported.
        String state = obj.optString(PoslinkKeys.STATE);
        String msg = obj.optString(PoslinkKeys.MSG);
        // The host call that follows is unconditional and needs an InputAccountCallback host; the
        // listener call is optional and comes second.
        CommLog.v("onProcessing " + state);
        ((InputAccountCallback) host).onProcessing(state, msg);
        if (listener != null) {
            listener.onUpdate(state, msg);
        }
    }
}
