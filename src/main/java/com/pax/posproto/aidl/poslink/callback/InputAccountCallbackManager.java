/*
 * Routes the input-account flow between the remote side and client code through one shared manager
 * instance. Each handle method may store a client listener, registers a stage callback with
 * awaitState, and, for stages that carry input, sends that input through notifyStep. notifyStep
 * sends only when that stage is the step on top of the stack. The handler map from
 * createStepHandlers wraps each step's listener in a forwarder that reads the manager's field when
 * an event fires, so listeners set later still receive events. reset clears all five stored
 * listeners along with the inherited state.
 */
package com.pax.posproto.aidl.poslink.callback;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.inputaccount.CardEventListener;
import com.pax.posproto.aidl.poslink.callback.inputaccount.EnterSecurityCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputCardNumCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.ProcessingMessageUpdateCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputAccountStart;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputArea;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputCVV;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputExpiry;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleInputZip;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleProcessing;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleSelectEMVApp;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleSelectLanguage;
import com.pax.posproto.aidl.poslink.callback.inputaccount.handler.HandleWarnRemoveCard;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.AddedSecurityCharStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.DeletedSecurityCharStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.EnterCVVStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.EnterExpiryStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.EnterZipStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.InputAccountRemoveCardStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.InputAccountStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.InputFormatStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.LuhnCheckResultStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.ProcessingStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.SelectEMVAIDStep;
import com.pax.posproto.aidl.poslink.callback.inputaccount.step.SelectLanguageStep;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.step.StepResultCallback;
import com.pax.posproto.aidl.poslink.callback.utils.ResultJsonUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A singleton that implements all of the input-account handler interfaces, so one object both
 * accepts client actions and dispatches the remote steps that answer them.
 */
