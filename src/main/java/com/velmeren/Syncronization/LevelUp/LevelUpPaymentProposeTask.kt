/*
 * Posts a LevelUp QR payment proposal to the server and reports the outcome to one optional
 * listener. The secondary constructor builds parameters from the QR code, amount and order map and
 * targets the propose path. The primary constructor lets subclasses supply another path and other
 * parameters. A valid JSON reply and an error each lead to one listener call, made after the
 * server response is logged.
 */
package com.velmeren.Syncronization.LevelUp

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.velmeren.DB.Models.DBOrder
import com.velmeren.Helpers.JsonParser
import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask

import org.json.JSONObject

open class LevelUpPaymentProposeTask(val qrCode: String,
                                     resource: String,
                                     params: Map<String, Any?>,
                                     private val listener: LevelUpPaymentCompletionListener?)
    : AuthenticatedJsonTask(1, resource, params) {

    constructor(qrCode: String,
                amount: Double,
                order: DBOrder,
                listener: LevelUpPaymentCompletionListener?) : this(qrCode,
        RESOURCE_URL,
        prepareParams(qrCode, amount, order),
        listener)

    override fun onReceivedValidJson(json: JSONObject) {
        super.onReceivedValidJson(json)

        // A reply without a data object counts as failure, with neither an error nor a response.
        val jsonData = json.optJSONObject("data") ?: run {
            notifyCompletionListeners(false, null, null)
            return
        }

        // Success is still reported when fromJson returns null for a malformed data object, so a
        // listener can receive success with a null response.
        notifyCompletionListeners(true, null, LevelUpResponse.fromJson(jsonData.toString()))
    }

    override fun onError(error: Exception) {
        super.onError(error)
        notifyCompletionListeners(false, error, null)
    }

    private fun notifyCompletionListeners(success: Boolean, error: Exception?, response: LevelUpResponse?) {
        // The server response is logged before the callback, so it is logged even when there is no
        // listener.
        logServerResponse()
        listener?.onLevelUpPaymentCompleted(this, success, error, response)
    }

    interface LevelUpPaymentCompletionListener {
        fun onLevelUpPaymentCompleted(task: LevelUpPaymentProposeTask, success: Boolean, error: Exception?, response: LevelUpResponse?)
    }

    /**
     * Holds the Gson-mapped proposal result. Its toString produces JSON, which the complete task
     * nests in its parameters and the refund task sends as its body.
     */
    class LevelUpResponse(
            @SerializedName("uuid") @Expose
            val uuid: String,
            @SerializedName("discount_amount") @Expose
            val discountAmount: Double,
            @SerializedName("gift_card_total_amount") @Expose
            val giftCardTotalAmount: Double,
            @SerializedName("gift_card_tip_amount") @Expose
            val giftCardTipAmount: Double,
            @SerializedName("tip_amount") @Expose
            val tipAmount: Double,
            @SerializedName("spend_amount") @Expose
            val spendAmount: Double,
            @SerializedName("total_amount") @Expose
            val totalAmount: Double,
            @SerializedName("temporaryOrderId") @Expose
            val temporaryOrderId: String
    ) {
        companion object {
            /**
             * Returns null for null input or for any exception thrown during parsing; parse
             * failures are logged rather than rethrown.
             */
            fun fromJson(transactionData: String?): LevelUpResponse? {
                if (transactionData != null) {

                    return try {
                        JsonParser.fromJson(transactionData, LevelUpResponse::class.java, true)
                    } catch (e: Exception) {
                        LogManager.log("LevelUpResponse deserialization failed $e")
                        null
                    }
                }

                return null
            }
        }

        override fun toString(): String {
            return JsonParser.toJson(this, true)
        }
    }

    companion object {
        private val RESOURCE_URL = "pos/payment/levelup/propose"

        @JvmStatic
        protected fun prepareParams(qrCode: String, amount: Double, order: DBOrder): MutableMap<String, Any> {
            return mutableMapOf( "qrPaymentData" to qrCode, "amount" to amount, "order" to order.toMapRepresentation() )
        }
    }
}
