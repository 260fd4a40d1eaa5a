/*
 * Handles the OK click of a destination dialog by saving a non-empty address under a settings key
 * and then passing it to the action.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.DialogInterface
import com.velmeren.Helpers.Settings
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem

internal class DeliveryModuleFragmentSelectDestinationOkListenerClosure(
    private val addressFormItem: AddressAutocompleteFormItem,
    private val action: (String) -> Unit
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val destination = addressFormItem.value
        // Null or empty input returns before the save, so the stored destination is left unchanged
        // and the action does not run.
        if (destination.isNullOrEmpty()) {
            return
        }
        Settings.putString("routeDestinationKey", destination)
        action.invoke(destination)
    }
}
