/*
 * Handles the account-input step. An event with a non-empty "data" string is parsed as a nested
 * message whose code selects an action. An event without it announces the start of account input
 * to the callback. Only code 104800 is acted on, passing the nested cardStatus to the card event
 * listener; any other code is logged and dropped.
 */
package com.pax.poslink.aidl.step;

import android.text.TextUtils;

import com.pax.poslink.fullIntegration.InputAccount;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 輸入卡號
 * </pre>
 */
public class InputAccountStep implements IOneStep<InputAccount.InputAccountCallback> {

    public InputAccountStep(InputAccount.CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    private InputAccount.CardEventListener cardEventListener;

    @Override
    public void handle(String jsonString, InputAccount.InputAccountCallback inputAccountCallback) {

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing key and an empty string both take the start branch, because optString
            // returns an empty string for an absent key.
            if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.optString("data"))) {
                JSONObject json = new JSONObject(jsonObject.getString("data"));

                LogStaticWrapper.getLog().v(json.toString());

                String code = json.getString("code");
                switch (code) {
                    case "104800": // 卡片状态通知
                        // For example, a nested {"code":"104800","data":{"cardStatus":"S"}} passes
                        // "S" to the listener, if one is set.
                        String cardStatus = json.getJSONObject("data").getString("cardStatus");
                        InputAccount.CardEventListener listener = cardEventListener;
                        if (listener != null) {
                            listener.onEvent(cardStatus);
                        }
                        break;
                }
            } else {
                LogStaticWrapper.getLog().v("onInputAccountStart");
                inputAccountCallback.onInputAccountStart();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            LogStaticWrapper.getLog().v("Error Json:" + jsonString);
        }
    }


}