public class InputAccountCallbackManager extends StepDispatcher implements HandleInputAccountStart,
        HandleInputExpiry, HandleInputZip, HandleInputCVV,
        HandleSelectEMVApp, HandleProcessing, HandleWarnRemoveCard, HandleSelectLanguage,
        HandleInputArea {

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * built instance to another thread.
     */
    private static volatile InputAccountCallbackManager instance;
    /**
     * Filled lazily by getCallbackHost and cleared by reset, so the first use after a reset
     * fetches a new one from the registered provider.
     */
    private InputAccountCallback inputAccountCallback;
    /**
     * Stays null until handleInputAccount sets it; while it is null, the INPUT_ACCOUNT and
     * format-error forwarders drop their events.
     */
    private CardEventListener cardEventListener;
    /**
     * Set by handleInputCardNum; the two Luhn-check forwarders pass their results to it.
     */
    private InputCardNumCallback inputCardNumCallback;
    /**
     * Set by sendInputArea, even when the send then fails; the security-character forwarders call
     * it.
     */
    private EnterSecurityCallback enterSecurityCallback;
    /**
     * Set by handleProcessing; the STATE_PROCESSING forwarder passes state and message updates to
     * it.
     */
    private ProcessingMessageUpdateCallback processingMessageCallback;

    private InputAccountCallbackManager() {
    }

    /**
     * Static accessor that the forwarders in createStepHandlers call at event time, so they read
     * whatever listener is current instead of the one present when the map was built.
     */
    public static CardEventListener getCardEventListener(
            InputAccountCallbackManager inputAccountCallbackManager) {
        return inputAccountCallbackManager.cardEventListener;
    }

    public static ProcessingMessageUpdateCallback getProcessingMessageCallback(
            InputAccountCallbackManager inputAccountCallbackManager) {
        return inputAccountCallbackManager.processingMessageCallback;
    }

    public static EnterSecurityCallback getEnterSecurityCallback(
            InputAccountCallbackManager inputAccountCallbackManager) {
        return inputAccountCallbackManager.enterSecurityCallback;
    }

    public static InputCardNumCallback getInputCardNumCallback(
            InputAccountCallbackManager inputAccountCallbackManager) {
        return inputAccountCallbackManager.inputCardNumCallback;
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from creating two instances.
     */
    public static InputAccountCallbackManager getInstance() {
        if (instance == null) {
            synchronized (InputAccountCallbackManager.class) {
                if (instance == null) {
                    instance = new InputAccountCallbackManager();
                }
            }
        }
        return instance;
    }

    /**
     * After the inherited state is reset, every stored listener is dropped, so events from a later
     * session never reach callbacks from an earlier one.
     */
    @Override
    public void reset() {
        super.reset();
        cardEventListener = null;
        inputAccountCallback = null;
        inputCardNumCallback = null;
        enterSecurityCallback = null;
        processingMessageCallback = null;
    }

    /**
     * The listener is stored before the stage is awaited; no payload is sent, because the account
     * comes from the card events themselves.
     */
    @Override
    public void handleInputAccount(CurrentStepCallback callback, CardEventListener listener) {
        cardEventListener = listener;
        CommLog.v("handleInputAccount");
        awaitState("INPUT_ACCOUNT", callback);
    }

    /**
     * The CVV goes out as parameter 0. If VCODE is not the step on top of the stack, notifyStep
     * sends nothing and the caller gets no error.
     */
    @Override
    public void handleInputCVV(String cvv, CurrentStepCallback callback) {
        CommLog.v("handleInputCVV");
        awaitState("VCODE", callback);
        notifyStep(ResultJsonUtils.buildParamJson(new ResultJsonUtils.ParamItem(0, cvv)), "VCODE");
    }

    /**
     * Adapts the generic step callback to the card-number callback and keeps the callback for the
     * Luhn-check forwarders. The manually keyed number is then sent to the INPUT_ACCOUNT step.
     */
    @Override
    public void handleInputCardNum(String cardNum, final InputCardNumCallback callback) {
        CommLog.v("handleInputCardNum");
        inputCardNumCallback = callback;
        awaitState("INPUT_ACCOUNT", new StepResultCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // optString returns an empty string when "value2" is absent, so onSuccess gets ""
                // rather than null.
                callback.onSuccess(response.optString("value2"));
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(String code, String error) {
                callback.onFail(code, error);
            }
        });
        notifyStep(ResultJsonUtils.buildParamJson(new ResultJsonUtils.ParamItem(0, cardNum)),
                "INPUT_ACCOUNT");
    }

    @Override
    public void handleInputExpiry(String expiry, CurrentStepCallback callback) {
        CommLog.v("handleInputExpiry");
        awaitState("EXP_DATE", callback);
        notifyStep(ResultJsonUtils.buildParamJson(
                new ResultJsonUtils.ParamItem(0, expiry)), "EXP_DATE");
    }

    @Override
    public void handleInputZip(String zip, CurrentStepCallback callback) {
        CommLog.v("handleInputZip");
        awaitState("ZIP_CODE", callback);
        notifyStep(ResultJsonUtils.buildParamJson(
                new ResultJsonUtils.ParamItem(0, zip)), "ZIP_CODE");
    }

    /**
     * Only stores the update callback and awaits the stage; processing sends no payload.
     */
    @Override
    public void handleProcessing(ProcessingMessageUpdateCallback callback,
                                 CurrentStepCallback currentStepCallback) {
        processingMessageCallback = callback;
        CommLog.v("handleProcessing");
        awaitState("STATE_PROCESSING", currentStepCallback);
    }

    @Override
    public void handleSelectEMVApp(String aid, CurrentStepCallback callback) {
        CommLog.v("handleSelectEMVAID");
        awaitState("CHOOSE_EMV_APP", callback);
        notifyStep(ResultJsonUtils.buildParamJson(
                new ResultJsonUtils.ParamItem(0, aid)), "CHOOSE_EMV_APP");
    }

    /**
     * The caller supplies no choice, so an empty string is sent as parameter 0 to the
     * CHOOSE_LANGUAGE step.
     */
    @Override
    public void handleSelectLanguage(CurrentStepCallback callback) {
        CommLog.v("handleSelectLanguage");
        awaitState("CHOOSE_LANGUAGE", callback);
        notifyStep(ResultJsonUtils.buildParamJson(new ResultJsonUtils.ParamItem(0, "")),
                "CHOOSE_LANGUAGE");
    }

    /**
     * Registration only; nothing is sent back for the remove-card warning.
     */
    @Override
    public void handleWarnRemoveCard(CurrentStepCallback callback) {
        CommLog.v("handleWarnRemoveCard");
        awaitState("WARN_REMOVE_CARD", callback);
    }

    /**
     * Returns true only when a step is active, that step accepts the input area, a reply sender
     * exists and its level is above zero. Example: at level 0 it returns false and sends nothing.
     */
    @Override
    public boolean hideInputArea() {

        if (stepStack.isEmpty()) {
            return false;
        }

        CallbackStep.StepInfo currentStep = stepStack.peek();

        if (replySender != null
                && currentStep.acceptsInputArea()
                && replySender.getLevel() > 0) {
            // The target is the current step's own name, so the stage check inside notifyStep
            // always passes here.
            notifyStep(ResultJsonUtils.buildParamJson(
                    new ResultJsonUtils.ParamItem(0, "HIDE_FLOATVIEW")),
                    currentStep.getStepName());
            return true;
        }
        return false;
    }

    /**
     * Uses the same level rule as skipInputCVV, so a caller can ask this before trying a bypass.
     */
    @Override
    public boolean isSupportSkipInputCVV() {
        return replySender != null && (replySender.getLevel() > 0);
    }

    /**
     * Mirrors hideInputArea under the same four conditions, but sends RESUME_FLOATVIEW instead.
     */
    @Override
    public boolean resumeInputArea() {

        if (stepStack.isEmpty()) {
            return false;
        }

        CallbackStep.StepInfo currentStep = stepStack.peek();

        if (replySender != null
                && currentStep.acceptsInputArea()
                && replySender.getLevel() > 0) {
            notifyStep(ResultJsonUtils.buildParamJson(new ResultJsonUtils.ParamItem(0,
                    "RESUME_FLOATVIEW")), currentStep.getStepName());
            return true;
        }
        return false;
    }

    @Override
    public boolean sendInputArea(InputAreaParams params,
                                 EnterSecurityCallback enterSecurityCallback) {
        this.enterSecurityCallback = enterSecurityCallback;
        return sendInputParams(params);
    }

    /**
     * The VCODE callback is registered before the level check, so it stays registered even when
     * the bypass is not sent and false is returned.
     */
    @Override
    public boolean skipInputCVV(CurrentStepCallback currentStepCallback) {
        CommLog.v("skipInputCVV");
        awaitState("VCODE", currentStepCallback);
        if (replySender != null && replySender.getLevel() > 0) {
            notifyStep(ResultJsonUtils.buildParamJson(new ResultJsonUtils.ParamItem(0, "BY_PASS")),
                    "VCODE");
            return true;
        }
        return false;
    }

    /**
     * Unlike hide and resume, this has no level check. The input-area JSON carries the step name
     * and goes out as an update message, and the result is false when the dispatcher has not
     * turned area support on.
     */
    public boolean sendInputParams(InputAreaParams params) {

        if (stepStack.isEmpty()) {
            return false;
        }

        CallbackStep.StepInfo currentStep = stepStack.peek();

        if (replySender != null
                && currentStep.acceptsInputArea()) {
            return replySender.sendIfSupported(currentStep.getStepName(),
                    ResultJsonUtils.buildInputAreaJson(params, currentStep.getStepName()));
        }
        return false;
    }

    /**
     * Fetched once from the registered provider and then reused until reset clears it.
     */
    @Override
    public CallbackHost getCallbackHost() {
        if (inputAccountCallback == null) {
            inputAccountCallback = CallbackRegister.getProvider().getInputAccountCallback();
        }
        return inputAccountCallback;
    }

    /**
     * The keys are the stage names that awaitState and notifyStep use. The double-brace
     * initializer makes an anonymous HashMap subclass that holds a reference to this manager. Each
     * forwarder null-checks its field, so an event with no listener set is dropped.
     */
    @Override
    public HashMap<String, CallbackStep> createStepHandlers() {
        return new HashMap<String, CallbackStep>() {{
            put("INPUT_ACCOUNT", new InputAccountStep(new CardEventListener() {
                @Override
                public void onEvent(String jsonDetail) {
                    if (getCardEventListener(InputAccountCallbackManager.this) != null) {
                        getCardEventListener(InputAccountCallbackManager.this)
                                .onEvent(jsonDetail);
                    }
                }
            }));
            put("EXP_DATE", new EnterExpiryStep());
            put("ZIP_CODE", new EnterZipStep());
            put("VCODE", new EnterCVVStep());
            put("CHOOSE_EMV_APP", new SelectEMVAIDStep());
            put("WARN_REMOVE_CARD", new InputAccountRemoveCardStep());
            put("STATE_PROCESSING", new ProcessingStep(new ProcessingMessageUpdateCallback() {
                @Override
                public void onUpdate(String state, String message) {
                    if (getProcessingMessageCallback(InputAccountCallbackManager.this) != null) {
                        getProcessingMessageCallback(InputAccountCallbackManager.this)
                                .onUpdate(state, message);
                    }
                }
            }));

            put("CHOOSE_LANGUAGE", new SelectLanguageStep());
            // Only the add event is forwarded here; the delete method is left empty, and the
            // delete step below is its mirror image.
            put("STATE_ADD_SECURITY_CHAR", new AddedSecurityCharStep(new EnterSecurityCallback() {
                @Override
                public void onDeletedSecurityCharacter() {
                }

                @Override
                public void onAddedSecurityCharacter() {
                    if (getEnterSecurityCallback(InputAccountCallbackManager.this) != null) {
                        getEnterSecurityCallback(InputAccountCallbackManager.this)
                                .onAddedSecurityCharacter();
                    }
                }
            }));

            put("STATE_DELETE_SECURITY_CHAR", new DeletedSecurityCharStep(new EnterSecurityCallback() {
                @Override
                public void onDeletedSecurityCharacter() {
                    if (getEnterSecurityCallback(InputAccountCallbackManager.this) != null) {
                        getEnterSecurityCallback(InputAccountCallbackManager.this)
                                .onDeletedSecurityCharacter();
                    }
                }

                @Override
                public void onAddedSecurityCharacter() {
                }
            }));

            // Format errors go to the same card event listener as INPUT_ACCOUNT events, so one
            // client listener sees both.
            put("STATE_INPUT_FORMAT_ERROR", new InputFormatStep(new CardEventListener() {
                @Override
                public void onEvent(String jsonDetail) {
                    if (getCardEventListener(InputAccountCallbackManager.this) != null) {
                        getCardEventListener(InputAccountCallbackManager.this).onEvent(jsonDetail);
                    }
                }
            }));
            // The OK and ERROR Luhn steps share one forwarder shape; the result is read from
            // the result parameter, not from the step name.
            put("STATE_INPUT_LUHN_CHECK_OK", new LuhnCheckResultStep(new InputCardNumCallback() {
                @Override
                public void onSuccess(String cardNum) {
                }

                @Override
                public void onFail(String code, String message) {
                }

                // Only Luhn results pass through this forwarder. Success and failure for the card
                // number reach the client through the adapter in handleInputCardNum instead.
                @Override
                public void onLuhnCheckResults(String result) {
                    CommLog.v("onLuhnCheckResults:" + result);
                    if (getInputCardNumCallback(InputAccountCallbackManager.this) != null) {
                        getInputCardNumCallback(InputAccountCallbackManager.this)
                                .onLuhnCheckResults(result);
                    }
                }
            }));

            put("STATE_INPUT_LUHN_CHECK_ERROR", new LuhnCheckResultStep(new InputCardNumCallback() {
                @Override
                public void onSuccess(String cardNum) {
                }

                @Override
                public void onFail(String code, String message) {
                }

                @Override
                public void onLuhnCheckResults(String result) {
                    CommLog.v("onLuhnCheckResults:" + result);
                    if (getInputCardNumCallback(InputAccountCallbackManager.this) != null) {
                        getInputCardNumCallback(InputAccountCallbackManager.this)
                                .onLuhnCheckResults(result);
                    }
                }
            }));
        }};
    }

    /**
     * Drops the payload silently when no step is active or the top step has another name. Example:
     * handleInputZip while EXP_DATE is on top sends nothing.
     */
    private void notifyStep(String payload, String expectedStage) {

        if (stepStack.isEmpty()) {
            return;
        }

        if (!expectedStage.equals(stepStack.peek().getStepName())) {
            return;
        }

        replySender.sendStateMessage(expectedStage, payload);
    }
}
