/*
 * Asks the server to refund a LevelUp payment. The parameter map is null; getRequestBody supplies
 * the stored proposal response serialized to JSON instead. The listener receives success with the
 * raw data object as a string, or failure with the error's message.
 */
package com.velmeren.Syncronization.LevelUp

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask

import org.json.JSONObject

class LevelUpPaymentRefundTask(private val transactionData: LevelUpPaymentProposeTask.LevelUpResponse,
                         private val listener: LevelUpPaymentRefundCompletionListener?)
    : AuthenticatedJsonTask(1, mResourceUrl, null) {

    interface LevelUpPaymentRefundCompletionListener {
        fun onLevelUpPaymentRefundCompleted(success: Boolean, message: String?, refundTransaction: String?)
    }

    override fun getRequestBody(): String {
        return transactionData.toString()
    }

    override fun onError(error: Exception) {
        super.onError(error)
        notifyCompletionListeners(false, error.message, null)
    }

    override fun onReceivedValidJson(json: JSONObject) {
        super.onReceivedValidJson(json)

        val jsonData = json.optJSONObject("data")
        // A reply lacking a data object counts as failure with no message.
        if (jsonData == null) {
            notifyCompletionListeners(false, null, null)
            return
        }

        notifyCompletionListeners(true, null, jsonData.toString())
    }

    private fun notifyCompletionListeners(success: Boolean, message: String?, refundTransaction: String?) {
        // The server response is logged before the callback, so it is logged even when there is no
        // listener.
        logServerResponse()
        listener?.onLevelUpPaymentRefundCompleted(success, message, refundTransaction)
    }

    companion object {
        private val mResourceUrl = "pos/payment/levelup/refund"
    }
}
