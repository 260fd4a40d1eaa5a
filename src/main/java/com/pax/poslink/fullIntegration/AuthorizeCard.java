/*
 * Runs a card authorization on a payment terminal through PosLink and relays PIN-entry events to
 * the caller. authorize queues the work on TaskExecutor and chooses a path. With an AIDL link and
 * an AuthorizeCallback, it takes the step-driven path with a map of PIN step handlers; otherwise
 * it takes the plain request/response path. Both paths end in the same finish callback, which runs
 * ProcessTrans and unpacks the ManageResponse into an AuthorizeResponse. The shared instance holds
 * the PIN listener set by handleInputPinStart and the last entered-PIN value, which the step
 * handlers write and read; abort cancels whichever stage is active.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.EnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.TouchPinStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.device.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeCard extends FullIntegrationBase {
    /**
     * Lazily creates the one shared instance; synchronized so two concurrent first calls cannot
     * each create one. authorize and the step handlers all use this instance, so pinCallback and
     * enteredPin are shared by every authorization.
     */
    public static synchronized AuthorizeCard getInstance() {
        if (instance == null) {
            instance = new AuthorizeCard();
        }
        return instance;
    }

    /**
     * Returns at once; the work runs on TaskExecutor and the outcome arrives through callback.
     * request.pack() is called inside the task, so the request is read when the task runs, not
     * when authorize is called.
     */
    public static void authorize(final Context context, final AuthorizeRequest request,
            final CommSetting commSetting, final BasePOSLinkCallback<AuthorizeResponse> callback, final AuthorizeCallback authorizeCallback) {
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();
        final CommunicateFinishCallback communicateFinishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                // Receives the PosLink set up by the chosen communicate path; ProcessTrans runs
                // the exchange, then the transport result and the ManageResponse fields are copied
                // into the response.
                ProcessTransResult result = posLink.ProcessTrans();
                AuthorizeResponse response = new AuthorizeResponse();
                response.setProcessTransResult(result);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };

        // Both conditions are needed for the step path: a non-AIDL link with a callback, or an
        // AIDL link without one, takes the plain path, which gets no step map, so
        // authorizeCallback is unused there.
        if (authorizeCallback != null && CommSetting.AIDL.equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // buildStepMap() builds a new step map for each authorization.
                    AuthorizeCard.getInstance().communicateWithCallback(context, request.pack(), commSetting, callback, authorizeCallback, container, AuthorizeCard.getInstance().buildStepMap(), communicateFinishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AuthorizeCard.getInstance().communicateWithoutCallback(context, request.pack(), commSetting, callback, container, communicateFinishCallback);
                }
            });
        }
    }

    private static AuthorizeCard instance;
    /**
     * Read by the step handlers when each event arrives rather than captured when the map is
     * built, which is why every handler checks it for null.
     */
    private EnterPinCallBack pinCallback;
    /**
     * Written by the ENTER_PIN step handler; handleInputPinStart checks it and resets it to empty
     * after reporting a last try.
     */
    private String enteredPin = "";

    /**
     * Maps each step name to its handler. The handlers read the pinCallback field at event time,
     * so a listener registered later by handleInputPinStart still gets events. The map is an
     * anonymous HashMap subclass and so keeps a reference to this instance.
     */
    private Map<String, IOneStep> buildStepMap() {
        return new HashMap<String, IOneStep>() {{
            put("ENTER_PIN", new EnterPinStep(new EnterPinStep.EnterPinStepCallback() {
                @Override
                public void callback(String data) {
                    // Malformed JSON or a missing "value" key throws JSONException, which is
                    // swallowed, leaving enteredPin at its previous value.
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        enteredPin = jsonObject.getString("value");
                    } catch (JSONException ignored) {

                    }

                }
            }));

            // ADD_PIN_CHAR and CLEAR_PIN register identical listeners that forward both
            // onAddedPinCharacter and onClearPin to pinCallback.
            put("ADD_PIN_CHAR", new AddedPinCharacterStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (pinCallback != null) {
                        pinCallback.onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (pinCallback != null) {
                        pinCallback.onClearPin();
                    }
                }
            }));

            put("CLEAR_PIN", new ClearPinStep(new EnterPinCallBack() {
                @Override
                public void onAddedPinCharacter() {
                    if (pinCallback != null) {
                        pinCallback.onAddedPinCharacter();
                    }
                }

                @Override
                public void onClearPin() {
                    if (pinCallback != null) {
                        pinCallback.onClearPin();
                    }
                }
            }));

            put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                @Override
                public void onTouched() {
                    // Touch events reach only listeners that extend EnterPinCallBackExpand; a
                    // plain EnterPinCallBack gets nothing for RNIB_TOUCH.
                    if (pinCallback != null && pinCallback instanceof AuthorizeCard.EnterPinCallBackExpand) {
                        ((AuthorizeCard.EnterPinCallBackExpand)pinCallback).onTouchPINPad();
                    }
                }
            }));
        }};
    }

    /**
     * Returns whether an abort was issued. While a step is on the shared state stack, only its top
     * entry counts: if it can send back and a sender exists, a result with code -3 and a null
     * value is sent for that state. Otherwise false is returned and CancelTrans is not tried. Only
     * an empty stack falls through to cancelling the current PosLink.
     */
    public boolean abort() {
        if (!FullIntegrationBase.currentStateStack.isEmpty()) {
            IOneStep.CurrentStateInfo currentStateInfo = FullIntegrationBase.currentStateStack.peek();
            if (messageSender != null && currentStateInfo.canSendBack()) {
                messageSender.send(currentStateInfo.getState(), RequestPacker.packCodeValueJson(new RequestPacker.TransResult<Object>(-3, null)));
                return true;
            } else {
                return false;
            }
        }
        AbstractPosLink posLink = this.posLink;
        if (posLink != null) {
            posLink.CancelTrans();
            return true;
        }

        return false;
    }

    /**
     * Stores pinCallback for the step handlers and wraps stepCallback for ENTER_PIN, adding
     * last-try detection on top of plain forwarding.
     */
    public void handleInputPinStart(final EnterPinCallBack pinCallback, final CurrentStepCallback stepCallback) {
        this.pinCallback = pinCallback;
        LogStaticWrapper.getLog().v("handleInputPinStart");
        setCurrentStepCallback("ENTER_PIN", new CurrentStepCallback() {

            @Override
            public void onFail(String reason, String msg) {
                stepCallback.onFail(reason, msg);
                // onFail is always forwarded first; a message containing "LAST" then also fires
                // onLastPinTry, but only for an AuthorizeCurrentStepCallback.
                if (msg.contains("LAST")) {
                    if (stepCallback instanceof AuthorizeCurrentStepCallback) {
                        ((AuthorizeCurrentStepCallback) stepCallback).onLastPinTry();
                    }
                }
            }

            @Override
            public void onSuccess() {
                stepCallback.onSuccess();
            }
        });

        // Checks the value the ENTER_PIN step stored earlier. If it parses to 1 and stepCallback
        // supports it, onLastPinTry fires at once and enteredPin is cleared, so a later call does
        // not fire it again for the same value. For any other value, or a plain
        // CurrentStepCallback, enteredPin is left as is.
        if (HexUtil.parseIntSafe(enteredPin) == 1 && stepCallback instanceof AuthorizeCurrentStepCallback) {
            ((AuthorizeCurrentStepCallback) stepCallback).onLastPinTry();
            enteredPin = "";
        }
    }

    @Override
    protected void unregisterAll() {
        // Base cleanup runs first; dropping pinCallback afterwards makes the handlers' null checks
        // discard any later PIN events.
        super.unregisterAll();
        pinCallback = null;
    }

    /**
     * Its presence, together with an AIDL link, selects the step-driven path in authorize.
     */
    public interface AuthorizeCallback extends BaseAIDLCallback {
        void onEnterPinStart();
    }

    /**
     * ENTER_PIN step callback that is also told of a last PIN try, signalled either by a failure
     * message or by the stored PIN value.
     */
    public interface AuthorizeCurrentStepCallback extends CurrentStepCallback {
        void onLastPinTry();
    }

    public interface EnterPinCallBack extends BaseEnterPinCallback {
    }

    /**
     * Gives onTouchPINPad an empty default, so a listener opts into RNIB_TOUCH events by
     * overriding it.
     */
    public static abstract class EnterPinCallBackExpand implements EnterPinCallBack {
        public void onTouchPINPad(){}
    }

    /**
     * Each field defaults to empty and stays empty when unpack receives null.
     */
    public static class AuthorizeResponse extends BaseResponse<ManageResponse> {
        private String authorizationResult = "";
        private String signatureFlag = "";
        private String pinBypassStatus = "";
        private String pinBlock = "";
        private String ksn = "";
        private String emvData = "";
        private String cvm = "";
        private String pinpadType = "";

        @Override
        protected void unpack(ManageResponse response) {
            if (response == null) {
                return;
            }
            this.resultCode = response.ResultCode;
            this.resultTxt = response.ResultTxt;
            this.authorizationResult = response.AuthorizationResult;
            this.signatureFlag = response.SignatureFlag;
            this.pinBypassStatus = response.PinBypassStatus;
            this.pinBlock = response.PinBlock;
            this.ksn = response.KSN;
            this.emvData = response.EMVData;
            // CVM has no ManageResponse field of its own; it is read from ExtData under the key
            // "CVM".
            this.cvm = POSLinkCommon.readFromExt(response.ExtData, "CVM");
            this.pinpadType = response.PinpadType;
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getSignatureFlag() {
            return signatureFlag;
        }

        public String getPinBypassStatus() {
            return pinBypassStatus;
        }

        public String getKSN() {
            return ksn;
        }

        public String getPinBlock() {
            return pinBlock;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getCvm() {
            return cvm;
        }

        public String getPinpadType() {
            return pinpadType;
        }
    }

    /**
     * pack copies each field onto a ManageRequest whose transaction type is AUTHORIZECARD.
     */
    public static class AuthorizeRequest extends BaseRequest<ManageRequest> {
        private String amount = "";
        private String cashBackAmt = "";
        private String merchantDecision = "";
        /**
         * Unlike the other string fields, this one defaults to "1" rather than empty, so a value
         * is sent even if the setter is never called.
         */
        private String pinEncryptionType = "1";
        private String keySlot = "";
        private String pinMinLength = "";
        private String pinMaxLength = "";
        private String pinBypassFlag = "";
        private String pinAlgorithm = "";
        /**
         * Created here and never replaced, since there is no setter; callers fill it in through
         * getTerminalConfiguration before the request is packed.
         */
        private TerminalConfiguration terminalConfiguration = new TerminalConfiguration();
        private String tagList = "";
        private String continuousScreen = "";
        private String pinpadType = "";
        private String ksnFlag = "";
        /**
         * Defaults to 0; pack sends it as text, so an unset timeout goes out as "0".
         */
        private int timeOut;

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public void setMerchantDecision(String merchantDecision) {
            this.merchantDecision = merchantDecision;
        }

        public void setPinEncryptionType(String pinEncryptionType) {
            this.pinEncryptionType = pinEncryptionType;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setPinMinLength(String pinMinLength) {
            this.pinMinLength = pinMinLength;
        }

        public void setPinMaxLength(String pinMaxLength) {
            this.pinMaxLength = pinMaxLength;
        }

        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        public void setKsnFlag(String ksnFlag) {
            this.ksnFlag = ksnFlag;
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        @Override
        protected ManageRequest pack() {
            final ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("AUTHORIZECARD");
            request.Amount = this.amount;
            request.CashBackAmt = this.cashBackAmt;
            request.MerchantDecision = this.merchantDecision;
            request.EncryptionType = this.pinEncryptionType;
            request.KeySlot = this.keySlot;
            request.PinMinLength = this.pinMinLength;
            request.PinMaxLength = this.pinMaxLength;
            request.PINBypass = this.pinBypassFlag;
            request.PinAlgorithm = this.pinAlgorithm;
            request.ContinuousScreen = this.continuousScreen;
            request.PinpadType = this.pinpadType;
            request.KSNFlag = this.ksnFlag;
            if (terminalConfiguration != null) {
                request.EmvKernelConfigurationSelection = this.terminalConfiguration.getEmvKernelConfigurationSelection();
                request.TransactionDate = this.terminalConfiguration.getTransactionDate();
                request.TransactionTime = this.terminalConfiguration.getTransactionTime();
                request.CurrencyCode = this.terminalConfiguration.getCurrencyCode();
                request.CurrencyExponent = this.terminalConfiguration.getCurrencyExponent();
                request.MerchantCategoryCode = this.terminalConfiguration.getMerchantCategoryCode();
                request.TransactionSequenceNumber = this.terminalConfiguration.getTransactionSequenceNumber();
            }
            request.TagList = this.tagList;
            request.TimeOut = String.valueOf(timeOut);
            return request;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }
    }
}
