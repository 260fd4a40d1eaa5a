package com.velmeren.UI.Modules.Delivery

import android.content.DialogInterface

/**
 * Stateless cancel handler, shared as one object, that only closes the dialog.
 */
internal object DeliveryModuleFragmentAskForReasonClosure2 : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
