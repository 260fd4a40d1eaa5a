/*
 * Shows a restaurant floor plan of rooms and tables to a host and turns taps and long presses on
 * tables into opening, viewing, transferring, combining, cancelling and reassigning orders. A side
 * panel holds its own navigation stack (mAuxiliaryNavigationFragment) and shows the server list,
 * the guest-and-covers form, customer search or order details. The panel opens by pushing a
 * fragment and making the container visible, and closes by popping back to a blank root. Transfer
 * and combine take two steps: the long-press menu stores an origin table in a field, and the next
 * tap on a table uses it up. View creation and permission-change broadcasts both run
 * invalidateView, which updates the edit button and empty message and reloads orders.
 */
package com.velmeren.UI.Modules.HostView.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.HostView.AssignGuest.AssignGuestAndCoversFragment;
import com.velmeren.UI.Modules.HostView.CustomerSearch.CustomerSearchFragment;
import com.velmeren.UI.Modules.HostView.SelectServer.ServersListFragment;
import com.velmeren.UI.Modules.HostView.Views.RestaurantObjectView;
import com.velmeren.UI.Modules.HostView.Views.RoomView;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Objects;

/**
 * Receives order-details events through RestaurantOrderDetailsFragment.EventListener; voiding or
 * closing an order hides the side panel, and refund and shipping events are ignored here.
 */
public class TableLayoutFragment extends BaseTableFragment implements TabLayout.OnTabSelectedListener, RestaurantOrderDetailsFragment.EventListener {

    /**
     * Kept after the first inflation so onCreateView can return the same view, with its rooms and
     * panel state, when it is called again.
     */
    private View mView;
    private View mEmptyMessageView;
    private View mConfigButton;
    private View mAuxiliaryContainer;
    /**
     * Set by the long-press Transfer action and cleared by the next tap on a table; it is checked
     * before mCombineOriginTable, so at most one pending action is used per tap.
     */
    private RestaurantObjectView mTransferOriginTable;
    private RestaurantObjectView mCombineOriginTable;
    /**
     * Created with the fragment rather than with the view, so the panel's back stack lives as long
     * as the cached mView.
     */
    private NavigationFragment mAuxiliaryNavigationFragment = new NavigationFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Returns the cached view early, so the lookups, listeners and child transaction below run
        // only on the first call.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.fragment_table_layout, parent, false);

        mConfigButton = mView.findViewById(R.id.config_button);

        mAuxiliaryContainer = mView.findViewById(R.id.auxiliary_container);
        mRoomsTabsLayout = (TabLayout) mView.findViewById(R.id.tab_layout);
        mRoomView = (RoomView) mView.findViewById(R.id.room_view);
        mEmptyMessageView = mView.findViewById(R.id.empty_message_view);

        mConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditButtonPressed();
            }
        });

        // A blank root fragment lets popToRootFragmentAnimated empty the panel without popping the
        // navigation stack to nothing.
        mAuxiliaryNavigationFragment.pushFragmentAnimated(new ICFragment(), false);
        mAuxiliaryNavigationFragment.setNavigationBarHiddenAnimated(true, false);

        // The panel's navigation is a child fragment placed into auxiliary_container, so it shares
        // this fragment's lifecycle.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.auxiliary_container, mAuxiliaryNavigationFragment)
                .commit();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Room setup waits until the view has been laid out once, and runs only while no rooms are
        // loaded yet.
        if (getView() != null && mRooms.size() <= 0){
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (getView() != null) {
                        // The listener removes itself before setUpRooms runs, so later layout
                        // passes do not rebuild the rooms; the null check skips a callback that
                        // arrives after the view is gone.
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setUpRooms();
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Reruns invalidateView when access permissions change, so the edit button follows the current
     * user's rights.
     */
    private BroadcastReceiver mPermissionsChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    @Override
    protected void observeBroadcasts(boolean subscribe) {
        super.observeBroadcasts(subscribe);
        // Adds the permission receiver to the base class subscriptions: true registers it and
        // false unregisters it, so both calls must be paired.
        BroadcastManager.observeBroadcasts(subscribe, mPermissionsChangeReceiver, IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
    }

    @Override
    public void invalidateView() {
        // The receiver can fire before onCreateView has run; with no view there is nothing to
        // update.
        if (mView == null) {
            return;
        }

        boolean userCanEdit = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_EDIT_ROOMS);
        // INVISIBLE rather than GONE keeps the button's space in the layout when the user cannot
        // edit rooms.
        mConfigButton.setVisibility(userCanEdit ? View.VISIBLE : View.INVISIBLE);

        mEmptyMessageView.setVisibility(mRooms.isEmpty() ? View.VISIBLE : View.GONE);

        reloadOrders();

        // An order-details panel that is already open is refreshed so it matches the reloaded
        // orders.
        ICFragment topFragment = mAuxiliaryNavigationFragment.getTopFragment();
        if (topFragment instanceof RestaurantOrderDetailsFragment) {
            ((RestaurantOrderDetailsFragment) topFragment).refreshOrder();
        }
    }

    /**
     * Opens the room editor with the room now shown preselected; if the room view has no room, the
     * popup opens with nothing selected.
     */
    private void onEditButtonPressed() {
        EditRoomPopupFragment editRoomPopup = new EditRoomPopupFragment();
        DBRestaurantRoom currentRoom = mRoomView.getRoom();
        if (currentRoom != null) {
            editRoomPopup.selectRoom(currentRoom);
        }
        editRoomPopup.show(getChildFragmentManager(), EditRoomPopupFragment.class.getName());
    }

    /**
     * Handles a table tap in priority order: a pending transfer, then a pending combine, then the
     * table's own order, then an empty table. For example, after choosing Transfer on table A, a
     * tap on B calls transferOrder(A, B) and then clears A's selection, even if the transfer was
     * refused with a toast.
     */
    @Override
    public void onTableClicked(final RestaurantObjectView table) {
        // Taps on objects that are not tables are ignored and leave any pending transfer or
        // combine waiting.
        if (table.getType() != DBRestaurantObject.Type.Table) {
            return;
        }

        if (mTransferOriginTable != null) {
            transferOrder(mTransferOriginTable, table);
            mTransferOriginTable.setSelected(false);
            mTransferOriginTable = null;
        } else if (mCombineOriginTable != null) {
            combineTables(mCombineOriginTable, table);
            mCombineOriginTable.setSelected(false);
            mCombineOriginTable = null;
        } else {
            final DBOrder order = table.getOrder();
            if (order != null) {
                // A non-admin tapping a table whose order belongs to another server gets no
                // feedback and no details panel.
                if (!isCurrentUserCanEditTable(order)) {
                    return;
                }
                showDetailsForOrder(order);
            } else {
                // Users allowed to assign servers pick a server first, and a new order then goes
                // on to the guest form; other users go straight to the guest form with a fresh
                // empty order.
                if (DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_ASSIGN_SERVER_TO_TABLE)) {
                    assignServerForTable(table);
                } else {
                    assignGuestAndCovers(table, DBOrder.createEmptyRestaurantOrder());
                }
            }
        }
    }

    /**
     * Merges the target table into the origin table's order. The origin must have an order and
     * must not be the target or already share the target's order. When the target has its own
     * order, its items move into the origin order, party sizes add up and the target order is
     * deleted; an empty target simply joins the origin order. The pending origin is cleared by the
     * caller whether or not this succeeds.
     */
    private void combineTables(RestaurantObjectView originTable, RestaurantObjectView targetTable) {
        if (originTable == targetTable) {
            ICAlertDialog.toastError(R.string.restaurant_error_combine_with_inself);
            return;
        }

        final DBOrder originOrder = originTable.getOrder();
        final DBOrder targetOrder = targetTable.getOrder();
        if (originOrder == null) {
            ICAlertDialog.toastError(R.string.restaurant_error_combine_transfer_fail);
            return;
        }

        if (originOrder == targetOrder) {
            ICAlertDialog.toastError(R.string.restaurant_error_tables_already_combined);
            return;
        }

        if (targetOrder != null) {
            // A target whose order already spans several tables is a combined cluster and cannot
            // be merged into another order.
            if (mRoomView.getAllTablesInRoomWithOrder(targetOrder).size() > 1) {
                ICAlertDialog.toastError(R.string.restaurant_error_combine_with_other_cluster);
                return;
            }

            // A one-element array lets the anonymous Runnable record a failure, because captured
            // locals must be effectively final.
            final boolean[] itemFailed = {false};
            originOrder.forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    for (DBOrderItem orderItem : targetOrder.getItems()) {
                        // A failing item is logged and shown; the combine is then undone below so
                        // no item is lost.
                        try {
                            originOrder.addItem(orderItem);
                        } catch (Exception ex) {
                            String errorMessage = ex.getMessage();
                            LogManager.log(errorMessage);
                            ICAlertDialog.toastError(errorMessage);
                            itemFailed[0] = true;
                        }
                    }

                    // Party sizes are added only when every item was copied: origin 2 plus target
                    // 4 gives 6; after any failure the origin keeps 2.
                    if (!itemFailed[0]) {
                        originOrder.partySize += targetOrder.partySize;
                    }
                }
            }, false);

            if (itemFailed[0]) {
                // Both orders return to their stored items and the tables stay separate.
                originOrder.forceOrderChanges(new Runnable() {
                    @Override
                    public void run() {
                        originOrder.reloadItems();
                        // Only the origin order is told about the change after reloading; the
                        // target order only reloads its items.
                        originOrder.onOrderChanged();
                    }
                }, false);
                targetOrder.forceOrderChanges(new Runnable() {
                    @Override
                    public void run() {
                        targetOrder.reloadItems();
                    }
                }, false);
                return;
            }

            // The merged origin is saved with its relations and pushed through LocalSyncManager
            // before the target order is deleted.
            originOrder.saveWithRelations();
            LocalSyncManager.getInstance().broadcastEntity(originOrder);

            targetOrder.forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    // The target order is reloaded and marked deleted, then saved and synced the
                    // same way as the origin.
                    targetOrder.reloadItems();
                    targetOrder.markAsDeleted();
                }
            }, false);
            targetOrder.saveWithRelations();
            LocalSyncManager.getInstance().broadcastEntity(targetOrder);

            // A general DBOrder change broadcast lets other listeners reload their orders.
            IntentBuilder.dataDidChange(DBOrder.class).broadcast();
        }

        // Reached in both branches: the target table now shows the origin order and takes the
        // origin table's status.
        targetTable.setOrder(originOrder);
        targetTable.setStatus(originTable.getStatus());

        // Every table in the room that now shows the origin order is redrawn, including tables
        // combined earlier.
        for (RestaurantObjectView table : mRoomView.getAllTablesInRoomWithOrder(originOrder)) {
            table.invalidate();
        }

        ICFragment topFragment = mAuxiliaryNavigationFragment.getTopFragment();
        if (topFragment instanceof RestaurantOrderDetailsFragment) {
            RestaurantOrderDetailsFragment fragment = (RestaurantOrderDetailsFragment) topFragment;
            // A details panel that was showing the now deleted target order is switched to the
            // origin order; any other order shown is just refreshed.
            if (fragment.getOrder() == targetOrder) {
                fragment.setOrder(originOrder);
            } else {
                fragment.refreshOrder();
            }
        }
    }

    /**
     * Moves an order from one table view to an empty one and sets the origin to Available; nothing
     * is saved here. Only the origin view is cleared, so other tables that share the order keep
     * it.
     */
    private void transferOrder(final RestaurantObjectView originTable, RestaurantObjectView targetTable) {
        if (originTable == targetTable) {
            ICAlertDialog.toastError(R.string.restaurant_error_trasfer_table_to_itself);
            return;
        }

        final DBOrder order = originTable.getOrder();
        if (order == null) {
            ICAlertDialog.toastError(R.string.restaurant_error_combine_transfer_fail);
            return;
        }

        // A target that already has an order is refused, so transfer never merges; combining does
        // that.
        if (targetTable.getOrder() != null) {
            ICAlertDialog.toastError(R.string.restaurant_error_transfer_to_occupied_table);
            return;
        }

        targetTable.setOrder(order);
        targetTable.setStatus(originTable.getStatus());

        originTable.setOrder(null);
        originTable.setStatus(DBRestaurantObject.Status.Available);

        for (RestaurantObjectView table : mRoomView.getAllTablesInRoomWithOrder(order)) {
            table.invalidate();
        }
    }

    /**
     * Returns true for a null order, for a company admin, for an order with no salesperson, or
     * when the salesperson's id equals the current user's id. For example, a non-admin with id 9
     * cannot edit an order whose salesperson has id 7; with no current user, only orders without a
     * salesperson pass.
     */
    private boolean isCurrentUserCanEditTable(DBOrder order) {
        if (order == null) {
            return true;
        }

        DBEmployee currentUser = DBEmployee.getCurrentUser();
        boolean isAdmin = currentUser != null && currentUser.isCompanyAdmin;
        boolean isServer = order.getSalesperson() == null || (currentUser != null && Objects.equals(order.getSalesperson().id, currentUser.id));

        return isAdmin || isServer;
    }

    private void showTableOrderMenu(final RestaurantObjectView table) {
        DBOrder order = table.getOrder();
        // Long presses on tables that are Available or have no order open no menu.
        if (order == null || table.getStatus() == DBRestaurantObject.Status.Available) {
            return;
        }

        if (!isCurrentUserCanEditTable(order)) {
            return;
        }

        TableActionsPopup.EventListener listener = new TableActionsPopup.EventListener() {
            @Override
            public void transferOrder() {
                // The transfer finishes on the next tap, in onTableClicked; the toast tells the
                // user to pick the target.
                mTransferOriginTable = table;
                table.setSelected(true);
                ICAlertDialog.toastError(R.string.restaurant_table_transfer_select_target);
            }

            @Override
            public void changeServer() {
                assignServerForTable(table);
            }

            @Override
            public void mergeTable() {
                // Like transfer, the combine finishes on the next table tap; a room change clears
                // it first.
                mCombineOriginTable = table;
                table.setSelected(true);
                ICAlertDialog.toastMessage(R.string.restaurant_table_combile_select_target);
            }

            @Override
            public void cancelOrder() {
                // Orders that must be voided go to the register module by mobileId; other orders
                // are cancelled on the table, and each table sharing the order is emptied.
                if (order.mustBeVoided()) {
                    IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).putUserInfo("voidOrderMobileId", order.mobileId).broadcast();
                } else {
                    table.cancelOrder();
                    for (RestaurantObjectView t : mRoomView.getAllTablesInRoomWithOrder(order)) {
                        t.setOrder(null);
                    }
                }
            }

            @Override
            public void clearTable() {
                // Only this table drops the order; the other tables that still share it are
                // redrawn.
                table.setOrder(null);
                for (RestaurantObjectView t : mRoomView.getAllTablesInRoomWithOrder(order)) {
                    t.invalidate();
                }
            }
        };

        TableActionsPopup popup = new TableActionsPopup(getActivity(), listener);
        // The action menu drops down just below the long-pressed table.
        popup.showAsDropDown(table, 0, 0, Gravity.BOTTOM);
    }

    /**
     * Shows the guest-and-covers form in the side panel for the given table; the order is filled
     * in and opened only when the form reports onOpenTable.
     */
    private void assignGuestAndCovers(final RestaurantObjectView table, final DBOrder order) {
        final AssignGuestAndCoversFragment guestAndCoversFragment = new AssignGuestAndCoversFragment();
        guestAndCoversFragment.setTable(table.getRestaurantObject());
        guestAndCoversFragment.setListener(new AssignGuestAndCoversFragment.EventListener() {
            @Override
            public void onCancel() {
                hideAuxiliaryContainer();
            }

            @Override
            public void onOpenTable() {
                // Guest name and cover count from the form replace whatever the order held; a
                // customer is set only if one was chosen.
                order.partyName = guestAndCoversFragment.getGuestName();
                order.partySize = guestAndCoversFragment.getCoversQuantity();

                DBCustomer customer = guestAndCoversFragment.getCustomer();
                if (customer != null) {
                    order.setCustomer(customer);
                }

                if (order.getSalesperson() == null) {
                    // If the current user is a server, he must be the salesperson.
                    // Otherwise, ask for a server's PIN code.
                    DBEmployee currentUser = DBEmployee.getCurrentUser();
                    if (currentUser != null && currentUser.isSalesPerson()) {
                        order.setSalesperson(currentUser);
                    } else {
                        final PincodeDialog pinCodeDialog = new PincodeDialog();
                        PincodeDialog.PincodeDialogResponseCallback callback = new PincodeDialog.PincodeDialogResponseCallback() {
                            @Override
                            public void onPincodeEntered(String pincode, DBEmployee employee) {
                                // Only a PIN belonging to a salesperson is accepted; any other PIN
                                // is cleared and the dialog stays open for another try.
                                if (employee == null || !employee.isSalesPerson()) {
                                    pinCodeDialog.resetPincode();
                                    return;
                                }

                                order.setSalesperson(employee);
                                openTable(table, order);

                                // The callback is detached before dismissing, once the order has
                                // been opened.
                                pinCodeDialog.setPincodeDialogResponseCallback(null);
                                pinCodeDialog.dismiss();
                            }

                            @Override
                            public void onDialogClosed() {
                            }
                        };

                        pinCodeDialog.show(getChildFragmentManager(), LocalizationManager.getString(R.string.restaurant_enter_server_pincode), callback);

                        // The table opens only from the PIN callback; closing the dialog without a
                        // valid PIN leaves the form open and the table unopened.
                        return;
                    }
                }

                openTable(table, order);
            }

            @Override
            public void onSearchCustomer() {
                CustomerSearchFragment customerSearch = new CustomerSearchFragment();
                customerSearch.setListener(new CustomerSearchFragment.EventListener() {
                    @Override
                    public void onCustomerSelected(DBCustomer customer, CustomerListFragment customerListFragment) {
                        mAuxiliaryNavigationFragment.popToRootFragmentAnimated(true);
                        guestAndCoversFragment.setCustomer(customer);
                    }

                    @Override
                    public void onClose() {
                        // Closing search pops only the search screen and returns to the guest
                        // form.
                        mAuxiliaryNavigationFragment.popFragmentAnimated(true);
                    }
                });

                mAuxiliaryNavigationFragment.pushFragmentAnimated(customerSearch, true);
            }
        });
        mAuxiliaryNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mAuxiliaryNavigationFragment.pushFragmentAnimated(guestAndCoversFragment, true);
        mAuxiliaryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the order as on hold and notifies, marks the table Occupied and closes the panel, then
     * asks the register module to open this order under the "order" key.
     */
    private void openTable(final RestaurantObjectView table, final DBOrder order) {
        order.saveAsOnHoldAndNotify();
        table.setOrder(order);
        table.setStatus(DBRestaurantObject.Status.Occupied);
        hideAuxiliaryContainer();

        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).putUserInfo("order", order).broadcast();
    }

    @Override
    public void onTableLongPress(final RestaurantObjectView table) {
        if (table.getType() != DBRestaurantObject.Type.Table) {
            return;
        }

        showTableOrderMenu(table);
    }

    private void hideAuxiliaryContainer() {
        mAuxiliaryContainer.setVisibility(View.GONE);
        mAuxiliaryNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mAuxiliaryNavigationFragment.popToRootFragmentAnimated(false);
    }

    private void assignServerForTable(final RestaurantObjectView table) {
        ServersListFragment.EventListener listener = new ServersListFragment.EventListener() {
            @Override
            public void onClose() {
                hideAuxiliaryContainer();
            }

            @Override
            public void onServerSelected(DBEmployee server) {
                // An empty table gets a new order that goes on to the guest form without being
                // saved; an existing order takes the new server and is saved at once.
                boolean newOrderCreated = table.getOrder() == null;
                DBOrder order = newOrderCreated ? DBOrder.createEmptyRestaurantOrder() : table.getOrder();
                order.setSalesperson(server);
                if (newOrderCreated) {
                    assignGuestAndCovers(table, order);
                } else {
                    order.saveAsOnHoldAndNotify();
                    table.invalidate();
                    hideAuxiliaryContainer();
                }
            }
        };

        ServersListFragment serverSelectionFragment = new ServersListFragment();
        serverSelectionFragment.setTable(table.getRestaurantObject());
        serverSelectionFragment.setListener(listener);
        mAuxiliaryNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mAuxiliaryNavigationFragment.pushFragmentAnimated(serverSelectionFragment, true);
        mAuxiliaryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only a pending combine is dropped when the room changes; a pending transfer origin stays
     * set.
     */
    @Override
    protected void onRoomSelected(DBRestaurantRoom room) {
        super.onRoomSelected(room);
        mCombineOriginTable = null;
    }

    /**
     * A tap on the room outside any table closes the side panel.
     */
    @Override
    public void onRoomClicked(RoomView room) {
        hideAuxiliaryContainer();
    }

    @Override
    public void onRoomViewLongPress(RoomView roomView) {

    }

    /**
     * Order details are the only panel shown with the navigation bar visible; the server list and
     * guest form hide it.
     */
    private void showDetailsForOrder(DBOrder order) {
        RestaurantOrderDetailsFragment fragment = new RestaurantOrderDetailsFragment();
        fragment.setOrder(order);
        fragment.setListener(this);
        mAuxiliaryNavigationFragment.setNavigationBarHiddenAnimated(false, false);
        mAuxiliaryNavigationFragment.pushFragmentAnimated(fragment, true);
        mAuxiliaryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A voided order no longer belongs at a table, so its details panel is closed.
     */
    @Override
    public void onOrderVoided(DBOrder order) {
        hideAuxiliaryContainer();
    }

    @Override
    public void onOrderRefundRequested(DBOrder order) { }

    @Override
    public void onShippingStatusUpdateRequested(DBOrder order) { }

    @Override
    public void onShippingCancelRequested(DBOrder order) { }

    @Override
    public void onShippingProgressRequested(DBOrder salesOrder) { }

    /**
     * Closing the details pops the panel to its blank root and hides it.
     */
    @Override
    public void onCloseOrderDetails() {
        hideAuxiliaryContainer();
    }
}
