/*
 * Fetches entities for one customer, and optionally a parent customer, through the special get
 * machinery and delivers a typed result to a listener. The customer id goes both into the request
 * parameters and into mCustomerId, which getCustomerId returns for the ICustomerWebTask contract.
 * Errors reach the listener with a null result. notifyCompletionListeners is protected so that
 * code deriving from this class can deliver successful results.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.HashMap;
import java.util.Map;

public class SpecialCustomerGetTask<TResult> extends SpecialGetTask implements ICustomerWebTask {

    private final Integer mCustomerId;

    @Override
    public Integer getCustomerId() {
        return mCustomerId;
    }

    private TaskWithResultCompletionListener<TResult> mListener;

    public SpecialCustomerGetTask(
            int customerId,
            Integer parentCustomerId,
            final TaskWithResultCompletionListener<TResult> listener,
            String resourceUrl,
            Class<? extends SyncableEntity> entityClass
    ) {
        super(
                resourceUrl,
                prepareParams(customerId, parentCustomerId),
                entityClass);

        mListener = listener;
        mCustomerId = customerId;
    }

    private static Map<String, Object> prepareParams(int customerId, Integer parentCustomerId) {
        Map<String, Object> params = new HashMap<>();

        params.put("customerId", customerId);
        // parentCustomerId may be null and is then stored as a null value under its key.
        params.put("parentCustomerId", parentCustomerId);
        return params;
    }

    @Override
    protected void onError(Exception exception) {
        super.onError(exception);
        notifyCompletionListeners(false, exception.getMessage(), null);
    }

    @Override
    public void stop() {
        // Clearing the listener before stopping means no completion callback fires for a stopped
        // task.
        mListener = null;
        super.stop();
    }

    @SuppressWarnings("unchecked")
    protected void notifyCompletionListeners(boolean success, String errorText, TResult result) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorText, result);
        }
    }
}
