/*
 * Collects a LevelUp phone number or QR code and turns LevelUp's answer into register payments.
 * processPayment starts a propose task. Its success callback may add a reward-points discount
 * payment, then starts a complete task. That task's success callback builds the outside and
 * gift-card payments and attaches the response to the order. Both tasks report through
 * onLevelUpPaymentCompleted, which tells them apart by comparing the task with the stored propose
 * task. The task fields and discountPayment hold the state between these steps.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velmeren.Configuration.PaymentMethod
import com.velmeren.DB.Models.DBPayment
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment
import com.velmeren.Helpers.JsonParser
import com.velmeren.Helpers.Money
import com.velmeren.R
import com.velmeren.Syncronization.LevelUp.LevelUpCompleteTask
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask.LevelUpPaymentCompletionListener
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask.LevelUpResponse
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator
import com.velmeren.UI.Shared.Forms.Validation.Validator
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.LocalizationManager
import java.util.ArrayDeque
import org.json.JSONObject

class LevelUpPaymentFragment : BaseProcessingPaymentFragment(), LevelUpPaymentCompletionListener {
    /**
     * Checks whether the input is a phone number. The QR check in validate is the other way to
     * pass.
     */
    private val phoneValidator: Validator<String> = PhoneNumberValidator(true)

    private var levelUpPaymentProposeTask: LevelUpPaymentProposeTask? = null
    private var levelUpCompleteTask: LevelUpCompleteTask? = null
    /**
     * Holds the discount payment added after a propose so that a later failure can cancel it.
     */
    private var discountPayment: DBLevelUpPayment? = null

    override fun getHintForCodeField(): Int = R.string.levelup_qr_code_prompt

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setNumpadVisible(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Plain text input allows the letters in a QR code, since the numpad is hidden in
        // onCreateView.
        mCodeEditText.inputType = InputType.TYPE_CLASS_TEXT
        mCodeEditText.isFocusable = true
        mCodeEditText.isFocusableInTouchMode = true

        mCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Editing the code invalidates a pending completion task
            override fun afterTextChanged(s: Editable) {
                levelUpCompleteTask = null
            }
        })
    }

    override fun validate(): Boolean {
        val code = inputCode

        // A QR code must start and end with the prefix and keep something once every prefix is
        // removed. "LUabcLU" becomes "abc" and passes, while "LULU" and "LU" become empty and
        // fail.
        val isPhoneNumber = phoneValidator.validate(code)
        val isLevelUpQrCode = code.startsWith(QR_CODE_PREFIX) && code.endsWith(QR_CODE_PREFIX) &&
                code.replace(QR_CODE_PREFIX, "").isNotEmpty()

        return isPhoneNumber || isLevelUpQrCode
    }

    override fun processPayment() {
        val order = order ?: return

        // Only one LevelUp transaction may be attached to an order.
        if (order.isLevelUpTransactionAttached) {
            reportError(R.string.level_up_error_second_payment)
            return
        }

        // A complete task is still stored when an earlier complete failed and its discount was not
        // cancelled. In that case it runs again instead of proposing anew. Editing the code clears
        // it, so a new propose starts.
        levelUpCompleteTask?.execute() ?: run {
            levelUpPaymentProposeTask = LevelUpPaymentProposeTask(inputCode, requestedPaymentAmount, order, this)
            levelUpPaymentProposeTask!!.execute()
        }

        state = State.Wait
    }

    /**
     * Empty when there is no field or no text. Spaces and control characters at both ends are
     * trimmed.
     */
    private val inputCode: String
        get() = mCodeEditText?.text?.toString()?.trim { it <= ' ' } ?: ""

    override fun onLevelUpPaymentCompleted(
        task: LevelUpPaymentProposeTask, success: Boolean, error: Exception?, levelUpResponse: LevelUpResponse?
    ) {
        // On any failure the discount payment, if one exists, is cancelled. Only when that cancel
        // succeeds are the listener notified and the discount and complete task cleared. The error
        // is reported either way.
        if (!success || levelUpResponse == null) {
            discountPayment?.cancel(object : Callback<Void?>() {
                override fun onSuccess(data: Void?) {
                    notifyListenerOfCancelledPayment(discountPayment)
                    discountPayment = null
                    levelUpCompleteTask = null
                }
            })
            reportError(error?.message)
            return
        }

        // The propose task is cleared when it succeeds, so identity with the stored reference
        // marks a propose result. Any other task is handled as the complete step.
        if (task === levelUpPaymentProposeTask) {
            onProposeTaskSuccess(levelUpResponse, task.qrCode)
        } else {
            levelUpCompleteTask = null
            onCompleteTaskSuccess(levelUpResponse)
        }
    }

    private fun onProposeTaskSuccess(levelUpResponse: LevelUpResponse, qrCode: String) {
        levelUpPaymentProposeTask = null

        // A discount is added to the listener right away, before the complete task runs. No tip is
        // added, and there is no external data.
        if (levelUpResponse.discountAmount > 0) {
            val discountPaymentMethod = PaymentMethod(
                21,
                PaymentMethod.Type.RewardPoints,
                R.string.levelup_payment_discount
            )
            discountPayment = prepareLevelUpPayment(
                discountPaymentMethod,
                levelUpResponse.discountAmount,
                0.0,
                null
            )
            notifyListenerOfAddedPayment(discountPayment)
        }

        // Uses the QR code the propose task carried, not the current field text.
        levelUpCompleteTask = LevelUpCompleteTask(qrCode, requestedPaymentAmount, order, levelUpResponse, this)
        levelUpCompleteTask!!.execute()
    }

    private fun onCompleteTaskSuccess(levelUpResponse: LevelUpResponse) {
        levelUpCompleteTask = null

        val payments = ArrayDeque<DBPayment?>()
        // Example: total 20.00, gift card 5.00 and discount 3.00 leave 12.00 to charge as the
        // LevelUp outside payment.
        val levelUpOrderAmount = Money.roundToCents(
            levelUpResponse.totalAmount
                    - levelUpResponse.giftCardTotalAmount
                    - levelUpResponse.discountAmount
        )
        if (levelUpOrderAmount > 0) {
            val externalTransactionData = JSONObject(
                mapOf<String, Any>(
                    "CardType" to DBPayment.OutsidePaymentType.LevelUp.id,
                    "Amount" to levelUpOrderAmount
                )
            ).toString()
            // Example: tip 2.00 with gift-card tip 0.50 gives 1.50 on this payment. The gift card
            // keeps its own 0.50.
            val tipAmount = Money.subtract(levelUpResponse.tipAmount, levelUpResponse.giftCardTipAmount)
            payments.add(
                prepareLevelUpPayment(
                    PaymentMethod(
                        3,
                        PaymentMethod.Type.OutsidePayment,
                        R.string.levelup_payment_payment
                    ),
                    levelUpOrderAmount,
                    tipAmount,
                    externalTransactionData
                )
            )
        }
        if (levelUpResponse.giftCardTotalAmount > 0) {
            // Marks the gift-card info with type "levelUp" in its JSON.
            val externalTransactionData = JsonParser.toJson(DBPayment.GiftCardPaymentInfo().also { it.type = "levelUp" })
            payments.add(
                prepareLevelUpPayment(
                    PaymentMethod(
                        7,
                        PaymentMethod.Type.GiftCard,
                        R.string.levelup_payment_gc
                    ),
                    levelUpResponse.giftCardTotalAmount,
                    levelUpResponse.giftCardTipAmount,
                    externalTransactionData
                )
            )
        }

        val order = order
        // Stores the response on the order, which makes the check in processPayment refuse a
        // second LevelUp payment.
        order!!.getCustomAttributes()!!.levelUpTransaction = levelUpResponse

        // Nothing left to pay after the discount and gift card. With no discount either, a zero
        // payment finishes the flow and a no-balance warning is shown. With a discount, the
        // listener is just told the flow is complete.
        if (payments.isEmpty()) {
            if (discountPayment == null) {
                val zeroLevelUpPayment = prepareLevelUpPayment(
                    PaymentMethod(
                        3,
                        PaymentMethod.Type.OutsidePayment,
                        R.string.levelup_payment_payment
                    ),
                    0.0,
                    0.0,
                    null
                )
                notifyListenerOfFinishedPayment(zeroLevelUpPayment)
                ICAlertDialog.warning(R.string.level_up_no_balance_payment)
            } else {
                notifyListenerOnComplete()
            }
            return
        }

        // The queue keeps insertion order. Every payment but the last is reported as added, and
        // the last, the gift card when both exist, is reported as finished.
        while (payments.size > 1) {
            val addedPayment = payments.poll()
            notifyListenerOfAddedPayment(addedPayment)
        }

        val finalPayment = payments.poll()
        notifyListenerOfFinishedPayment(finalPayment)
    }

    private fun prepareLevelUpPayment(
        paymentMethod: PaymentMethod?, subtotalAmount: Double, tipAmount: Double, externalTransactionData: String? = null
    ): DBLevelUpPayment {
        val payment = DBLevelUpPayment()
        PaymentMethodPageFragment.preparePayment(payment, paymentMethod, subtotalAmount, this.tipAmount, 0.0, 0.0)
        payment.externalTransactionData = externalTransactionData
        // The tip passed in replaces the one set by preparePayment. The description wraps the
        // method name in the LevelUp format, and paymentMethod must not be null.
        payment.creditCardProviderId = 30
        payment.tipAmount = tipAmount
        payment.paymentDescription = LocalizationManager.getString(
            R.string.payment_level_up_format,
            paymentMethod!!.name
        )
        return payment
    }

    override fun invalidateView() {
        // In Wait, cancel is hidden, the progress bar shows and the action button is disabled with
        // the processing title. In Error, the last error text is shown.
        val waitingMode = state === State.Wait
        val errorMode = state === State.Error

        if (mErrorTextView != null) {
            mErrorTextView.visibility = if (errorMode) View.VISIBLE else View.INVISIBLE
            mErrorTextView.text = lastError
        }

        if (mCancelButton != null) {
            mCancelButton.visibility = if (waitingMode) View.INVISIBLE else View.VISIBLE
        }

        mProgressBar.visibility = if (waitingMode) View.VISIBLE else View.INVISIBLE

        val actionButtonTitle = if (waitingMode) R.string.processing_ellipsis else R.string.app_general_add_payment
        mActionButton.text = LocalizationManager.getString(actionButtonTitle)
        mActionButton.isEnabled = !waitingMode
    }

    companion object {
        const val QR_CODE_PREFIX = "LU"
    }
}
