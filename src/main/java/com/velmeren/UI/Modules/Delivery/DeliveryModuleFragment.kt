/*
 * Runs the delivery module, with an orders list inside a navigation stack and the order details
 * either in a side container (tablet) or pushed onto that stack (phone). Broadcast receivers link
 * this screen to sync: order data changes reload both views and play a sound, and the end of a
 * details sync either shows or abandons the order that is waiting for its items. A status change
 * goes from the child fragments' listener callbacks through confirmation, and for en-route orders
 * through a location lookup, into UpdateShippingDetailsTask, which saves the order locally and
 * refreshes the views. Route optimization asks for a destination, sends the addresses of the
 * user's delivering orders to RouteOptimizationTask and stores the returned order as
 * DBOrderDeliveryInfo rows. A location permission request parks its callbacks in two fields until
 * the sticky permission broadcast delivers the answer.
 */
package com.velmeren.UI.Modules.Delivery

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat

import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.velmeren.Configuration.Module
import com.velmeren.DB.Models.DBCompany
import com.velmeren.DB.Models.DBOrder
import com.velmeren.DB.Models.DBOrderDeliveryInfo
import com.velmeren.Helpers.AudioManager
import com.velmeren.Helpers.ICDevice
import com.velmeren.Helpers.ProgressCallback
import com.velmeren.Helpers.Settings
import com.velmeren.Helpers.Shipping
import com.velmeren.R
import com.velmeren.Syncronization.ICSyncScenario
import com.velmeren.Syncronization.Specific.DistanceMatrixTask
import com.velmeren.Syncronization.Specific.RouteOptimizationTask
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask
import com.velmeren.UI.Modules.ModuleDetailFragment
import com.velmeren.UI.RootPage.RootActivity
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Components.ICProgressDialog
import com.velmeren.UI.Shared.Controls.MaterialGlyphView
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem
import com.velmeren.UserSession
import com.velmeren.isskit.DB.SyncableEntity
import com.velmeren.isskit.Helpers.BroadcastManager
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.LocalizationManager
import com.velmeren.isskit.Synchronization.SyncManager
import com.velmeren.isskit.UI.Components.ICActionMenuBuilder
import com.velmeren.isskit.UI.Components.Navigation.ICFragment
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment

/**
 * Serves as the listener for both child fragments. It creates all three child fragments once per
 * fragment instance and reuses them each time the view is inflated again.
 */
