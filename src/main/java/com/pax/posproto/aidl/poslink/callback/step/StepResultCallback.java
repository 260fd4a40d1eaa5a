/*
 * Extends the step outcome with onResponse, which hands the caller the JSON that came back with
 * the answer.
 */
package com.pax.posproto.aidl.poslink.callback.step;

import org.json.JSONObject;

/**
 * A step outcome that also needs the data that the terminal returned with it.
 */
public interface StepResultCallback extends CurrentStepCallback {
    void onResponse(JSONObject response);
}
