/*
 * Base for dispatchers that run poslink callback steps. Each incoming step message is parsed,
 * queued on a step executor and handled by the CallbackStep registered for its state, while
 * replies from the host are matched to callers waiting on that state. start must run before any
 * message, since it creates the executor and the handler map; stop tears both down. A reply may
 * arrive before or after its caller waits: onForward caches an early reply for a pending state,
 * and awaitState then delivers it at once.
 */
package com.pax.posproto.aidl.poslink.callback;

import android.os.Handler;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.PoslinkKeys;
import com.pax.posproto.aidl.poslink.callback.step.CallbackStep;
import com.pax.posproto.aidl.poslink.callback.step.CurrentStepCallback;
import com.pax.posproto.aidl.poslink.callback.utils.ResultJsonUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;

import org.json.JSONObject;

public abstract class StepDispatcher {

    /**
     * Static, so every dispatcher shares one stack, and a reset or stop on any of them clears it
     * for all.
     */
    public static volatile Stack<CallbackStep.StepInfo> stepStack = new Stack<>();
    public StepMessenger replySender;
    public CurrentStepCallback currentCallback;
    /**
     * Callers waiting in awaitState, keyed by step state; an entry is removed once its reply is
     * forwarded.
     */
    public HashMap<String, CurrentStepCallback> pendingCallbacks = new HashMap<>();
    public Handler.Callback handlerCallback;
    /**
     * Replies that arrived for a pending state before any caller waited on it.
     */
    private final HashMap<String, String> cachedResponses = new HashMap<>();
    /**
     * States started by startStep whose reply has not yet been delivered.
     */
    private final LinkedList<String> pendingStates = new LinkedList<>();
    private CallbackStep.StepExecutor stepExecutor;
    private HashMap<String, CallbackStep> stepHandlers;

    public abstract HashMap<String, CallbackStep> createStepHandlers();


    public void start(Handler.Callback callback) {
        this.handlerCallback = callback;
        if (stepExecutor == null) {
            stepExecutor = new CallbackStep.StepExecutor();
            stepExecutor.start();
        }
        stepHandlers = createStepHandlers();
        reset();
    }

    public final void processMessage(String jsonMsg) {
        CallbackStep.StepUtils.runStep(jsonMsg, stepExecutor, getCurrentCallback());
    }

    public CurrentStepCallback getCurrentCallback() {
        return currentCallback;
    }

    /**
     * Unlike startStep, this neither pushes onto stepStack nor marks the state pending, so replies
     * for it are never cached.
     */
    public final void enqueueMessage(String jsonMsg) {
        CallbackStep.StepInfo stepInfo = CallbackStep.StepUtils.parseStepInfo(jsonMsg);
        CommLog.v(stepInfo.toString());
        stepExecutor.execute(() -> routeStep(stepInfo, jsonMsg));
    }

    public final void stop() {
        if (stepExecutor != null) {
            stepExecutor.shutdown();
            stepExecutor = null;
        }

        if (stepHandlers != null) {
            stepHandlers.clear();
            stepHandlers = null;
        }

        handlerCallback = null;

        reset();
    }

    public void reset() {
        stepStack.clear();
        cachedResponses.clear();
        pendingStates.clear();
        currentCallback = null;
        pendingCallbacks.clear();
        replySender = null;
    }

    private void routeStep(CallbackStep.StepInfo stepInfo, String jsonMsg) {
        if (stepHandlers.containsKey(stepInfo.getState())) {
            stepHandlers.get(stepInfo.getState()).handle(jsonMsg, getCallbackHost());
        } else {
            onUnhandled(jsonMsg);
        }
    }

    /**
     * A reply always pops the newest step first, whatever its state; malformed JSON is swallowed
     * after the pop.
     */
    public final void onForward(String msg) {
        if (!stepStack.empty()) {
            stepStack.pop();
        }
        try {
            JSONObject responseObj = new JSONObject(msg);
            String currentState = responseObj.optString(PoslinkKeys.STATE);
            CommLog.v("onForward, state=" + currentState);
            if (pendingCallbacks.containsKey(currentState)) {
                CallbackStep.StepUtils.forwardStep(msg, stepExecutor, pendingCallbacks.get(currentState));
                pendingCallbacks.remove(currentState);
                pendingStates.remove(currentState);
            } else if (pendingStates.contains(currentState)) {
                cachedResponses.put(currentState, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onUnhandled(String msg) {
        //nothing todo
    }

    /**
     * Example: a startStep message with state ENTER_PIN marks that state pending. If onForward
     * sees its reply first, the reply is cached and this call forwards it at once; otherwise the
     * callback waits in pendingCallbacks until onForward arrives.
     */
    public void awaitState(String id, CurrentStepCallback callback) {
        currentCallback = callback;
        if (cachedResponses.containsKey(id)) {
            CallbackStep.StepUtils.forwardStep(cachedResponses.get(id), stepExecutor, currentCallback);
            pendingStates.remove(id);
        } else {
            pendingCallbacks.put(id, currentCallback);
        }
    }

    public boolean cancelPending() {
        if (stepStack.isEmpty()) {
            return false;
        }
        CallbackStep.StepInfo currentStep = stepStack.peek();
        // Only the top step can be cancelled, and only when it is marked cancellable and a reply
        // sender exists; the host then gets ERR_ABORT for that state.
        if (replySender != null && currentStep.isCancellable()) {
            replySender.sendStateMessage(
                    currentStep.getState(),
                    ResultJsonUtils.toJson(new ResultJsonUtils.ParamItem(PoslinkKeys.ERR_ABORT, null)));
            return true;
        }
        return false;
    }

    public final void startStep(String msg, StepMessenger replySender) {
        this.replySender = replySender;

        CallbackStep.StepInfo stepInfo = CallbackStep.StepUtils.parseStepInfo(msg);
        stepStack.push(stepInfo);
        pendingStates.add(stepInfo.getState());

        CommLog.v(stepInfo.toString());
        stepExecutor.execute(() -> dispatchStep(stepInfo, msg));
    }

    private void dispatchStep(CallbackStep.StepInfo stepInfo, String msg) {
        if (stepHandlers.containsKey(stepInfo.getState())) {
            stepHandlers.get(stepInfo.getState()).handle(msg, getCallbackHost());
        } else {
            CommLog.v("Not support state: " + stepInfo.getState());
            onUnhandled(msg);
        }
    }

    abstract public CallbackHost getCallbackHost();

}
