/*
 * Sends a REMOVECARD manage request to the terminal on a background task and hands a
 * RemoveCardResponse to the caller's callback. removeCard builds a finish callback that runs
 * ProcessTrans on the link it is given and unpacks link.ManageResponse into a RemoveCardResponse.
 * It then takes one of two paths through the shared, lazily created singleton: a plain exchange,
 * or one that also receives a step map keyed "WARN_REMOVE_CARD". handleWarnRemoveCard registers a
 * handler under that same key, so the key in createSteps and in handleWarnRemoveCard must stay
 * identical.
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
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.RemoveCardStep;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.device.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

public class RemoveCard extends FullIntegrationBase {

    /**
     * Shared by every static removeCard call; created on the first getInstance call and kept for
     * the life of the class.
     */
    private static RemoveCard instance;

    /**
     * Returns a fresh map on each call, so each call gets its own RemoveCardStep. The double-brace
     * form makes an anonymous HashMap subclass.
     */
    private Map<String, IOneStep> createSteps() {
        return new HashMap<String, IOneStep>() {{
            put("WARN_REMOVE_CARD", new RemoveCardStep());
        }};
    }

    /**
     * Synchronized so that two worker threads reaching the first call together still create only
     * one instance.
     */
    public synchronized static RemoveCard getInstance() {
        if (instance == null) {
            instance = new RemoveCard();
        }

        return instance;
    }

    public static void removeCard(final Context context,
                                  final RemoveCardRequest request, final CommSetting settings,
                                  final BasePOSLinkCallback<RemoveCardResponse> callback,
                                  final RemoveCardCallback postStartPaymentCallback) {
        // Each removeCard call gets its own container, initialized here before either path
        // receives it.
        final IOneStep.HandlerRunnerContainer handlerRunnerContainer = new IOneStep.HandlerRunnerContainer();
        handlerRunnerContainer.init();
        CommunicateFinishCallback communicateFinishCallback = new CommunicateFinishCallback() {
            @Override
            public BaseResponse onFinish(PosLink link) {
                // The ProcessTrans result is kept on the response next to the unpacked manage
                // fields, so callers see both the transport outcome and the terminal's reply.
                ProcessTransResult result = link.ProcessTrans();

                RemoveCardResponse response = new RemoveCardResponse();
                response.setProcessTransResult(result);
                response.unpack(link.ManageResponse);
                return response;
            }
        };

        // The step path is used only when a RemoveCardCallback is given and the setting type
        // equals CommSetting.AIDL. For example, an AIDL setting with a callback takes the step
        // path, while a non-AIDL setting with a callback takes the plain path, and the callback is
        // not passed on.
        if (postStartPaymentCallback == null || !CommSetting.AIDL.equals(settings.getType())) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // request.pack() runs on the worker thread, so any change made to the request
                    // after removeCard returns but before the task starts is included.
                    getInstance().communicateWithoutCallback(context, request.pack(), settings,
                            callback, handlerRunnerContainer, communicateFinishCallback);
                }
            });
        } else {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    getInstance().communicateWithCallback(context, request.pack(), settings,
                            callback, postStartPaymentCallback, handlerRunnerContainer, getInstance().createSteps(), communicateFinishCallback);
                }
            });
        }

    }

    /**
     * Uses the same key that createSteps maps to RemoveCardStep.
     */
    public void handleWarnRemoveCard(CurrentStepCallback onWarnRemoveCard) {
        setCurrentStepCallback("WARN_REMOVE_CARD", onWarnRemoveCard);
    }

    public interface RemoveCardCallback extends BaseAIDLCallback {
        void onWarnRemoveCard();
    }

    /**
     * continuousScreen and pinpadType start as "", but message1 and message2 start as null and are
     * packed as null unless set.
     */
    public static class RemoveCardRequest extends BaseRequest<ManageRequest> {

        private String continuousScreen = "";
        private String message1;
        private String message2;
        private String pinpadType = "";

        public String getMessage1() {
            return message1;
        }

        public String getMessage2() {
            return message2;
        }

        public String getPinpadType() {
            return pinpadType;
        }

        public void setContinuousScreen(String continuousScreen) {
            this.continuousScreen = continuousScreen;
        }

        public void setMessage1(String message1) {
            this.message1 = message1;
        }

        public void setMessage2(String message2) {
            this.message2 = message2;
        }

        public void setPinpadType(String pinpadType) {
            this.pinpadType = pinpadType;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("REMOVECARD");

            request.Message1 = message1;
            request.Message2 = message2;
            request.ContinuousScreen = continuousScreen;
            request.PinpadType = pinpadType;
            return request;

        }
    }

    public static class RemoveCardResponse extends BaseResponse<ManageResponse> {

        private String pinpadType = "";

        public String getPinpadType() {
            return pinpadType;
        }

        @Override
        protected void unpack(ManageResponse unpack) {
            // On a null reply, resultCode, resultTxt and pinpadType keep their earlier values, so
            // pinpadType stays "".
            if (unpack == null) return;
            this.resultCode = unpack.ResultCode;
            this.resultTxt = unpack.ResultTxt;
            this.pinpadType = unpack.PinpadType;
        }
    }

}
