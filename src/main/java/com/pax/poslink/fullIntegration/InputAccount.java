/*
 * Runs an account-entry transaction on a payment terminal and relays each on-screen step between
 * the app and the terminal. inputAccountWithEMV packs an InputAccountRequest into a ManageRequest
 * and hands it to the shared singleton on a TaskExecutor thread. It uses the step-callback route
 * when an InputAccountCallback is given over AIDL, and the plain route otherwise. While a step is
 * active, the handle* methods register a per-step callback and send the app's answer only if that
 * step is on top of currentStateStack. When communication ends, ProcessTrans runs and the
 * ManageResponse is unpacked into an InputAccountResponse.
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
import com.pax.poslink.VASResponseInfo;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.AddedSecurityCharStep;
import com.pax.poslink.aidl.step.DeletedSecurityCharStep;
import com.pax.poslink.aidl.step.EnterCVVStep;
import com.pax.poslink.aidl.step.EnterExpiryStep;
import com.pax.poslink.aidl.step.EnterZipStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.InputAccountRemoveCardStep;
import com.pax.poslink.aidl.step.InputAccountStep;
import com.pax.poslink.aidl.step.InputFormatStep;
import com.pax.poslink.aidl.step.LuhnCheckResultStep;
import com.pax.poslink.aidl.step.ProcessingStep;
import com.pax.poslink.aidl.step.SelectEMVAIDStep;
import com.pax.poslink.aidl.step.SelectLanguageStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.device.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InputAccount extends FullIntegrationBase {
    /**
     * Lazily created shared instance; the static entry point and every step wrapper reach state
     * through it, so all flows in the process share one set of listeners.
     */
    private static InputAccount instance;

    /**
     * Set only by the handleInputCardNum overload that takes an InputCardNumCallback; the
     * Luhn-check step wrappers read it at event time.
     */
    private InputCardNumCallback inputCardNumCallback;

    /**
     * Set by handleInputAccount and read at event time by the INPUT_ACCOUNT and input-format-error
     * step wrappers, so replacing it mid-flow takes effect on the next event.
     */
    private CardEventListener cardEventListener;
    /**
     * Set by sendInputArea(params, callback) and read by the add/delete security-character step
     * wrappers whenever the terminal reports a keystroke.
     */
    private EnterSecurityCallBack enterSecurityCallBack;

    /**
     * Set by handleProcessing; the STATE_PROCESSING step forwards each state/message pair to it if
     * it is non-null.
     */
    private ProcessingMessageUpdateCallback processingMessageUpdateCallback;

    /**
     * Read on each status report in the non-callback route, not captured when the request starts,
     * so a listener set after the call still receives later reports.
     */
    private ReportStatusListener reportStatusListener;

    /**
     * Synchronized so concurrent first calls cannot create two instances and split listener state
     * between them.
     */
    public synchronized static InputAccount getInstance() {
        if (instance == null) {
            instance = new InputAccount();
        }
        return instance;
    }

    /**
     * Starts the transaction asynchronously and returns at once; results arrive through callback,
     * and step prompts arrive through inputAccountCallback in AIDL mode.
     */
    public static void inputAccountWithEMV(final Context context, final InputAccountRequest request,
                                           final CommSetting commSetting, final BasePOSLinkCallback<InputAccountResponse> callback,
                                           final InputAccountCallback inputAccountCallback) {
        // One container is made per call and passed to whichever communicate method runs, so each
        // transaction gets its own handler runner rather than sharing one.
        final IOneStep.HandlerRunnerContainer container = new IOneStep.HandlerRunnerContainer();
        container.init();

        // Runs on the worker thread after communication: ProcessTrans gives the outcome, and
        // unpack copies the terminal reply from posLink.ManageResponse into the public response
        // type.
        final CommunicateFinishCallback finishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink posLink) {
                ProcessTransResult result = posLink.ProcessTrans();
                InputAccountResponse response = new InputAccountResponse();
                response.setProcessTransResult(result);
                response.unpack(posLink.ManageResponse);
                return response;
            }
        };

        // Both conditions are needed for the step-by-step route. A null inputAccountCallback, or
        // any comm type other than AIDL, falls through to the plain route, where step prompts are
        // not delivered.
        if (inputAccountCallback != null && CommSetting.AIDL.equals(commSetting.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // createStepMap is called per transaction, so each run gets fresh step objects
                    // bound to the singleton's current listener fields.
                    InputAccount.getInstance().communicateWithCallback(context, request.pack(), commSetting,
                            callback, inputAccountCallback, container, InputAccount.getInstance().createStepMap(), finishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The anonymous status listener looks up the singleton's reportStatusListener
                    // on every report and drops the report when none is set.
                    InputAccount.getInstance().communicateWithoutCallback(context,
                            request.pack(), commSetting, callback, container, finishCallback, new AbstractPosLink.ReportStatusListener() {
                                @Override
                                public void onReportStatus(int status) {
                                    if (InputAccount.getInstance().reportStatusListener != null) {
                                        InputAccount.getInstance().reportStatusListener.onReportStatus(status);
                                    }
                                }
                            });
                }
            });
        }
    }


    /**
     * Two cases. With no active step, it cancels the underlying PosLink if one exists, and returns
     * false if there is none. With an active step, it answers that step with result code -3 and a
     * null value, but only when the step allows a reply.
     */
    public boolean abort() {
        if (currentStateStack.isEmpty()) {
            if (this.posLink != null) {
                posLink.CancelTrans();
                return true;
            } else {
                return false;
            }
        }

        // peek leaves the step on the stack; removal is up to the flow that pushed it.
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendBack()) {
            messageSender.send(stateInfo.getState(),
                    RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(-3, null)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers only. No message goes to the terminal here; card events are reported later through
     * cardEventListener via the INPUT_ACCOUNT step wrapper.
     */
    public void handleInputAccount(CurrentStepCallback currentStepCallback, CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
        LogStaticWrapper.getLog().v("handleInputAccount");
        setCurrentStepCallback("INPUT_ACCOUNT", currentStepCallback);
    }

    /**
     * The callback is registered before sending, so it is in place for the reply. The value is
     * sent only if VCODE is the current top step; otherwise it is dropped without error.
     */
    public void handleInputCVV(String cvv, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputCVV");
        setCurrentStepCallback("VCODE", currentStepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, cvv));
        sendStateMessage(json, "VCODE");
    }

    /**
     * This overload takes a plain CurrentStepCallback and does not touch inputCardNumCallback, so
     * Luhn results go to whatever callback was stored last.
     */
    public void handleInputCardNum(String cardNum, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");
        setCurrentStepCallback("INPUT_ACCOUNT", currentStepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, cardNum));
        sendStateMessage(json, "INPUT_ACCOUNT");
    }

    /**
     * Same pattern as the other value handlers: register the EXP_DATE callback, wrap the value
     * with code 0, and send only when EXP_DATE is the top step.
     */
    public void handleInputExpiry(String expiry, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputExpiry");
        setCurrentStepCallback("EXP_DATE", currentStepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, expiry));
        sendStateMessage(json, "EXP_DATE");
    }

    /**
     * The zip value is sent under ZIP_CODE and is ignored when another step is on top, for example
     * if the terminal has already moved past the zip prompt.
     */
    public void handleInputZip(String zip, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleInputZip");
        setCurrentStepCallback("ZIP_CODE", currentStepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, zip));
        sendStateMessage(json, "ZIP_CODE");
    }

    /**
     * 使用此方法来接收处理中状态的更新回调
     */
    public void handleProcessing(ProcessingMessageUpdateCallback callback, CurrentStepCallback currentStepCallback) {
        this.processingMessageUpdateCallback = callback;
        LogStaticWrapper.getLog().v("handleProcessing");
        setCurrentStepCallback("STATE_PROCESSING", currentStepCallback);
    }

    /**
     * appCode is sent with code 0 as the chosen application; it is only delivered while
     * CHOOSE_EMV_APP is the top step.
     */
    public void handleSelectEMVApp(String appCode, CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleSelectEMVAID");
        setCurrentStepCallback("CHOOSE_EMV_APP", currentStepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(
                0,
                appCode
        ));
        sendStateMessage(json, "CHOOSE_EMV_APP");
    }

    /**
     * Sends an empty value with code 0, which answers the language step without supplying a choice
     * from the app.
     */
    public void handleSelectLanguage(CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleSelectLanguage");
        setCurrentStepCallback("CHOOSE_LANGUAGE", currentStepCallback);
        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, ""));
        sendStateMessage(json, "CHOOSE_LANGUAGE");
    }

    /**
     * Registers only; the remove-card step needs no answer from the app.
     */
    public void handleWarnRemoveCard(CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("handleWarnRemoveCard");
        setCurrentStepCallback("WARN_REMOVE_CARD", currentStepCallback);
    }

    /**
     * Requires an active step that accepts input-area messages and a sender whose version code is
     * above 0. With an older sender it returns false and sends nothing.
     */
    public boolean hideInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea() && messageSender.getVersionCode() > 0) {
            String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0,
                    "HIDE_FLOATVIEW"));
            // The state comes from the same peek, so the top-step check inside sendStateMessage
            // passes unless the stack changes in between.
            sendStateMessage(json, stateInfo.getState());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether skipInputCVV can work; it uses the same version test as skipInputCVV,
     * hideInputArea and resumeInputArea.
     */
    public boolean isSupportSkipInputCVV() {
        return messageSender != null && messageSender.getVersionCode() > 0;
    }

    /**
     * Mirror of hideInputArea with the RESUME_FLOATVIEW value and the same three preconditions.
     */
    public boolean resumeInputArea() {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea() && messageSender.getVersionCode() > 0) {
            String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0,
                    "RESUME_FLOATVIEW"));
            sendStateMessage(json, stateInfo.getState());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike hide and resume, this needs no version check; it only needs an active step that
     * accepts an area. The offsets are passed before the size, as packInputAreaJson expects. Its
     * boolean is whatever the sender returns.
     */
    public boolean sendInputArea(int width, int height, int offsetX, int offsetY) {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea()) {
            String inputAreaString = RequestPacker.packInputAreaJson(offsetX, offsetY, width, height, stateInfo.getState());
            return messageSender.sendInputArea(stateInfo.getState(), inputAreaString);
        } else {
            return false;
        }
    }

    public void setReportStatusListener(ReportStatusListener listener) {
        this.reportStatusListener = listener;
    }

    /**
     * The VCODE callback is registered before the version check, so it stays registered even when
     * the method returns false and sends nothing.
     */
    public boolean skipInputCVV(CurrentStepCallback currentStepCallback) {
        LogStaticWrapper.getLog().v("skipInputCVV");
        setCurrentStepCallback("VCODE", currentStepCallback);
        if (messageSender != null && messageSender.getVersionCode() > 0) {
            String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(0,
                    "BY_PASS"));
            sendStateMessage(json, "VCODE");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the three listeners set through this class's handler methods after the base cleanup.
     * inputCardNumCallback and reportStatusListener are left as they are.
     */
    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        cardEventListener = null;
        enterSecurityCallBack = null;
        processingMessageUpdateCallback = null;
    }

    /**
     * messageSender is used without a null check here, so callers must only reach this once a
     * sender exists. Every handler that sends goes through this guard, so the stack check protects
     * all of them.
     */
    private void sendStateMessage(String json, String state) {
        // 只在当前步骤与目标 state 一致时才发送消息
        if (currentStateStack.isEmpty()) {
            return;
        }
        // A stale answer, such as a zip code arriving after the terminal has moved on, is dropped
        // here instead of being sent to the wrong step.
        if (!state.equals(currentStateStack.peek().getState())) {
            return;
        }
        messageSender.send(state, json);
    }

    /**
     * Maps each terminal state name to the step object that handles it; the keys match the strings
     * the handle* methods register under. The double-brace form makes an anonymous HashMap
     * subclass, which holds a reference to this instance.
     */
    private Map<String, IOneStep> createStepMap() {
        return new HashMap<String, IOneStep>() {{
            // The step gets a fresh listener that defers to the cardEventListener field at event
            // time, so a listener set after the map was built is still used.
            put("INPUT_ACCOUNT", new InputAccountStep(new CardEventListener() {
                @Override
                public void onEvent(String event) {
                    if (cardEventListener != null) {
                        cardEventListener.onEvent(event);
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
                public void onUpdate(String state, String msg) {
                    if (processingMessageUpdateCallback != null) {
                        processingMessageUpdateCallback.onUpdate(state, msg);
                    }
                }
            }));
            put("CHOOSE_LANGUAGE", new SelectLanguageStep());
            // Only the added-character method forwards; the deleted one is left empty because the
            // separate STATE_DELETE_SECURITY_CHAR step handles deletions.
            put("STATE_ADD_SECURITY_CHAR", new AddedSecurityCharStep(new EnterSecurityCallBack() {
                @Override
                public void onDeletedSecurityCharacter() {

                }

                @Override
                public void onAddedSecurityCharacter() {
                    if (enterSecurityCallBack != null) {
                        enterSecurityCallBack.onAddedSecurityCharacter();
                    }
                }
            }));
            put("STATE_DELETE_SECURITY_CHAR", new DeletedSecurityCharStep(new EnterSecurityCallBack() {
                @Override
                public void onAddedSecurityCharacter() {

                }

                @Override
                public void onDeletedSecurityCharacter() {
                    if (enterSecurityCallBack != null) {
                        enterSecurityCallBack.onDeletedSecurityCharacter();
                    }
                }
            }));
            // Input-format errors go to the same cardEventListener as INPUT_ACCOUNT events, so one
            // listener receives both kinds.
            put("STATE_INPUT_FORMAT_ERROR", new InputFormatStep(new CardEventListener() {
                @Override
                public void onEvent(String event) {
                    if (cardEventListener != null) {
                        cardEventListener.onEvent(event);
                    }
                }
            }));
            // The OK and ERROR Luhn states use identical wrappers. Only onLuhnCheckResults is
            // forwarded; onSuccess and onFail are delivered through the step callback set in
            // handleInputCardNum.
            put("STATE_INPUT_LUHN_CHECK_OK", new LuhnCheckResultStep(new InputCardNumCallback() {
                @Override
                public void onSuccess(String cardNum) {

                }

                @Override
                public void onFail(String errCode, String errMsg) {

                }

                @Override
                public void onLuhnCheckResults(String result) {
                    LogStaticWrapper.getLog().v("onLuhnCheckResults:" + result);
                    if (inputCardNumCallback != null) {
                        inputCardNumCallback.onLuhnCheckResults(result);
                    }
                }
            }));
            put("STATE_INPUT_LUHN_CHECK_ERROR", new LuhnCheckResultStep(new InputCardNumCallback() {
                @Override
                public void onSuccess(String cardNum) {

                }

                @Override
                public void onFail(String errCode, String errMsg) {

                }

                @Override
                public void onLuhnCheckResults(String result) {
                    LogStaticWrapper.getLog().v("onLuhnCheckResults:" + result);
                    if (inputCardNumCallback != null) {
                        inputCardNumCallback.onLuhnCheckResults(result);
                    }
                }
            }));
        }};
    }

    /**
     * Keeps the callback for Luhn results and adapts it to the step interface. On success it
     * passes on the JSON's value2 field, which optString returns as an empty string when the field
     * is absent. The callback parameter must not be null, since both overrides call it without
     * checking.
     */
    public void handleInputCardNum(String cardNum, InputCardNumCallback inputCardNumCallback) {
        LogStaticWrapper.getLog().v("handleInputCardNum");

        this.inputCardNumCallback = inputCardNumCallback;

        setCurrentStepCallback("INPUT_ACCOUNT", new FatCurrentStepCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                inputCardNumCallback.onSuccess(jsonObject.optString("value2"));
            }

            @Override
            public void onFail(String errCode, String errMsg) {
                inputCardNumCallback.onFail(errCode, errMsg);
            }

            // The no-argument success is left empty; a result without a JSON body gives
            // inputCardNumCallback nothing.
            @Override
            public void onSuccess() {
            }
        });

        String json = RequestPacker.packCodeValueJson(new RequestPacker.TransResult<String>(0, cardNum));
        sendStateMessage(json, "INPUT_ACCOUNT");
    }

    /**
     * Same checks as the int overload, but the whole params object goes to packInputAreaJson,
     * carrying hint, stroke, image and padding settings as well.
     */
    public boolean sendInputArea(InputAreaParams params) {
        if (currentStateStack.isEmpty()) {
            return false;
        }
        IOneStep.CurrentStateInfo stateInfo = currentStateStack.peek();
        if (messageSender != null && stateInfo.canSendArea()) {
            String inputAreaString = RequestPacker.packInputAreaJson(params, stateInfo.getState());
            return messageSender.sendInputArea(stateInfo.getState(), inputAreaString);
        } else {
            return false;
        }
    }

    /**
     * The security callback is stored before delegating, so it stays set even when no area is sent
     * and the method returns false.
     */
    public boolean sendInputArea(InputAreaParams params, EnterSecurityCallBack callback) {
        this.enterSecurityCallBack = callback;
        return sendInputArea(params);
    }

    /**
     * Step prompts for the AIDL callback route; inputAccountWithEMV uses this route only when an
     * instance of this type is given.
     */
    public interface InputAccountCallback extends BaseAIDLCallback {
        void onInputAccountStart();

        void onEnterExpiryDate();

        void onEnterZip();

        void onEnterCVV();

        void onSelectEMVApp(List<String> AIDs);

        void onWarnRemoveCard();

        void onProcessing(String state, String msg);
    }

    public interface ReportStatusListener {
        void onReportStatus(int status);
    }

    /**
     * Collects the account-entry options as strings and ints and converts them to a ManageRequest
     * in pack. For min/max length and timeout, the int setters take priority over the string
     * setters.
     */
    public static class InputAccountRequest extends BaseRequest<ManageRequest> {
        private String edcType;
        private String transType;
        private String amount;
        private String cashBackAmt;
        private String magneticSwipeEntryFlag;
        private String manualEntryFlag;
        private String fallbackSwipeEntryFlag;
        private String contactlessEntryFlag;
        private String contactEmvEntryFlag;
        private String laserScannerFlag;
        private String frontCameraFlag;
        private String rearCameraFlag;
        private String fallbackInsertEntryFlag;
        private String expiryDatePrompt;
        private String cvvPrompt;
        private String zipPrompt;
        private String encryptionFlag;
        /**
         * Stored from setKeySLot and packed into ManageRequest.KeySlot.
         */
        private String keySlot;
        /**
         * The int and text forms pair with minAccountLengthSet. Once the int setter runs, the flag
         * stays true, so the text form is ignored no matter which setter was called last.
         */
        private int minAccountLength;
        private String minAccountLengthText;
        private int maxAccountLength;
        private String maxAccountLengthText;
        private TerminalConfiguration terminalConfiguration;
        private String tagList;
        /**
         * Boolean wrappers, but the constructor sets them false and every read uses
         * Boolean.TRUE.equals, so a null would behave like false.
         */
        private Boolean timeOutSet;
        private int timeOut;
        private String timeOutText;
        private String continuousScreen;
        private String amountLine;
        private String cardTypeBitmap;
        private String paddingChar;
        private String trackDataSentinel;
        private Boolean minAccountLengthSet;
        private Boolean maxAccountLengthSet;

        private String ksnFlag;
        private String reportStatus;
        private List<String> customData;
        private CustomMACInformation customMacInformation;
        private String fallbackToManualEntryFlag;

        /**
         * Defaults are mostly empty strings. The scanner and camera flags start at "0" and the
         * track data sentinel at "1"; both custom-data and MAC info get non-null empty objects.
         */
        public InputAccountRequest() {
            edcType = "";
            transType = "";
            amount = "";
            cashBackAmt = "";
            magneticSwipeEntryFlag = "";
            manualEntryFlag = "";
            fallbackSwipeEntryFlag = "";
            contactlessEntryFlag = "";
            contactEmvEntryFlag = "";
            laserScannerFlag = "0";
            frontCameraFlag = "0";
            rearCameraFlag = "0";
            fallbackInsertEntryFlag = "";
            expiryDatePrompt = "";
            cvvPrompt = "";
            zipPrompt = "";
            encryptionFlag = "";
            keySlot = "";
            // These int defaults are not what pack sends while the matching Set flag is false;
            // then the text form is sent and the getters overwrite these values on first call.
            minAccountLength = 10;
            minAccountLengthText = "";
            maxAccountLength = 19;
            maxAccountLengthText = "";
            terminalConfiguration = new TerminalConfiguration();
            tagList = "";
            timeOutSet = false;
            timeOutText = "";
            continuousScreen = "";
            amountLine = "";
            cardTypeBitmap = "";
            paddingChar = "";
            trackDataSentinel = "1";
            minAccountLengthSet = false;
            maxAccountLengthSet = false;
            ksnFlag = "";
            reportStatus = "";
            customData = Collections.emptyList();
            fallbackToManualEntryFlag = "";
            customMacInformation = new CustomMACInformation();
        }

        public String getAmount() {
            return amount;
        }

        public String getAmountLine() {
            return amountLine;
        }

        public String getCashBackAmt() {
            return cashBackAmt;
        }

        public String getContactEMVEntryFlag() {
            return contactEmvEntryFlag;
        }

        public String getContactlessEntryFlag() {
            return contactlessEntryFlag;
        }

        public String getContinuousScreen() {
            return continuousScreen;
        }

        public List<String> getCustomData() {
            return customData;
        }

        public CustomMACInformation getCustomMACInformation() {
            return customMacInformation;
        }

        public String getEdcType() {
            return edcType;
        }

        public String getEncryptionFlag() {
            return encryptionFlag;
        }

        public String getExpiryDatePrompt() {
            return expiryDatePrompt;
        }

        public String getFallbackInsertEntryFlag() {
            return fallbackInsertEntryFlag;
        }

        public String getFallbackToManualEntryFlag() {
            return fallbackToManualEntryFlag;
        }

        public String getFrontCameraFlag() {
            return frontCameraFlag;
        }

        public String getKeySLot() {
            return keySlot;
        }

        public String getLaserScannerFlag() {
            return laserScannerFlag;
        }

        public String getMagneticSwipeEntryFlag() {
            return magneticSwipeEntryFlag;
        }

        public String getManualEntryFlag() {
            return manualEntryFlag;
        }

        /**
         * Returns the int when setMaxAccountLength(int) was used. Otherwise it parses the text
         * with HexUtil.parseIntSafe and stores the result in the field, replacing the default 19,
         * so the getter has a side effect.
         */
        public int getMaxAccountLength() {
            if (Boolean.TRUE.equals(maxAccountLengthSet)) {
                return maxAccountLength;
            }
            maxAccountLength = HexUtil.parseIntSafe(maxAccountLengthText);
            return maxAccountLength;
        }

        /**
         * Same rule as getMaxAccountLength. For example, after setMinAccountLength(12) it returns
         * 12 and ignores any text set by setMinAccountLength(String).
         */
        public int getMinAccountLength() {
            if (Boolean.TRUE.equals(minAccountLengthSet)) {
                return minAccountLength;
            }
            minAccountLength = HexUtil.parseIntSafe(minAccountLengthText);
            return minAccountLength;
        }

        public String getRearCameraFlag() {
            return rearCameraFlag;
        }

        public String getReportStatus() {
            return reportStatus;
        }

        public TerminalConfiguration getTerminalConfiguration() {
            return terminalConfiguration;
        }

        /**
         * Same int-over-text rule. Calling setTimeOut(String) after setTimeOut(int) does not
         * change the result, because timeOutSet is never reset.
         */
        public int getTimeOut() {
            if (Boolean.TRUE.equals(timeOutSet)) {
                return timeOut;
            }
            timeOut = HexUtil.parseIntSafe(timeOutText);
            return timeOut;
        }

        public String getTransType() {
            return transType;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCVVPrompt(String cvvPrompt) {
            this.cvvPrompt = cvvPrompt;
        }

        public void setCashBackAmt(String cashBackAmt) {
            this.cashBackAmt = cashBackAmt;
        }

        public void setContactEMVEntryFlag(String contactEMVEntryFlag) {
            this.contactEmvEntryFlag = contactEMVEntryFlag;
        }

        public void setContactlessEntryFlag(String contactlessEntryFlag) {
            this.contactlessEntryFlag = contactlessEntryFlag;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        public void setCustomData(List<String> customData) {
            this.customData = customData;
        }

        public void setCustomMACInformation(CustomMACInformation customMacInformation) {
            this.customMacInformation = customMacInformation;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public void setEncryptionFlag(String encryptionFlag) {
            this.encryptionFlag = encryptionFlag;
        }

        public void setExpiryDatePrompt(String expiryDatePrompt) {
            this.expiryDatePrompt = expiryDatePrompt;
        }

        public void setFallbackInsertEntryFlag(String fallbackInsertEntryFlag) {
            this.fallbackInsertEntryFlag = fallbackInsertEntryFlag;
        }

        public void setFallbackSwipeEntryFlag(String fallbackSwipeEntryFlag) {
            this.fallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
        }

        public void setFallbackToManualEntryFlag(String fallbackToManualEntryFlag) {
            this.fallbackToManualEntryFlag = fallbackToManualEntryFlag;
        }

        public void setFrontCameraFlag(String frontCameraFlag) {
            this.frontCameraFlag = frontCameraFlag;
        }

        public void setKeySLot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setKsnFlag(String ksnFlag) {
            this.ksnFlag = ksnFlag;
        }

        public void setLaserScannerFlag(String laserScannerFlag) {
            this.laserScannerFlag = laserScannerFlag;
        }

        public void setMagneticSwipeEntryFlag(String magneticSwipeEntryFlag) {
            this.magneticSwipeEntryFlag = magneticSwipeEntryFlag;
        }

        public void setManualEntryFlag(String manualEntryFlag) {
            this.manualEntryFlag = manualEntryFlag;
        }

        /**
         * Also sets the flag that makes pack and the getter ignore the text form from the String
         * overload.
         */
        public void setMaxAccountLength(int maxAccountLength) {
            this.maxAccountLength = maxAccountLength;
            this.maxAccountLengthSet = true;
        }

        /**
         * Only stores text; it does not clear maxAccountLengthSet, so it has no effect once the
         * int overload has been called.
         */
        public void setMaxAccountLength(String maxAccountLength) {
            this.maxAccountLengthText = maxAccountLength;
        }

        public void setMinAccountLength(int minAccountLength) {
            this.minAccountLength = minAccountLength;
            this.minAccountLengthSet = true;
        }

        public void setMinAccountLength(String minAccountLength) {
            this.minAccountLengthText = minAccountLength;
        }

        public void setPaddingChar(String paddingChar) {
            this.paddingChar = paddingChar;
        }

        public void setRearCameraFlag(String rearCameraFlag) {
            this.rearCameraFlag = rearCameraFlag;
        }

        public void setReportStatus(String reportStatus) {
            this.reportStatus = reportStatus;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
            this.timeOutSet = true;
        }

        public void setTimeOut(String timeOut) {
            this.timeOutText = timeOut;
        }

        public void setTrackDataSentinel(String trackDataSentinel) {
            this.trackDataSentinel = trackDataSentinel;
        }

        public void setTransType(String transType) {
            this.transType = transType;
        }

        public void setZipPrompt(String zipPrompt) {
            this.zipPrompt = zipPrompt;
        }

        /**
         * Builds a new ManageRequest on each call. transType feeds the Trans field, while
         * TransType is always the fixed INPUTACCOUNTWITHEMV value.
         */
        @Override
        protected ManageRequest pack() {
            final ManageRequest manageRequest = new ManageRequest();
            manageRequest.EDCType = manageRequest.ParseEDCType(edcType);
            manageRequest.Trans = manageRequest.ParseTrans(transType);
            manageRequest.TransType = manageRequest.ParseTransType("INPUTACCOUNTWITHEMV");
            manageRequest.Amount = amount;
            manageRequest.CashBackAmt = cashBackAmt;
            manageRequest.MagneticSwipeEntryFlag = magneticSwipeEntryFlag;
            manageRequest.ManualEntryFlag = manualEntryFlag;
            manageRequest.ContactEMVEntryFlag = contactEmvEntryFlag;
            manageRequest.ContactlessEntryFlag = contactlessEntryFlag;
            manageRequest.ContactEMVEntryFlag = contactEmvEntryFlag;
            manageRequest.FallbackSwipeEntryFlag = fallbackSwipeEntryFlag;
            manageRequest.ScannerEntryFlag = laserScannerFlag;
            manageRequest.FrontCameraFlag = frontCameraFlag;
            manageRequest.RearCameraFlag = rearCameraFlag;
            manageRequest.ExpiryDatePrompt = expiryDatePrompt;
            manageRequest.CVVPrompt = cvvPrompt;
            manageRequest.ZipCodePrompt = zipPrompt;
            manageRequest.EncryptionFlag = encryptionFlag;
            manageRequest.KeySlot = keySlot;
            manageRequest.PaddingChar = paddingChar;
            manageRequest.TrackDataSentinel = trackDataSentinel;
            manageRequest.ContinuousScreen = continuousScreen;
            manageRequest.FallbackInsertEntryFlag = fallbackInsertEntryFlag;

            // With setMinAccountLength(12) the flag is true and 12 becomes "12". Without it, the
            // text from the String setter is passed through unparsed.
            manageRequest.MINAccountLength = Boolean.TRUE.equals(minAccountLengthSet)
                    ? String.valueOf(minAccountLength) : minAccountLengthText;
            manageRequest.MAXAccountLength = Boolean.TRUE.equals(maxAccountLengthSet)
                    ? String.valueOf(maxAccountLength) : maxAccountLengthText;

            // Terminal settings are copied field by field; a null configuration skips all eight,
            // leaving the ManageRequest's own values.
            if (terminalConfiguration != null) {
                manageRequest.EmvKernelConfigurationSelection = terminalConfiguration.getEmvKernelConfigurationSelection();
                manageRequest.TransactionDate = terminalConfiguration.getTransactionDate();
                manageRequest.TransactionTime = terminalConfiguration.getTransactionTime();
                manageRequest.CurrencyCode = terminalConfiguration.getCurrencyCode();
                manageRequest.CurrencyExponent = terminalConfiguration.getCurrencyExponent();
                manageRequest.MerchantCategoryCode = terminalConfiguration.getMerchantCategoryCode();
                manageRequest.TransactionSequenceNumber = terminalConfiguration.getTransactionSequenceNumber();
                manageRequest.TransactionCVMLimit = terminalConfiguration.getTransactionCVMLimit();
            }

            manageRequest.TagList = tagList;
            // Same choice as the lengths: setTimeOut(30) sends "30", otherwise the raw timeout
            // text is sent.
            manageRequest.TimeOut = Boolean.TRUE.equals(timeOutSet)
                    ? String.valueOf(timeOut) : timeOutText;
            // Amount line, report status and card-type bitmap travel inside one ExtData string,
            // each added by addExtDataField and joined in this order.
            manageRequest.ExtData = FullIntegrationBase.addExtDataField("AmountLine", amountLine)
                    + FullIntegrationBase.addExtDataField("ReportStatus", reportStatus)
                    + FullIntegrationBase.addExtDataField("CardTypeBitmap", cardTypeBitmap);

            manageRequest.KSNFlag = ksnFlag;
            // The list is assigned directly, not copied, so changes the caller makes to it after
            // pack show up in the request.
            manageRequest.CustomData = customData;
            manageRequest.FallbackToManualEntryFlag = fallbackToManualEntryFlag;

            // Copied into a new ManageRequest.CustomMACInformation; a null value leaves the
            // request's own field unchanged.
            if (customMacInformation != null) {
                ManageRequest.CustomMACInformation customMACInformation = new ManageRequest.CustomMACInformation();
                customMACInformation.KeySlot = customMacInformation.getKeySlot();
                customMACInformation.KeyType = customMacInformation.getKeyType();
                customMACInformation.Data = customMacInformation.getData();
                customMACInformation.WorkMode = customMacInformation.getWorkMode();
                manageRequest.CustomMACInformation = customMACInformation;
            }

            return manageRequest;
        }
    }

    /**
     * MAC request parameters; all four start as empty strings, and pack copies them into the
     * request's own MAC type.
     */
    public static class CustomMACInformation {
        private String keyType;
        private String workMode;
        private String keySlot;
        private String data;

        public CustomMACInformation() {
            keyType = "";
            workMode = "";
            keySlot = "";
            data = "";
        }

        public String getData() {
            return data;
        }

        public String getKeySlot() {
            return keySlot;
        }

        public String getKeyType() {
            return keyType;
        }

        public String getWorkMode() {
            return workMode;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setKeyType(String keyType) {
            this.keyType = keyType;
        }

        public void setWorkMode(String workMode) {
            this.workMode = workMode;
        }
    }

    /**
     * Holds the terminal's reply for one transaction, filled by unpack after ProcessTrans. Fields
     * not set in the constructor, such as entryMode, the tracks, PAN, barcode, KSN and VAS fields,
     * stay null until unpack runs.
     */
    public static class InputAccountResponse extends BaseResponse<ManageResponse> {
        private String entryMode;
        private String track1Data;
        private String track2Data;
        private String track3Data;
        private String pan;
        private String maskedPan;
        private String barcodeType;
        private String barcodeData;
        private String ksn;
        private String encryptionTransmissionBlock;
        private String vasCode;
        private String[] vasData;
        private String ndefData;

        private String emvData;
        private String encryptedEmvTlvData;
        private String encryptedSensitiveTlvData;
        private String expiry;
        private String cvvCode;
        private String zipCode;

        private String cardholder;
        private String serviceCode;
        private String contactlessTransactionPath;
        private String authorizationResult;
        private String signatureFlag;
        private String onlinePinFlag;

        private String cvm;
        private String pinpadType;
        private String luhnValidationResult;
        private List<String> customEncryptedData;
        private CustomMACInfo customMacInfo;

        /**
         * Only some fields get empty-string defaults; a response left un-unpacked still returns
         * null from getPan, getTrack1Data and similar getters.
         */
        public InputAccountResponse() {
            emvData = "";
            encryptedEmvTlvData = "";
            encryptedSensitiveTlvData = "";
            expiry = "";
            cvvCode = "";
            zipCode = "";
            cardholder = "";
            serviceCode = "";
            contactlessTransactionPath = "";
            authorizationResult = "";
            signatureFlag = "";
            onlinePinFlag = "";
            cvm = "";
            pinpadType = "";
            luhnValidationResult = "";
            customEncryptedData = Collections.emptyList();
            customMacInfo = new CustomMACInfo();
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }

        public String getBarcodeData() {
            return barcodeData;
        }

        public String getBarcodeType() {
            return barcodeType;
        }

        public String getCVVCode() {
            return cvvCode;
        }

        public String getCardholder() {
            return cardholder;
        }

        public String getContactlessTransactionPath() {
            return contactlessTransactionPath;
        }

        public List<String> getCustomEncryptedData() {
            return customEncryptedData;
        }

        public CustomMACInfo getCustomMACInfo() {
            return customMacInfo;
        }

        public String getCvm() {
            return cvm;
        }

        public String getEmvData() {
            return emvData;
        }

        public String getEncryptedEMVTLVData() {
            return encryptedEmvTlvData;
        }

        public String getEncryptedSensitiveTLVData() {
            return encryptedSensitiveTlvData;
        }

        public String getEncryptionTransmissionBlock() {
            return encryptionTransmissionBlock;
        }

        public String getEntryMode() {
            return entryMode;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getKsn() {
            return ksn;
        }

        public String getLuhnValidationResult() {
            return luhnValidationResult;
        }

        public String getMaskedPAN() {
            return maskedPan;
        }

        public String getNDEFData() {
            return ndefData;
        }

        public String getOnlinePINFlag() {
            return onlinePinFlag;
        }

        public String getPan() {
            return pan;
        }

        public String getPinpadType() {
            return pinpadType;
        }

        public String getServiceCode() {
            return serviceCode;
        }

        public String getSignatureFlag() {
            return signatureFlag;
        }

        public String getTrack1Data() {
            return track1Data;
        }

        public String getTrack2Data() {
            return track2Data;
        }

        public String getTrack3Data() {
            return track3Data;
        }

        public String getVASCode() {
            return vasCode;
        }

        public String[] getVASData() {
            return vasData;
        }

        public String getZipCode() {
            return zipCode;
        }

        /**
         * A null payload returns early and keeps the constructor defaults. Otherwise each field is
         * copied, replacing the defaults, so null values in the payload come through as null.
         */
        @Override
        public void unpack(ManageResponse payload) {
            if (payload == null) {
                return;
            }
            // resultCode and resultTxt are fields inherited from BaseResponse, so base-class
            // result checks see the terminal's code and text.
            resultCode = payload.ResultCode;
            resultTxt = payload.ResultTxt;
            entryMode = payload.EntryMode;
            track1Data = payload.Track1Data;
            track2Data = payload.Track2Data;
            track3Data = payload.Track3Data;
            pan = payload.PAN;
            maskedPan = payload.MaskedPAN;
            barcodeType = payload.BarcodeType;
            barcodeData = payload.BarcodeData;
            ksn = payload.KSN;
            encryptionTransmissionBlock = payload.EncryptionTransmissionBlock;
            contactlessTransactionPath = payload.ContactlessTransactionPath;
            authorizationResult = payload.AuthorizationResult;
            signatureFlag = payload.SignatureFlag;
            onlinePinFlag = payload.OnlinePINFlag;
            emvData = payload.EMVData;
            encryptedEmvTlvData = payload.EncryptedEMVTLVData;
            encryptedSensitiveTlvData = payload.EncryptedSensitiveTLVData;
            expiry = payload.ExpiryDate;
            cardholder = payload.CardHolderName;
            serviceCode = payload.ServiceCode;
            cvvCode = payload.CVVCode;
            zipCode = payload.ZipCode;
            // VAS code, data and NDEF data come from the nested VASResponseInfo object rather than
            // from top-level payload fields.
            VASResponseInfo vasResponseInfo = payload.VASResponseInfo;
            vasCode = vasResponseInfo.VASCode;
            vasData = vasResponseInfo.VASData;
            ndefData = vasResponseInfo.NDEFData;
            // CVM is not a direct payload field; it is read from the ExtData string under the CVM
            // key.
            cvm = POSLinkCommon.readFromExt(payload.ExtData, "CVM");
            pinpadType = payload.PinpadType;
            luhnValidationResult = payload.LuhnValidationResult;
            customEncryptedData = payload.CustomEncryptedData;
            // The outer class can write the nested class's private fields directly; the existing
            // customMacInfo object is updated in place, not replaced.
            customMacInfo.data = payload.CustomMACInfo.Data;
            customMacInfo.ksn = payload.CustomMACInfo.KSN;
        }

        /**
         * Reply MAC data and key serial number, both starting as empty strings until unpack copies
         * the payload values.
         */
        public static class CustomMACInfo {
            private String data;
            private String ksn;

            public CustomMACInfo() {
                data = "";
                ksn = "";
            }

            public String getData() {
                return data;
            }

            public String getKSN() {
                return ksn;
            }

            public void setData(String data) {
                this.data = data;
            }

            public void setKSN(String ksn) {
                this.ksn = ksn;
            }
        }
    }

    /**
     * Receives the state and message strings passed on by the STATE_PROCESSING step while the
     * terminal works.
     */
    public interface ProcessingMessageUpdateCallback {
        void onUpdate(String state, String msg);
    }

    /**
     * Receives card events from both the INPUT_ACCOUNT step and the input-format-error step.
     */
    public interface CardEventListener {
        void onEvent(String event);
    }

    /**
     * Adds a default language handler for callback users. It answers the language step at once
     * through handleSelectLanguage with a callback that ignores success and failure.
     */
    public abstract static class InputAccountCallbackCompat implements InputAccountCallback {
        public void onSelectLanguage(String languageCodeList) {
            InputAccount.getInstance().handleSelectLanguage(new CurrentStepCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail(String errCode, String errMsg) {
                }
            });
        }
    }

    /**
     * onSuccess gets the value2 field of the step result; onLuhnCheckResults is optional and does
     * nothing unless overridden.
     */
    public interface InputCardNumCallback {
        void onSuccess(String parsedCardNum);

        void onFail(String errCode, String errMsg);

        default void onLuhnCheckResults(String results) {
            // do nothing
        }
    }

    /**
     * Adds no methods of its own; it lets the security-character steps and sendInputArea share the
     * base callback type.
     */
    public interface EnterSecurityCallBack extends BaseEnterSecurityCallback {

    }

    /**
     * Public mutable layout settings passed as-is to packInputAreaJson by sendInputArea(params).
     * Sizes and offsets are plain ints with no checks, and leftImg holds raw image bytes.
     */
    public static class InputAreaParams {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public String hint;
        public String strokeColor;
        public int strokeWidth;
        public byte[] leftImg;
        public int imgWidth;
        public int imgHeight;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;
        public int cornerRadius;
    }
}
