/*
 * Shows today's store-pickup orders split into four status lanes: not prepared, preparing, ready
 * to pickup and picked up. Each lane is a PickupTicketsFragment wrapped in its own
 * NavigationFragment and placed in a layout container the first time the view is built, and this
 * fragment is set as every lane's listener. A DBOrder data-change broadcast, like each
 * onCreateView call, reloads search results in all lanes. When a lane reports changed data, the
 * header date and every lane title with its count are refreshed.
 */
package com.velmeren.UI.Modules.Pickup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderType
import com.velmeren.Helpers.Shipping
import com.velmeren.R
import com.velmeren.UI.Modules.Orders.Subpages.TicketsFragment
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.DateUtil
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment

class PickupFragment : TicketsMasterFragment() {

    private lateinit var mHeaderTextView: TextView

    /**
     * Filled only by initializeTicketFragment, so it stays empty until the first view is built,
     * and reloads or title updates before then do nothing.
     */
    private var mTicketFragments = ArrayList<TicketsFragment>()
    private var mPickupFragment: PickupTicketsFragment = PickupTicketsFragment()
    private var mPreparedFragment: PickupTicketsFragment = PickupTicketsFragment()
    private var mReadyToPickupFragment: PickupTicketsFragment = PickupTicketsFragment()
    private var mPickedUpFragment: PickupTicketsFragment = PickupTicketsFragment()

    /**
     * Runs onReloadSearchData through the UI-thread receiver base whenever the order-change event
     * registered in observeBroadcasts arrives.
     */
    private val mOrderChangeReceiver: BroadcastReceiver
            = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context?, intent: Intent?) {
            onReloadSearchData()
        }
    }

    override fun observeBroadcasts(isObserving: Boolean) {
        super.observeBroadcasts(isObserving)

        BroadcastManager.observeBroadcasts(
            isObserving, mOrderChangeReceiver,
            SyncableEntity.getDataDidChangeEventName(DBOrder::class.java)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout and lanes are set up only when no view exists yet, so a repeated onCreateView
        // keeps the existing lanes and does not add them to mTicketFragments a second time.
        if (view == null) {
            view = inflater?.inflate(R.layout.fragment_pickup_module, container, false)

            mHeaderTextView = view.findViewById(R.id.header_text_view)
            initializeTicketFragment(mPickupFragment, BaseOrdersListFragment.StatusFilter.NotPrepared, R.id.pickup_container)
            initializeTicketFragment(mPreparedFragment, BaseOrdersListFragment.StatusFilter.Preparing, R.id.prepared_container)
            initializeTicketFragment(mReadyToPickupFragment, BaseOrdersListFragment.StatusFilter.ReadyToPickup, R.id.ready_to_pickup_container)
            initializeTicketFragment(mPickedUpFragment, BaseOrdersListFragment.StatusFilter.PickedUp, R.id.picked_up_container)
        }
        // Runs on every call, so the lanes reload and the titles refresh even when the existing
        // view is reused.
        onReloadSearchData()
        invalidateView()
        return view
    }

    private fun invalidateView() {
        mHeaderTextView.text = LocalizationManager.getString(
            R.string.pickup_for_today_format,
            LocalizationManager.formatDate(DateUtil.now(), 16)
        )

        for (fragment in mTicketFragments) {
            // A lane that has no cursor yet is titled with a count of 0.
            val cnt = if (fragment.cursor != null) fragment.cursor?.count else 0
            fragment.invalidateListMode()
            // The lane's title resource is formatted with its count; statusFilter was assigned in
            // initializeTicketFragment before the lane was added to the list.
            fragment.navigationItem.title = LocalizationManager.getString(fragment.statusFilter!!.titleResourceId, cnt)
        }
    }

    private fun initializeTicketFragment(
        fragment: TicketsFragment,
        mode: BaseOrdersListFragment.StatusFilter,
        containerId: Int
    ) {
        fragment.setListener(this)
        fragment.statusFilter = mode
        mTicketFragments.add(fragment)

        val fragmentContainer = NavigationFragment()
        // The lane is pushed without animation into a navigation container of its own, and that
        // container, not the lane, is what goes into the layout slot.
        fragmentContainer.pushFragmentAnimated(fragment, false)

        fragmentManager.beginTransaction()
            .replace(containerId, fragmentContainer)
            .commit()
    }

    override fun onDataDidChange(ticketsFragment: TicketsFragment) {
        invalidateView()
    }

    override fun onReloadSearchData() {
        for (fragment in mTicketFragments) {
            fragment.reloadSearchResults()
        }
    }

    override fun onOrderSelected(order: DBOrder?) {

    }

    class PickupTicketsFragment : TicketsFragment() {

        override fun getDefaultOrderTypeFilter(): DBOrderType? {
            // Every lane lists only orders whose type uses store-pickup shipping, whatever its
            // status filter.
            return DBOrderType.withShippingType(Shipping.Type.StorePickup)
        }

        override fun isListMode(): Boolean {
            return false
        }

    }
}
