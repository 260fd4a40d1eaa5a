/*
 * Routes messages that arrive over the AIDL callback connection into the step handlers held by a
 * FullIntegrationBase. An event is parsed into a CurrentStateInfo, pushed on the shared state
 * stack, marked active, and run on the container through a LoggedStateDispatchRunnable. A notify
 * runs the same step lookup through StateDispatchRunnable without touching the stack or the active
 * states. A forward completes the step callback registered for its state; if the application has
 * not registered one yet, the message is parked in forwardedEvents until setCurrentStepCallback
 * picks it up.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.aidl.AIDLCallbackConnection;
import com.pax.poslink.aidl.AIDLCallbackConnection.MessageSender;
import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.step.IOneStep.Const;
import com.pax.poslink.aidl.step.IOneStep.CurrentStateInfo;
import com.pax.poslink.aidl.step.IOneStep.HandlerRunnerContainer;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

import org.json.JSONObject;

/**
 * internal use only.
 */
class AidlEventDispatcher implements AIDLCallbackConnection.AIDLCallback {
    final FullIntegrationBase base;
    final HandlerRunnerContainer container;
    final Map stepMap;
    final BaseAIDLCallback callback;
    final Context context;

    AidlEventDispatcher(FullIntegrationBase base, HandlerRunnerContainer container, Map stepMap, BaseAIDLCallback callback, Context context) {
        this.base = base;
        this.container = container;
        this.stepMap = stepMap;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onEvent(String msgJson, MessageSender messageSender) {
        // Stored on the base so abort can reply to the current state through the latest sender.
        base.messageSender = messageSender;
        CurrentStateInfo currentStateInfo = Const.onEvent(msgJson, container, stepMap, callback);
        // Pushed before dispatch so that abort, which peeks this stack, sees the state while its
        // step is running.
        FullIntegrationBase.currentStateStack.push(currentStateInfo);
        base.activeStates.add(currentStateInfo.getState());
        LogStaticWrapper.getLog().v(currentStateInfo.toString());
        container.run(new LoggedStateDispatchRunnable(this, currentStateInfo, msgJson));
    }

    @Override
    public void onFail(String msgJson) {
        // A failure goes to the single current step callback rather than the per-state map, so it
        // reaches whichever callback was set last.
        Const.onEventFail(msgJson, container, base.getCurrentStepCallback());
    }

    @Override
    public void onForward(String msgJson) {
        // The guarded pop makes a forward with an empty stack, such as one after unregisterAll, a
        // no-op here instead of an exception.
        if (!FullIntegrationBase.currentStateStack.empty()) {
            FullIntegrationBase.currentStateStack.pop();
        }
        try {
            JSONObject jsonObject = new JSONObject(msgJson);
            String state = jsonObject.optString("state");
            LogStaticWrapper.getLog().v("onForward, state=" + state);
            if (base.currentStepCallbackMap.containsKey(state)) {
                Const.onEventForward(msgJson, container, base.currentStepCallbackMap.get(state));
                base.currentStepCallbackMap.remove(state);
                base.activeStates.remove(state);
            } else {
                // Only states still marked active are parked; a forward for a state never raised
                // or already finished is dropped.
                if (base.activeStates.contains(state)) {
                    base.forwardedEvents.put(state, msgJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotify(String msgJson) {
        CurrentStateInfo currentStateInfo = Const.onEvent(msgJson, container, stepMap, callback);
        container.run(new StateDispatchRunnable(this, currentStateInfo, msgJson));
    }

}
