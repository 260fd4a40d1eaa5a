/*
 * Ends a failed current-location request, handing the task's own exception to the error callback
 * unchanged once the progress dialog is closed.
 */
package com.velmeren.UI.Modules.Delivery

import android.app.ProgressDialog
import com.google.android.gms.tasks.OnFailureListener

internal class DeliveryModuleFragmentRequestCurrentLocationFailureClosure(
    private val progress: ProgressDialog,
    private val error: (Exception) -> Unit
) : OnFailureListener {

    /**
     * Dismiss first so the progress dialog cannot stay open after a failed location request.
     */
    override fun onFailure(e: Exception) {
        progress.dismiss()
        error(e)
    }
}
