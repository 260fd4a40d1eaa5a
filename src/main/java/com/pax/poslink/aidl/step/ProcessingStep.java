/*
 * Step handler for progress messages. It parses the message text as JSON, reads its state and
 * message fields, and passes both first to the command's callback and then to the optional update
 * listener given at construction.
 */
package com.pax.poslink.aidl.step;

import com.pax.poslink.aidl.util.MessageConstant;
import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONObject;

/**
 * <pre>
 * 處理中: the state and message go to the command's callback and to the update listener
 * </pre>
 */
public class ProcessingStep implements IOneStep<InputAccount.InputAccountCallback> {

    /**
     * Optional: when it is null, only the command's callback hears about progress.
     */
    private final InputAccount.ProcessingMessageUpdateCallback updateCallback;

    public ProcessingStep(InputAccount.ProcessingMessageUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void handle(String jsonString, InputAccount.InputAccountCallback callback) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (org.json.JSONException e) {
            LogStaticWrapper.getLog().v("Error Json:" + jsonString);
            return;
        }
        // optString gives an empty string for a missing key, so a message without state or msg
        // still reaches both callbacks with "".
        String state = json.optString(MessageConstant.JSON_KEY_STATE);
        String msg = json.optString(MessageConstant.JSON_KEY_MSG);
        LogStaticWrapper.getLog().v("onProcessing " + state);
        callback.onProcessing(state, msg);
        if (updateCallback != null) {
            updateCallback.onUpdate(state, msg);
        }
    }
}
