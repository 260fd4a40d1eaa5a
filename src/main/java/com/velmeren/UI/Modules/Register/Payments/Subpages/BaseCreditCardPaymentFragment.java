/*
 * Base class for card payment pages that keeps a card token and builds transaction reference
 * numbers. finalizePayment first tries to extract a token from the payment's transaction data,
 * applies it to the order, and only then notifies the listener. At most one token is extracted per
 * fragment, because saving stops once a token is held.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;

import java.util.Locale;

public abstract class BaseCreditCardPaymentFragment extends PaymentMethodPageFragment {

    //region Fields
    private DBCreditCardToken mCreditCardToken;
    //endregion

    //region Credit Card Token
    protected DBCreditCardToken getCreditCardToken() {
        return mCreditCardToken;
    }

    /**
     * A non-null token is also applied to the order, while null only clears the field. extract may
     * return null, in which case the order is left untouched.
     */
    protected void setCreditCardToken(DBCreditCardToken creditCardToken) {
        mCreditCardToken = creditCardToken;
        if (creditCardToken != null) {
            getOrder().applyCreditCardToken(creditCardToken);
        }
    }
    //endregion

    //region Finalization
    protected void finalizePayment(DBPayment payment) {
        // The token is saved before the listener hears about the payment, so the order already
        // carries it when the listener reacts.
        saveCreditCardToken(payment.externalTransactionData);
        notifyListenerOfFinishedPayment(payment);
    }

    protected void saveCreditCardToken(String transactionData) {
        if (getCreditCardToken() != null) { return; } // Already saved

        DBCompany company = DBCompany.currentCompany();
        // With no current company there is no merchant type to extract with, so no token is
        // stored.
        if (company == null) {
            return;
        }

        setCreditCardToken(DBCreditCardToken.extract(getOrder(), company.getMerchantType(), transactionData));
    }


    //endregion

    //region Helpers
    protected String getTransactionRefNumForOrder(DBOrder order) {
        PaymentMethod paymentMethod = getPaymentMethod();
        // For example, mobileId "A1", payment method id 3 and attempt 2 format to "A1_3_2".
        // Locale.US keeps the digits ASCII.
        int numberOfAttempts = order.getTransactionAttempt(paymentMethod);
        String extTransactionRefNum = String.format(
                Locale.US,
                "%s_%d_%d", order.mobileId, paymentMethod.getId(), numberOfAttempts
        );
        // The reference is the decimal form of the string's hashCode, which can be negative. Each
        // new attempt count gives a new input string.
        extTransactionRefNum = String.valueOf(extTransactionRefNum.hashCode());

        return extTransactionRefNum;
    }
    //endregion
}