@Suppress("FoldInitializerAndIfToElvis")
class DeliveryModuleFragment
    : ModuleDetailFragment()
    , DeliveryOrdersFragment.EventListener
    , DeliveryOrderDetailsFragment.EventListener
{
    companion object {
        /**
         * Matched against the request id in the permission broadcast, so answers to other
         * permission requests are ignored. Only this class can change it.
         */
        @JvmStatic
        var LOCATION_PERMISSION_REQUEST_CODE = 1011
            private set
        /**
         * Settings key for the last route destination. selectDestination reads it as the default
         * value, falling back to the current company's formatted address.
         */
        const val ROUTE_DESTINATION_KEY = "routeDestinationKey"
    }

    // Assigned in onActivityCreated. Calling requestCurrentLocation before that throws, because
    // the lateinit property is still unset.
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    // The stack survives view recreation, which is why onCreateView pushes the orders list only
    // when the stack is empty.
    private val deliveryNavigationFragment = NavigationFragment()
    private val deliveryOrdersFragment = DeliveryOrdersFragment()
    private val detailsFragment = DeliveryOrderDetailsFragment()

    // Non-null while an order's items are being synced. Both the success and the failure receivers
    // clear it before acting, so only the first broadcast to arrive handles the load.
    private var loadingOrderDetails: DBOrder? = null
    internal var loadingDetailsDialog: ProgressDialog? = null

    // Set only on tablets. Being null is what tells onCreateView not to place the details fragment
    // and tells the other methods to use the phone navigation path.
    private var detailsContainer: View? = null

    // True only when both fine and coarse location are granted. Having just one of them counts as
    // missing.
    private val hasLocationPermission: Boolean
        get() = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // Any change to DBOrder data reloads the list and the details, re-checks the tablet selection,
    // and plays the notification ringtone.
    private val ordersBroadcastReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context, intent: Intent?) {
            invalidateView()
            AudioManager.notificationRingtone()
        }
    }

    // Fires when the details sync for a searched order finishes. If an order was waiting, its
    // items are reloaded from the database before it is shown, because it was empty when selected.
    private val ordersChildBroadcastReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context, intent: Intent?) {
            detailsFragment.invalidateView()

            loadingDetailsDialog?.dismiss()

            loadingOrderDetails?.let {
                loadingOrderDetails = null
                it.reloadItems()
                showOrderDetails(it)
            }
        }
    }

    // Listens to every sync task failure, not only the details sync. Any failure therefore
    // dismisses the loading dialog and abandons a pending details load with an error.
    private val syncFailBroadcastReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context, intent: Intent?) {
            loadingDetailsDialog?.dismiss()

            loadingOrderDetails?.let {
                loadingOrderDetails = null
                ICAlertDialog.error(LocalizationManager.getString(R.string.error_request_order_details))
            }
        }
    }

    // Set by requestCurrentLocation while the permission prompt is open. Exactly one of the pair
    // is invoked when the answer arrives, and both are then cleared.
    private var pendingRequestAction: (() -> Unit)? = null
    private var pendingRequestError: ((Exception?) -> Unit)? = null

    private val permissionGrantedReceiver = object : ICFragment.UiThreadBroadcastReceiver() {
        override fun handleIntent(context: Context, intent: Intent?) {
            // A missing intent yields null, which never equals the request code, so the receiver
            // returns early.
            if (intent?.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0) != LOCATION_PERMISSION_REQUEST_CODE) {
                return
            }

            // Clearing the sticky broadcast stops the same answer from being delivered again when
            // observation restarts.
            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED")

            // Example: results [DENIED, GRANTED] pass this check and run the action. The action
            // then re-checks hasLocationPermission, which needs both permissions, so it ends in
            // the error callback.
            val grantResults = intent.getIntArrayExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS") ?: intArrayOf()
            // The pending action runs if any one of the requested permissions was granted; an
            // empty result counts as denied and the request's error path runs instead.
            if (!grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                // The callback is captured before the fields are cleared. This lets it register a
                // new pending request without having it wiped afterwards.
                val error = pendingRequestError
                pendingRequestAction = null
                pendingRequestError = null
                error?.invoke(null)
                return
            }

            // The fields are cleared before invoking the action, for the same reason as the error
            // path above.
            val action = pendingRequestAction
            pendingRequestAction = null
            pendingRequestError = null
            action?.invoke()
        }
    }

    // Registers or unregisters all four receivers together. The permission receiver is sticky, so
    // an answer broadcast while this fragment was not observing is still received.
    override fun observeBroadcasts(isObserving: Boolean) {
        BroadcastManager.observeBroadcasts(isObserving, ordersBroadcastReceiver, SyncableEntity.getDataDidChangeEventName(DBOrder::class.java))
        BroadcastManager.observeBroadcasts(isObserving, ordersChildBroadcastReceiver, DBOrder.SEARCHED_ORDER_DETAILS_DID_SYNC)
        BroadcastManager.observeBroadcasts(isObserving, syncFailBroadcastReceiver, SyncManager.SYNC_TASK_DID_FAIL)
        BroadcastManager.observeStickyBroadcast(isObserving, "RUNTIME_PERMISSION_GRANTED", permissionGrantedReceiver)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needs the activity, which is why this runs here rather than in a field initializer.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
    }

    override fun onResume() {
        super.onResume()
        (activity as RootActivity).setModuleTitle(R.string.delivery)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.fragment_delivery_module, container, false)

        if (ICDevice.isTablet()) {
            detailsContainer = rootView?.findViewById(R.id.details_container)
        }

        // Hides the navigation bar without animation. The module toolbar shows the title and the
        // actions instead.
        deliveryNavigationFragment.setNavigationBarHiddenAnimated(true, false)
        if (deliveryNavigationFragment.getFragments().isEmpty()) {
            deliveryNavigationFragment.pushFragmentAnimated(deliveryOrdersFragment, false)
        }

        // Listeners are set again on each inflation because the child fragments outlive the view.
        detailsFragment.setListener(this)
        deliveryOrdersFragment.setListener(this)

        deliveryOrdersFragment.getNavigationItem().setVisible(false)

        // Replacing, rather than adding, keeps a single instance in each container when the view
        // is recreated.
        val transaction = childFragmentManager.beginTransaction()
                .replace(R.id.container, deliveryNavigationFragment)
        if (detailsContainer != null) {
            transaction.replace(R.id.details_container, detailsFragment)
        }
        transaction.commit()

        // Starts with no order selected, so only the optimize-route action and the module title
        // are shown.
        invalidateActionsMenu(null)

        return rootView
    }

    //region Actions
    private fun confirmOrderShippingDetailsUpdate(requestData: UpdateShippingDetailsTask.RequestData) {
        // After confirmation, any status other than EnRoute is sent directly. For EnRoute, the
        // route optimization is reset unless this order holds the starting position; an order with
        // no delivery info gets null, which differs from that position.
        ICAlertDialog.confirm(R.string.app_general_please_confirm,
                R.string.delivery_status_change,
                R.string.app_general_cancel,
                R.string.app_general_confirm,
                null, DialogInterface.OnClickListener { di, i ->
                    if (requestData.shippingStatusId == null || requestData.shippingStatusId != Shipping.Status.EnRoute.id) {
                        updateShippingDetails(requestData)
                        return@OnClickListener
                    }

                    // Reset route optimization if the selected order isn't the route's starting point
                    if (getOrderRoutePosition(requestData.order) != deliveryOrdersFragment.startRoutePosition) {
                        resetRouteOptimization()
                    }

                    updateETAAndShippingDetails(requestData)
                })
    }

    private fun updateETAAndShippingDetails(order: UpdateShippingDetailsTask.RequestData) {
        // The fallback ignores the error and sends the update without location data. The status
        // change still goes through if location is off, denied or fails.
        val failAction = { error: Exception? -> updateShippingDetails(order) }
        requestCurrentLocation(DeliveryModuleFragmentUpdateETAAndShippingDetailsSuccessClosure(this, order, failAction), failAction)
    }

    // Fails at once when both GPS and network providers are off. Without permission, it asks for
    // it and retries once through pendingRequestAction. Otherwise it reads the fused last location
    // under a cancelable progress dialog. The success, failure and cancel outcomes are each handed
    // to a closure object together with the dialog.
    internal fun requestCurrentLocation(functionSuccess: (location: Location) -> Unit, functionError: (error: Exception?) -> Unit) {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            ICAlertDialog.warning(getString(R.string.delivery_location_is_disabled))
            functionError(null)
            return
        }

        // Only one request can be pending. A second call before the answer replaces the first
        // request's callbacks.
        if (!hasLocationPermission) {
            pendingRequestAction = {
                pendingRequestAction = null
                // Still without both permissions after the answer, the error path runs rather than
                // asking again.
                if (hasLocationPermission) requestCurrentLocation(functionSuccess, functionError) else functionError(null)
            }
            pendingRequestError = functionError
            BroadcastManager.requestPermissions(LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            return
        }

        val messageBox = ICProgressDialog.loading(R.string.access_current_location)
        messageBox.setCancelable(true)
        fusedLocationClient.lastLocation
                .addOnSuccessListener(DeliveryModuleFragmentRequestCurrentLocationSuccessClosure(messageBox, functionError, functionSuccess))
                .addOnFailureListener(DeliveryModuleFragmentRequestCurrentLocationFailureClosure(messageBox, functionError))
                .addOnCanceledListener(DeliveryModuleFragmentRequestCurrentLocationCanceledClosure(messageBox, functionError))
    }

    internal fun updateShippingDetails(requestData: UpdateShippingDetailsTask.RequestData) {
        val progressDialog = ICProgressDialog.loading(R.string.updating_status)
        // On success, the server's accepted values are applied to the local order and saved with
        // its relations, so the list reflects the new status without a full sync.
        UpdateShippingDetailsTask(requestData, object : ProgressCallback<kotlin.Unit>(null, progressDialog) {
            override fun onSuccess(data: kotlin.Unit?) {
                super.onSuccess(data)
                requestData.order.updateOrderShippingDetails(requestData)
                requestData.order.saveWithRelations()

                invalidateView()
            }

            override fun onError(e: Exception?) {
                super.onError(e)
                // The error toast appears only when the exception carries a message. Otherwise the
                // callback's own handling is all the user sees.
                e?.message?.let { ICAlertDialog.toastError(it) }
            }
        }).execute()
    }

    // Reloads the list first, then the details, then re-checks whether the shown order still
    // matches the list filter.
    private fun invalidateView() {
        deliveryOrdersFragment.reloadData()
        detailsFragment.invalidateView()

        invalidateDetailsSelection()
    }

    // On tablets, the details stay visible only while the shown order's status is among the
    // selected filter statuses. An order with no status, or no order at all, gives a null lookup
    // and hides the panel.
    private fun invalidateDetailsSelection() {
        if (!ICDevice.isTablet()) return

        val selectedDeliveryStatusIds = deliveryOrdersFragment.selectedDeliveryStatusIds
        if (!selectedDeliveryStatusIds.contains(detailsFragment.order?.shippingStatusId)) {
            detailsFragment.order = null
            hideDetails()
        }
    }

    private fun resetRouteOptimization(withDataReload: Boolean = true) {
        // Deletes every DBOrderDeliveryInfo row, for all orders. No order keeps a route position
        // after this.
        Delete().from(DBOrderDeliveryInfo::class.java).execute<DBOrderDeliveryInfo>()
        if (withDataReload) {
            deliveryOrdersFragment.reloadData()
        }
    }

    // Returns null when the order has no delivery info row, meaning it was never placed by an
    // optimization.
    private fun getOrderRoutePosition(order: DBOrder?): Int? {
        val deliveryInfo = DBOrderDeliveryInfo.getOrderChildrenQuery(DBOrderDeliveryInfo::class.java, order).executeSingle<DBOrderDeliveryInfo>()
        return deliveryInfo?.routePosition
    }
    //endregion

    //region DeliveryOrdersFragment.EventListener
    override fun onOrderShippingStatusChange(order: DBOrder, newStatus: Shipping.Status) {
        // The request always carries the new status. Only the Undeliverable path adds notes.
        val requestData = UpdateShippingDetailsTask.RequestData(order)
        requestData.shippingStatusId = newStatus.id

        when(newStatus) {
            // Undeliverable skips the confirmation dialog: the reason prompt serves as
            // confirmation, and its OK button sends the update.
            Shipping.Status.Undeliverable -> {
                askForReason {
                    if (getOrderRoutePosition(order) != deliveryOrdersFragment.startRoutePosition) {
                        resetRouteOptimization()
                    }
                    requestData.notes = it
                    updateShippingDetails(requestData)
                }
                return
            }
            // Only one en-route order per user is allowed. The check runs before the confirmation
            // dialog.
            Shipping.Status.EnRoute -> { // check whether the user has another en route order.
                if (hasActiveEnRouteOrder()) {
                    ICAlertDialog.error(R.string.error_only_one_order_en_route)
                    return
                }
            }
            else -> {}
        }

        confirmOrderShippingDetailsUpdate(requestData)
    }

    // A null origin or destination reports onError(null) without starting a task. Otherwise the
    // progress dialog wraps the caller's callback for the duration of the distance request.
    internal fun requestETA(originLocation: Location?, destinationAddress: String?, callback: Callback<DistanceMatrixTask.Response>) {
        if (originLocation == null || destinationAddress == null) {
            callback.onError(null)
            return
        }

        val origin = locationToRequestAddressForm(originLocation)
        val messageBox = ICProgressDialog.loading()
        val task = DistanceMatrixTask(origin, destinationAddress, ProgressCallback(callback, messageBox))
        task.execute()
    }

    internal fun locationToRequestAddressForm(location: Location): String {
        // Example: latitude 52.5 and longitude 13.4 give "52.5, 13.4", the plain coordinate text
        // sent as the request origin.
        return location.latitude.toString() + ", " + location.longitude.toString()
    }

    // The entered text is read by the OK closure and passed to the function. Cancel closes the
    // dialog without calling it.
    private fun askForReason(function: (String) -> Unit) {
        val builder = AlertDialog.Builder(activity)

        val editText = AppCompatEditText(activity)
        editText.setHint(R.string.enter_reason)
        builder.setView(editText)
        builder.setPositiveButton(R.string.app_general_ok, DeliveryModuleFragmentAskForReasonClosure(editText, function))
        builder.setNegativeButton(R.string.cancel, DeliveryModuleFragmentAskForReasonCancelClosure)
        builder.show()
    }

    // Returns the first non-deleted en-route order assigned to the current user, or null. It
    // matches status id and employee id only.
    internal fun getEnRouteOrder(): DBOrder? {
        return Select()
                .from(DBOrder::class.java)
                .where("isDeleted = 0")
                .and("deliveryEmployeeId = ?", UserSession.getInstance().currentUserId)
                .and("shippingStatusId = ?", Shipping.Status.EnRoute.id)
                .executeSingle()
    }

    private fun hasActiveEnRouteOrder(): Boolean {
        return getEnRouteOrder() != null
    }

    // An order without loaded items triggers a details sync scenario and waits. The receivers
    // above then show it or report failure, keyed on loadingOrderDetails.
    override fun onOrderSelected(order: DBOrder?) {
        if (order == null) {
            hideDetails()
            return
        }

        if (order.items.isEmpty()) {
            loadingOrderDetails = order
            loadingDetailsDialog = ICProgressDialog.loading()
            SyncManager.getInstance().addSyncScenario(ICSyncScenario.orderDetailsSyncScenario(listOf(order.id), null))
            return
        }

        showOrderDetails(order)
    }

    override fun onRouteTo(shippingInfo: Shipping.Info) {
        // Opens turn-by-turn navigation through the google.navigation scheme. When no app handles
        // it, an error dialog is shown instead of a crash.
        val uri = "google.navigation:q=${shippingInfo.address}"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ICAlertDialog.error(R.string.error_no_map_app_found)
        }
    }

    override fun onCallNumber(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Without a dialer app, ActivityNotFoundException is caught and shown as an error dialog.
        intent.data = Uri.parse("tel: $phoneNumber")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ICAlertDialog.error(R.string.error_no_dial_app_found)
        }
    }

    private fun selectDestination(action: (String) -> Unit) {
        // Place info lookup is turned off, so only the address text is used.
        val addressFormItem = AddressAutocompleteFormItem(activity, null)
        addressFormItem.shouldRequestPlaceInfo = false

        val currentCompany = DBCompany.currentCompany()
        val address = if (currentCompany != null) {
            LocalizationManager.formatAddress(currentCompany.address, currentCompany.city, currentCompany.state?.name, currentCompany.zip, currentCompany.country?.name)
        } else null

        addressFormItem.value = Settings.getString(ROUTE_DESTINATION_KEY, address)
        val dialogListener = DeliveryModuleFragmentSelectDestinationOkListenerClosure(addressFormItem, action)

        // The OK listener receives the form item and the action, and decides what reaches the
        // action.
        ICAlertDialog.prompt("Select route destination", addressFormItem, dialogListener)
    }

    private fun optimizeRoute() {
        selectDestination(DeliveryModuleFragmentOptimizeRouteClosure(this))
    }

    // The first query only checks that at least one delivering order of this user has no route
    // position. The second fetches all of them, positioned or not, so a re-optimization includes
    // every delivering order.
    internal fun requestRouteOptimization(origin: String, destinationAddress: String) {
        val ordersQuery = Select()
                .from(DBOrder::class.java)
                .leftJoin(DBOrderDeliveryInfo::class.java).on("DBOrderDeliveryInfo.orderId = DBOrder.id")
                .where("DBOrder.isDeleted = 0")
                .and("DBOrder.shippingStatusId = ${Shipping.Status.Delivering.id}")

        if (!ordersQuery
                .and("DBOrder.deliveryEmployeeId = '${UserSession.getInstance().currentUserId}'")
                .and("DBOrderDeliveryInfo.routePosition IS NULL")
                .exists()) {
            ICAlertDialog.toastError(R.string.no_orders_to_optimize)
            return
        }

        val orders = Select()
                .from(DBOrder::class.java)
                .where("DBOrder.isDeleted = 0")
                .and("DBOrder.shippingStatusId = ${Shipping.Status.Delivering.id}")
                .and("DBOrder.deliveryEmployeeId = '${UserSession.getInstance().currentUserId}'")
                .execute<DBOrder>()

        // Needs at least two orders. With fewer there is nothing to reorder.
        if (orders.size < 2) {
            ICAlertDialog.toastError(R.string.route_optimization_warning_not_enough_orders)
            return
        }
        // destinations[i] is the formatted address of orders[i]. The returned indices refer to
        // this same order.
        val destinations = orders.map {
            val shippingInfo = it.getShippingInfo()
            LocalizationManager.formatAddress(
                    shippingInfo.address,
                    shippingInfo.city,
                    shippingInfo.state?.name,
                    shippingInfo.zip,
                    shippingInfo.country?.name)
        }.toTypedArray()

        val progressDialog = ICProgressDialog.loading(R.string.optimize_route)
        // data[i] is an index into orders, and i becomes that order's route position. Example: [2,
        // 0, 1] gives orders[2] position 0, orders[0] position 1 and orders[1] position 2. A null
        // result only dismisses the dialog, and a length mismatch is rejected before any row is
        // deleted.
        RouteOptimizationTask(origin, destinationAddress, object : Callback<Array<Int>>() {
            override fun onSuccess(data: Array<Int>?) {
                progressDialog.dismiss()

                if (data == null) return
                if (data.size != orders.size) {
                    ICAlertDialog.toastError(R.string.route_optimization_orders_not_found)
                    return
                }

                // Old positions are cleared before the new rows are written, so no order keeps a
                // stale position from a previous run.
                resetRouteOptimization()
                for ((i, index) in data.withIndex()) {
                    val order = orders[index]
                    val orderDelivery = DBOrderDeliveryInfo()
                    orderDelivery.order = order
                    orderDelivery.routePosition = i
                    orderDelivery.saveWithoutRelations()
                }

                deliveryOrdersFragment.reloadData()

                ICAlertDialog.toastMessage(R.string.orders_sort_route_optimization)
            }

            override fun onError(e: Exception?) {
                progressDialog.dismiss()
                ICAlertDialog.toastError(R.string.route_optimization_error)
            }
        }, *destinations).execute()
    }
    //endregion

    //region Navigation
    private fun showOrderDetails(selectedOrder: DBOrder?) {
        // Assigns the order before showing the panel, so the details fragment displays the new
        // order. Then rebuilds the toolbar for this order.
        detailsFragment.order = selectedOrder

        if (ICDevice.isTablet()) {
            detailsContainer?.visibility = View.VISIBLE
        }
        else {
            deliveryNavigationFragment.pushFragmentAnimated(detailsFragment, false)
        }

        invalidateActionsMenu(selectedOrder)
    }

    // Optimize route is offered on tablets, or on phones only while the list is on top. With an
    // order, the action marks it Undeliverable, or Delivered if it already is Undeliverable.
    internal fun showMenu(anchorView: View, order: DBOrder?) {
        val actions = HashMap<String, Runnable>()
        if (ICDevice.isTablet() || deliveryNavigationFragment.topFragment is DeliveryOrdersFragment) {
            actions[LocalizationManager.getString(R.string.optimize_route)] = Runnable { optimizeRoute() }
        }
        if (order != null) {
            val status = if (order.getShippingStatus() != Shipping.Status.Undeliverable) Shipping.Status.Undeliverable else Shipping.Status.Delivered
            actions[status.toString()] = Runnable { onOrderShippingStatusChange(order, status) }
        }
        ICActionMenuBuilder(activity).showActionsMenu(anchorView, actions)
    }

    // On phones this pops the top fragment. It assumes the details fragment is on top, as
    // showOrderDetails left it.
    private fun hideDetails() {
        if (ICDevice.isTablet()) {
            detailsContainer?.visibility = View.GONE
        } else {
            deliveryNavigationFragment.popFragmentAnimated(false)
        }

        invalidateActionsMenu(null)
    }

    // Whether details are visible is read from the container on tablets and from the stack's top
    // on phones. A back button that hides the details is set only on phones.
    private fun invalidateActionsMenu(selectedOrder: DBOrder?) {
        val activity = (activity as RootActivity)

        val detailsVisible = if (ICDevice.isTablet()) detailsContainer?.visibility == View.VISIBLE
        else deliveryNavigationFragment.topFragment is DeliveryOrderDetailsFragment

        if (detailsVisible && !ICDevice.isTablet()) {
            activity.setUpBackButton(Module.Type.DELIVERY, View.OnClickListener { hideDetails() })
        } else {
            activity.setUpBackButton(Module.Type.DELIVERY, null)
        }

        // TOOLBAR ACTIONS
        val ordersActionsBtn = LayoutInflater.from(activity).inflate(R.layout.view_module_action, null)
        (ordersActionsBtn.findViewById(R.id.actionView) as MaterialGlyphView).setText(R.string.ic_more_vert)
        // A new action view is inflated on each call. It carries the selected order, so the menu
        // it opens offers that order's status action.
        ordersActionsBtn.setOnClickListener(DeliveryModuleFragmentActionsMenuClickClosure(ordersActionsBtn, this, selectedOrder))
        activity.setModuleActionsViews(Module.Type.DELIVERY, listOf(ordersActionsBtn))

        // The module title is restored only when the list is showing. While details are visible,
        // the title is left as it is.
        if (!detailsVisible) {
            activity.setModuleTitle(Module.Type.DELIVERY.titleId)
        }
    }
    //endregion
}
