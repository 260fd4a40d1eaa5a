/*
 * Sends a shipping update for one order to the "v1/order/shipping" endpoint through
 * AuthenticatedJsonTask. RequestData is turned into a parameter map once, at construction, and
 * that map is serialized as the JSON body. When a valid response arrives, each returned entry is
 * checked for a server error, and the stored external mappings are replaced from that entry's
 * array. The optional callback hears of success or failure through the overridden notify hooks.
 */
package com.velmeren.Syncronization.Specific.Shipping

import com.velmeren.DB.Models.DBExternalMapping
import com.velmeren.DB.Models.DBOrder
import com.velmeren.Helpers.JsonParser
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.LogManager
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask

import java.sql.Date

import kotlin.Unit

import org.json.JSONException
import org.json.JSONObject

class UpdateShippingDetailsTask(requestData: RequestData, private val callback: Callback<Unit>?) :
    AuthenticatedJsonTask(1, "v1/order/shipping", prepareParams(requestData)) {

    data class RequestData(var order: DBOrder) {
        var shippingDate: Date? = null
        var shippingStatusId: Int? = null
        var deliveryProviderId: Int? = null
        var deliveryEmployeeId: Int? = null
        var notes: String? = null
        var estimatedTime: Int? = null
    }

    override fun notifyListenerOfError(error: Exception) {
        super.notifyListenerOfError(error)

        callback?.onError(error)
    }

    override fun notifyListenerOfFinish() {
        super.notifyListenerOfFinish()

        callback?.onSuccess(null)
    }

    override fun onReceivedValidJson(json: JSONObject) {
        val orders = json.optJSONArray("data")
        if (orders == null) {
            // This goes straight to the base notifier, so the override below, and with it the
            // callback's onError, is not reached for a missing "data" array.
            super.notifyListenerOfError(Exception("Received invalid response"))
            return
        }

        for(i in 0 until orders.length()) {
            val order = orders.optJSONObject(i)
            if (order != null) {
                try {
                    if (!order.isNull("error")) {
                        // This goes through the override so the callback gets onError, and the
                        // return stops at the first failing entry and skips the base success
                        // handling.
                        notifyListenerOfError(Exception("Server failed to update the shipping details. Description: '${ order.optString("error") }'"))
                        return
                    }

                    // getJSONArray throws JSONException when "externalMappings" is missing; the
                    // exception is logged and the loop moves on to the next entry.
                    SyncableEntity.replaceFromArray(DBExternalMapping::class.java, order.getJSONArray("externalMappings"))
                } catch (e: JSONException) {
                    LogManager.log(e)
                }
            }
        }

        super.onReceivedValidJson(json)
    }

    override fun getRequestBody() = JsonParser.toJson(params)

    companion object {

        // Drops pairs whose value is null and returns null when nothing is left. An empty nested
        // map then becomes a null value, so the outer call omits it; for example, a null
        // estimatedTime leaves out "params" entirely.
        private fun ignoreNullsMap(vararg entities: Pair<String, Any?>): Map<String, Any>? {
            val map = HashMap<String, Any>()
            entities.forEach { (key, value) ->
                if (value != null) {
                    map[key] = value
                }
            }

            return if (map.isEmpty()) null else map
        }

        private fun prepareParams(requestData: RequestData): Map<String, Any> {
            // "orders" always holds a value, so the outer map is never empty and the fallback
            // HashMap is not used. Notes are sent under "changeReason".
            return ignoreNullsMap(
                "orders" to listOf(requestData.order.id),
                "shippingDate" to requestData.shippingDate,
                "shippingStatusId" to requestData.shippingStatusId,
                "deliveryProviderId" to requestData.deliveryProviderId,
                "deliveryEmployeeId" to requestData.deliveryEmployeeId,
                "changeReason" to requestData.notes,
                "params" to ignoreNullsMap(
                    "estimatedTime" to requestData.estimatedTime
                )
            ) ?: HashMap()
        }
    }
}
