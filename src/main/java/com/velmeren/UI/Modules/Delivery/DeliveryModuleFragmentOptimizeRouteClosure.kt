/*
 * Requests route optimization to a destination after choosing the start point. It uses the
 * en-route order's address when one exists. Otherwise it fetches the device location and converts
 * it to address form, showing an error toast if that lookup fails.
 */
package com.velmeren.UI.Modules.Delivery

import com.velmeren.R
import com.velmeren.UI.Shared.Components.ICAlertDialog

internal class DeliveryModuleFragmentOptimizeRouteClosure(
    private val fragment: DeliveryModuleFragment
) : (String) -> Unit {

    override fun invoke(destination: String) {
        // Start from the en-route order's address, or from the current location if there is none
        val address = fragment.getEnRouteOrder()?.shippingInfo?.address
        if (address != null) {
            fragment.requestRouteOptimization(address, destination)
        } else {
            // The lookup is asynchronous, and optimization is requested only from the success
            // callback, so a failed lookup requests nothing.
            fragment.requestCurrentLocation(
                functionSuccess = { location ->
                    val currentAddress = fragment.locationToRequestAddressForm(location)
                    fragment.requestRouteOptimization(currentAddress, destination)
                },
                functionError = {
                    ICAlertDialog.toastError(R.string.error_request_location)
                }
            )
        }
    }
}
