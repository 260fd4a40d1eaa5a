/*
 * Sends the completion step of a LevelUp payment. It inherits the parent task's request handling,
 * response handling and listener callback. It changes only the resource path and adds the earlier
 * propose response to the request parameters.
 */
package com.velmeren.Syncronization.LevelUp

import com.velmeren.DB.Models.DBOrder

import org.json.JSONException
import org.json.JSONObject

class LevelUpCompleteTask(
    qrCode: String,
    amount: Double,
    order: DBOrder,
    levelUpResponse: LevelUpPaymentProposeTask.LevelUpResponse,
    listener: LevelUpPaymentProposeTask.LevelUpPaymentCompletionListener?
) : LevelUpPaymentProposeTask(
    qrCode,
    RESOURCE_URL,
    prepareParams(
        qrCode, amount,
        order,
        levelUpResponse
    ),
    listener
) {
    companion object {
        private val RESOURCE_URL = "pos/payment/levelup/complete"

        @JvmStatic
        protected fun prepareParams(
            qrCode: String,
            amount: Double,
            order: DBOrder,
            levelUpResponse: LevelUpPaymentProposeTask.LevelUpResponse
        ): Map<String, Any> {
            // The parent's map is mutable, so the extra key can be added to it here.
            val params = LevelUpPaymentProposeTask.prepareParams(qrCode, amount, order)
            try {
                // The response's toString serializes it through JsonParser, so this nests it as a
                // JSON object. If parsing fails, the key is left out and the request is still
                // sent.
                params["proposedOrderResponse"] = JSONObject(levelUpResponse.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return params
        }
    }
}
