/*
 * Drives the PIN-entry steps through one shared manager instance. handleInputPinStart stores the
 * client's PIN listener and awaits the ENTER_PIN stage. The handler map routes add-character,
 * clear and touch events to that listener through forwarders that read the field when the event
 * fires. The host callback is fetched lazily from the registered provider, and reset clears it
 * together with the listener.
 */
package com.pax.posproto.aidl.poslink.callback;

import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBack;
import com.pax.posproto.aidl.poslink.callback.getpinblock.EnterPinCallBackExpand;
import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.getpinblock.handler.HandleInputPinStart;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.AddedPinCharacterStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.ClearPinStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.GetPINBlockEnterPinStep;
import com.pax.posproto.aidl.poslink.callback.getpinblock.step.TouchPinStep;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;

import java.util.HashMap;

public class PinBlockCallbackManager extends StepDispatcher implements HandleInputPinStart {

    /**
     * Volatile for the double-checked locking in getInstance, so no thread sees a partly built
     * instance.
     */
    private static volatile PinBlockCallbackManager instance;
    private GetPINBlockCallback pinBlockCallback;
    private EnterPinCallBack enterPinCallback;

    private PinBlockCallbackManager() {
    }

    /**
     * Static accessor that the forwarders call at event time, so a listener set after the map was
     * built is still used.
     */
    public static EnterPinCallBack getEnterPinCallback(
            PinBlockCallbackManager pinBlockCallbackManager) {
        return pinBlockCallbackManager.enterPinCallback;
    }

    /**
     * The inner null check under the class lock stops two racing threads from each creating an
     * instance.
     */
    public static PinBlockCallbackManager getInstance() {
        if (instance == null) {
            synchronized (PinBlockCallbackManager.class) {
                if (instance == null) {
                    instance = new PinBlockCallbackManager();
                }
            }
        }
        return instance;
    }

    @Override
    public CallbackHost getCallbackHost() {
        // The host callback is fetched from the provider on first use and again after each reset.
        if (pinBlockCallback == null) {
            pinBlockCallback = CallbackRegister.getProvider().getPINBlockCallback();
        }
        return pinBlockCallback;
    }

    /**
     * The ADD_PIN_CHAR and CLEAR_PIN forwarders both implement both methods the same way, so which
     * client method runs depends only on which method the step class calls.
     */
    @Override
    public HashMap<String, CallbackStep> createStepHandlers() {

        return new HashMap<String, CallbackStep>() {{
            put("ENTER_PIN", new GetPINBlockEnterPinStep());
            put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {

                @Override
                public void onAddedPinCharacter() {
                    if (getEnterPinCallback(PinBlockCallbackManager.this) != null) {
                        getEnterPinCallback(PinBlockCallbackManager.this)
                                .onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (getEnterPinCallback(PinBlockCallbackManager.this) != null) {
                        getEnterPinCallback(PinBlockCallbackManager.this).onClearPin();
                    }
                }
            }));
            put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (getEnterPinCallback(PinBlockCallbackManager.this) != null) {
                        getEnterPinCallback(PinBlockCallbackManager.this)
                                .onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (getEnterPinCallback(PinBlockCallbackManager.this) != null) {
                        getEnterPinCallback(PinBlockCallbackManager.this).onClearPin();
                    }
                }
            }));
            // Touch events reach only listeners that also implement EnterPinCallBackExpand; a
            // plain EnterPinCallBack never hears about them.
            put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                @Override
                public void onTouched() {
                    if (getEnterPinCallback(PinBlockCallbackManager.this) != null && (
                            getEnterPinCallback(PinBlockCallbackManager.this) instanceof
                                    EnterPinCallBackExpand)) {
                        ((EnterPinCallBackExpand) getEnterPinCallback(
                                PinBlockCallbackManager.this))
                                .onTouchPINPad();
                    }
                }
            }));
        }};
    }

    /**
     * Clears both fields after the inherited reset, so the next session fetches a new host
     * callback and needs a new listener.
     */
    @Override
    public void reset() {
        super.reset();
        pinBlockCallback = null;
        enterPinCallback = null;
    }

    /**
     * The listener is stored before the ENTER_PIN stage is awaited, and the forwarders for later
     * PIN steps read it.
     */
    @Override
    public void handleInputPinStart(EnterPinCallBack enterPinCallback,
                                    CurrentStepCallback currentStepCallback) {
        this.enterPinCallback = enterPinCallback;
        awaitState("ENTER_PIN", currentStepCallback);
    }

}
