/*
 * Defines the contract for one step of an AIDL-driven transaction flow, plus helpers that the
 * steps share. Const holds the state strings and parses each incoming event JSON into a
 * CurrentStateInfo. onEventFail and onEventForward pass a step's failure or success on to a
 * CurrentStepCallback. They deliver it through a HandlerRunnerContainer, which posts to the Looper
 * captured by init(); without a Looper, or before init(), it runs callbacks inline on the caller's
 * thread.
 */
package com.pax.poslink.aidl.step;

import android.os.Handler;
import android.os.Looper;

import com.pax.poslink.aidl.BaseAIDLCallback;
import com.pax.poslink.aidl.util.ResponseUnpacker;
import com.pax.poslink.fullIntegration.FullIntegrationBase;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *
 * 1. Const : 存储所有的步骤常量,并解析步骤状态数据.
 * 2. HandlerRunnerContainer : 当前线程有Looper时通过Handler执行,否则直接执行
 * 3. CurrentStateInfo : 用来存储步骤状态数据
 * {
 *      String state
 *      boolean can_send_back
 *      boolean support_area
 * }
 *
 * </pre>
 */
public interface IOneStep<T extends BaseAIDLCallback> {
    /**
     * Receives the event's raw JSON and the caller's callback. The type parameter T selects the
     * callback type; raw-typed implementations receive a plain BaseAIDLCallback.
     */
    void handle(String jsonString, T callback);

    /**
     * The state strings here are the values carried in an event's "state" field.
     */
    class Const {

        public static final String STATE_PROCESSING = "STATE_PROCESSING";

        //选择EMV应用
        public static final String STATE_CHOOSE_EMV_APP = "CHOOSE_EMV_APP";

        public static final String STATE_SEARCH_CARD = "CARD_INFO";

        //输入卡号
        public static final String STATE_INPUT_ACCOUNT = "INPUT_ACCOUNT";

        //Card Number 输入格式不对
        public static final String STATE_INPUT_FORMAT_ERROR = "STATE_INPUT_FORMAT_ERROR";

        // luhn check
        public static final String STATE_INPUT_LUHN_CHECK_ERROR = "STATE_INPUT_LUHN_CHECK_ERROR";
        public static final String STATE_INPUT_LUHN_CHECK_OK = "STATE_INPUT_LUHN_CHECK_OK";

        //Expiry Date 请输入有效日期
        public static final String STATE_EXP_DATE = "EXP_DATE";

        //输入Pin
        public static final String STATE_ENTER_PIN = "ENTER_PIN";

        // 擦除交易密码( Pin)
        public static final String STATE_CLEAR_PIN = "CLEAR_PIN";

        //提示移除卡片
        public static final String STATE_WARN_REMOVE_CARD = "WARN_REMOVE_CARD";

        //选择语言
        public static final String STATE_CHOOSE_LANGUAGE = "CHOOSE_LANGUAGE";

        // 新增密碼字符到密碼顯示區
        public static final String STATE_ADD_PIN_CHAR = "ADD_PIN_CHAR";

        // 檢查Touch result
        public static final String STATE_TOUCH_PIN = "RNIB_TOUCH";

        //输入卡背面的三码
        public static final String STATE_VCODE = "VCODE";

        // zipCode
        public static final String STATE_ZIP_CODE = "ZIP_CODE";

        public static final String STATE_FETCH_SUPPORT_STATES = "STATE_FETCH_SUPPORT_STATES";

        //新增安全鍵盤按鍵的輸入
        public static final String STATE_ADD_SECURITY_CHAR = "STATE_ADD_SECURITY_CHAR";

        //減少安全鍵盤按鍵的輸入
        public static final String STATE_DELETE_SECURITY_CHAR = "STATE_DELETE_SECURITY_CHAR";

        //密碼長度變化
        public static final String STATE_PIN_LENGTH_CHANGE = "STATE_PIN_LENGTH_CHANGE";

