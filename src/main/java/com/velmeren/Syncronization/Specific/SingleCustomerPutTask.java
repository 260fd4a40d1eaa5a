/*
 * Sends one customer to the customers put endpoint by feeding the inherited put machinery lists
 * that hold at most that customer. The customer's isInserted and isUpdated flags decide which list
 * it goes into. The finish and error hooks first run the base notification and then report the
 * outcome, along with the same customer, to the optional OnFinishListener.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.EntitiesPutTask;

import java.util.ArrayList;
import java.util.List;

public class SingleCustomerPutTask extends EntitiesPutTask {
    private final OnFinishListener mOnFinishListener;
    private final DBCustomer mCustomer;

    public interface OnFinishListener {
        void onCustomerSyncFinish(boolean success, String errorText, DBCustomer customer);
    }

    public SingleCustomerPutTask(DBCustomer customer, OnFinishListener listener) {
        super("v2/customers", DBCustomer.class);
        mOnFinishListener = listener;
        mCustomer = customer;
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        List<SyncableEntity> result = new ArrayList<>();
        // A null customer, or one with neither flag set, yields empty lists; a customer with both
        // flags set appears in both the insert and the update list.
        if (mCustomer != null && mCustomer.isInserted) {
            result.add(mCustomer);
        }
        return result;
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToUpdate() {
        List<SyncableEntity> result = new ArrayList<>();
        if (mCustomer != null && mCustomer.isUpdated) {
            result.add(mCustomer);
        }
        return result;
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mOnFinishListener != null) {
            mOnFinishListener.onCustomerSyncFinish(true, null, mCustomer);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception exception) {
        super.notifyListenerOfError(exception);
        if (mOnFinishListener != null) {
            mOnFinishListener.onCustomerSyncFinish(false, exception.getMessage(), mCustomer);
        }
    }
}
