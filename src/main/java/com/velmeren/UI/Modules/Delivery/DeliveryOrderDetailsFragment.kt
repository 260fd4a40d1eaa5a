/*
 * Shows one delivery order in a compact embedded details view, with controls to move it to its
 * next shipping status, route to it and call the customer. Assigning `order` passes it to the
 * embedded DeliveryOrderDetails and refreshes the controls through invalidateView. invalidateView
 * returns early until the view exists, so onViewCreated runs it again. Button taps go to the
 * host's EventListener, which decides what a status change, a route or a call actually does.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderItem
import com.velmeren.DB.Models.DBProductService
import com.velmeren.Helpers.Shipping
import com.velmeren.R
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFooter
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsFragment
import com.velmeren.UI.RootPage.RootActivity
import com.velmeren.isskit.Helpers.ListHelper
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import kotlin.math.roundToInt

class DeliveryOrderDetailsFragment : ICFragment() {

    /**
     * getListener casts the inherited listener to this interface, so the host must implement it.
     */
    interface EventListener : ICFragment.EventListener {
        fun onOrderShippingStatusChange(order: DBOrder, newStatus: Shipping.Status)
        fun onRouteTo(shippingInfo: Shipping.Info)
        fun onCallNumber(phoneNumber: String)
    }

    class DeliveryOrderDetails: OrderDetailsFragment() {
        override fun createFooter(): OrderDetailsFooter {
            return DeliveryOrderFooter(activity)
        }
    }

    /**
     * Compact footer that shows only the item count and hides the subtotal.
     */
    class DeliveryOrderFooter(context: Context?) : OrderDetailsFooter(context, R.layout.view_order_detail_footer_compact) {
        override fun showTotalInfo(orderFooterInfo: OrderDetailsFooter.OrderFooterInfo) {
            val order = orderFooterInfo.order
            // Items sold by each count by their quantity, any other unit counts as one item
            val numItems = ListHelper.sumInt(order.items, { dbItem ->
                val item = dbItem as DBOrderItem
                // For example, an EA line of quantity 2.6 adds 3, while a line in any other unit
                // with quantity 0.4 adds 1.
                if (item.units === DBProductService.UnitsOfMeasure.EA) {
                    item.quantity.roundToInt()
                } else {
                    1
                }
            })

            // numItems is passed twice: once to pick the plural form and once as the format
            // argument.
            mTotalItem.value = LocalizationManager.getQuantityString(R.plurals.items_format, numItems, numItems)
            mSubtotalItem.isHidden = true
        }
    }

    /**
     * Created with this fragment, so the order setter can forward an order even before the view
     * exists.
     */
    private val orderDetailsFragment = DeliveryOrderDetails()
    /**
     * These lateinit views are bound in onCreateView; invalidateView reads them only after its
     * view null check.
     */
    private lateinit var oderShippingStatusButton: Button
    private lateinit var navigateButton: View
    private lateinit var callButton: View
    private lateinit var controlsLayout: View

    /**
     * The setter runs on every assignment, and assigning null hides the controls.
     */
    var order: DBOrder? = null
        set(order) {
            field = order
            orderDetailsFragment.order = order
            invalidateView()
        }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (inflater == null) {
            return null
        }

        val view = inflater.inflate(R.layout.fragment_delivery_order_details, container, false)
        oderShippingStatusButton = view.findViewById(R.id.order_shipping_status_button)
        navigateButton = view.findViewById(R.id.order_navigate_button)
        callButton = view.findViewById(R.id.call_button)
        controlsLayout = view.findViewById(R.id.controls_layout)

        // Compact mode, no company info, and only the TOTAL footer fields.
        val settings = OrderDetailsFragment.VisibilitySettings().apply {
            showInCompactMode = true
            showCompanyInfo = false
            fieldsVisibility = OrderDetailsFooter.TOTAL
        }
        orderDetailsFragment.setVisibilitySettings(settings)

        // Uses replace rather than add, so a recreated view gets a single copy of the child
        // fragment in the container.
        childFragmentManager.beginTransaction()
                .replace(R.id.order_details_container, orderDetailsFragment)
                .commit()

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies an order that was assigned before the view existed, when the setter's refresh
        // returned early.
        invalidateView()
    }

    fun invalidateView() {
        if (view == null) {
            return
        }
        val order = this.order
        // With no order, only the controls are hidden; the title and click listeners keep their
        // earlier values.
        if (order == null) {
            controlsLayout.visibility = View.GONE
            return
        }
        controlsLayout.visibility = View.VISIBLE
        (activity as RootActivity).setModuleTitle("#${order.id ?: order.mobileId}")
        val orderStatus = Shipping.Status.withId(order.shippingStatusId)
        // The button offers the status that follows the current one in the Deliver flow; a tap
        // reports that target status for the order captured here.
        val nextStatus = orderStatus.getNext(Shipping.Type.Deliver)
        oderShippingStatusButton.text = nextStatus.getActionName(Shipping.Type.Deliver)
        oderShippingStatusButton.setOnClickListener { listener?.onOrderShippingStatusChange(order, nextStatus) }
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        oderShippingStatusButton.visibility = if (orderStatus !== Shipping.Status.Delivered && orderStatus !== Shipping.Status.Undeliverable) View.VISIBLE else View.INVISIBLE
        navigateButton.visibility = if (orderStatus === Shipping.Status.EnRoute) View.VISIBLE else View.INVISIBLE
        val shippingInfo = order.shippingInfo
        navigateButton.setOnClickListener { listener?.onRouteTo(shippingInfo) }

        // Uses the shipping phone when it is non-empty, otherwise the customer's cell phone; if
        // both are missing, the call button is removed.
        val phone = if (TextUtils.isEmpty(shippingInfo.phone)) order.customer?.cellPhone else shippingInfo.phone
        if (phone != null) {
            callButton.setOnClickListener { listener?.onCallNumber(phone) }
            callButton.visibility = View.VISIBLE
        } else {
            callButton.visibility = View.GONE
        }
    }

    override fun getListener(): EventListener {
        return super.getListener() as EventListener
    }
}
