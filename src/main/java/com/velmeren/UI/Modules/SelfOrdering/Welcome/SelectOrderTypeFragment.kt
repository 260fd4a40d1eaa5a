/*
 * Lists the order types a self-ordering customer can pick from, using the base order-type fragment
 * with a TwoWayView and self-ordering layouts. A SelfOrderingSubPage helper is attached to the
 * created view and to the listener. The listener must therefore implement both event interfaces
 * that EventListener combines.
 */
package com.velmeren.UI.Modules.SelfOrdering.Welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velmeren.DB.Models.DBOrderType
import com.velmeren.R
import com.velmeren.UI.Modules.Restaurant.OrderType.BaseOrderTypesFragment
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage
import com.velmeren.UI.Shared.Components.TwoWayView
import com.velmeren.isskit.UI.Components.CursorFragment
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

class SelectOrderTypeFragment : BaseOrderTypesFragment<TwoWayView>() {
    /**
     * Merges both listener contracts so one host can serve the base fragment and the sub-page
     * helper.
     */
    interface EventListener : BaseOrderTypesFragment.EventListener, SelfOrderingSubPage.EventListener

    private val mSubPage = SelfOrderingSubPage()

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Runs after the base class inflates the layout, so the helper binds to the finished view.
        mSubPage.init(view)
        return view
    }

    override fun setListener(listener: ICFragment.EventListener) {
        super.setListener(listener)
        // A listener that does not implement SelfOrderingSubPage.EventListener makes this cast
        // throw ClassCastException.
        mSubPage.setListener(listener as SelfOrderingSubPage.EventListener)
    }

    override fun getCursorRequest(): CursorFragment.CursorRequest {
        // Loads only order types that are not deleted and are flagged for self ordering, selecting
        // just the _id column.
        return CursorFragment.CursorRequest(
            DBOrderType::class.java, arrayOf("_id"), "isDeleted = 0 and isAvailableForSelfOrdering = 1",
            null, null
        )
    }

    override fun getLayoutId(): Int = R.layout.fragment_so_select_order_type
    override fun getOrderTypesViewId(): Int = R.id.orderTypesView
    override fun getItemViewId(): Int = R.layout.item_so_order_type

    override fun getListener(): EventListener? = super.getListener() as EventListener?
}