        /**
         * Parses only the envelope fields; the handler container, step map and callback parameters
         * are not used. Invalid JSON, or a missing or non-boolean state or can_send_back, is
         * logged and yields an empty state with canSendBack false. For example,
         * {"state":"ENTER_PIN","can_send_back":true} gives state ENTER_PIN, canSendBack true and
         * canSendArea false.
         */
        public static CurrentStateInfo onEvent(String jsonString, HandlerRunnerContainer handlerRunnerContainer, Map<String, IOneStep> fullIntegrationMap, BaseAIDLCallback callback) {
            try {
                JSONObject object = new JSONObject(jsonString);
                String state = object.getString("state");
                boolean canSendBack = object.getBoolean("can_send_back");
                final Object supportArea = object.opt("support_area");
                // support_area is optional and leaves canSendArea false when absent. An explicit
                // JSON null counts as present here, so getBoolean then throws and the whole result
                // falls back to the empty state.
                if (supportArea != null) {
                    boolean canSendArea = object.getBoolean("support_area");
                    return new CurrentStateInfo(state, canSendBack, canSendArea);
                } else {
                    return new CurrentStateInfo(state, canSendBack);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            return new CurrentStateInfo("", false);

        }

        /**
         * Unpacks the error code and message from the event's value payload before scheduling
         * anything. It then reports them through onFail on the handler's thread. With a null
         * callback the payload is still unpacked but nothing is delivered.
         */
        public static void onEventFail(final String jsonString, HandlerRunnerContainer handle, final FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            final String[] values = ResponseUnpacker.unpackValueJson(jsonString);
            final String errorCode = values[0];
            final String errorMessage = values[1];
            if (currentStepCallback != null) {
                handle.run(new Runnable() {
                    @Override
                    public void run() {
                        currentStepCallback.onFail(errorCode, errorMessage);
                    }
                });
            }
        }

        /**
         * Reports step success. A fat callback gets the plain onSuccess and also onSuccess with
         * the event JSON stripped of its envelope keys; any other callback gets only the plain
         * onSuccess.
         */
        public static void onEventForward(final String json, HandlerRunnerContainer handle, final FullIntegrationBase.CurrentStepCallback currentStepCallback) {
            LogStaticWrapper.getLog().v("currentStepCallback, onSuccess");
            if (currentStepCallback != null) {
                handle.run(new Runnable() {
                    @Override
                    public void run() {

                        if (currentStepCallback instanceof FullIntegrationBase.FatCurrentStepCallback) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);

                                // Stripping the envelope keys leaves only the step-specific
                                // fields. For example,
                                // {"state":"VCODE","can_send_back":true,"x":1} becomes {"x":1}.
                                jsonObject.remove("state");
                                jsonObject.remove("can_send_back");
                                jsonObject.remove("receiver_id");
                                jsonObject.remove("support_area");
                                jsonObject.remove("version");
                                jsonObject.remove("value");
                                // The plain onSuccess fires before the payload variant, so a fat
                                // callback sees two calls in that order.
                                currentStepCallback.onSuccess();

                                ((FullIntegrationBase.FatCurrentStepCallback) currentStepCallback).onSuccess(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentStepCallback.onSuccess();
                        }
                    }
                });
            }
        }
    }

    /**
     * Holds one parsed event. Its fields are set only by the constructors, and toString leaves out
     * canSendArea.
     */
    class CurrentStateInfo {


        private boolean canSendBack;
        private String state;
        /**
         * Stays false when the event carries no support_area.
         */
        private boolean canSendArea;

        public CurrentStateInfo(String state, boolean canSendBack) {
            this.state = state;
            this.canSendBack = canSendBack;
        }

        public CurrentStateInfo(String state, boolean canSendBack, boolean canSendArea) {
            this.state = state;
            this.canSendBack = canSendBack;
            this.canSendArea = canSendArea;
        }

        public boolean canSendArea() {
            return canSendArea;
        }

        public boolean canSendBack() {
            return canSendBack;
        }

        public String getState() {
            return state;
        }

        @Override
        public String toString() {
            return "state=" + state + ", canSendBack=" + canSendBack;
        }
    }

    /**
     * Decides once, in init(), whether later runnables are posted to a Handler bound to the
     * current thread's Looper or run inline.
     */
    class HandlerRunnerContainer {

        private boolean hasLooper;
        private Handler handler;

        /**
         * Must be called on the thread that should receive callbacks, because new Handler() binds
         * to that thread's Looper. Called on a thread without a Looper, every later run executes
         * synchronously on the caller.
         */
        public void init() {
            this.hasLooper = Looper.myLooper() != null;
            handler = this.hasLooper ? new Handler() : null;
        }

        private static void dispatch(boolean hasLooper, Handler handler, Runnable runnable) {
            if (hasLooper) {
                // Posting is asynchronous, so runnables queue on the Looper and execute in the
                // order they were posted.
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }


        /**
         * Before init() is called, hasLooper is false, so runnables execute immediately on the
         * calling thread.
         */
        public void run(Runnable runnable) {
            dispatch(hasLooper, handler, runnable);
        }
    }
}
