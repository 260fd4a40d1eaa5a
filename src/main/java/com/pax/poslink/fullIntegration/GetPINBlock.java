/*
 * Runs a GETPINBLOCK manage transaction and returns the PIN block, KSN and pinpad type.
 * getPinBlock packs the request and, on a TaskExecutor worker, takes the AIDL callback path when
 * an aidlCallback is given and the comm type is AIDL, or a direct PosLink otherwise; either way
 * the response is posted to the BasePOSLinkCallback. In the AIDL path, terminal states are mapped
 * to step handlers, and the application answers the PIN entry state through handleInputPinStart on
 * the singleton. abort cancels through whichever channel is in use.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.step.AddedPinCharacterStep;
import com.pax.poslink.aidl.step.ClearPinStep;
import com.pax.poslink.aidl.step.GetPINBlockEnterPinStep;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.IOneStep.CurrentStateInfo;
import com.pax.poslink.aidl.step.IOneStep.HandlerRunnerContainer;
import com.pax.poslink.aidl.step.TouchPinStep;
import com.pax.poslink.aidl.util.RequestPacker;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.device.TaskExecutor;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.HashMap;
import java.util.Map;

public class GetPINBlock extends FullIntegrationBase {

    /**
     * Single shared instance, so step handlers and callbacks registered through it all belong to
     * one request at a time.
     */
    private static GetPINBlock instance;
    /**
     * Set by handleInputPinStart and cleared by unregisterAll; the step wrappers read it when they
     * fire, so a null listener means the notification is skipped.
     */
    private EnterPinCallBack pinCallback;

    private GetPINBlock() {
    }

    /**
     * Built fresh for each AIDL request; its wrappers forward to whatever pinCallback holds when a
     * step fires, not when the map is built.
     */
    private Map<String, IOneStep> buildStepMap() {
        return new HashMap<String, IOneStep>() {
            {
                put("ENTER_PIN", new GetPINBlockEnterPinStep());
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
                // Touch notifications reach the application only if its listener extends
                // EnterPinCallBackExpand; a plain EnterPinCallBack gets nothing.
                put("RNIB_TOUCH", new TouchPinStep(new TouchPinStep.TouchPinCallback() {
                    @Override
                    public void onTouched() {
                        if (pinCallback!=null && pinCallback instanceof EnterPinCallBackExpand) {
                            ((EnterPinCallBackExpand)pinCallback).onTouchPINPad();
                        }
                    }
                }));
            }
        };
    }

    /**
     * Created lazily under the class lock, so concurrent first calls get the same object.
     */
    public synchronized static GetPINBlock getInstance() {
        if (instance == null) {
            instance = new GetPINBlock();
        }
        return instance;
    }

    public static void getPinBlock(final Context context, final GetPINBlockRequest request,
                                   final CommSetting commSetting, final BasePOSLinkCallback<GetPINBlockResponse> callback,
                                   final GetPINBlockCallback aidlCallback) {
        // A new container per call, which carries the finished response and step work back to the
        // application.
        final HandlerRunnerContainer container = new HandlerRunnerContainer();
        container.init();
        final CommunicateFinishCallback communicateFinishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink proxyPosLink) {
                ProcessTransResult processTransResult = proxyPosLink.ProcessTrans();

                GetPINBlockResponse response = new GetPINBlockResponse();
                response.setProcessTransResult(processTransResult);
                response.unpack(proxyPosLink.ManageResponse);

                return response;
            }
        };

        // The callback path needs both conditions; with a null aidlCallback, even an AIDL setting
        // takes the direct route.
        if (aidlCallback != null && (CommSetting.AIDL.equals(commSetting.getType()))) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GetPINBlock.getInstance().communicateWithCallback(context,
                            request.pack(), commSetting,
                            callback, aidlCallback, container, GetPINBlock.getInstance().buildStepMap(),
                            communicateFinishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    GetPINBlock.getInstance().communicateWithoutCallback(context, request.pack(), commSetting, callback,
                            container, communicateFinishCallback);
                }
            });
        }
    }

    /**
     * With a state on the stack, abort sends that state a result code of -3 through the message
     * sender if a sender exists and the state accepts a reply, and returns false if not. With an
     * empty stack but a direct posLink, it cancels that instead. Otherwise it returns false.
     */
    public boolean abort() {
        if (!currentStateStack.isEmpty()) {
            CurrentStateInfo info = currentStateStack.peek();
            if (messageSender != null && info.canSendBack()) {
                messageSender.send(info.getState(),
                        RequestPacker.packCodeValueJson(new RequestPacker.TransResult<>(-3, null))
                );
                return true;
            } else {
                return false;
            }
        } else if (posLink != null) {
            posLink.CancelTrans();
            return true;
        }
        return false;
    }

    /**
     * Stores the pin listener used by the step wrappers, then registers the step callback under
     * ENTER_PIN; if that state's forward is already parked, it is delivered at once.
     */
    public void handleInputPinStart(EnterPinCallBack pinCallback, CurrentStepCallback currentStepCallback) {
        this.pinCallback = pinCallback;
        LogStaticWrapper.getLog().v("handleInputPinStart");
        setCurrentStepCallback("ENTER_PIN", currentStepCallback);
    }

    @Override
    protected void unregisterAll() {
        super.unregisterAll();
        pinCallback = null;
    }

    public interface GetPINBlockCallback extends BaseAIDLCallback {
        /**
         * initiate PIN pad UI, get ready to accept user input PIN.
         */
        void onEnterPinStart();
    }

    public interface EnterPinCallBack extends BaseEnterPinCallback{
    }

    /**
     * Listener with a no-op onTouchPINPad; only subclasses of this class receive touch events from
     * the RNIB_TOUCH step.
     */
    public abstract static class EnterPinCallBackExpand implements EnterPinCallBack {

        public void onTouchPINPad() {
            
        }

    }

    /**
     * Fields default to empty strings, except encryptionType, which is "1", and the timeout, which
     * is 300; pack copies them into a ManageRequest.
     */
    public static class GetPINBlockRequest extends BaseRequest<ManageRequest> {
        private String edcType = "";
        private String transType = "";
        //Account number.
        private String accountNumber = "";
        private String encryptionType = "1";
        private String keySlot = "";
        private String pinMinLength = "";
        private String pinMaxLength = "";
        private String pinBypassFlag = "";
        private String pinAlgorithm = "";
        // timeout in units of 100 ms
        private int timeOut100ms = 300;

        private String title = "";
        private String pinpadType = "";

        private String ksnFlag = "";

        public String getTitle() {
            return title;
        }

        public void setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public void setEncryptionType(String encryptionType) {
            this.encryptionType = encryptionType;
        }

        public void setKeySlot(String keySlot) {
            this.keySlot = keySlot;
        }

        public void setKsnFlag(String ksnFlag) {
            this.ksnFlag = ksnFlag;
        }

        public void setPinAlgorithm(String pinAlgorithm) {
            this.pinAlgorithm = pinAlgorithm;
        }

        public void setPinBypassFlag(String pinBypassFlag) {
            this.pinBypassFlag = pinBypassFlag;
        }

        public void setPinMaxLength(String pinMaxLength) {
            this.pinMaxLength = pinMaxLength;
        }

        public void setPinMinLength(String pinMinLength) {
            this.pinMinLength = pinMinLength;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        public void setTimeOut100ms(int timeOut100ms) {
            this.timeOut100ms = timeOut100ms;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTransType(String transType) {
            this.transType = transType;
        }

        /**
         * The trans type is fixed to GETPINBLOCK, and the EDC and trans types are parsed from the
         * names the caller set. The rest are copied verbatim, with pinBypassFlag going into
         * NullPin.
         */
        @Override
        protected ManageRequest pack() {
            ManageRequest packer = new ManageRequest();

            packer.TransType = packer.ParseTransType("GETPINBLOCK");
            packer.AccountNumber = accountNumber;
            packer.EncryptionType = encryptionType;
            packer.KeySlot = keySlot;
            packer.PinMinLength = pinMinLength;
            packer.PinMaxLength = pinMaxLength;
            packer.NullPin = pinBypassFlag;
            packer.PinAlgorithm = pinAlgorithm;
            packer.TimeOut = String.valueOf(timeOut100ms);
            packer.EDCType = packer.ParseEDCType(edcType);
            packer.Trans = packer.ParseTrans(transType);
            packer.Title = title;
            packer.PinpadType = pinpadType;
            packer.KSNFlag = ksnFlag;

            return packer;
        }
    }

    public static class GetPINBlockResponse extends BaseResponse<ManageResponse> {
        
        private String pinBlock = "";
        
        private String ksn = "";
        
        private String pinpadType = "";

        public String getKSN() {
            return ksn;
        }
        
        public String getPinBlock() {
            return pinBlock;
        }
        
        public String getPinpadType() {
            return pinpadType;
        }

        /**
         * A null manage response keeps the empty defaults and leaves the result code and text
         * untouched.
         */
        @Override
        protected void unpack(ManageResponse packer) {
            if (packer == null) {
                return;
            }

            this.resultCode = packer.ResultCode;
            this.resultTxt = packer.ResultTxt;

            pinBlock = packer.PinBlock;
            ksn = packer.KSN;
            pinpadType = packer.PinpadType;
        }
    }

}
