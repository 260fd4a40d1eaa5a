/*
 * Takes a gift card code on a processing payment screen and charges it through a web payment task
 * whose type comes from the current company. processPayment reads the code and resolves the type.
 * performWebPayment then moves to the Wait state, builds a request map with the code and the
 * order's mobile id, and runs the task with this fragment as its listener. onWebPaymentCompleted
 * turns a success into a prepared payment or reports the error. The Wait and Tips states lock the
 * screen, and cancelling is refused while in Wait.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

public class GiftCardBasedPaymentFragment extends BaseProcessingPaymentFragment
        implements WebPaymentTask.WebPaymentCompletionListener {

    /**
     * Wait and Tips both count as busy: the cancel button is hidden, the progress bar is shown,
     * and the action button and numpad are disabled and dimmed to 0.4 alpha, so a second
     * submission cannot start. This method only hides the error text and never shows it, so in the
     * Error state its visibility is left as it was.
     */
    protected @Override void invalidateView() {
        State state = getState();
        boolean isBusy = (state == State.Wait || state == State.Tips);
        boolean isInError = (state == State.Error);

        if (mErrorTextView != null && !isInError) {
            mErrorTextView.setVisibility(View.INVISIBLE);
        }

        if (mCancelButton != null) {
            mCancelButton.setVisibility(isBusy ? View.INVISIBLE : View.VISIBLE);
        }
        mProgressBar.setVisibility(isBusy ? View.VISIBLE : View.GONE);

        int actionButtonStringId = isBusy ? R.string.processing_ellipsis : R.string.app_general_add_payment;
        mActionButton.setText(LocalizationManager.getString(actionButtonStringId));
        mActionButton.setEnabled(!isBusy);

        if (mNumpadContainer != null) {
            mNumpadContainer.setEnabled(!isBusy);
            mNumpadContainer.setAlpha(isBusy ? 0.4f : 1.0f);

            if (mNumpadFragment != null) {
                mNumpadFragment.setEnabled(!isBusy);
            }
        }
        updateTitle();
    }

    @Override
    public void processPayment() {
        String code = getPureCode();
        WebPaymentTask.WebPaymentType type = getGiftCardWebPaymentType();
        // A null type means getGiftCardWebPaymentType has already shown a toast, so the state is
        // left unchanged and no task is started.
        if (type == null) {
            return;
        }

        performWebPayment(type, code);
    }

    @Override
    public boolean validate() {
        // Only checks that the code is non-empty; no other format check happens here.
        return !TextUtils.isEmpty(getPureCode());
    }

    @Override
    protected int getHintForCodeField() {
        return R.string.gift_card_code_prompt;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_card_giftcard";
    }

    /**
     * Returns null after a toast when there is no current company or when the company has no gift
     * card payment type. Callers must treat null as already reported.
     */
    protected WebPaymentTask.WebPaymentType getGiftCardWebPaymentType() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            ICAlertDialog.toastError(R.string.no_current_company);
            return null;
        }

        WebPaymentTask.WebPaymentType type = company.getGiftCardWebPaymentType();
        if (type == null) {
            ICAlertDialog.toastError(R.string.gift_card_not_enabled);
            return null;
        }

        return type;
    }

    /**
     * Valutec gets its own processing message; every other type, including null, gets the generic
     * one.
     */
    protected int getWaitingMessage(WebPaymentTask.WebPaymentType type) {
        return (type == WebPaymentTask.WebPaymentType.Valutec
                ? R.string.gift_card_processing_valutec
                : R.string.gift_card_processing);
    }

    protected void performWebPayment(WebPaymentTask.WebPaymentType type, String code) {
        // Wait is set first, so invalidateView locks the screen and requestToCancelPayment refuses
        // while the request is built and sent.
        setState(State.Wait);
        Map<String, Object> request = new HashMap<>();
        request.put("code", code);
        // Subclasses can add entries to the same map. Here the only addition is the order's mobile
        // id, and only when an order exists.
        mapAdditionalParametersForRequest(request);

        WebPaymentTask task = createWebPaymentTask(type, request);
        if (task != null) {
            task.execute();
        }
    }

    @Override
    public void requestToCancelPayment() {
        // While a request is in flight, cancelling only shows a toast. In any other state the
        // screen is reset to Default before the base class handles the cancellation.
        if (getState() == State.Wait) {
            ICAlertDialog.toastError(R.string.please_wait_operation_is_completed);
        } else {
            setState(State.Default);
            super.requestToCancelPayment();
        }
    }

    protected void mapAdditionalParametersForRequest(Map<String, Object> request) {
        DBOrder order = getOrder();
        if (order != null) {
            request.put("orderMobileId", order.mobileId);
        }
    }

    protected WebPaymentTask createWebPaymentTask(WebPaymentTask.WebPaymentType type, Map<String, Object> request) {
        // The amount is the full payment amount and the refund flag comes from isRefund. This
        // fragment receives the completion callback.
        return new WebPaymentTask(
                type,
                null,
                null,
                getFullPaymentAmount(),
                isRefund(),
                true,
                request,
                this
        );
    }

    @Override
    public void onWebPaymentCompleted(
    final WebPaymentTask task,
    boolean success,
    String errorMessage,
    WebPaymentTask.WebPaymentResponse response
    ) {
        if (success) {
            // The payment takes the amount reported in the response, not the requested amount. It
            // also keeps the response's transaction data and type id.
            DBPayment payment = preparePayment(response.amount);
            payment.externalTransactionData = response.transactionData;
            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();

            onPaymentPrepared(payment);
        } else {
            // Failures go through reportError, which subclasses can override to rewrite the
            // message.
            reportError(errorMessage);
        }
    }
}
