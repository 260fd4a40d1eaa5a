/*
 * Both anchor and order are fixed when the listener is built, so the clicked view passed to
 * onClick is ignored; a null order is passed on as is.
 */
package com.velmeren.UI.Modules.Delivery

import android.view.View
import com.velmeren.DB.Models.DBOrder

/**
 * Opens the actions menu anchored to the captured view for the captured order.
 */
internal class DeliveryModuleFragmentActionsMenuClickClosure(
    private val anchorView: View,
    private val fragment: DeliveryModuleFragment,
    private val selectedOrder: DBOrder?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.showMenu(anchorView, selectedOrder)
    }
}
