/*
 * Shows the delivery orders assigned to the current user as a list, split into not-delivered and
 * completed sets by a two-option status filter. The rows come from a raw SQL query that joins each
 * order to its delivery info and sorts en-route orders first. onCreateView builds the list and the
 * filter, and getDataCursor, createItemView and bindView supply and draw the rows through the
 * CursorFragment hooks. onDataDidChange stores the first and last route positions of Delivering
 * orders, which bindView then uses to draw the route lines. Row taps, status buttons and
 * navigation buttons are reported to the host through EventListener.
 */
package com.velmeren.UI.Modules.Delivery

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView

import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderDeliveryInfo
import com.velmeren.Helpers.optInt
import com.velmeren.Helpers.getLong
import com.velmeren.Helpers.Extensions.setVisibleText
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.NameFormatter
import com.velmeren.Helpers.NotificationManager
import com.velmeren.Helpers.Shipping
import com.velmeren.R
import com.velmeren.UI.Shared.Forms.FormItem
import com.velmeren.UI.Shared.Forms.OptionFormItem
import com.velmeren.UserSession
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.UI.Components.CursorFragment
import com.velmeren.isskit.UI.Components.Navigation.ICFragment

class DeliveryOrdersFragment : CursorFragment() {
    private lateinit var listView: ListView
    private var statusFilterItem: OptionFormItem? = null

    /**
     * These hold the lowest and highest routePosition among Delivering orders, set in
     * onDataDidChange, and are null when there are none. bindView compares each row's position to
     * them to draw the route line ends.
     */
    var startRoutePosition: Int? = null
    var endRoutePosition: Int? = null

    /**
     * The "completed" option covers both Delivered and Undeliverable orders.
     */
    private val deliveredStatusIds = arrayOf(Shipping.Status.Delivered.id, Shipping.Status.Undeliverable.id)
    private val notDeliveredStatusIds =
        arrayOf(Shipping.Status.ReadyToDeliver.id, Shipping.Status.Delivering.id, Shipping.Status.EnRoute.id)

    /**
     * Option index 0 is "not delivered", so any other index, including -1 when the value is not in
     * the options, selects the completed set. With no filter view this is false.
     */
    private val showDeliveredOrders: Boolean
        get() = (this.statusFilterItem?.let {
            it.optionModels?.indexOf(it.value) != 0
        } ?: false)

    val selectedDeliveryStatusIds
        get() = if (showDeliveredOrders) deliveredStatusIds else notDeliveredStatusIds

    private val dateFormatFlags = DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE
    private val timeFormatFlags = DateUtils.FORMAT_SHOW_TIME

    /**
     * Holds the filter value while the view is destroyed, so the next onCreateView can restore it.
     */
    private var selectedFilter: Any? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (inflater == null) {
            return null
        }

        val mainView = inflater.inflate(R.layout.fragment_delivery_orders, container, false)

        listView = mainView.findViewById(R.id.listView)
        statusFilterItem = mainView.findViewById(R.id.order_status_option_item)

