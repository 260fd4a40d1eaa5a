/*
 * Pays an order from a house account by sending a house-account web payment. Account details come
 * either from the embedded redeem form or, when the view opens, from the order's customer if that
 * customer has a house account. After a successful charge, the local balance of the matching
 * customer is reduced, and a guest or missing customer is replaced by the account owner fetched
 * with the same credentials. The finished payment then goes to the listener.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class GiftCardPaymentFragment extends PaymentMethodPageFragment implements WebPaymentTask.WebPaymentCompletionListener {
    private HouseAccountFragment mHouseAccountFragment;
    /**
     * The credentials from the last request are kept so that the follow-up account lookup can
     * reuse them.
     */
    private String mCustomerCode;
    private String mCellPhone;
    private String mPinCode;
	private String mFingerPrintData;
    /**
     * True only between the request and its completion, and only when the charged account belongs
     * to the order's own customer.
     */
    private boolean mDecreaseLocalBalance;

    public GiftCardPaymentFragment() {
        this.mHouseAccountFragment = this.createHouseAccountFragment();
        this.mDecreaseLocalBalance = false;
    }

    /**
     * Subclasses can return a different form, which is then used everywhere in this page.
     */
    protected HouseAccountFragment createHouseAccountFragment() {
        return new HouseAccountFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfcheckout_gift_card_payment, container, false);
        this.mHouseAccountFragment.setFormMode(HouseAccountFragment.FormMode.Redeem);
        this.getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, this.mHouseAccountFragment).commit();
        this.focusOnMarkedCardNumber();
        // A customer already attached to the order is charged right away, without waiting for form
        // input.
        if (this.getOrder() != null) {
            this.tryProcessAccountPayment(this.getOrder().getCustomer());
        }

        this.invalidateView();
        return view;
    }

    public void setOrder(DBOrder order) {
        super.setOrder(order);
        this.invalidateView();
    }

    private void invalidateView() {
        DBOrder order = this.getOrder();
        if (order != null) {
            DBCustomer customer = order.getCustomer();
            String phoneNumber = customer == null ? null : customer.cellPhone;
            // When the customer has no phone number, the number in the order's customer info is
            // used to prefill the form.
            if (TextUtils.isEmpty(phoneNumber)) {
                com.velmeren.DB.Models.DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
                phoneNumber = customerInfo != null ? customerInfo.cellPhone : null;
            }

            this.mHouseAccountFragment.setPhoneNumber(phoneNumber);
        }
    }

    public PaymentMethod getPaymentMethod() {
        return PaymentMethod.getPaymentMethodWithId(7);
    }

    public boolean validateInput() {
        return this.mHouseAccountFragment.validateItemValues();
    }

    public void processPayment() {
        HouseAccountTask.HouseAccountInfo accountInfo = this.mHouseAccountFragment.formToModel();
        this.processPaymentInternal(accountInfo);
    }

    private void tryProcessAccountPayment(DBCustomer customer) {
        // Only a valid customer with a house account is charged automatically; fingerprint data is
        // not filled in on this path.
        if (DBCustomer.isValidCustomer(customer) && customer.getHouseAccount() != null) {
            HouseAccountTask.HouseAccountInfo accountInfo = new HouseAccountTask.HouseAccountInfo();
            accountInfo.marketCardNumber = customer.customerCode;
            accountInfo.cellPhone = customer.cellPhone;
            accountInfo.pin = customer.pinCode;
            this.processPaymentInternal(accountInfo);
        }

    }

    private void processPaymentInternal(HouseAccountTask.HouseAccountInfo accountInfo) {
        this.mCustomerCode = accountInfo.marketCardNumber;
        this.mCellPhone = accountInfo.cellPhone;
        this.mPinCode = accountInfo.pin;
        this.mFingerPrintData = accountInfo.fingerprintData;
        DBOrder order = this.getOrder();
        Map<String, Object> additionalParameters = new HashMap<>();
        additionalParameters.put("customerCode", this.mCustomerCode);
        additionalParameters.put("cellPhone", this.mCellPhone);
        additionalParameters.put("pin", this.mPinCode);
		additionalParameters.put("fingerprintData", this.mFingerPrintData);
		// The local balance is reduced only when the order's customer has a house account and
		// either the entered phone or the entered customer code matches that customer.
		this.mDecreaseLocalBalance = order.getCustomer() != null && order.getCustomer().getHouseAccount() != null && (!TextUtils.isEmpty(order.getCustomer().cellPhone) && order.getCustomer().cellPhone.equals(this.mCellPhone) || !TextUtils.isEmpty(order.getCustomer().customerCode) && order.getCustomer().customerCode.equals(this.mCustomerCode));
        WebPaymentTask requestTask = new WebPaymentTask(WebPaymentTask.WebPaymentType.HouseAccount, order.customerId, (Integer)null, this.getRequestedPaymentAmount(), order.total < 0.0D, true, additionalParameters, this);
        requestTask.execute();
        // The progress dialog stays up until one of the completion branches below dismisses it.
        ICProgressDialog.processing();
    }

    public void focusOnMarkedCardNumber() {
        if (this.mHouseAccountFragment != null) {
            this.mHouseAccountFragment.focusOmMarkedCardNumber();
        }

    }

    public void onWebPaymentCompleted(WebPaymentTask task, boolean success, String errorMessage, WebPaymentTask.WebPaymentResponse response) {
        if (success) {
            DBPayment payment = this.preparePayment(response.amount);
            payment.externalTransactionData = response.transactionData;
            payment.getCustomAttributes().webPaymentTypeId = response.type.getValue();
            // The local copy of the balance is updated so it matches the server-side charge
            // without fetching the account again.
            if (this.mDecreaseLocalBalance) {
                this.getOrder().getCustomer().getHouseAccount().remainingAmount -= response.amount;
            }

            // With no customer, or a guest, the account owner is fetched and attached to the order
            // before the payment is reported, so notification happens later in the lookup
            // callback.
            if (this.getOrder() != null && (this.getOrder().getCustomer() == null || this.getOrder().getCustomer().isGuest)) {
                HouseAccountTask.HouseAccountInfo accountInfo = new HouseAccountTask.HouseAccountInfo();
                accountInfo.operation = HouseAccountTask.AccountOperation.Get.getValue();
                accountInfo.marketCardNumber = this.mCustomerCode;
                accountInfo.cellPhone = this.mCellPhone;
                accountInfo.pin = this.mPinCode;
				accountInfo.fingerprintData = this.mFingerPrintData;
                (new HouseAccountTask(accountInfo, new HouseAccountTask.HouseAccountCompletionListener() {
                    public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage, HouseAccountTask.HouseAccountResponse response) {
                        // The payment is reported even when the lookup fails; only the customer
                        // swap is skipped.
                        if (success && response.customer != null) {
                            GiftCardPaymentFragment.this.getOrder().setCustomer(response.customer);
                        }

                        ICProgressDialog.dismiss();
                        GiftCardPaymentFragment.this.notifyListenerOfFinishedPayment(payment);
                    }
                })).execute();
            } else {
                ICProgressDialog.dismiss();
                this.notifyListenerOfFinishedPayment(payment);
            }
        } else {
            ICProgressDialog.dismiss();
            ICAlertDialog.toastError(errorMessage);
        }

        // The flag is cleared after every outcome, so the next request recomputes it.
        this.mDecreaseLocalBalance = false;
    }
}
