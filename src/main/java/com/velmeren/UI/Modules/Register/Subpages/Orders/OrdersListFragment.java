/*
 * Shows the order history of one chosen customer, on top of a shared orders-list base that does
 * the searching and row binding. Calling setCustomer resets the filters and the search text and
 * reloads the list. The search hooks then narrow local results to that customer and the customer's
 * family members. A tap loads the order and either resumes it in the register, opens an options
 * dialog built from the order state and company settings, or shows its details.
 * requestRemoteDataIfNeeded queues remote order searches. A static marker, shared by every
 * instance, keeps the same customer from being re-fetched unless the last attempt left an error.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Restaurant.SplitBill.SplitBillPopup;
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.SyncScenario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersListFragment extends BaseOrdersListFragment implements OrderDetailsDialog.EventListener {

    /**
     * Key that carries the customer's server id, both in the local search params and in each
     * remote order-search request.
     */
    public static final String CUSTOMER_ID = "customerId";

    public static final String CUSTOMER_MOBILE_ID_KEY = "CUSTOMER_MOBILE_ID_KEY";

    /**
     * Static, so all instances share it: the mobile id of the customer whose remote orders were
     * last requested; null means the next requestRemoteDataIfNeeded call will sync again.
     */
    private static Long mLastSyncedCustomerMobileId = null;
    private DBCustomer mCustomer;

    public DBCustomer getCustomer() {
        return mCustomer;
    }
    /**
     * The check uses reference identity, so a freshly loaded object for the same customer also
     * counts as a change and clears the sync marker.
     */
    public void setCustomer(DBCustomer mCustomer) {
        // If customer changed, mark that its orders were not synced yet
        if (this.mCustomer != mCustomer) {
            mLastSyncedCustomerMobileId = null;
        }
        this.mCustomer = mCustomer;

        // Reset filter settings to defaults
        this.setupSortOrder(null);
        this.setupOrderStatusItem(null);
        this.setupFilterTypeItem(null);

        // The search field lives in the inflated view, so it is only cleared once the view exists;
        // the reload below runs either way.
        if (getView() != null) {
            mSearchEditText.setText("");
        }

        reloadSearchResults();
    }

    @Override
    protected void onOrderItemClick(AdapterView<?> adapterView, int position) {
        // Maps the row position back to its cursor row; an invalid cursor means there is no order
        // to open, so the click is ignored.
        final Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        if (!DBManager.isValidCursor(cursor)) {
            return;
        }
        final long orderId = cursor.getLong(cursor.getColumnIndex("_id"));
        processItemClick(orderId, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // A long press goes through the same routing with fromLongClick set, which for resumable
        // on-hold orders opens the options list instead of resuming; returning true consumes the
        // event.
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
                if (!DBManager.isValidCursor(cursor)) {
                    return true;
                }
                final long orderId = cursor.getLong(cursor.getColumnIndex("_id"));
                processItemClick(orderId, true);
                return true;
            }
        });

        // Restores the customer from the saved mobile id; setCustomer also resets the filters and
        // reloads the results.
        if (savedInstanceState != null) {
            final long mobileId = savedInstanceState.getLong(CUSTOMER_MOBILE_ID_KEY);
            setCustomer(DBCustomer.findByMobileId(DBCustomer.class, mobileId));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final DBCustomer customer = getCustomer();
        // Writes -1 when no customer is set, since a Bundle long cannot hold null.
        outState.putLong(CUSTOMER_MOBILE_ID_KEY, customer == null ? -1l : customer.mobileId.longValue());
    }

    @Override
    protected Map<String, Object> getSearchParams() {
        // Adds the customer's server id only when a customer is set; otherwise the base params
        // pass through unchanged.
        final Map<String, Object> searchParams = super.getSearchParams();
        final DBCustomer customer = getCustomer();
        if (customer != null) {
            searchParams.put(CUSTOMER_ID, customer.id);
        }
        return searchParams;
    }

    @Override
    protected List<DBCustomer.SubContactInfo> getSubContactFilterModels() {
        final DBCustomer customer = getCustomer();
        if (customer != null) {
            // The customer comes first, followed by each child, so the sub-contact filter lists
            // the parent and then every sub-contact.
            final List<DBCustomer.SubContactInfo> customerInfos = new ArrayList<>();
            customerInfos.add(new DBCustomer.SubContactInfo(customer));
            for (DBCustomer subContact : customer.getChildren()) {
                customerInfos.add(new DBCustomer.SubContactInfo(subContact));
            }
            return customerInfos;
        }
        return super.getSubContactFilterModels();
    }

    @Override
    protected String getSearchSelection() {
        final DBCustomer customer = getCustomer();
        // With no customer the selection is empty rather than the base selection; otherwise the
        // family-members clause over the customerId and customerMobileId columns is ANDed onto the
        // base selection.
        if (customer == null) {
            return "";
        }
        final String presentationSelection = customer.getFamilyMembersSelection(CUSTOMER_ID, "customerMobileId");
        return super.getSearchSelection() + " AND " + presentationSelection;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_order_list, listView, false);
        // The OrderViewHolder is stored as the row's tag; the row is inflated against listView
        // without being attached.
        view.setTag(new OrderViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final TextView orderReferenceTextView = (TextView) view.findViewById(R.id.order_reference_text_view);
        // Every row hides the order reference after the base binding has filled it in.
        orderReferenceTextView.setVisibility(View.GONE);
    }

    /**
     * Routing example: an incomplete on-hold order of the current company resumes on a tap but
     * shows options on a long press; a complete one always shows options; any order that is not on
     * hold, or comes from another company, shows details.
     */
    private void processItemClick(final Long id, boolean fromLongClick) {
        final DBOrder order = SyncableEntity.load(DBOrder.class, id);
        if (order == null) {
            return;
        }

        if (order.isOnHold() && order.isFromCurrentCompany()) {
            // resume incomplete On Hold order only on simple click
            if (fromLongClick || order.isComplete()) {
                showOnHoldOrderOptions(order);
            } else {
                onOrderOnHoldResumeRequested(order);
            }
        } else {
            // show regular order details
            showOrderDetails(order);
        }
    }

    @Override
    protected void onShippingProgressRequested(DBOrder order, boolean progressShown) {
    }

    @Override
    public void onOrderRefundRequested(DBOrder order) {
        showRefundDialogForOrder(order);
    }

    private void onOrderOnHoldResumeRequested(DBOrder order) {
        // Broadcasts an intent that activates the company's register module and passes the order
        // id under "onHoldOrderModelId".
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                .putUserInfo("onHoldOrderModelId", order.getId()).broadcast();
    }

    private void showOrderDetails(DBOrder order) {
        final OrderDetailsDialog dialog = new OrderDetailsDialog();
        dialog.setListener(this);
        dialog.setOrder(order);
        dialog.setCancelable(true);
        // On-hold orders open as a receipt preview; all others open as the displayed receipt.
        dialog.setReceiptSettings(new ReceiptSettings(order.isOnHold()?
                ReceiptSettings.RenderMode.RECEIPT_PREVIEW : ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
        dialog.show(getFragmentManager(), "orderDetailsShow");
    }

    /**
     * Actions offered by the on-hold options dialog; toString returns the localized title, which
     * ArrayAdapter shows as the row text.
     */
    public enum OrderAction {
        Resume(R.string.order_resume),
        View(R.string.order_view),
        ResendToKitchen(R.string.order_send_to_kitchen),
        PrintPreviewCopy(R.string.order_print_preview_copy),
        SplitBill(R.string.order_split_bill),
        Delete(R.string.order_delete),
        CloseOrder(R.string.payment_close_order);

        private int mTitleRes;
        OrderAction(int titleRes) {
            mTitleRes = titleRes;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    private void showOnHoldOrderOptions(final DBOrder order) {
        final DBCompany company = DBCompany.currentCompany();

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // getView copies each row's isEnabled result onto its view; isEnabled here simply defers
        // to the superclass.
        final ArrayAdapter<OrderAction> adapter = new ArrayAdapter<OrderAction>(getActivity(), android.R.layout.select_dialog_item) {
            @Override
            public boolean isEnabled(int position) {
                return super.isEnabled(position);
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setEnabled(isEnabled(position));
                return view;
            }
        };

        // complete orders can be closed, split orders resumed
        if (order.isComplete()) {
            adapter.add(OrderAction.CloseOrder);
        } else if (order.isSplit) {
            adapter.add(OrderAction.Resume);
        }
        // always show view order
        adapter.add(OrderAction.View);

        // When check printing is enabled, split bill takes the place of the preview-copy print.
        if (company != null && company.isCheckPrintEnabled()) {
            adapter.add(OrderAction.SplitBill);
        } else {
            adapter.add(OrderAction.PrintPreviewCopy);
        }

        if (DeviceManager.hasConnectedKitchenDevices()) {
            // print to kitchen
            adapter.add(OrderAction.ResendToKitchen);
        }

        // new orders can always be deleted, others only without payments outside of restaurants
        final boolean isNewOrder = !order.isInserted && !order.isUpdated && order.id == null;
        final boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();
        if ((order.getPayments().isEmpty() && !isRestaurant) || isNewOrder) {
            adapter.add(OrderAction.Delete);
        }

        alert.setTitle(order.getDisplayOrderId());

        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rows are built conditionally, so the clicked index is mapped back through
                // the adapter; a given action has no fixed index.
                final OrderAction action = adapter.getItem(which);

                if (action == OrderAction.Resume) {
                    onOrderOnHoldResumeRequested(order);
                }

                if (action == OrderAction.View) {
                    showOrderDetails(order);
                }

                if (action == OrderAction.ResendToKitchen) {
                    printReceiptForOrder(order, ReceiptSettings.RenderMode.KITCHEN_PRINT, null);
                }

                if (action == OrderAction.PrintPreviewCopy) {
                    printReceiptForOrder(order, ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.PREVIEW_COPY);
                }

                if (action == OrderAction.SplitBill) {
                    showSplitBill(order);
                }

                if (action == OrderAction.Delete) {
                    // Locked orders are not deleted; a toast explains why. After a deletion the
                    // order is broadcast to local sync peers.
                    if (order.isLocked()) {
                        ICAlertDialog.toastError(R.string.order_is_locked_for_editing);
                        return;
                    }
                    order.deleteWithRelations();
                    LocalSyncManager.getInstance().broadcastEntity(order);
                }

                if (action == OrderAction.CloseOrder) {
                    // Closing finalizes and saves the completed order.
                    order.finalizeAndSave();
                }
            }
        });

        alert.show();
    }

    private void showSplitBill(DBOrder order) {
        SplitBillPopup popup = new SplitBillPopup();
        popup.setOrder(order);
        popup.show(getFragmentManager(), SplitBillPopup.class.getName());
    }

    private void printReceiptForOrder(DBOrder order, ReceiptSettings.RenderMode type, ReceiptSettings.ReceiptType receiptType) {
        // Kitchen printing passes a null receipt type; preview copies pass PREVIEW_COPY.
        OrderDetailsDialog.printReceiptForOrder(order, new ReceiptSettings(type, receiptType), getFragmentManager());
    }

    @Override
    protected Pair<SearchType, ArrayList<SearchType>> getSavedSearchTypes() {
        // Exclude customer info from allowed search types
        final Pair<SearchType, ArrayList<SearchType>> defaultTypesAndItems = super.getSavedSearchTypes();

        // Without a customer the base types come back as they are. With one, CustomerInfo is
        // removed; SubContact is added only when there are children; a selection that is no longer
        // valid falls back to OrderId.
        SearchType selectedType = defaultTypesAndItems.first;
        ArrayList<SearchType> allowedTypes = defaultTypesAndItems.second;

        final DBCustomer customer = getCustomer();
        if (customer != null) {
            if (customer.getChildren().isEmpty()) {
                if (selectedType == SearchType.SubContact) {
                    selectedType = SearchType.OrderId;
                }
            } else {
                // This adds to the list returned by the base method.
                allowedTypes.add(SearchType.SubContact);
            }

            allowedTypes.remove(SearchType.CustomerInfo);
            if (selectedType == SearchType.CustomerInfo) {
                selectedType = SearchType.OrderId;
            }
        }

        return new Pair<>(selectedType, allowedTypes);
    }

    @Override
    protected boolean areOrdersFromOtherCompaniesAllowed() {
        return true;
    }

    public void requestRemoteDataIfNeeded() {
        final DBCustomer customer = getCustomer();
        // Remote sync runs only for a valid synced customer that either differs from the last
        // synced one or has an error showing. Example: the same customer with no error only
        // reloads the local results.
        if (!(DBCustomer.isValidSyncedCustomer(customer) && (!customer.mobileId.equals(mLastSyncedCustomerMobileId)
                || !TextUtils.isEmpty(getErrorMessage())))
                ) {
            reloadSearchResults();
            return;
        }

        // The marker is recorded before queueing, so repeated calls for the same customer do not
        // queue duplicate searches.
        mLastSyncedCustomerMobileId = customer.mobileId;

        final SyncScenario scenario = new ICSyncScenario();
        // Queues one order search per synced family member, each capped at 25 results and
        // reporting "ORDER_SEARCH_FINISHED", all appended to a single scenario.
        for (Integer customerId : customer.getSyncedFamilyMembersIds(false)) {
            final Map<String, Object> searchParams = new HashMap<>();
            searchParams.put(CUSTOMER_ID, customerId);
            searchParams.put("maxResults", 25);
            scenario.appendScenario(ICSyncScenario.ordersSearchSyncScenario(searchParams, "ORDER_SEARCH_FINISHED"));
        }

        // The previous error is cleared and the list set to Loading before the scenario is handed
        // to the sync manager.
        setErrorMessage(null);
        setState(RemoteSearchCursorFragment.State.Loading);
        getSyncManager().addSyncScenario(scenario);
    }

    @Override
    protected int getLayoutResId() {
        // Supplies this list's own layout to the base fragment.
        return R.layout.fragment_order_list;
    }
}
