/*
 * Models a LevelUp payment row stored in the DBPayment table and tied to an order. cancel refunds
 * the order's LevelUp transaction through LevelUpPaymentRefundTask and reports the outcome to the
 * given callback. getPaymentsGroup collects the order's payments that share this provider and a
 * LevelUp payment type. getMethodName and getPaymentDetails build display text from the payment
 * type, localized strings and the order's stored transaction.
 */
package com.velmeren.DB.Models.Derivatives

import com.activeandroid.annotation.Table
import com.velmeren.Configuration.PaymentMethod
import com.velmeren.DB.Models.DBPayment
import com.velmeren.R
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentRefundTask
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.LocalizationManager

/**
 * Maps to the same DBPayment table as the base model rather than a table of its own.
 */
@Table(id = "_id", name = "DBPayment")
class DBLevelUpPayment : DBPayment() {
    companion object {
        /**
         * getPaymentsGroup compares creditCardProviderId against this value to recognise LevelUp
         * payments.
         */
        const val PROVIDER_ID: Int = 30
    }

    override fun cancel(resultCallback: Callback<*>) {
        val order = order ?: return

        val levelUpTransaction = order.getCustomAttributes().levelUpTransaction
        // With no stored transaction nothing is sent to LevelUp, and cancel still reports success.
        if (levelUpTransaction == null) {
            // Nothing to refund at LevelUp
            resultCallback.onSuccess(null)
            return
        }

        // The outcome reaches resultCallback only through the listener below, not when this
        // statement finishes.
        LevelUpPaymentRefundTask(
            levelUpTransaction,
            object : LevelUpPaymentRefundTask.LevelUpPaymentRefundCompletionListener {
                override fun onLevelUpPaymentRefundCompleted(
                    success: Boolean,
                    message: String?,
                    refundTransaction: String?
                ) {
                    if (success) {
                        // Clearing the transaction means a later cancel finds null and succeeds
                        // without a second refund.
                        order.getCustomAttributes().levelUpTransaction = null
                        resultCallback.onSuccess(null)
                    } else {
                        // The exception carries LevelUp's message, which may be null.
                        resultCallback.onError(Exception(message))
                    }
                }
            })
            .execute()
    }

    override fun getPaymentsGroup(): List<DBPayment> {
        val order = order
        if (order != null) {
            // Payments match on provider and type together, so the group can be empty. For
            // example, from payments (30, GiftCard), (30, CreditCard) and (12, GiftCard), only the
            // first is kept.
            return order.payments.filter { payment ->
                payment.creditCardProviderId != null
                && payment.creditCardProviderId == PROVIDER_ID
                && (payment.paymentType == PaymentMethod.Type.GiftCard
                        || payment.paymentType == PaymentMethod.Type.OutsidePayment
                        || payment.paymentType == PaymentMethod.Type.RewardPoints)
            }
        }
        // Without an order, the payment forms a group of one.
        return listOf(this)
    }

    override fun getMethodName(): String {
        val paymentTypeName = paymentType.let { paymentType ->
            when (paymentType) {
                PaymentMethod.Type.GiftCard -> LocalizationManager.getString(R.string.levelup_payment_gc)
                PaymentMethod.Type.OutsidePayment -> LocalizationManager.getString(R.string.levelup_payment_payment)
                PaymentMethod.Type.RewardPoints -> LocalizationManager.getString(R.string.levelup_payment_discount)
                else -> ""
            }
        }

        return LocalizationManager.getString(R.string.payment_level_up_format, paymentTypeName)
    }

    override fun getPaymentMethod(): PaymentMethod? {
        // Returns the LevelUp reward points method whatever this payment's type is.
        return PaymentMethod.getPaymentMethodWithId(PaymentMethod.REWARDPOINTS_LEVELUP_ID)
    }

    override fun getPaymentDetails(): String {
        // Only reward points payments expose the transaction uuid. Others, and orders without a
        // transaction, give an empty string.
        if (paymentMethodId != null && paymentMethodId == PaymentMethod.Type.RewardPoints.id) {
            return order?.getCustomAttributes()?.levelUpTransaction?.uuid ?: ""
        }
        return ""
    }
}
