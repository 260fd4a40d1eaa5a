/*
 * Offers the built-in loyalty program's rewards as a payment method. isAvailable first checks the
 * current program and the synced customer, then the base class rules, and then whether there is
 * any room to pay: on returns it uses earlier reward payments, otherwise maxPaymentAmountForOrder.
 * That limit comes from the base class, the discounted subtotal in discount mode, or the program's
 * redeemable cap minus reward payments already on the order. shouldApplyAsDiscount reads only the
 * current program, so the payment argument does not matter.
 */
package com.velmeren.Configuration.PaymentMethods;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RewardPointsPaymentFragment;
import com.velmeren.isskit.Helpers.ListHelper;

public class BuiltInRewardsPaymentMethod extends PaymentMethod {

    /**
     * The caller supplies the id; the type, page, title and icon are fixed.
     */
    public BuiltInRewardsPaymentMethod(int paymentMethodId) {
        super(paymentMethodId, Type.RewardPoints, RewardPointsPaymentFragment.class, R.string.payment_method_RewardPoints, R.string.ic_stars, true);
    }

    @Override
    public String getName() {
        return DBLoyaltyProgram.getCurrentProgramName();
    }

    @Override
    public boolean isAvailable(DBOrder order) {
        DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();
        // Only a built-in program that is not a point-based discount qualifies; both checks run on
        // the same currentProgram.
        if (!DBLoyaltyProgram.isBuiltIn(currentProgram) || DBLoyaltyProgram.isPointBasedDiscount(currentProgram)) {
            return false;
        }

        if (!DBCustomer.isValidSyncedCustomer(order.getCustomer())) {
            return false;
        }

        if (!super.isAvailable(order)) {
            return false;
        }

        // On system orders, reward points that are redeemed as a discount can't also be used as a payment method.
        if (order.isSystem() && shouldApplyAsDiscount(null)) {
            // A system order is refused whenever the program's redemption type is Discount.
            return false;
        }

        double availableAmount = 0;
        if (order.isReturn) {
            availableAmount = order.getPreviousOrderPaymentsAmount(Type.RewardPoints);
            // A return can only refund rewards that the earlier order paid with, so zero earlier
            // reward payments rules it out.
            if (availableAmount == 0) {
                return false;
            }
        } else if (maxPaymentAmountForOrder(order) <= 0.0) {
            return false;
        }

        // Prefer the reward amount stored with the order's customer info
        DBOrder.OrderCustomerInfo orderCustomerInfo = order.getCustomerInfo();
        if (orderCustomerInfo != null && orderCustomerInfo.hasValidReward()) {
            // Overrides even the return amount, and supplies the shown amount for sales, where
            // availableAmount would otherwise stay 0.
            availableAmount = orderCustomerInfo.rewardAmount;
        }

        // Always set here, so it can show a zero amount.
        mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(availableAmount));
        return true;
    }

    @Override
    public double maxPaymentAmountForOrder(DBOrder order) {
        if (order.isReturn) {
            // For returns the limit is the amount of the earlier order's reward payments, and no
            // cap is applied.
            return order.getPreviousOrderPaymentsAmount(Type.RewardPoints);
        }

        double maxPaymentForOrder = super.maxPaymentAmountForOrder(order);

        // When built-in rewards are applied as discounts, the discounted subtotal is the limit
        if (shouldApplyAsDiscount(null)) {
            // Replaces the base class limit rather than taking the smaller of the two.
            maxPaymentForOrder = order.getDiscountedSubTotal();
        }

        // If there is a defined max redeemable amount, the max payment is what remains of it after reward payments already made
        DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();
        if (DBLoyaltyProgram.isBuiltIn(currentProgram) && !DBLoyaltyProgram.isPointBasedDiscount(currentProgram)) {
            if (currentProgram.maxRedeemableAmount != null) {
                double rewardPaymentsAmount = ListHelper.sumDouble(order.getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment item) {
                        // Compares by identity, so only payments made through this instance count
                        // toward the amount already redeemed.
                        return item.getPaymentMethod() == BuiltInRewardsPaymentMethod.this ? item.paymentAmount : 0.0;
                    }
                });
                // Replaces any earlier limit, e.g. cap 50 with 30 redeemed gives 20 whatever the
                // subtotal.
                maxPaymentForOrder = currentProgram.maxRedeemableAmount - rewardPaymentsAmount;
            }
        }

        return maxPaymentForOrder;
    }

    @Override
    public boolean shouldApplyAsDiscount(DBPayment payment) {
        DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();
        // A missing program means no discount mode.
        return currentProgram != null && currentProgram.getRedemptionType() == DBLoyaltyProgram.RedemptionType.Discount;
    }
}
