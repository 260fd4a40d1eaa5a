/*
 * Turns incoming Android Messages into calls on one selected step dispatcher and builds the
 * Messages used for replies. selectStateMachine has to run first: until it does, the step codes
 * are accepted by dispatch but do nothing. The broadcast-info message sets supportArea and a
 * version number. Each state message gets its own StepMessenger, aimed at that message's target
 * handler and carrying that version as its level.
 */
package com.pax.posproto.aidl.poslink.callback;

import android.os.Handler;
import android.os.Message;

import com.pax.poscomm.utils.CommLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PosMessageDispatcher {

    /**
     * Bundle keys that the builders write and dispatch reads.
     */
    public static final String KEY_MESSAGE_JSON = "MSG_JSON";
    public static final String KEY_MESSAGE_STATE = "MSG_STATE";
    private static final String MODEL_A28 = "A28";
    private static final String MODEL_A40 = "A40";
    private static final String MODEL_A50 = "A50";
    /**
     * Read by StepMessenger.sendIfSupported when it is called; parseBroadcastInfo sets it back to
     * false first, so JSON that fails to parse leaves it false.
     */
    public boolean supportArea;
    private StepDispatcher stateMachine;
    private Handler.Callback handlerCallback;
    private Handler replyHandler;
    /**
     * Passed on as the level of each StepMessenger; if the JSON has no "version_name", optInt
     * stores 0, which turns off the features that need a level above 0.
     */
    private int versionName;

    public PosMessageDispatcher(Handler.Callback handlerCallback) {
        this.handlerCallback = handlerCallback;
    }

    /**
     * Message.obtain reuses a pooled Message, and getData creates its Bundle when it is empty.
     */
    private static Message buildJsonMessage(int id, String jsonString) {
        Message message = Message.obtain();
        message.what = id;
        message.getData().putString(KEY_MESSAGE_JSON, jsonString);
        return message;
    }

    /**
     * Uses what 8, which dispatch routes to enqueueMessage rather than startStep.
     */
    public static Message buildStateUpdateMessage(String retState, String jsonString) {
        Message message = buildJsonMessage(8, jsonString);
        message.getData().putString(KEY_MESSAGE_STATE, retState);
        return message;
    }

    public static Message buildStateMessage(String retState, String jsonString) {
        Message message = buildJsonMessage(3, jsonString);
        message.getData().putString(KEY_MESSAGE_STATE, retState);
        return message;
    }

    public static Message buildFinishMessage() {
        return Message.obtain(null, -259);
    }

    private static Message obtainEmptyMessage() {
        return Message.obtain(null, 1);
    }

    /**
     * Each of the three model strings picks one singleton dispatcher, and any other string leaves
     * none selected. A null model throws NullPointerException from the string switch.
     */
    public void selectStateMachine(String model) {
        switch (model) {
            case MODEL_A50: {
                stateMachine = InputAccountCallbackManager.getInstance();
                break;
            }
            case MODEL_A40: {
                stateMachine = PinEntryDispatcher.getInstance();
                break;
            }
            case MODEL_A28: {
                stateMachine = PinBlockCallbackManager.getInstance();
                break;
            }
            default:
                stateMachine = null;
                break;
        }
        if (stateMachine != null) {
            stateMachine.start(handlerCallback);
        }
    }

    /**
     * Stops and drops the selected dispatcher and the handler callback; calling it twice is
     * harmless because of the null check.
     */
    public void release() {
        if (stateMachine != null) {
            stateMachine.stop();
            stateMachine = null;
        }
        handlerCallback = null;
    }

    /**
     * Example: {"support_area":true} gives supportArea true and versionName 0. If parsing fails,
     * versionName keeps its old value.
     */
    private void parseBroadcastInfo(String jsonString) {
        supportArea = false;
        try {
            JSONObject obj = new JSONObject(jsonString);
            supportArea = obj.optBoolean("support_area");
            versionName = obj.optInt("version_name");
            CommLog.v("BroadPOSVersion: " + versionName);
        } catch (JSONException e) {
            CommLog.exceptionLog(e);
        }
    }

    /**
     * Returns true for every code it recognizes, even when no dispatcher is selected, and false
     * for any other code so the caller can handle it.
     */
    public boolean dispatch(Message message) {
        switch (message.what) {
            // process state
            case 3:
                if (stateMachine != null) {
                    stateMachine.startStep(
                            message.getData().getString(KEY_MESSAGE_JSON),
                            new StepMessenger(this, message.getTarget(), versionName));
                }
                return true;
            // remember the reply handler and answer with an empty message
            case -257:
                Message msg = obtainEmptyMessage();
                // The sender is remembered so that a later finish message can be echoed back to
                // it.
                replyHandler = message.getTarget();
                if (replyHandler != null) {
                    // handleMessage runs synchronously on the current thread instead of being
                    // queued.
                    replyHandler.handleMessage(msg);
                }
                return true;
            case -256:
                return true;
            // broadcast info
            case 5:
                parseBroadcastInfo(message.getData().getString(KEY_MESSAGE_JSON));
                return true;
            case 6:
                if (stateMachine != null) {
                    stateMachine.onForward(message.getData().getString(KEY_MESSAGE_JSON));
                }
                return true;
            // finish
            case -259:
                // A fresh finish message is echoed to the remembered handler before pending work
                // is cancelled; if no handler was remembered, only the cancel happens.
                Message finishMessage = buildFinishMessage();
                if (replyHandler != null) {
                    replyHandler.handleMessage(finishMessage);
                }
                if (stateMachine != null) {
                    stateMachine.cancelPending();
                }
                return true;
            case 7:
                if (stateMachine != null) {
                    stateMachine.processMessage(message.getData().getString(KEY_MESSAGE_JSON));
                }
                return true;
            // state update
            case 8:
                if (stateMachine != null) {
                    stateMachine.enqueueMessage(message.getData().getString(KEY_MESSAGE_JSON));
                }
                return true;
            default:
                return false;
        }
    }

}
