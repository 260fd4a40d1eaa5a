/*
 * Routes the PIN-entry steps of the poslink callback channel to the application's callbacks and
 * tracks how many PIN tries are left. One shared instance is used. handleInputPinStart stores the
 * PIN callback and waits for the ENTER_PIN reply through awaitState. The handlers from
 * createStepHandlers record the tries-left value from ENTER_PIN messages and pass add, clear and
 * touch events to the stored callback. The authorize callback comes lazily from CallbackRegister,
 * and reset drops it along with the PIN callback and the saved value.
 */
package com.pax.posproto.aidl.poslink.callback;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.PoslinkKeys;
import com.pax.posproto.aidl.poslink.callback.authorizecard.AuthorizeCallback;
import com.pax.posproto.aidl.poslink.callback.authorizecard.AuthorizeCurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.authorizecard.step.EnterPinStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBackExpand;
import com.pax.posproto.aidl.poslink.callback.getpinblock.handler.HandleInputPinStart;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.AddedPinCharacterStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.ClearPinStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.TouchPinStep;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PinEntryDispatcher extends StepDispatcher implements HandleInputPinStart {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PinEntryDispatcher instance;
    private EnterPinCallBack pinCallback;
    private AuthorizeCallback authorizeCallback;
    /**
     * The value field of the latest ENTER_PIN message, kept as text; empty means none has been
     * seen since the last reset.
     */
    private String lastState = "";

    public static PinEntryDispatcher getInstance() {
        if (instance == null) {
            synchronized (PinEntryDispatcher.class) {
                if (instance == null) {
                    instance = new PinEntryDispatcher();
                }
            }
        }
        return instance;
    }

    private PinEntryDispatcher() {
    }

    @Override
    public CallbackHost getCallbackHost() {
        // Fetched once from CallbackRegister and then cached. After reset the next call looks it
        // up again, so a provider registered later takes effect.
        if (authorizeCallback == null) {
            authorizeCallback = CallbackRegister.getProvider().getAuthorizeCallback();
        }

        return authorizeCallback;
    }

    @Override
    public HashMap<String, CallbackStep> createStepHandlers() {
        return new HashMap<String, CallbackStep>() {{
            // ENTER_PIN only records the tries-left value; a message that is not JSON, or that
            // lacks value, is ignored and lastState keeps its old content.
            put("ENTER_PIN", new EnterPinStep(new EnterPinStep.EnterPinStepCallback() {
                @Override
                public void callback(String json) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        updateLastState(PinEntryDispatcher.this, jsonObject.getString(PoslinkKeys.VALUE));
                    } catch (JSONException ignored) {
                    }
                }
            }));
            // ADD_PIN_CHAR and CLEAR_PIN get the same forwarding callback. pinCallback is read
            // when the event arrives, so an event before handleInputPinStart, or after reset, is
            // dropped.
            put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (getPinCallback(PinEntryDispatcher.this) != null) {
                        getPinCallback(PinEntryDispatcher.this).onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (getPinCallback(PinEntryDispatcher.this) != null) {
                        getPinCallback(PinEntryDispatcher.this).onClearPin();
                    }
                }
            }));
            put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (getPinCallback(PinEntryDispatcher.this) != null) {
                        getPinCallback(PinEntryDispatcher.this).onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (getPinCallback(PinEntryDispatcher.this) != null) {
                        getPinCallback(PinEntryDispatcher.this).onClearPin();
                    }
                }
            }));
            put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                @Override
                public void onTouched() {
                    // Touch events reach only callbacks that implement EnterPinCallBackExpand; a
                    // plain EnterPinCallBack never sees them.
                    if (getPinCallback(PinEntryDispatcher.this) != null &&
                            getPinCallback(PinEntryDispatcher.this) instanceof EnterPinCallBackExpand) {
                        ((EnterPinCallBackExpand) getPinCallback(PinEntryDispatcher.this)).onTouchPINPad();
                    }
                }
            }));

        }};
    }

    @Override
    public void reset() {
        super.reset();
        authorizeCallback = null;
        pinCallback = null;
        lastState = "";
    }


    @Override
    public void handleInputPinStart(EnterPinCallBack pinCallback, CurrentStepCallback callback) {
        this.pinCallback = pinCallback;
        CommLog.v("handleInputPinStart");
        // The wrapper passes every outcome on. After a failure whose message contains "LAST", it
        // also raises onLastPinTry on an authorize step callback.
        awaitState("ENTER_PIN", new CurrentStepCallback() {
            @Override
            public void onFail(String code, String message) {
                callback.onFail(code, message);
                boolean isTryLast = message.contains("LAST");
                if (isTryLast && callback instanceof AuthorizeCurrentStepCallback) {
                    ((AuthorizeCurrentStepCallback) callback).onLastPinTry();
                }
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });

        //剩余PIN输入次数为1时通知最后一次尝试
        int remain = lastState.isEmpty() ? 0 : Integer.parseInt(lastState);
        // Example: a stored "1" gives remain 1, so onLastPinTry fires and lastState is cleared,
        // and a later call does not fire it again for that value. "3", or an empty value read as
        // 0, does nothing. Non-numeric text makes parseInt throw NumberFormatException.
        if (remain == 1 && callback instanceof AuthorizeCurrentStepCallback) {
            ((AuthorizeCurrentStepCallback) callback).onLastPinTry();
            lastState = "";
        }

    }

    /**
     * Static accessors used by the anonymous step handlers; updateLastState returns the value it
     * stored.
     */
    public static String updateLastState(PinEntryDispatcher pinEntryDispatcher, String lastState) {
        pinEntryDispatcher.lastState = lastState;
        return lastState;
    }

    public static EnterPinCallBack getPinCallback(PinEntryDispatcher pinEntryDispatcher) {
        return pinEntryDispatcher.pinCallback;
    }
}
