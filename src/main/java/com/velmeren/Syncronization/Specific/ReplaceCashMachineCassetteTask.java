/*
 * Tells the server that a cassette of the given machine kind was replaced on a kiosk device. The
 * body of the reply is not read, so any valid JSON counts as success. The outcome goes to an
 * optional listener together with the task, so the caller can read getType.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReplaceCashMachineCassetteTask extends AuthenticatedJsonTask {
    /**
     * The request sends the numeric value of the constant, not its name, as "type".
     */
    public enum CashMachineType {
        BillAcceptor(1),
        BillDispenser(2),
        CoinDispenser(3);

        private int mValue;

        CashMachineType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private static final String mResourceUrl = "pos/cashmachine/cassette/replace";

    private CashMachineType mType;
    private ReplaceCashMachineCassetteCompletionListener mListener;

    public ReplaceCashMachineCassetteTask(Integer kioskDeviceId, CashMachineType type, ReplaceCashMachineCassetteCompletionListener listener) {
        super(1, mResourceUrl, prepareParams(kioskDeviceId, type));
        mType = type;
        mListener = listener;
    }

    /**
     * A null type throws NullPointerException here, while kioskDeviceId is put as given, even when
     * null.
     */
    private static Map<String, Object> prepareParams(Integer kioskDeviceId, CashMachineType type) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type.getValue());
        params.put("kioskDeviceId", kioskDeviceId);
        return params;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        notifyCompletionListeners(false, e.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject root) {
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if (mListener != null) {
            mListener.onReplaceCashMachineCassetteCompleted(this, success, errorMessage);
        }
    }

    public CashMachineType getType() {
        return mType;
    }

    public interface ReplaceCashMachineCassetteCompletionListener {
        void onReplaceCashMachineCassetteCompleted(ReplaceCashMachineCassetteTask task, boolean success, String errorMessage);
    }
}
