/*
 * Shared plumbing for full-integration requests: it builds a PosLink, attaches the request, runs
 * the caller's CommunicateFinishCallback to process it, and posts the resulting response to the
 * application callback through a HandlerRunnerContainer. The AIDL path wraps the PosLink in a
 * proxy whose AidlEventDispatcher feeds terminal events back into this object. The plain path
 * keeps a direct PosLink in a field so that abort can cancel it. Per-step state lives in
 * currentStepCallback, currentStepCallbackMap, forwardedEvents and activeStates, plus the static
 * currentStateStack shared by every subclass instance; unregisterAll wipes all of it before and
 * after an AIDL exchange.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.aidl.AIDLCallbackConnection;
import com.pax.poslink.aidl.AIDLCallbackConnection.MessageSender;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.aidl.ProcessFactoryAIDLCallback;
import com.pax.poslink.aidl.step.IOneStep;
import com.pax.poslink.aidl.step.IOneStep.Const;
import com.pax.poslink.aidl.step.IOneStep.CurrentStateInfo;
import com.pax.poslink.aidl.step.IOneStep.HandlerRunnerContainer;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.device.BuildVariant;
import com.pax.poslink.proxy.ProxyFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

public class FullIntegrationBase {
    protected CurrentStepCallback currentStepCallback;
    protected MessageSender messageSender;

    /**
     * Maps a state name to the callback the application registered for it, waiting for that
     * state's forward event.
     */
    protected Map<String, CurrentStepCallback> currentStepCallbackMap = new HashMap<>();
    /**
     * Static, so every subclass and every instance pushes to and peeks the same stack; the top
     * entry is the state that abort answers.
     */
    protected static volatile Stack<CurrentStateInfo> currentStateStack = new Stack<>();
    protected PosLink posLink;
    /**
     * Forward messages that arrived before the application registered a callback for their state,
     * keyed by state name.
     */
    Map<String, String> forwardedEvents = new HashMap<>();
    /**
     * States raised by an event and not yet completed; a forward is parked only if its state is
     * listed here.
     */
    List<String> activeStates = new LinkedList<>();
    /**
     * Kept from the last communicateWithCallback so setCurrentStepCallback can replay a parked
     * forward on the same container.
     */
    private HandlerRunnerContainer handlerRunnerContainer;

    /**
     * Wraps a value in an XML-like tag, so addExtDataField("A", "1") returns "<A>1</A>"; neither
     * argument is escaped.
     */
    protected static String addExtDataField(String fieldName, String fieldValue) {
        return String.format("<%s>%s</%s>", fieldName, fieldValue, fieldName);
    }

    protected static String readFromExt(String extData, String fieldTag) {
        return POSLinkCommon.readFromExt(extData, fieldTag);
    }

    /**
     * Turns AIDL mode on only for an AIDL comm setting; other types leave the current mode
     * unchanged, so reset is needed to turn it off.
     */
    protected static void init(CommSetting commSetting) {
        if (CommSetting.AIDL.equals(commSetting.getType())) {
            BuildVariant.setAidlMode(true);
        }
    }

    protected static void reset() {
        BuildVariant.setAidlMode(false);
    }

    /**
     * Runs one request over the AIDL callback channel. The response is whatever onFinish returns,
     * and it is posted to the application callback only after onFinish has returned on this
     * thread.
     */
    protected <T> void communicateWithCallback(final Context context, AIDLCallbackConnection.ConnectParam param,
                                               T request, CommSetting commSetting,
                                               final BasePOSLinkCallback callback,
                                               BaseAIDLCallback aidlCallback,
                                               HandlerRunnerContainer handlerRunnerContainer,
                                               Map<String, IOneStep> stepMap, CommunicateFinishCallback communicateFinishCallback) {
        this.handlerRunnerContainer = handlerRunnerContainer;

        AIDLCallbackConnection.AIDLCallback aidlEventDispatcher = new AidlEventDispatcher(this, handlerRunnerContainer, stepMap, aidlCallback, context);
        ProcessFactoryAIDLCallback processFactoryAIDLCallback = new ProcessFactoryAIDLCallback(context, param, aidlEventDispatcher);
        PosLink proxyPosLink = new PosLink(processFactoryAIDLCallback, new ProxyFactory());

        proxyPosLink.SetCommSetting(commSetting);

        // Only PaymentRequest and ManageRequest are attached; a request of any other type leaves
        // the PosLink without a request.
        if (request instanceof PaymentRequest) {
            proxyPosLink.PaymentRequest = (PaymentRequest) request;
        } else if (request instanceof ManageRequest) {
            proxyPosLink.ManageRequest = (ManageRequest) request;
        }

        // Cleared before the run so leftovers from an earlier exchange cannot match this one's
        // states, and cleared again afterwards so no callback or sender outlives the exchange.
        unregisterAll();
        BaseResponse packer = communicateFinishCallback.onFinish(proxyPosLink);

        unregisterAll();
        finishOnContainer(callback, handlerRunnerContainer, packer);
    }

    protected <T> void communicateWithoutCallback(final Context context, T request,
                                                  CommSetting commSetting, final BasePOSLinkCallback callback,
                                                  HandlerRunnerContainer handlerRunnerContainer,
                                                  CommunicateFinishCallback communicateFinishCallback, AbstractPosLink.ReportStatusListener listener) {
        // Stored in the posLink field so abort can call CancelTrans on it while onFinish is still
        // running.
        posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        if (request instanceof PaymentRequest) {
            posLink.PaymentRequest = (PaymentRequest) request;
        } else if (request instanceof ManageRequest) {
            posLink.ManageRequest = (ManageRequest) request;
        }

        if (listener != null) {
            posLink.setReportStatusListener(listener);
        }
        final BaseResponse baseResponse = communicateFinishCallback.onFinish(posLink);

        // Detaches the listener so the stored posLink stops reporting to it after this request.
        posLink.setReportStatusListener(null);

        finishOnContainer(callback, handlerRunnerContainer, baseResponse);
    }

    protected <T> void communicateWithoutCallback(final Context context, T request,
                                                  CommSetting commSetting, final BasePOSLinkCallback callback,
                                                  HandlerRunnerContainer handlerRunnerContainer,
                                                  CommunicateFinishCallback communicateFinishCallback) {
        communicateWithoutCallback(context, request, commSetting, callback, handlerRunnerContainer, communicateFinishCallback, null);
    }

    protected <T> void communicateWithCallback(final Context context, T request, CommSetting commSetting,
                                               final BasePOSLinkCallback callback,
                                               BaseAIDLCallback aidlCallback,
                                               HandlerRunnerContainer handlerRunnerContainer,
                                               Map<String, IOneStep> stepMap, CommunicateFinishCallback communicateFinishCallback) {
        // Forced on here whatever the comm setting type is, unlike init, which checks the type.
        BuildVariant.setAidlMode(true);
        communicateWithCallback(context,
                new AIDLCallbackConnection.ConnectParam("com.pax.us.std.poslink.callback.aidl"), request, commSetting,
                callback, aidlCallback, handlerRunnerContainer, stepMap, communicateFinishCallback);
    }

    /**
     * Delivers the response through the container rather than on the worker thread that produced
     * it.
     */
    private static void finishOnContainer(final BasePOSLinkCallback callback,
                                           HandlerRunnerContainer handlerRunnerContainer, final BaseResponse baseResponse) {
        handlerRunnerContainer.run(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(baseResponse);
            }
        });
    }

    protected CurrentStepCallback getCurrentStepCallback() {
        return currentStepCallback;
    }

    /**
     * If the terminal has already forwarded this state, the parked message is delivered to the
     * callback at once and the state is retired. Otherwise the callback waits in
     * currentStepCallbackMap for onForward.
     */
    protected void setCurrentStepCallback(String state, CurrentStepCallback currentStepCallback) {
        this.currentStepCallback = currentStepCallback;
        if (forwardedEvents.containsKey(state)) {
            Const.onEventForward(forwardedEvents.get(state), handlerRunnerContainer, this.currentStepCallback);
            activeStates.remove(state);
        } else {
            currentStepCallbackMap.put(state, this.currentStepCallback);
        }
    }

    protected void unregisterAll() {
        currentStateStack.clear();
        forwardedEvents.clear();
        activeStates.clear();
        clearMessageSender();
        clearStepState();
    }

    private void clearMessageSender() {
        messageSender = null;
    }

    private void clearStepState() {
        currentStepCallback = null;
        currentStepCallbackMap.clear();
    }

    /**
     * Does nothing by default for states with no mapped step; subclasses may override it.
     */
    protected void handleNotSupportState(Context context, String msgJson) {
    }

    /**
     * Supplied per request: it runs the transaction on the given PosLink and turns the result into
     * a response.
     */
    protected interface CommunicateFinishCallback {
        BaseResponse onFinish(PosLink proxyPosLink);
    }

    public interface CurrentStepCallback {
        /**
         * terminate current transaction successfully.
         */
        void onSuccess();

        /**
         * terminate current transaction without success.
         *
         * @param resultCode error code.
         * @param resultTxt  error text.
         */
        void onFail(String resultCode, String resultTxt);

    }

    public interface BaseEnterPinCallback {
        /**
         * notify application a pin character was added. this can be used to add pin character in pin pad
         */
        void onAddedPinCharacter();

        /**
         * signal application clear all pin character
         */
        void onClearPin();
    }

    public interface BaseEnterSecurityCallback {
        /**
         * notify application a security character was added.
         * this can be used to add Security character in Security code input text field
         */
        void onAddedSecurityCharacter();

        /**
         * signal application delete a security character
         */
        void onDeletedSecurityCharacter();
    }

    /**
     * Adds a success variant that receives a JSON payload.
     */
    public interface FatCurrentStepCallback extends CurrentStepCallback {
        void onSuccess(JSONObject jsonObject);
    }

}
