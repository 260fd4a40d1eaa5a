/*
 * Declares the per-state step handler, together with a holder, an executor and helpers around it.
 * StepUtils.parseStepInfo reads a step message's state and two flags into a StepInfo. runStep and
 * forwardStep turn a result message into onSuccess or onFail on a CurrentStepCallback. Both post
 * that work to a StepExecutor, so outcomes reach the application one at a time and in arrival
 * order. The executor must be started before either helper posts to it, and is stopped with
 * shutdown.
 */
package com.pax.posproto.aidl.poslink.callback.step;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.CallbackHost;
import com.pax.posproto.aidl.poslink.PoslinkKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One step that the terminal announces during a command (by its "state"); the step tells the
 * application through the command's callback.
 */
public interface CallbackStep {

    /**
     * Called with the raw message text and the command's callback host. Several steps cast the
     * host to their command's callback type, so passing a host of another type throws
     * ClassCastException.
     */
    void handle(String json, CallbackHost host);

    /**
     * The state of a step message, whether the application may abort it (can_send_back) and
     * whether an input area may be shown over it (support_area).
     */
    class StepInfo {
        private final String state;
        /**
         * Read from CAN_SEND_BACK; false when the key is absent.
         */
        private final boolean cancellable;
        /**
         * Read from SUPPORT_AREA; false when the key is absent.
         */
        private final boolean inputArea;

        public StepInfo(String state, boolean cancellable, boolean inputArea) {
            this.state = state;
            this.cancellable = cancellable;
            this.inputArea = inputArea;
        }

        public String getState() {
            return state;
        }

        /**
         * Returns the same string as getState; there is no separate step name.
         */
        public String getStepName() {
            return state;
        }

        public boolean isCancellable() {
            return cancellable;
        }

        public boolean acceptsInputArea() {
            return inputArea;
        }

        @Override
        public String toString() {
            return "StepInfo{state=" + state + ", cancellable=" + cancellable + ", inputArea=" + inputArea + "}";
        }
    }

    /**
     * One thread on which the steps of a command run in arrival order.
     */
    class StepExecutor {
        /**
         * Null until start is called.
         */
        private ExecutorService executor;

        /**
         * Must be called before execute, or execute hits a null executor. Each call creates a new
         * single-thread executor.
         */
        public void start() {
            executor = Executors.newSingleThreadExecutor();
        }

        /**
         * Tasks run one at a time in submission order. After shutdown, new tasks are rejected with
         * RejectedExecutionException.
         */
        public void execute(Runnable task) {
            executor.execute(task);
        }

        public void shutdown() {
            // shutdownNow interrupts the running task and discards queued ones, so steps that have
            // not run yet never reach their callback.
            executor.shutdownNow();
        }
    }

    class StepUtils {

        /**
         * The step of a message; an unreadable message gives an empty state.
         */
        public static StepInfo parseStepInfo(String json) {
            try {
                JSONObject obj = new JSONObject(json);
                // optString and optBoolean give "" and false for missing keys, so a message with
                // no state still parses, with an empty state.
                return new StepInfo(obj.optString(PoslinkKeys.STATE), obj.optBoolean(PoslinkKeys.CAN_SEND_BACK),
                        obj.optBoolean(PoslinkKeys.SUPPORT_AREA));
            } catch (JSONException e) {
                CommLog.exceptionLog(e);
                // Malformed text gives the same empty state as a message without one.
                return new StepInfo("", false, false);
            }
        }

        /**
         * A result message for the current step: code "000000" (or none) is success, any other code
         * fails the step with the message in value2.
         */
        public static void runStep(final String json, StepExecutor executor, final CurrentStepCallback callback) {
            // A null callback returns before anything is posted, so nothing runs for that message.
            if (callback == null) {
                return;
            }
            // Parsing happens on the executor thread, so the callback is called on that thread,
            // not the caller's.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(json);
                    } catch (JSONException e) {
                        // Unparseable text fails the step with code "-1" instead of throwing.
                        callback.onFail("-1", "Bad message");
                        return;
                    }
                    // The result code is read from the VALUE key; a missing key gives "", which
                    // counts as success.
                    String code = obj.optString(PoslinkKeys.VALUE);
                    // Example: VALUE "000000", or no VALUE, calls onSuccess. VALUE "123" with
                    // VALUE2 "abc" calls onFail("123", "abc").
                    if (code.isEmpty() || "000000".equals(code)) {
                        callback.onSuccess();
                    } else {
                        callback.onFail(code, obj.optString(PoslinkKeys.VALUE2));
                    }
                }
            });
        }

        /**
         * The terminal's reply to the application's answer: the step succeeded; a StepResultCallback
         * also gets the reply.
         */
        public static void forwardStep(final String json, StepExecutor executor, final CurrentStepCallback callback) {
            // A null callback returns before anything is posted.
            if (callback == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Called for every message, before any parsing; the text is never checked for
                    // a failure code.
                    callback.onSuccess();
                    // Only a StepResultCallback also gets the parsed reply. If the text is not
                    // JSON, that second call is skipped and the error is logged, with onSuccess
                    // already done.
                    if (callback instanceof StepResultCallback) {
                        try {
                            ((StepResultCallback) callback).onResponse(new JSONObject(json));
                        } catch (JSONException e) {
                            CommLog.exceptionLog(e);
                        }
                    }
                }
            });
        }
    }
}
