/*
 * Decides whether a customer's house account can pay for an order and labels the option with the
 * deposit balance. isAvailable runs a chain of checks in order (base class, customer, company,
 * return rules) and stops at the first failure. Only when every check passes does it read the
 * balance through getAvailableAmount and rewrite mDescription.
 */
package com.velmeren.Configuration.PaymentMethods;

import android.text.TextUtils;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;

public class AccountPaymentMethod extends PaymentMethod {
    public AccountPaymentMethod() {
        // Uses the GiftCard type with the house account page, title and icon; the final true is
        // the base class availability flag.
        super(9, Type.GiftCard, HouseAccountPaymentFragment.class, R.string.payment_method_GiftCard_HouseAccount, R.string.ic_account_box, true);
    }

    /**
     * Subclasses can override this to read a different company switch; callers must pass a
     * non-null company.
     */
    protected boolean isAccountPaymentEnabled(DBCompany company) {
        return company.houseAccountEnabled;
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        if (!super.isAvailable(order)) {
            return false;
        }

        DBCustomer customer = order.getCustomer();
        DBCompany currentCompany = DBCompany.currentCompany();

        // The null check on currentCompany comes before isAccountPaymentEnabled so the flag is
        // never read from a missing company; the customer also needs both a cell phone and a PIN.
        if (!DBCustomer.isValidCustomer(customer) ||
            TextUtils.isEmpty(customer.cellPhone) ||
            TextUtils.isEmpty(customer.pinCode) ||
            currentCompany == null ||
            !isAccountPaymentEnabled(currentCompany)) {
            return false;
        }

        // House Account payment method is not available when returning an order whose debt is not covered
        // and auto-balancing of Pay Later transactions is enabled
        DBOrder returnedOrder = order.getReturnedOrder();
        boolean returningOrder = returnedOrder != null && !returnedOrder.isDebtCovered();
        if (returningOrder && currentCompany.autoBalancePayLaterTransactions) {
            return false;
        }

        // The description changes only for a positive balance, e.g. 25.0 becomes "<display name>:
        // <formatted 25.00>"; with zero, mDescription keeps its earlier value.
        double availableAmount = getAvailableAmount(order);
        if (availableAmount > 0.0) {
            mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(availableAmount));
        }

        return true;
    }

    protected double getAvailableAmount(DBOrder order) {
        Double availableDepositAmount = order.getAvailableDepositAmount();
        // A null deposit counts as 0.0, which leaves the description unchanged.
        return availableDepositAmount == null ? 0.0d : availableDepositAmount.doubleValue();
    }
}
