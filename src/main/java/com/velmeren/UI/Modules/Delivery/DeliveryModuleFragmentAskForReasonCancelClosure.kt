/*
 * The button index is ignored, so every button this is set on just dismisses its dialog.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.DialogInterface

/**
 * Stateless cancel handler, shared as one object, that only closes the dialog.
 */
internal object DeliveryModuleFragmentAskForReasonCancelClosure : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
