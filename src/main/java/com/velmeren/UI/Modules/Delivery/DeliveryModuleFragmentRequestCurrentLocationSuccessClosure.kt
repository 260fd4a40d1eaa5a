/*
 * Handles a current-location task that completed, deciding between the two callbacks. Together
 * with the cancel and failure listeners, it makes every outcome close the progress dialog and end
 * in exactly one callback call.
 */
package com.velmeren.UI.Modules.Delivery

import android.app.ProgressDialog
import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import com.velmeren.R
import com.velmeren.isskit.Helpers.LocalizationManager

internal class DeliveryModuleFragmentRequestCurrentLocationSuccessClosure(
    private val progress: ProgressDialog,
    private val error: (Exception) -> Unit,
    private val success: (Location) -> Unit
) : OnSuccessListener<Location> {

    /**
     * The progress dialog is dismissed before either branch, so it closes whatever the result. A
     * null location is reported as an error, so success never receives null.
     */
    override fun onSuccess(location: Location?) {
        progress.dismiss()
        if (location == null) {
            error(Exception(LocalizationManager.getString(R.string.error_request_location)))
        } else {
            success(location)
        }
    }
}