        listView.apply {
            // On tablets a tapped row stays checked, while phones use no choice mode.
            choiceMode = if (ICDevice.isTablet()) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_NONE
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                    // The id passed in is the row's _id column from getDataCursor, which is used
                    // here to load the order.
                    val order = DBOrder.load(DBOrder::class.java, id)
                    listener?.onOrderSelected(order)
                }
            }
        }

        statusFilterItem?.apply {
            val options = arrayListOf<String>(
                LocalizationManager.getString(R.string.not_delivered),
                LocalizationManager.getString(R.string.completed)
            )
            setOptionsModels(options)
            // Restores the filter saved in onDestroyView, or defaults to "not delivered".
            value = selectedFilter ?: options[0]
            setListener(object : FormItem.SimpleListener() {
                override fun onFormItemValueChanged(item: FormItem<*>?, newValue: Any) {
                    // Requeries with the new status set. On tablets the current selection is
                    // cleared, because it may no longer be in the list.
                    reloadData()
                    if (ICDevice.isTablet()) {
                        this@DeliveryOrdersFragment.listener?.onOrderSelected(null)
                    }
                }
            })
        }

        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Saves the filter before the view is gone, since statusFilterItem belongs to the
        // destroyed view.
        selectedFilter = statusFilterItem?.value
    }

    @Suppress("UNCHECKED_CAST")
    override fun getAdapterView(): AdapterView<CursorAdapter> {
        return listView as AdapterView<CursorAdapter>
    }

    override fun getCursorRequest(): CursorRequest? {
        return null
    }
    /**
     * Filters out deleted orders and keeps orders whose status is in the selected set and whose
     * delivery employee is the current user. The status ids are joined with ", " into the IN list.
     */
    fun getWhereClause(): String {
        val statusIds = selectedDeliveryStatusIds.joinToString()

        return "DBOrder.isDeleted = 0 AND " +
                "DBOrder.shippingStatusId IN ($statusIds) AND " +
                "DBOrder.deliveryEmployeeId = '${UserSession.getInstance().currentUserId}'"
    }

    /**
     * The LEFT JOIN keeps orders that have no delivery info row, matching the order by either
     * server id or mobile id. In the ORDER BY, the inequality is 0 for EnRoute, so those rows sort
     * first. SQLite sorts NULL route positions before numbered ones.
     */
    override fun getDataCursor(filter: String?): Cursor? {
        // En-route orders come first, then by route position and shipping date
        val query =
            "SELECT DBOrder._id, DBOrder.shippingStatusId, DBOrderDeliveryInfo.routePosition " +
            "FROM DBOrder " +
                    "LEFT JOIN DBOrderDeliveryInfo ON (DBOrder.id = DBOrderDeliveryInfo.orderId OR DBOrder.mobileId = DBOrderDeliveryInfo.orderMobileId) " +
            "WHERE ${getWhereClause()} " +
            "ORDER BY DBOrder.shippingStatusId != ${Shipping.Status.EnRoute.id}, " +
                    "DBOrderDeliveryInfo.routePosition, " +
                    "DBOrder.shippingDate"
        return ActiveAndroid.getDatabase().rawQuery(query, null)
    }

    override fun createItemView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_delivery_order_list, parent, false)
        // The holder is cached in the view tag so that bindView only has to cast it back.
        view.tag = OrderViewHolder(view)

        return view
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Rows are not bound once the fragment is detached or the cursor has been closed.
        if (activity == null || cursor.isClosed) {
            return
        }

        val orderId = cursor.getLong("_id")
        // This is null when the order has no delivery info row.
        val routePosition = cursor.optInt("routePosition")

        // If the order can no longer be loaded, the recycled view keeps its old content.
        val order = DBOrder.load(DBOrder::class.java, orderId) ?: return

        val holder = view.tag as OrderViewHolder

        val shippingInfo = order.getShippingInfo()
        val shippingStatus = order.shippingStatus
        val nextStatus = shippingStatus.getNext(Shipping.Type.Deliver)

        // Uses the server id when it is positive and falls back to mobileId otherwise. The label,
        // such as "#12345", is ellipsized to 9 characters.
        val actualId: Number = if (order.id.toInt() > 0) order.id else order.mobileId
        holder.orderIdTextView.text = LocalizationManager.ellipsize("#$actualId", 9)

        // An order without a shipping date hides both the date view and the time view.
        if (shippingInfo.date == null) {
            holder.orderDateTextView.visibility = View.GONE
            holder.orderTimeTextView.visibility = View.GONE
        } else {
            val dateText = LocalizationManager.formatDate(shippingInfo.date, dateFormatFlags)
            val timeText = LocalizationManager.formatDate(shippingInfo.date, timeFormatFlags)

            // The trailing comma makes the two views read as "date, time".
            holder.orderDateTextView.text = "$dateText, "
            holder.orderTimeTextView.text = timeText

            holder.orderDateTextView.visibility = View.VISIBLE
            holder.orderTimeTextView.visibility = View.VISIBLE
        }

        // address2 goes on a second line only when it is non-empty.
        val shippingAddress = if (TextUtils.isEmpty(shippingInfo.address2)) {
            shippingInfo.address
        } else {
            "${shippingInfo.address} \n ${shippingInfo.address2}"
        }

        holder.orderAddressTextView.setVisibleText(shippingAddress)
        holder.customerNameTextView.setVisibleText(NameFormatter.formatFirstNameWithLastInitial(shippingInfo.firstName, shippingInfo.lastName))
        holder.customerPhoneTextView.setVisibleText(LocalizationManager.formatPhoneNumber(shippingInfo.phone))

        holder.oderShippingStatusButton.apply {
            // The button is labelled with the action for the next status in the delivery flow, and
            // a tap asks the host to move the order to that status.
            text = nextStatus.getActionName(Shipping.Type.Deliver)
            setOnClickListener {
                listener?.onOrderShippingStatusChange(order, nextStatus)
            }

            // INVISIBLE rather than GONE keeps the row layout the same for finished orders.
            val hideStatusChangeButton = shippingStatus == Shipping.Status.Delivered ||
                    shippingStatus == Shipping.Status.Undeliverable

            visibility = if (hideStatusChangeButton) View.INVISIBLE else View.VISIBLE
        }

        holder.navigateButton.apply {
            // The navigation button is shown only for orders that are en route.
            visibility = if (shippingStatus == Shipping.Status.EnRoute) View.VISIBLE else View.INVISIBLE
            setOnClickListener {
                listener?.onRouteTo(shippingInfo)
            }
        }

        with (holder.itemView) {
            setBackgroundResource(
                when (shippingStatus) {
                    Shipping.Status.EnRoute -> R.drawable.delivery_enroute_selected_background_color
                    Shipping.Status.Undeliverable -> R.drawable.delivery_undeliverable_selected_background_color
                    else -> R.drawable.selected_background_color
                }
            )
        }

        // Notification state: 1 = new, 2 = updated, 0 = seen
        val notificationState = NotificationManager.getOrderNotificationState(order)
        // State 1 shows a "new" badge and state 2 an "updated" badge, each with its own
        // background. Any other state hides the badge.
        val badgeVisibility = when (notificationState) {
            1 -> {
                holder.newBadge.text = LocalizationManager.getString(R.string.app_general_new)
                holder.badgeLayout.setBackgroundResource(R.drawable.badge_circle_warning)
                View.VISIBLE
            }
            2 -> {
                holder.newBadge.text = LocalizationManager.getString(R.string.app_general_updated)
                holder.badgeLayout.setBackgroundResource(R.drawable.badge_circle_attention)
                View.VISIBLE
            }
            else -> View.INVISIBLE
        }

        holder.badgeLayout.visibility = badgeVisibility

        // With Delivering positions 0 to 4, row 0 hides its top line and row 4 hides its bottom
        // line. The label is 1-based, so position 0 shows "1".
        if (routePosition != null) {
            val isPositionFirst = routePosition == startRoutePosition
            val isPositionLast = routePosition == endRoutePosition

            holder.routeTopLine.visibility = if (isPositionFirst) View.INVISIBLE else View.VISIBLE
            holder.routeBottomLine.visibility = if (isPositionLast) View.INVISIBLE else View.VISIBLE

            holder.routePositionTextView.text = "${routePosition + 1}"
        }

        // Route info is visible only for Delivering orders that have a route position.
        val hideRouteInfo = routePosition == null || order.shippingStatus != Shipping.Status.Delivering
        holder.routeInfoLayout.visibility = if (hideRouteInfo) View.INVISIBLE else View.VISIBLE

        // Marks the order as seen, so the badge appears on the first bind only.
        NotificationManager.setOrderNotificationState(order, 0)
    }

    override fun onDataDidChange() {
        super.onDataDidChange()

        // Takes the first row by ascending and then descending routePosition to find the route's
        // two ends. The join here matches on server orderId only.
        val startDeliveryInfo = Select().from(DBOrderDeliveryInfo::class.java)
            .leftJoin(DBOrder::class.java).on("DBOrderDeliveryInfo.orderId = DBOrder.id")
            .where("DBOrder.shippingStatusId = ?", Shipping.Status.Delivering.id)
            .orderBy("routePosition").executeSingle<DBOrderDeliveryInfo>()

        startRoutePosition = startDeliveryInfo?.routePosition

        val endDeliveryInfo = Select().from(DBOrderDeliveryInfo::class.java)
            .leftJoin(DBOrder::class.java).on("DBOrderDeliveryInfo.orderId = DBOrder.id")
            .where("DBOrder.shippingStatusId = ?", Shipping.Status.Delivering.id)
            .orderBy("routePosition DESC").executeSingle<DBOrderDeliveryInfo>()

        endRoutePosition = endDeliveryInfo?.routePosition
    }

    /**
     * The cast throws if the host's listener is null or does not implement this EventListener.
     */
    override fun getListener(): EventListener? {
        return super.getListener() as EventListener
    }

    /**
     * Looks up the child views once per inflated row.
     */
    class OrderViewHolder(val itemView: View) {
        val orderIdTextView: TextView = itemView.findViewById(R.id.order_id)
        val customerNameTextView = itemView.findViewById<TextView>(R.id.customer_name_text_view)
        val customerPhoneTextView = itemView.findViewById<TextView>(R.id.customer_phone_text_view)
        val orderDateTextView: TextView = itemView.findViewById(R.id.order_date)
        val orderTimeTextView: TextView = itemView.findViewById(R.id.order_time)
        val orderAddressTextView: TextView = itemView.findViewById(R.id.order_address_text_view)
        val oderShippingStatusButton: Button = itemView.findViewById(R.id.order_shipping_status_button)
        val navigateButton: View = itemView.findViewById(R.id.order_navigate_button)
        val badgeLayout: View = itemView.findViewById(R.id.badge_layout)
        val newBadge: TextView = itemView.findViewById(R.id.new_badge)
        val routeInfoLayout: ViewGroup = itemView.findViewById(R.id.route_info_layout)
        val routePositionTextView: TextView = itemView.findViewById(R.id.route_position_text_view)
        val routeTopLine: View = itemView.findViewById(R.id.route_line_top)
        val routeBottomLine: View = itemView.findViewById(R.id.route_line_bottom)
    }

    /**
     * These are the callbacks the host implements for row selection, status changes and
     * navigation.
     */
    interface EventListener : ICFragment.EventListener {
        fun onOrderSelected(order: DBOrder?)
        fun onOrderShippingStatusChange(order: DBOrder, newStatus: Shipping.Status)
        fun onRouteTo(shippingInfo: Shipping.Info)
    }
}
