/*
 * Runs once a device location is available and asks the fragment for a travel-time estimate from
 * there to the order's shipping address. The returned duration is written into the
 * shipping-details request, which is then submitted. Estimate errors go to the supplied error
 * handler, and no update is sent.
 */
package com.velmeren.UI.Modules.Delivery

import android.location.Location
import com.velmeren.Syncronization.Specific.DistanceMatrixTask
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask
import com.velmeren.isskit.Helpers.Callback

internal class DeliveryModuleFragmentUpdateETAAndShippingDetailsSuccessClosure(
    private val fragment: DeliveryModuleFragment,
    private val requestData: UpdateShippingDetailsTask.RequestData,
    private val error: (Exception?) -> Unit
) : (Location) -> Unit {

    override fun invoke(location: Location) {
        val callback = object : Callback<DistanceMatrixTask.Response>() {

            override fun onSuccess(data: DistanceMatrixTask.Response?) {
                // A null response sets estimatedTime to null, and the update is still sent.
                requestData.estimatedTime = data?.durationSeconds
                fragment.updateShippingDetails(requestData)
            }

            override fun onError(e: Exception?) {
                error(e)
            }
        }
        fragment.requestETA(location, requestData.order.shippingInfo.address, callback)
    }
}
