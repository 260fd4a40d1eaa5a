/*
 * Runs a credit-loan payment for the current order: it shows the requested amount, collects an
 * account reference id and sends both to a WebPaymentTask. On a valid tap the input and button
 * give way to a wait container, and the order is copied into the nested VyzeCredit request
 * classes. That request is turned into a map under the "creditLoanRequest" key and passed as extra
 * data. When the task completes, a success builds a DBPayment from the returned amount and parsed
 * transaction data and reports it as finished; a failure toasts the error and reports a cancel.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditLoanPaymentFragment extends PaymentMethodPageFragment {

    private TextView mTotalTextView;
    private EditText mAccountReferenceIdEditText;
    private Button mPayButton;
    /**
     * Shown in place of the reference field and pay button while the web request runs.
     */
    private RelativeLayout mWaitContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_loan_payment, container, false);

        mTotalTextView = view.findViewById(R.id.total_text_view);
        mAccountReferenceIdEditText = view.findViewById(R.id.account_reference_id);
        mPayButton = view.findViewById(R.id.pay_button);
        mWaitContainer = view.findViewById(R.id.waitContainer);

        mPayButton.setOnClickListener(mPayButtonClickListener);

        // Visibility is set in code so every new view starts in input mode, with the wait
        // container hidden, whatever the layout says.
        mAccountReferenceIdEditText.setVisibility(View.VISIBLE);
        mPayButton.setVisibility(View.VISIBLE);
        mWaitContainer.setVisibility(View.GONE);

        // The label uses the gift_card_total string, and the amount comes from
        // getRequestedPaymentAmount rather than from the order total.
        mTotalTextView.setText(String.format(
                "%s: %s",
                LocalizationManager.getString(R.string.gift_card_total),
                Money.formatCurrency(getRequestedPaymentAmount())
        ));
        return view;
    }

    /**
     * Created with the fragment instance and attached to the pay button in onCreateView.
     */
    View.OnClickListener mPayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimming first means input made only of spaces counts as empty; that case shakes the
            // field and returns with the views unchanged.
            String accountReferenceId = mAccountReferenceIdEditText.getText().toString().trim();
            if (TextUtils.isEmpty(accountReferenceId)) {
                Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
                mAccountReferenceIdEditText.startAnimation(shakeAnimation);
                return;
            }

            // Hiding the input before the request prevents a second submission. Nothing in this
            // class switches these views back; both completion paths end by notifying the
            // listener.
            mAccountReferenceIdEditText.setVisibility(View.GONE);
            mPayButton.setVisibility(View.GONE);
            mWaitContainer.setVisibility(View.VISIBLE);

            processChequePayment(accountReferenceId);
        }
    };

    /**
     * Copies the order into a VyzeCreditLoanRequest, converts it to a map with JsonParser and
     * starts the web payment. The result arrives asynchronously in the completion listener.
     */
    private void processChequePayment(final String accountReferenceId) {
        DBOrder order = getOrder();

        VyzeCredit.VyzeCreditLoanRequest request = new VyzeCredit.VyzeCreditLoanRequest(accountReferenceId, order);
        Map<String, Object> requestMap = JsonParser.toMap(request);

        Map<String, Object> extraData = new HashMap<>();
        extraData.put("creditLoanRequest", requestMap);

        // The flag after the amount is true only for a negative order total: a total of -12.50
        // gives true, while 0 or 12.50 give false. CustomMethodPaymentFragment passes isRefund()
        // in the same position.
        new WebPaymentTask(
                WebPaymentTask.WebPaymentType.CreditLoan,
                order.customerId,
                null,
                getRequestedPaymentAmount(),
                order.total < 0,
                false,
                extraData,
                new WebPaymentTask.WebPaymentCompletionListener() {
                    @Override
                    public void onWebPaymentCompleted(WebPaymentTask task, boolean success, String error, WebPaymentTask.WebPaymentResponse paymentResponse) {
                        if (success) {
                            // The payment is built from the amount the server returned, not from
                            // the amount requested here.
                            DBPayment payment = preparePayment(paymentResponse.amount);
                            // The raw transaction data is stored on the payment whatever the parse
                            // gives. If parsing returns null, the payment still finishes, only
                            // without transaction ids or a masked card number.
                            CreditLoanResponse response = JsonParser.fromJson(paymentResponse.transactionData, CreditLoanResponse.class);
                            payment.externalTransactionData = paymentResponse.transactionData;
                            payment.getCustomAttributes().webPaymentTypeId = paymentResponse.type.getValue();
                            if (response != null) {
                                payment.authorizationTransactionId = response.accountReferenceId;
                                payment.captureTransactionId = response.transactionId;
                                // Only the masked form of the returned account number is kept on
                                // the payment.
                                payment.maskedCardNumber = TransactionReceiptData.factaCompliantMaskedCardNumber(response.accountNumber);
                            }
                            notifyListenerOfFinishedPayment(payment);
                        } else {
                            ICAlertDialog.toastError(error);
                            notifyListenerOfCancelledPayment(null);
                        }
                    }
                }
        ).execute();
    }

    /**
     * Field-only shapes for the request body; each converting constructor copies values from the
     * database models when it runs.
     */
    public static class VyzeCredit {

        public static class VyzeOrder {
            public String temporaryOrderId;
            public double total;
            public double tax;
            public List<VyzeOrderItem> items = new ArrayList<>();
            public VyzeShipping shippingDetails;

            public VyzeOrder() {
            }

            public VyzeOrder(DBOrder order) {
                this();

                temporaryOrderId = order.temporaryOrderId;
                total = order.total;
                // Two tax fields of the order are summed: a tax of 1.20 and taxes of 0.80 are sent
                // as 2.00.
                tax = order.tax + order.taxes;

                // Shipping details are filled only for the Ship option; for any other option they
                // stay null.
                if (order.getShippingOption() == Shipping.Type.Ship) {
                    shippingDetails = new VyzeShipping(order.getShippingInfo());
                }

                // Replaces the initial empty list with one VyzeOrderItem per DBOrderItem, mapped
                // through ListHelper.select.
                items = ListHelper.select(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, VyzeOrderItem>() {
                    @Override
                    public VyzeOrderItem getItem(DBOrderItem item) {
                        return new VyzeOrderItem(item);
                    }
                });
            }
        }

        public static class VyzeShipping {
            public String address1;
            public String address2;
            public String city;
            public String stateCode;
            public String zip;

            public VyzeShipping() {
            }

            public VyzeShipping(Shipping.Info info) {
                this();

                city = info.city;
                address1 = info.address;
                address2 = info.address2;
                zip = info.zip;
                // A missing state gives a null stateCode instead of failing on the abbreviation.
                stateCode = (info.state == null) ? null : info.state.abbreviation;
            }
        }

        public static class VyzeOrderItem {
            public double price;
            public double quantity;
            public String name;
            public String sku;

            public VyzeOrderItem() {
            }

            public VyzeOrderItem(DBOrderItem item) {
                this();

                // Uses getFullPrice for the price. Quantity is a double, so fractional quantities
                // pass through unchanged.
                price = item.getFullPrice();
                quantity = item.quantity;
                name = item.name;
                sku = item.sku;
            }
        }

        public static class VyzeCreditLoanRequest {
            public String accountReferenceId;
            public VyzeOrder order;

            public VyzeCreditLoanRequest() {
            }

            public VyzeCreditLoanRequest(String accountReferenceId, DBOrder order) {
                this();

                this.accountReferenceId = accountReferenceId;
                // The order is copied at construction, so later changes to the DBOrder are not
                // reflected in this request.
                this.order = new VyzeOrder(order);
            }
        }
    }

    /**
     * Parsed from the web response's transactionData. The completion listener reads only
     * transactionId, accountNumber and accountReferenceId.
     */
    public static class CreditLoanResponse {
        public Integer provider;
        public String transactionId;
        public String accountNumber;
        public String accountReferenceId;
        public Object data;
    }
}
