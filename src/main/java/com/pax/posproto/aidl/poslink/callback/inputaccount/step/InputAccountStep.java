/*
 * Splits the account-input message into two cases. A DATA value holding an event with code 104800
 * sends that event's card status to the card listener. A missing DATA value, or an event with any
 * other code, starts account input on the host.
 */
package com.pax.posproto.aidl.poslink.callback.inputaccount.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.PoslinkKeys;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 輸入卡號: a card status notice (code 104800) goes to the card event listener, any other message starts account input
 * </pre>
 */
public class InputAccountStep implements CallbackStep {
    /**
     * May be null; then card status events are dropped, but the start of account input is still
     * announced.
     */
    private final CardEventListener listener;

    public InputAccountStep(CardEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(String json, CallbackHost host) {
        try {
            JSONObject obj = new JSONObject(json);
            // optString gives "" when the DATA key is missing, which takes the start branch below.
            String data = obj.optString(PoslinkKeys.DATA);
            if (data.isEmpty()) {
                CommLog.v("onInputAccountStart");
                ((InputAccountCallback) host).onInputAccountStart();
                return;
            }
            // DATA holds JSON as a string and is parsed a second time. If it is not valid JSON,
            // the exception is logged and neither callback is called.
            JSONObject event = new JSONObject(data);
            // Example: DATA holding an object with CODE "104800" and a nested DATA object with
            // CARD_STATUS passes only that CARD_STATUS string to the listener. CODE "104801" or no
            // CODE starts account input instead.
            if ("104800".equals(event.optString(PoslinkKeys.CODE))) {
                if (listener != null) {
                    // getJSONObject and getString throw when the nested DATA or CARD_STATUS is
                    // missing. The catch below only logs that, so the event is lost.
                    listener.onEvent(event.getJSONObject(PoslinkKeys.DATA).getString(PoslinkKeys.CARD_STATUS));
                }
            } else {
                CommLog.v("onInputAccountStart");
                ((InputAccountCallback) host).onInputAccountStart();
            }
        } catch (JSONException e) {
            CommLog.exceptionLog(e);
        }
    }
}
