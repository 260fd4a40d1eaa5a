/*
 * Handles a dialog button click by reading the typed reason and passing it to the callback; empty
 * input shows an error toast instead.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.DialogInterface
import android.text.TextUtils
import androidx.appcompat.widget.AppCompatEditText
import com.velmeren.R
import com.velmeren.UI.Shared.Components.ICAlertDialog

internal class DeliveryModuleFragmentAskForReasonClosure(
    private val editText: AppCompatEditText,
    private val callback: (String) -> Unit
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val value = editText.text.toString()
        // Whitespace such as " " is not empty and reaches the callback; the dialog is dismissed
        // only after the callback runs.
        if (TextUtils.isEmpty(value)) {
            ICAlertDialog.toastError(R.string.please_specify_reason)
        } else {
            callback.invoke(value)
            dialog.dismiss()
        }
    }
}
