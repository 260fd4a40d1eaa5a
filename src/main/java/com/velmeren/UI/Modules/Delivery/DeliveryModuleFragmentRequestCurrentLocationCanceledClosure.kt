/*
 * Ends a cancelled current-location request: it closes the request's progress dialog and reports a
 * localized cancellation message through the error callback, the same kind of callback the failure
 * and success listeners take.
 */
package com.velmeren.UI.Modules.Delivery

import android.app.ProgressDialog
import com.google.android.gms.tasks.OnCanceledListener
import com.velmeren.R
import com.velmeren.isskit.Helpers.LocalizationManager

internal class DeliveryModuleFragmentRequestCurrentLocationCanceledClosure(
    private val progress: ProgressDialog,
    private val error: (Exception) -> Unit
) : OnCanceledListener {

    /**
     * Cancellation is turned into an exception so callers handle it through the same error path as
     * failures.
     */
    override fun onCanceled() {
        progress.dismiss()
        error(Exception(LocalizationManager.getString(R.string.location_request_canceled)))
    }
}
