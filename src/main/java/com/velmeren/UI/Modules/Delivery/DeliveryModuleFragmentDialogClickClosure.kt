/*
 * Lets a lambda stand where a DialogInterface.OnClickListener object is needed; the lambda is kept
 * for the listener's lifetime.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.DialogInterface

/**
 * Adapts a Kotlin function to DialogInterface.OnClickListener, forwarding the dialog and button
 * index unchanged.
 */
internal class DeliveryModuleFragmentDialogClickClosure(private val function: (DialogInterface, Int) -> Unit) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        function.invoke(dialog, which)
    }
}
