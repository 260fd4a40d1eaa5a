/*
 * Rolls back a LevelUp payment for a returned order as one post-payment processing step, shown
 * through a status fragment titled with the rollback text. Processing starts as soon as onInit is
 * called. When there is no order, no returned order or no LevelUp transaction, the step is
 * skipped. Otherwise a LevelUpPaymentRefundTask refunds the transaction and, on completion, may
 * mark levelUpRefundPayment as refunded before the step reports success.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing

import com.velmeren.DB.Models.DBPayment
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment
import com.velmeren.R
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentRefundTask
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.Helpers.LogManager

class LevelUpRefundPostProcessing : PostPaymentsProcessing() {

    /**
     * Optional; when it is null, a successful refund is still reported but no payment record is
     * updated.
     */
    var levelUpRefundPayment: DBLevelUpPayment? = null

    init {
        val title = LocalizationManager.getString(R.string.level_up_rollback)
        setTitle(title)

        val fragment = SimpleStatusPostProcessingFragment()
        fragment.setStatusText(title)
        setFragment(fragment)
    }

    override fun onInit() {
        execute()
    }

    override fun execute() {
        // Each missing precondition logs the reason and reports success, so the processing flow
        // moves on instead of stopping at this step.
        val order = order ?: run {
            LogManager.log("No order, skipping")
            notifyCallbackWithSuccess()
            return
        }

        order.returnedOrder ?: run {
            LogManager.log("No returned order, skipping")
            notifyCallbackWithSuccess()
            return
        }

        val levelUpTransaction = order.getCustomAttributes().levelUpTransaction ?: run {
            LogManager.log("No levelUp transaction, skipping")
            notifyCallbackWithSuccess()
            return
        }

        LevelUpPaymentRefundTask(
            levelUpTransaction,
            object : LevelUpPaymentRefundTask.LevelUpPaymentRefundCompletionListener {
                override fun onLevelUpPaymentRefundCompleted(
                    success: Boolean,
                    message: String?,
                    refundTransaction: String?
                ) {
                    // The refund payment, when one was assigned, is marked refunded only for a
                    // successful refund of a positive transaction amount.
                    if (success && levelUpTransaction.totalAmount > 0) {
                        levelUpRefundPayment?.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id
                        levelUpRefundPayment?.externalTransactionData = refundTransaction
                    }

                    // Success is reported whatever the refund result, so a failed refund does not
                    // hold up the remaining processing.
                    notifyCallbackWithSuccess()
                }

            }).execute()
    }

    private fun notifyCallbackWithSuccess() {
        // Passes null as the result; nothing happens when no callback is set.
        callback?.onSuccess(null)
    }
}
