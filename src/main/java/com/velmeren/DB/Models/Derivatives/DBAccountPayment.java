/*
 * Cancels a house-account payment by sending a web cancellation task for the payment's order and
 * customer, and reports the outcome through the caller's Callback.
 */
package com.velmeren.DB.Models.Derivatives;

import android.text.TextUtils;

import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Syncronization.Specific.CancelWebPaymentTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.Helpers.Callback;

import java.util.HashMap;
import java.util.Map;

@Table(name = "DBPayment", id = "_id")
public class DBAccountPayment extends DBPayment {
    /**
     * The payment must belong to an order whose customer is valid. With no order, the method
     * returns without calling resultCallback at all. With an invalid customer, it reports onError
     * before any request is made.
     */
    @Override
    public void cancel(final Callback resultCallback) {
        DBOrder order = getOrder();
        if (order == null) {
            //nothing to do
            return;
        }
        DBCustomer customer = order.getCustomer();
        Integer logId = null;

        // The gift-card log id is read from the stored transaction JSON when present and is
        // otherwise left null; it is sent in additionalData either way.
        if (!TextUtils.isEmpty(this.externalTransactionData)) {
            GiftCardPaymentInfo giftCardPaymentInfo = JsonParser.fromJson(externalTransactionData, GiftCardPaymentInfo.class);
            logId = giftCardPaymentInfo.logId;
        }

        if (!DBCustomer.isValidCustomer(customer)) {
            resultCallback.onError(new Exception("Unable to refund account payment: no customer"));
            return;
        }

        Map<String,Object> additionalData = new HashMap<>();
        additionalData.put("cellPhone", customer.cellPhone);
        additionalData.put("logId", logId);

        // The fifth argument passes whether the order total is negative; the amount sent is this
        // payment's own paymentAmount.
        CancelWebPaymentTask task = new CancelWebPaymentTask(
                WebPaymentTask.WebPaymentType.HouseAccount,
                this,
                order.customerId,
                this.paymentAmount,
                order.total < 0.0,
                additionalData,
                new CancelWebPaymentTask.CancelWebPaymentCompletionListener() {
                    @Override
                    public void onCancelWebPaymentCompleted(boolean success, String errMsg, DBPayment payment, CancelWebPaymentTask.CancelWebPaymentResponse response) {
                        // On success, the task's response goes to onSuccess; on failure, the
                        // task's error message is wrapped in an Exception.
                        if (success) {
                            resultCallback.onSuccess(response);
                        } else {
                            resultCallback.onError(new Exception(errMsg));
                        }
                    }
                }
        );
        task.execute();
    }
}
