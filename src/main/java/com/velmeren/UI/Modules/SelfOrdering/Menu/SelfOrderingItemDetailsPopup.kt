/*
 * Shows a product-details fragment in a popup that takes 95% of the display height and 70% of its
 * width. The fragment is nested inside a navigation fragment. productDetailsFragment must be
 * assigned before the view is created and before setOrderItem, since both dereference it with !!.
 * Adding to cart validates the form, builds and totals the order item, hands it to the listener
 * and closes the popup. The close button just dismisses.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velmeren.DB.Models.DBOrderItem
import com.velmeren.R
import com.velmeren.UI.Shared.Components.PopupFragment
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment

class SelfOrderingItemDetailsPopup :
    PopupFragment(),
    BaseProductDetailsFragment.EventListener {

    interface EventListener {
        fun onAddItemToCart(orderItem:DBOrderItem?)
    }

    var productDetailsFragment: BaseProductDetailsFragment? = null
    var listener: EventListener? = null
    var navigationFragment: NavigationFragment? = NavigationFragment()

    override fun getDisplayHeightPercent(): Float {
        return 0.95f
    }

    override fun getDisplayWidthPercent(): Float {
        return 0.7f
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popup_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Wired before the push so the details fragment reports back to this popup from the start.
        productDetailsFragment?.setListener(this)
        if(navigationFragment != null)
            // Pushed as the first page, without animation.
            navigationFragment?.pushFragmentAnimated(productDetailsFragment!!, false);

        // Places the navigation fragment into the container view of popup_container through the
        // child fragment manager.
        childFragmentManager.beginTransaction()
            .replace(R.id.container, navigationFragment)
            .commit()
    }

    public fun setOrderItem(orderItem: DBOrderItem?) {
        productDetailsFragment!!.setOrderItem(orderItem)
    }

    override fun onCloseButtonClick() {
        dismiss()
    }

    override fun onAddToCart(modifiersFragment: BaseProductDetailsFragment) {
        // An invalid form keeps the popup open and sends nothing to the listener.
        if (!modifiersFragment.validateItemValues()) {
            return
        }

        val orderItem = modifiersFragment.formToModel()
        // The total is recalculated before the listener sees the item. A null result from
        // formToModel is still passed on.
        orderItem?.recalculateTotal(true)
        listener?.onAddItemToCart(orderItem)

        // Set before dismissing so the closing uses this animation style.
        dialog.window?.setWindowAnimations(R.style.CustomDialogAnimation)
        // Dismissal is posted to the view's queue so it runs after the current work. With no view
        // it happens at once.
        view?.post { dismiss() } ?: dismiss()
    }
}
