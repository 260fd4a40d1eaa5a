/*
 * Renders the register's shopping cart for the current order: line items, collapsible order
 * totals, the charge amount, customer and prepaid-package labels, customer alerts and
 * pending-discount prompts. Every button tap is forwarded to the EventListener. setOrder and
 * onCreateView both build fresh adapters bound to the order, and invalidateView is the shared
 * refresh path that recomputes mChargeTotal and mTotals, rebinds the labels and notifies both list
 * adapters. Customer sales, prepaid packages and memberships are fetched through queued web tasks
 * whose completions switch to the UI thread, finish their request and notify the listener.
 * OrderItemsAdapter is static and driven by ReceiptSettings, so the same row logic serves both the
 * on-screen cart and printed receipts.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCartRestriction;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Devices.PrintableAdapter;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.GetDiscountSalesTask;
import com.velmeren.Syncronization.Specific.Membership.GetMembershipsTask;
import com.velmeren.Syncronization.Specific.PrepaidPackages.GetPrepaidPackageItemsTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Images.ViewImagesDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegisterMasterContainerFragment extends BaseShoppingCartFragment {
    private TextView mTotalSumTextView;
    private TextView mPackagesTextView;
    private Button mCustomerButton;
    private Button mClearCustomerButton;
    private ListView mOrderItemsListView;
    private Button mRainCheckRefundButton;
    private TextViewFormItem mShippingOptionItem;
    private Button mExpandOrderTotalsButton;
    private RelativeLayout mPosAlertsLayout;
    private TextView mPosAlertsTextView;

    private ProgressBar mDataLoadingProgressBar;
    private ProgressBar mChargeButtonProgressBar;

    /**
     * Holds the discount confirmation dialog currently on screen, or null. confirmPendingDiscounts
     * runs on every invalidateView, so this field is what stops a second dialog from stacking on
     * top of an unanswered one.
     */
    private AlertDialog mDiscountConfirmationAlertDialog;

    /**
     * Amount shown on the charge button and total label, copied from order.getTotalToPay() in
     * setOrder and again on every invalidateView, before invalidateChargeButtonText reads it.
     */
    private double mChargeTotal = 0.0;
    /**
     * Snapshot of the order's totals rebuilt by invalidateTotals; OrderTotalsAdapter reads this
     * list directly rather than its own order, so it must be refreshed before that adapter is
     * notified.
     */
    private List<DBOrder.OrderTotal> mTotals = new ArrayList<>();

    /**
     * Shows the small loading spinner only while the fragment's data-loading state is Loading; any
     * other state hides it with GONE, so it takes no layout space.
     */
    @Override
    protected void onDataLoadingStateChanged(State state) {
        if(state == State.Loading) {
            mDataLoadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            mDataLoadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The prepaid-package label is refreshed from local data before the early return, so it stays
     * current even when there are no queued requests to cancel; the base cancellation runs only
     * when something is actually pending.
     */
    @Override
    public void cancelAllPendingDataLoadingRequests(DBOrder order) {
        if(order != null && order.getCustomer() != null) {
            checkPrepaidPackages(order.getCustomer(), false);
        }

        if(!hasPendingDataLoadingRequests()) {
            return;
        }

        super.cancelAllPendingDataLoadingRequests(order);
    }

    /**
     * Callbacks the hosting screen implements to react to cart actions; getListener casts the base
     * listener to this type, so a host that does not implement it fails at that cast.
     */
    public interface EventListener extends BaseShoppingCartFragment.EventListener {
        void onCustomerButtonPressed();
        void onCustomerPackagesButtonPressed();
        void onCustomerSalesDownloaded();
        void onCustomerMembershipsDownloaded();
        void onCustomerClearButtonPressed();
        void onPrintOptionSelected(ReceiptSettings.RenderMode mode);
        void onRainCheckButtonPressed();
        void refreshAvalaraTaxRequested();
        void onShippingButtonPressed();
        @Override
        void onShowOrderOptions(View view, int customSubpageId);
        void onPosAlertPressed();
    }

    /**
     * Forwards the hold tap only when a listener is attached; with no listener the tap is silently
     * ignored.
     */
    private View.OnClickListener mPutOrderOnHoldButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onHoldButtonPressed();
            }
        }
    };

    /**
     * The order is logged before the listener is told, so the log captures the cart contents as
     * they were at the moment of clearing.
     */
    private View.OnClickListener mClearOrderButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogManager.log("Order has been cleared from the cart: %s", getOrder());

            if (getListener() != null) {
                getListener().onClearButtonPressed();
            }
        }
    };

    /**
     * The charge action is wrapped by performChargeButtonAction, and the Runnable calls
     * getListener() without a null check, relying on that wrapper to decide when the listener call
     * runs.
     */
    private View.OnClickListener mChargeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            performChargeButtonAction(v, new Runnable() {
                @Override
                public void run() {
                    getListener().onChargeButtonPressed();
                }
            });
        }
    };

    /**
     * Uses the same wrapper as the charge button, which is why getControlsToDisableOnChargeAction
     * also includes the rain check button.
     */
    private View.OnClickListener mRainCheckButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            performChargeButtonAction(v, new Runnable() {
                @Override
                public void run() {
                    getListener().onRainCheckButtonPressed();
                }
            });
        }
    };

    private View.OnClickListener mPackagesTextViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onCustomerPackagesButtonPressed();
            }
        }
    };

    /**
     * A disabled order cannot have its customer changed: a warning is shown and the listener is
     * never called. With no order at all the tap still goes through.
     */
    private View.OnClickListener mCustomerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getOrder() != null && getOrder().isDisabled) {
                ICAlertDialog.warning(R.string.ticket_error_cannot_edit_order);
                return;
            }

            if (getListener() != null) {
                getListener().onCustomerButtonPressed();
            }
        }
    };

    /**
     * Returns false, so the long press is not reported as consumed even after the listener is
     * notified.
     */
    private View.OnLongClickListener mCustomerButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (getListener() != null) {
                getListener().onCustomerLongPressed();
            }
            return false;
        }
    };

    private View.OnClickListener mClearCustomerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onCustomerClearButtonPressed();
            }
        }
    };

    /**
     * Reacts to customer data changes. Guest and unsynced customers are skipped entirely, so their
     * button text is not refreshed here. With no customer the view always refreshes; otherwise it
     * refreshes only when the broadcast's id list shares at least one id with the customer's
     * synced family member ids. For example, ids [5, 9] against family ids [9, 12] triggers
     * invalidateView, while [5] does not.
     */
    private BroadcastReceiver mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            DBCustomer customer = order.getCustomer();
            if (customer != null && (customer.isGuest || !customer.isSynced())) {
                return;
            }

            ArrayList<Integer> ids = intent.getIntegerArrayListExtra(EntitiesSearchTask.ENTITIES_IDS);

            if (customer == null || (ids != null && ListHelper.containsAny(ids, customer.getSyncedFamilyMembersIds(true)))) {
                invalidateView();
            }
        }
    };

    /**
     * Package data can change on a background thread, so the label update is posted to the UI
     * thread. The runnable reads getOrder() again when it runs rather than capturing the customer
     * at broadcast time.
     */
    private BroadcastReceiver mOrderPackagesDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getOrder() == null || getOrder().getCustomer() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                     checkPrepaidPackages(getOrder().getCustomer(), false);
                }
            });
        }
    };

    /**
     * The adapter caches the company's order-processing flag when it is constructed, so a company
     * change must push the new value into the existing adapter before the view is refreshed. The
     * adapter can still be null if this fires before setupAdapters has run.
     */
    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderItemsAdapter adapter = (OrderItemsAdapter) mOrderItemsListView.getAdapter();

            DBCompany company = DBCompany.currentCompany();
            if (company == null) {
                return;
            }

            if (adapter != null) {
                adapter.mCompanyPreparationEnabled = company.isOrderProcessingEnabled();
            }

            invalidateView();
        }
    };

    /**
     * Total lines are skipped before anything else, so only real items reach the listener and
     * receive the selection highlight.
     */
    private AdapterView.OnItemClickListener mItemsListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OrderItemsAdapter adapter = (OrderItemsAdapter) parent.getAdapter();
            // view type 1 is a total line, which can't be selected
            if (adapter.getItemViewType(position) == 1) {
                return;
            }

            DBOrderItem orderItem = adapter.getItem(position);
            if (getListener() != null) {
                getListener().onOrderItemSelected(orderItem);
            }

            // setSelectedItem triggers notifyDataSetChanged, which rebuilds the arranged item list
            // and repaints the selected row's background.
            adapter.setSelectedItem(position);
        }
    };

    /**
     * Toggles the totals list between expanded and collapsed. The button shows ic_expand_more
     * while expanded and ic_expand_less while collapsed.
     */
    private View.OnClickListener mExpandOrderTotalsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderTotalsAdapter adapter = (OrderTotalsAdapter) mOrderTotalsListView.getAdapter();
            adapter.setExpanded(!adapter.isExpanded());
            mExpandOrderTotalsButton.setText(adapter.isExpanded() ? com.velmeren.R.string.ic_expand_more : com.velmeren.R.string.ic_expand_less);
        }
    };

    private View.OnClickListener refreshAvalaraTaxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().refreshAvalaraTaxRequested();
            }
        }
    };

    private View.OnClickListener mShippingOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventListener listener = getListener();
            if (listener != null) {
                listener.onShippingButtonPressed();
            }
        }
    };

    /**
     * Shows the full order mobileId in a tooltip, since the cart label shows only its first four
     * characters.
     */
    private View.OnClickListener mOrderNumberInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DBOrder order = getOrder();

            if (order == null) {
                return;
            }

            ICAlertDialog.showTooltip(v, LocalizationManager.getString(R.string.order_id) + order.mobileId);
        }
    };

    private View.OnClickListener mPosAlertsLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventListener listener = getListener();
            if (listener != null) {
                listener.onPosAlertPressed();
            }
        }
    };

    /**
     * Closing the product attributes screen clears the row highlight; -1 matches no position, so
     * getView paints no selected background.
     */
    private BroadcastReceiver mProductAttributesCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((OrderItemsAdapter) mOrderItemsListView.getAdapter()).setSelectedItem(-1);
        }
    };

    /**
     * The order must be non-null because getTotalToPay is called on it right away. Both adapters
     * keep a final reference to the order they were built with, which is why new adapters are
     * created here instead of just notifying the old ones.
     */
    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        mChargeTotal = order.getTotalToPay();
        setupAdapters();
        invalidateView();
    }

    /**
     * Extends the base list so the rain check button is disabled during a charge action along with
     * the controls the base class returns.
     */
    @Override
    protected ArrayList<View> getControlsToDisableOnChargeAction() {
        ArrayList<View> controls = super.getControlsToDisableOnChargeAction();
        controls.add(mRainCheckRefundButton);
        return controls;
    }

    /**
     * Each list is null-checked because setOrder can run before onCreateView has bound the views;
     * onCreateView calls this again once they exist.
     */
    public void setupAdapters() {
        if (mOrderItemsListView != null) {
            mOrderItemsListView.setAdapter(new OrderItemsAdapter(this, getOrder()));
        }

        if (mOrderTotalsListView != null) {
            mOrderTotalsListView.setAdapter(new OrderTotalsAdapter(getOrder()));
        }
    }

    /**
     * Local package data is checked first. The online lookup runs only when the customer has no
     * local packages and getOnline is true, so the refresh paths that pass false never start a web
     * request.
     */
    public void checkPrepaidPackages(DBCustomer customer, boolean getOnline) {
        if (mPackagesTextView == null) {
            return;
        }

        if (DBOrderPackageItem.isCustomerHasPackages(customer)) {
            mPackagesTextView.setText(R.string.customer_has_packages);
        } else {
            mPackagesTextView.setText("");

            if (getOnline) {
                checkPrepaidPackagesOnline(customer);
            }
        }
    }

    /**
     * After the base load, the customer's sales, packages and memberships are requested. Each of
     * these checks its own preconditions and may do nothing.
     */
    @Override
    protected void loadOrderRelatedInfo(DBOrder order) {
        super.loadOrderRelatedInfo(order);

        DBCustomer customer = order.getCustomer();
        loadCustomerSalesIfNeeded(customer);
        checkPrepaidPackages(customer, true);
        loadCustomerMembershipsIfNeeded(customer);
    }

    /**
     * Sales are fetched only for a valid synced customer, only when no sales task for that
     * customer is already in flight and no cached sales exist, only when the order is enabled and
     * editable, and only when the order has data for history-based discounts. A second call while
     * the first task is pending is therefore a no-op.
     */
    public void loadCustomerSalesIfNeeded(final DBCustomer customer) {
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        GetDiscountSalesTask task = getCustomerWebTask(customer.id, GetDiscountSalesTask.class);
        if(task == null && !DBDiscount.containsCachedSales(customer.id)) {
            DBOrder order = getOrder();
            if (order == null || order.isDisabled || !order.isChangesAllowed()) {
                return;
            }

            boolean needToLoadSalesAmount = order.anyDataForHistoricalBasedDiscounts(false);
            if (!needToLoadSalesAmount) {
                return;
            }

            GetDiscountSalesTask.GetDiscountSalesCompletionListener listener = new GetDiscountSalesTask.GetDiscountSalesCompletionListener() {
                @Override
                public void onGetDiscountSalesCompleted(final GetDiscountSalesTask task, final boolean success, String error, final Map<String, Map<String, Double>> saleByDiscountId) {
                    // If the fragment has been detached, the result is dropped without finishing
                    // the request or caching the sales.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The request is finished before the outcome is handled, so the
                            // loading state clears on both success and failure.
                            finishDataLoadingRequest(task);
                            if (success) {
                                // The sales are cached under the customer id. Later calls then
                                // stop at containsCachedSales instead of downloading again.
                                DBDiscount.addCachedSales(customer.id, saleByDiscountId);
                                // Notify subscribers on loading completed
                                if (getListener() != null) {
                                    getListener().onCustomerSalesDownloaded();
                                }
                            } else {
                                ICAlertDialog.toastError(R.string.getting_customer_sales_error);
                            }
                        }
                    });
                }
            };

            queueDataLoadingRequest(new GetDiscountSalesTask(customer, listener));
        }
    }

    /**
     * For a customer that cannot be queried online, this falls back to the local-only check with
     * getOnline false, so it cannot loop back into this method. An in-flight package task for the
     * same customer also prevents a duplicate request.
     */
    private void checkPrepaidPackagesOnline(DBCustomer customer) {
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            checkPrepaidPackages(customer, false);
            return;
        }

        GetPrepaidPackageItemsTask task = getCustomerWebTask(customer.id, GetPrepaidPackageItemsTask.class);
        if(task != null) {
            return;
        }

        TaskWithResultCompletionListener<List<DBOrderPackageItem>> listener = new TaskWithResultCompletionListener<List<DBOrderPackageItem>>() {
            @Override
            public void onCompleted(final ICJsonTask task, final boolean success, String error, List<DBOrderPackageItem> result) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishDataLoadingRequest(task);
                        if (!success) {
                            ICAlertDialog.toastError(R.string.getting_prepaid_packages_error);
                        }
                    }
                });
            }
        };

        // The parent customer id is passed along with the customer's own id.
        queueDataLoadingRequest(new GetPrepaidPackageItemsTask(customer.id, customer.parentCustomerId, listener));
    }

    /**
     * Memberships are fetched only when the current company has membership enabled, the customer
     * is valid and synced, the order exists and is editable, and no membership task for this
     * customer is already running.
     */
    public void loadCustomerMembershipsIfNeeded(final DBCustomer customer) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableMembership) {
            return;
        }

        DBOrder order = getOrder();
        boolean isOrderEditable = (order != null && !order.isDisabled && order.isChangesAllowed());

        if (!DBCustomer.isValidSyncedCustomer(customer) || !isOrderEditable) {
            return;
        }

        GetMembershipsTask task = getCustomerWebTask(customer.id, GetMembershipsTask.class);
        if(task != null) {
            return;
        }

        TaskWithResultCompletionListener<List<DBMembershipInfo>> listener = new TaskWithResultCompletionListener<List<DBMembershipInfo>>() {
            @Override
            public void onCompleted(final ICJsonTask task, final boolean success, String error, List<DBMembershipInfo> result) {
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // As with the sales load, the request is finished on both outcomes, and
                        // only a successful load notifies the listener.
                        finishDataLoadingRequest(task);
                        if (success) {
                            // Notify subscribers on loading completed
                            if (getListener() != null) {
                                getListener().onCustomerMembershipsDownloaded();
                            }
                        } else {
                            ICAlertDialog.toastError(R.string.getting_customer_memberships_error);
                        }
                    }
                });
            }
        };

        queueDataLoadingRequest(new GetMembershipsTask(customer.id, listener));
    }

    /**
     * The discount-info tooltip currently shown from a totals row, kept so setExpanded can hide it
     * when the totals list changes shape.
     */
    private Tooltip.TooltipView mToolTipView;

    /**
     * Binds the views, some of them declared in the base class, then builds the adapters before
     * wiring listeners. The total sum label shares the charge button's listener, so tapping the
     * amount behaves exactly like tapping Charge.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_master, container, false);

        mChargeButton = (Button)view.findViewById(R.id.chargeButton);
        mTotalSumTextView = (TextView)view.findViewById(R.id.totalSumTextView);
        mOrderNumberTextView = (TextView)view.findViewById(R.id.orderIdTextView);
        mOrderNumberInfoButton = (MaterialGlyphButton) view.findViewById(R.id.order_number_info_button);
        mCustomerButton = (Button)view.findViewById(R.id.customerButton);
        mPackagesTextView = (TextView)view.findViewById(R.id.packagesTextView);
        mDataLoadingProgressBar = (ProgressBar)view.findViewById(R.id.packagesProgressBar);
        mOrderItemsListView = (ListView)view.findViewById(R.id.orderItemsListView);
        mOrderTotalsListView = (ListView)view.findViewById(R.id.orderTotalsListView);
        mExpandOrderTotalsButton = (Button)view.findViewById(R.id.expandOrderTotalsButton);
        mAdditionalOrderSubpagesButton = (Button)view.findViewById(R.id.additionalOrderSubpagesButton);
        mOrderDiscountButton = (Button)view.findViewById(R.id.orderDiscountButton);
        mPutOrderOnHoldButton = (ICButton)view.findViewById(R.id.putOrderOnHoldButton);
        mClearOrderButton = (Button)view.findViewById(R.id.clearOrderButton);
        mClearCustomerButton = (Button)view.findViewById(R.id.clearCustomerButton);
        mChargeButtonProgressBar = (ProgressBar)view.findViewById(R.id.chargeButtonProgressBar);
        mRainCheckRefundButton = (Button)view.findViewById(R.id.rainCheckRefundButton);
        mShippingOptionItem =  (TextViewFormItem)view.findViewById(R.id.shippingOptionItem);
        mPosAlertsLayout = (RelativeLayout)view.findViewById(R.id.pos_alerts_layout);
        mPosAlertsTextView = (TextView)view.findViewById(R.id.posAlertTextView);

        // The shipping option value uses the button selector colour list, so it changes colour
        // with its pressed state like a button.
        mShippingOptionItem.getValueTextView().setTextColor(getResources().getColorStateList(R.color.button_selector));

        setupAdapters();

        mChargeButton.setOnClickListener(mChargeButtonClickListener);
        mTotalSumTextView.setOnClickListener(mChargeButtonClickListener);
        mCustomerButton.setOnClickListener(mCustomerButtonClickListener);
        mCustomerButton.setOnLongClickListener(mCustomerButtonLongClickListener);
        mClearCustomerButton.setOnClickListener(mClearCustomerButtonClickListener);
        mAdditionalOrderSubpagesButton.setOnClickListener(mAdditionalSubpagesButtonClickListener);
        mOrderDiscountButton.setOnClickListener(mOrderDiscountButtonClickListener);
        mPutOrderOnHoldButton.setOnClickListener(mPutOrderOnHoldButtonClickListener);
        mClearOrderButton.setOnClickListener(mClearOrderButtonClickListener);
        mOrderItemsListView.setOnItemClickListener(mItemsListClickListener);
        mExpandOrderTotalsButton.setOnClickListener(mExpandOrderTotalsListener);
        mRainCheckRefundButton.setOnClickListener(mRainCheckButtonClickListener);
        mPackagesTextView.setOnClickListener(mPackagesTextViewClickListener);
        mShippingOptionItem.setOnClickListener(mShippingOptionClickListener);
        mOrderNumberInfoButton.setOnClickListener(mOrderNumberInfoClickListener);
        mPosAlertsLayout.setOnClickListener(mPosAlertsLayoutClickListener);

        return view;
    }

    /**
     * The first refresh happens here because invalidateView returns early until getView() is
     * non-null and an order is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        invalidateView();
    }

    /**
     * The main refresh. It returns without doing anything until both the view and the order exist.
     * The order of steps matters: mChargeTotal is set before invalidateChargeButtonText reads it,
     * and invalidateTotals replaces mTotals before the totals adapter is notified.
     */
    @Override
    public void invalidateView() {
        DBOrder order = getOrder();
        if (getView() == null || order == null) {
            return;
        }

        if (mClearOrderButton != null) {
            // A saved order gets a Close action and an unsaved one gets Cancel, on the same
            // button.
            mClearOrderButton.setText(order.isSaved() ?R.string.action_close : R.string.action_cancel);
        }

        if (mShippingOptionItem != null) {
            String shippingOption = order.getShippingOption().toString();
            mShippingOptionItem.setValue(shippingOption);
        }

        DBCompany company = DBCompany.currentCompany();
        // Rain check needs the company flag and a configured custom payment method id; a null id
        // turns the feature off even when the flag is set.
        boolean isRainCheckSupported = company != null && company.isRaincheckEnabled && company.raincheckCustomPaymentMethodId != null;
        boolean isLoading = getState() == State.Loading;
        mChargeTotal = order.getTotalToPay();

        invalidateTotals();
        invalidateChargeButtonText();
        invalidateCustomer();

        if (mOrderItemsListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mOrderItemsListView.getAdapter()).notifyDataSetChanged();
        }

        if (mOrderTotalsListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mOrderTotalsListView.getAdapter()).notifyDataSetChanged();
        }

        // While loading, the charge button is replaced by its progress bar. INVISIBLE rather than
        // GONE keeps the layout from shifting.
        mChargeButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        mChargeButtonProgressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        // The rain check button appears only for a negative order total, which is a refund. For
        // example, a total of -12.50 with rain check configured shows it, while 0 or any positive
        // total hides it.
        mRainCheckRefundButton.setVisibility(isRainCheckSupported && order.total < 0 ? View.VISIBLE : View.INVISIBLE);

        sendUpdatedOrderToCustomerFacingDisplaysIfNeeded();

        if (mOrderNumberTextView != null) {
            // The item count uses the absolute item count and a plural resource. The order
            // reference shows only the first four characters of mobileId, with the full id
            // available through the info button.
            int itemsQuantity = order.getItemsAbsCount();
            String itemsCount = LocalizationManager.getQuantityString(com.velmeren.R.plurals.items_parenthesis_format, itemsQuantity, itemsQuantity);
            String orderNumber = LocalizationManager.getString(R.string.cart_order_reference_ellipsis_format, String.valueOf(order.mobileId).substring(0, 4), itemsCount);
            mOrderNumberTextView.setText(orderNumber);
        }

        // Runs last so the discount dialog reflects the state that has just been refreshed.
        confirmPendingDiscounts();
    }

    /**
     * Only the first decision-pending discount is asked about at a time. Each answer records Apply
     * or Store, clears the dialog field and re-runs invalidateView, which gives any discount still
     * pending its own dialog. For example, two pending discounts produce two dialogs in turn. The
     * order is not null-checked here because invalidateView has already returned when it is null.
     */
    private void confirmPendingDiscounts() {
        final DBOrder order = getOrder();

        if (mDiscountConfirmationAlertDialog == null) {
            List<DBDiscount> discountsWithPendingChoice = order.getDecisionPendingDiscounts();
            boolean haveDecisionPendingDiscounts = discountsWithPendingChoice.size() > 0;

            if (haveDecisionPendingDiscounts) {

                final DBDiscount discount = discountsWithPendingChoice.get(0);
                mDiscountConfirmationAlertDialog = ICAlertDialog.confirm(LocalizationManager.getString(R.string.discount_usage_confirmation),
                        String.format(LocalizationManager.getString(R.string.discount_usage_confirmation_question_format), discount.getName()),
                        R.string.app_general_yes,
                        R.string.app_general_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                order.setDiscountApplyDecision(discount.id, DBOrder.DiscountApplyDecision.Apply);
                                mDiscountConfirmationAlertDialog = null;
                                invalidateView();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                order.setDiscountApplyDecision(discount.id, DBOrder.DiscountApplyDecision.Store);
                                mDiscountConfirmationAlertDialog = null;
                                invalidateView();
                            }
                        });
            }
        }
    }

    /**
     * Replaces the shared snapshot that OrderTotalsAdapter reads. It assumes a non-null order,
     * which invalidateView guarantees.
     */
    private void invalidateTotals() {
        mTotals = getOrder().getOrderTotals();
    }

    /**
     * The button title resource is chosen from the charge total and the order, while the separate
     * sum label shows the same total formatted as currency.
     */
    public void invalidateChargeButtonText() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        String chargeTitle = LocalizationManager.getString(getChargeButtonTitleRes(mChargeTotal, order));
        String chargeTotalStr = Money.formatCurrency(mChargeTotal);

        mChargeButton.setText(chargeTitle);
        mTotalSumTextView.setText(chargeTotalStr);
    }

    /**
     * A missing customer is replaced by the guest customer, so alert lookup and the package check
     * still receive an object. The placeholder name stays unless the customer is valid, and a
     * non-empty special title overrides both.
     */
    private void invalidateCustomer() {
        DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        DBCustomer customer = order.getCustomer();

        if (customer == null) {
            customer = DBCustomer.getGuestCustomer();
        }

        String customerName = LocaleHelper.CUSTOMER_PLACEHOLDER;

        if (DBCustomer.isValidCustomer(customer)) {
            customerName = customer.getFullName();
        }

        String customerTitle = getSpecialCustomerTitle();
        if (!TextUtils.isEmpty(customerTitle)) {
            customerName = customerTitle;
        }

        checkPrepaidPackages(customer, false);

        mCustomerButton.setText(customerName);
        // The clear button is hidden exactly when the placeholder text is shown, so only a real or
        // specially titled customer can be cleared.
        mClearCustomerButton.setVisibility(LocaleHelper.CUSTOMER_PLACEHOLDER.equals(customerName) ? View.INVISIBLE : View.VISIBLE);

        List<DBCustomer.AlertInfo> customerAlerts =  null;

        if (customer != null) {
            // Alerts are computed against the order's processing start date. Only the first field
            // of the first alert is displayed, and the whole banner is removed when there are
            // none.
            customerAlerts =  customer.getAlerts(order.processingStartDate, true, true, true);
        }

        if (customerAlerts != null && !customerAlerts.isEmpty()) {
            mPosAlertsLayout.setVisibility(View.VISIBLE);
            mPosAlertsTextView.setText(customerAlerts.get(0).getFields().get(0));
        } else {
            mPosAlertsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * A single method registers or unregisters all four receivers, depending on enabled, so
     * registration and removal stay paired with the base class's own receivers.
     */
    @Override
    protected void observeBroadcasts(boolean enabled) {
        super.observeBroadcasts(enabled);

        BroadcastManager.observeBroadcast(enabled,
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class),
                mCustomerDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(enabled,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                mCompanyDataDidChangeReceiver);

        BroadcastManager.observeBroadcast(enabled,
                BaseAttributesContainerFragment.PRODUCT_ATTRIBUTES_CLOSE,
                mProductAttributesCloseReceiver);

        BroadcastManager.observeBroadcast(enabled,
                SyncableEntity.getDataDidChangeEventName(DBOrderPackageItem.class),
                mOrderPackagesDataDidChangeReceiver);
    }

    /**
     * Non-static so it can read the fragment's mTotals and mToolTipView. The rows come from
     * mTotals, not from mOrder; mOrder is used only for the toggle states. Rows are built from
     * item_of_orders_total and are never clickable.
     */
    public class OrderTotalsAdapter extends BaseAdapter {
        private final DBOrder mOrder;
        private boolean isTotalsExpanded = false;

        public OrderTotalsAdapter(DBOrder order) {
            mOrder = order;
        }

        public DBOrder getOrder() {
            return mOrder;
        }

        /**
         * Expanded shows every total except the last, and collapsed shows no rows. For example, 4
         * totals give 3 rows (positions 0 to 2) when expanded and 0 when collapsed, and an empty
         * list gives max(-1, 0) = 0 in either state.
         */
        @Override
        public int getCount() {
            if (isTotalsExpanded || mTotals.size() <= 0)
             {
                return Math.max(mTotals.size()-1, 0);
            } else {
                return 0;
            }
        }

        /**
         * When collapsed, every position maps to the last total; when expanded, the position
         * indexes mTotals directly.
         */
        @Override
        public DBOrder.OrderTotal getItem(int position) {
            if (!isTotalsExpanded) {
                return mTotals.get(mTotals.size()-1);
            }
            return mTotals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A recycled row keeps its previous listeners and visibility, so every toggle, info and
         * refresh control has its visibility set on each call. The tax toggle is checked when the
         * order is not tax exempt, the discount toggle when automated discounts are not disabled,
         * and the CDP toggle follows cdpEnabled.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflateViews(parent);
            }

            OrderTotalsAdapter.ViewHolder holder = (ViewHolder) view.getTag();
            DBCompany company = DBCompany.currentCompany();
            DBOrder.OrderTotal orderTotal = this.getItem(position);
            String title = orderTotal.getTitle();
            String value = Money.formatCurrency(orderTotal.getValue().doubleValue());
            holder.totalNameTextView.setText(title);
            holder.totalSumTextView.setText(value);
            boolean isTax = orderTotal.getType() == DBOrder.OrderTotal.Type.TAX;
            boolean isDiscount = orderTotal.getType() == DBOrder.OrderTotal.Type.DISCOUNT && isDiscountToggleEnabled();
            boolean isAvalaraTax = isTax && company != null && company.useAvalaraTax;
            boolean isCDP = orderTotal.getType() == DBOrder.OrderTotal.Type.CDP ;

            if (isTax) {
                setupToggleSwitch(!getOrder().isTaxExempt(), holder.toggleSwitch, mTaxExemptStateChangeListener);
            }

            if (isDiscount) {
                setupToggleSwitch(!getOrder().isDisableAutomatedDiscounts(), holder.toggleSwitch, mDisableAutomatedDiscountsStateChangeListener);
            }

            if (isAvalaraTax) {
                holder.refreshButton.setOnClickListener(refreshAvalaraTaxListener);
            }

            if (isCDP) {
                setupToggleSwitch(getOrder().cdpEnabled, holder.toggleSwitch, mCdpStateChangeListener);
            }

            holder.toggleSwitch.setVisibility(isTax || isDiscount || isCDP ? View.VISIBLE : View.GONE);
            holder.infoButton.setVisibility(isDiscount? View.VISIBLE : View.GONE);
            holder.refreshButton.setVisibility(isAvalaraTax? View.VISIBLE : View.GONE);

            return view;
        }

        /**
         * The listener is detached before setChecked, so binding a recycled row does not fire the
         * previous or new listener and change the order as a side effect, then reattached so user
         * taps still reach it.
         */
        private void setupToggleSwitch(boolean isChecked, SwitchCompat toggleSwitch, CompoundButton.OnCheckedChangeListener listener) {
            toggleSwitch.setOnCheckedChangeListener(null);
            toggleSwitch.setChecked(isChecked);
            toggleSwitch.setOnCheckedChangeListener(listener);
        }

        /**
         * The discount toggle is offered when automation is already disabled on the order, or
         * otherwise only when at least one item carries an automated order discount; with no such
         * item the discount row shows no toggle.
         */
        private boolean isDiscountToggleEnabled() {
            if (getOrder().isDiscountsAutomationDisabled) {
                return true;
            }

            DBOrderItem discountedItem = ListHelper.firstOrDefault(getOrder().getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.getAutomatedOrderDiscount() != null;
                }
            });

            return (discountedItem != null);
        }

        public boolean isExpanded() {
            return isTotalsExpanded;
        }

        /**
         * Any open tooltip is hidden first because the rows it was anchored to are about to
         * change, and the reference is dropped so it is not hidden twice.
         */
        private void setExpanded(boolean isTotalsExpanded) {
            this.isTotalsExpanded = isTotalsExpanded;

            if(mToolTipView != null && mToolTipView.isShown()) {
                mToolTipView.hide();
                mToolTipView = null;
            }

            if (mOrderTotalsListView.getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) mOrderTotalsListView.getAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Each row gets a ViewHolder stored as its tag. The info button listener is attached once
         * at inflation, and the tooltip it opens is stored in mToolTipView.
         */
        private View inflateViews(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_of_orders_total, parent, false);
            OrderTotalsAdapter.ViewHolder holder = new OrderTotalsAdapter.ViewHolder();
            holder.totalNameTextView = (TextView) view.findViewById(R.id.totalNameTextView);
            holder.totalSumTextView =  (TextView) view.findViewById(R.id.totalSumTextView);
            holder.toggleSwitch = (SwitchCompat) view.findViewById(R.id.switch_control);
            holder.infoButton = (MaterialGlyphButton) view.findViewById(R.id.info_button);
            holder.refreshButton = (MaterialGlyphButton) view.findViewById(R.id.refresh_control);
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mToolTipView = ICAlertDialog.showTooltip(view, "This toggle affects only automated discounts");
                }
            });
            view.setTag(holder);
            return view;
        }

        protected class ViewHolder {
            public TextView totalNameTextView;
            public TextView totalSumTextView;
            public SwitchCompat toggleSwitch;
            public MaterialGlyphButton infoButton;
            public MaterialGlyphButton refreshButton;
        }
    }

    /**
     * Static and driven by ReceiptSettings, so it renders both the interactive cart and printed
     * output such as kitchen tickets, gift copies and gift card slips. Items come from
     * ReceiptBuilder's arrangement, not directly from the order, and may include total lines with
     * item type 1.
     */
    public static class OrderItemsAdapter extends BaseAdapter implements PrintableAdapter {
        protected final ICFragment mParent;
        protected final DBOrder mOrder;
        protected final ReceiptSettings mSettings;

        protected List<DBOrderItem> mOrderItems = new ArrayList<>();
        private boolean mCompanyPreparationEnabled;
        /**
         * Position of the highlighted row; -1 means no row is highlighted.
         */
        private int mSelectedItemPosition = -1;

        /**
         * Uses default ReceiptSettings, which is the on-screen cart's setting.
         */
        public OrderItemsAdapter(ICFragment parent, DBOrder order) {
            this(parent, order, new ReceiptSettings());
        }

        public OrderItemsAdapter(ICFragment parent, DBOrder order, ReceiptSettings settings) {
            mOrder = order;
            mParent = parent;

            DBCompany company = DBCompany.currentCompany();
            // Cached once here; mCompanyDataDidChangeReceiver updates it when the company changes.
            mCompanyPreparationEnabled = company != null && company.isOrderProcessingEnabled();

            mSettings = settings;
            updateOrderItems();
        }

        public DBOrder getOrder() {
            return mOrder;
        }

        public List<DBOrderItem> getOrderItems() {
            return mOrderItems;
        }

        /**
         * Items are filtered only for kitchen printing and only for in-range positions. The item
         * must pass both the printer check and the check based on whether the settings carry an
         * explicit item list. Every other mode or position is treated as printable.
         */
        @Override
        public boolean isItemPrintable(int position, Printer printer) {
            if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT && position >= 0 && position < getCount()) {
                DBOrderItem item = getItem(position);
                return item.isPrintableToKitchen(printer) && item.isPrintableToKitchen(mSettings.getOrderItems() != null);
            }
            return true;
        }

        /**
         * Rebuilds the arranged list before the base notify, so any refresh, including
         * setSelectedItem, reflects the order's current items.
         */
        @Override
        public void notifyDataSetChanged() {
            updateOrderItems();
            super.notifyDataSetChanged();
        }

        protected void updateOrderItems() {
            mOrderItems = new ReceiptBuilder(mOrder, mSettings).getArrangedOrderItems();
        }

        /**
         * Overridable hooks for the quantity and subtotal a row shows.
         */
        protected double getItemQuantity(DBOrderItem item) {
            return item.quantity;
        }

        /**
         * The subtotal adds the service discount back onto the visible total and rounds to cents.
         * For example, 19.99 + 5.00 = 24.99.
         */
        protected double getItemSubtotal(DBOrderItem item) {
            return Money.roundToCents(item.getVisibleTotal() + item.getServiceDiscount().doubleValue());
        }

        @Override
        public int getCount() {
            return mOrderItems.size();
        }

        @Override
        public DBOrderItem getItem(int position) {
            return mOrderItems.get(position);
        }

        /**
         * Uses the item's mobileId, which is consistent with hasStableIds returning true.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).mobileId;
        }

        /**
         * The item's own itemType is the view type, so it must be 0 or 1 to fit getViewTypeCount's
         * two types for ListView recycling.
         */
        @Override
        public int getItemViewType(int position) {
            DBOrderItem item = getItem(position);
            return item.itemType;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * A recycled view is reused only when it carries a ViewHolder; otherwise a new one is
         * inflated for this position's type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if(view == null || !(view.getTag() instanceof ViewHolder)) {
                view = inflateViews(parent, position);
            }

            ViewHolder holder = (ViewHolder)view.getTag();

            final DBOrderItem item = getItem(position);
            int itemType = getItemViewType(position);

            // view type 1 is a total line
            if (itemType == 1) {
                holder.lineItemNameTextView.setText(item.name);
                holder.totalTextView.setText(Money.formatCurrency(item.total));
                return view;
            }

            item.getProductService();

            boolean isDisplayMode = ReceiptSettings.RenderMode.isPureDisplayMode(mSettings.getRenderMode());
            boolean isDisplayModeForm = ReceiptSettings.RenderMode.isDisplayMode(mSettings.getRenderMode());
            boolean isKitchenPrint = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
            boolean isGiftCopyMode = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_COPY;
            boolean isPrintGiftCardSlip = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
            boolean isGiftCardItem = item.getGiftCard() != null;

            String extendedDescription = null;

            // In print modes, kitchen tickets hide the price, multiply and quantity views, and
            // kitchen, gift copy and gift card slip receipts make the amount INVISIBLE, which
            // keeps its space. The print description is tried first.
            if (ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode())) {
                extendedDescription = getPrintedItemDescription(item);

                int descriptionVisible = View.VISIBLE;
                if (isKitchenPrint) {
                    descriptionVisible = View.GONE;
                }

                int priceAmountLabelVisible = View.VISIBLE;
                if (isKitchenPrint || isGiftCopyMode || isPrintGiftCardSlip) {
                    priceAmountLabelVisible = View.INVISIBLE;
                }

                holder.totalTextView.setVisibility(priceAmountLabelVisible);
                holder.priceTextView.setVisibility(descriptionVisible);
                holder.multiplyTextView.setVisibility(descriptionVisible);
                holder.quantityTextView.setVisibility(descriptionVisible);
            }

            // Falls back to the display description whenever the print description is null: in
            // every non-print mode, and in print cases such as normal receipts or gift copies of
            // prepaid top-ups.
            if (extendedDescription == null) {
                extendedDescription = getDisplayItemDescription(item);
            }

            applyFontSizeForRenderMode(view, holder, mSettings.getRenderMode());

            // Kitchen tickets fold the quantity into the name as "<quantity> x <kitchen name>" and
            // leave the quantity view empty. Gift copies blank the price except for gift card
            // items.
            String quantityStr = isKitchenPrint ? "" : item.getDisplayQuantity(getItemQuantity(item));
            String itemName = isKitchenPrint ? String.format("%s x %s", item.formatQuantity(), item.getKitchenName()) : item.name;
            String itemPrice = isGiftCopyMode && !isGiftCardItem ? "" : item.getDisplayPrice();

            holder.lineItemNameTextView.setAllCaps(!isKitchenPrint);
            holder.lineItemNameTextView.setText(itemName);
            holder.priceTextView.setText(itemPrice);
            holder.quantityTextView.setText(quantityStr);


            // A zero total is recalculated before the subtotal is read. An item that is
            // legitimately zero is recalculated on every bind.
            if(item.total == 0) {
                item.recalculateTotal(true);
            }

            double subtotal = getItemSubtotal(item);

            // The cancelled marker is shown only on kitchen tickets for deleted items.
            boolean showDeletedMessage = isKitchenPrint && item.isDeleted;
            holder.canceledItemIndicatorTextView.setVisibility(showDeletedMessage ? View.VISIBLE: View.GONE);
            holder.totalTextView.setText(Money.formatCurrency(subtotal));
            // Kitchen descriptions are joined with <br/> by getPrintedItemDescription, so they are
            // parsed as HTML; all other descriptions are set as plain text.
            holder.descriptionTextView.setText(isKitchenPrint ?  Html.fromHtml(extendedDescription) : extendedDescription);
            holder.descriptionTextView.setVisibility(TextUtils.isEmpty(extendedDescription) ? View.GONE : View.VISIBLE);

            final List<DBCartRestriction> appliedRestrictions = item.getAppliedRestrictions();
            // In pure display mode, an item's name turns the warning colour if it has applied
            // restrictions, required actions or a conflicting shipping option.
            if (isDisplayMode && (appliedRestrictions.size() > 0 || item.actionsRequired || item.hasConflictingShippingOption())) {
                holder.lineItemNameTextView.setTextColor(ICAppearanceManager.WARNING_COLOR);
            } else {
                holder.lineItemNameTextView.setTextColor(ICAppearanceManager.REGISTER_ITEM_TEXT_COLOR_STATE_LIST);
            }

            // Background priority: the selected row first, then in pure display mode any item with
            // a positive ad id, otherwise transparent.
            if (position == mSelectedItemPosition) {
                view.setBackgroundColor(ICAppearanceManager.getColor(R.color.ic_theme_colored_background_light_color));
            } else if (item.getAdId() != null && item.getAdId() > 0 && isDisplayMode){
                view.setBackgroundColor(ICAppearanceManager.getColor(R.color.ic_theme_attention_color));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            // Form display modes always show the item name; other modes follow the receipt
            // designer's ItemName field.
            boolean allowFullItemNameVisible = isDisplayModeForm ||
                    mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemName);
            holder.lineItemNameTextView.setVisibility(allowFullItemNameVisible ?View.VISIBLE : View.GONE);

            // Only the item layout binds this view. The offer label is shown for items that are
            // part of an automated discount, and tapping it opens the discount's image, if it has
            // one, in a dialog.
            if (isDisplayMode && holder.offerAvailableTextView != null) {
                holder.offerAvailableTextView.setVisibility(item.isPartOfAutomatedDiscount() ? View.VISIBLE : View.GONE);
                holder.offerAvailableTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mParent == null) {
                            return;
                        }

                        final DBDiscount discount = item.getFirstAvailableAutomatedDiscount();
                        if (discount == null) {
                            return;
                        }

                        List<String> imageUrls = new ArrayList<>();
                        if (!TextUtils.isEmpty(discount.imageUrl)) {
                            imageUrls.add(discount.imageUrl);
                        }

                        final ViewImagesDialog showImageDialog = new ViewImagesDialog();
                        FontRobotoMediumGlyphButton navigationButton = new FontRobotoMediumGlyphButton(mParent.getActivity(),
                                null, R.attr.ic_theme_navigationdonebutton_style);
                        navigationButton.setText(R.string.app_general_apply);
                        // Apply dismisses the image dialog and opens the discounts popup for this
                        // discount's name, but only when the parent is a BaseShoppingCartFragment.
                        navigationButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showImageDialog.dismiss();
                                if(mParent instanceof  BaseShoppingCartFragment) {
                                    ((BaseShoppingCartFragment)mParent).showOrderDiscountsPopup(discount.discountName);
                                }
                            }
                        });

                        showImageDialog.setRightButton(navigationButton);
                        showImageDialog.setTitle(discount.discountName);
                        showImageDialog.setImages(imageUrls);
                        showImageDialog.show(mParent.getChildFragmentManager(), "IMAGE_VIEW_DIALOG");
                    }
                });
            }

            // The label text is chosen by the declined flag, but the label is shown only while a
            // waiver is required and not completed.
            if (isDisplayMode && holder.waiverTextView != null) {
                boolean isWaverDeclined = item.getCustomAttributes().waiverDeclined;
                String waiverText = isWaverDeclined ?
                        LocalizationManager.getString(R.string.waiver_declined) :
                        LocalizationManager.getString(R.string.waiver_required);
                holder.waiverTextView.setText(waiverText);
                holder.waiverTextView.setVisibility(item.waiverRequired() && !item.waiverCompleted() ? View.VISIBLE : View.GONE);
            }

            if (isDisplayMode && holder.dispositionTextView != null) {
                holder.dispositionTextView.setVisibility(item.refundDetailsRequired() ? View.VISIBLE : View.GONE);
            }

            return view;
        }

        /**
         * Returns text only for gift copies that are not prepaid top-ups, where an optional SKU
         * line is followed by the description, and for kitchen tickets, where newlines become
         * <br/> for HTML rendering. Gift copy is checked first. Every other case returns null so
         * getView falls back to the display description.
         */
        private String getPrintedItemDescription(DBOrderItem item) {
            boolean isKitchenPrint = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
            boolean isGiftCopyMode = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_COPY;

            DBGiftCard giftCard = item.getGiftCard();
            boolean isGiftCardItem = giftCard != null;
            boolean isGiftCardPrepaidTopUp = DBGiftCard.isPrepaidAccount(giftCard);

            boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();

            String productDescription = item.getOrderItemDescriptionForReceiptSettings(mSettings).trim();
            boolean showSKU = !TextUtils.isEmpty(item.sku) && !isGiftCardItem && !isFoodBusiness;

            List<String> stringList = new ArrayList<>();

            if (item.isAstroReward()) {
                stringList.add(LocalizationManager.getString(R.string.astro_reward));
            }

            if (isGiftCopyMode && !isGiftCardPrepaidTopUp) {
                if (showSKU && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSku)) {
                    String skuInfo = String.format("Sku: %s", item.sku);
                    stringList.add(String.format("%s\n%s", skuInfo, productDescription));
                } else {
                    stringList.add(productDescription);
                }

                return ListHelper.join(stringList, "\n");
            } else if (isKitchenPrint) {
                stringList.add(productDescription);
                return ListHelper.join(stringList, "<br/>").replace("\n", "<br/>");
            }

            return null;
        }

        /**
         * Builds newline-joined lines in a fixed order: reward label, "EBT", SKU, preparation or
         * shipping option, product description, discount, fee, tax, then questionnaire answers.
         * Each receipt-designer field is included in form display modes, or when that field is
         * visible in the settings. Fee and tax lines need a non-zero amount and are left out in
         * pure display mode and for food businesses.
         */
        protected String getDisplayItemDescription(DBOrderItem item) {
            DBCompany company = DBCompany.currentCompany();
            DBProductService productService = item.getProductService();
            DBOrder order = item.getOrder();
            boolean isDisplayMode = ReceiptSettings.RenderMode.isPureDisplayMode(mSettings.getRenderMode());
            boolean isDisplayModeForm = ReceiptSettings.RenderMode.isDisplayMode(mSettings.getRenderMode());
            DBGiftCard giftCard = item.getGiftCard();
            boolean isGiftCardItem = giftCard != null;
            boolean isGiftCardPrepaidTopUp = DBGiftCard.isPrepaidAccount(giftCard);

            boolean isFoodBusiness = company != null && company.getBusinessType().isFoodBusiness();
            double fee = item.getTaxAmount(DBTax.Type.Fee);
            double tax = item.getTaxAmount(DBTax.Type.Tax);
            String productDescription = item.getOrderItemDescriptionForReceiptSettings(mSettings).trim();
            boolean showSKU = !TextUtils.isEmpty(item.sku) && !isDisplayMode && !isGiftCardItem && !isFoodBusiness;
            boolean showPreparation = mCompanyPreparationEnabled && !isDisplayMode && !isFoodBusiness && !isGiftCardPrepaidTopUp;

            List<String> stringList = new ArrayList<>();

            if (item.isAstroReward()) {
                stringList.add(LocalizationManager.getString(R.string.astro_reward));
            }

            // The "EBT" label needs an EBT-qualified product, EBT enabled for the company, and an
            // order that already has EBT payments.
            if (productService != null && productService.ebtQualified && company != null && company.ebtEnabled && order != null && order.hasEbtPayments()) {
                stringList.add("EBT");
            }

            if (showSKU && (isDisplayModeForm ||
                    mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSku))) {
                stringList.add(String.format("Sku: %s", item.sku));
            }

            if(showPreparation && (isDisplayModeForm ||
                    mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemShippingOption))) {
                String preparationStr = LocalizationManager.getString(R.string.receipt_shipping_option, item.getShippingOption());
                stringList.add(preparationStr);
            }

            if (!TextUtils.isEmpty(productDescription)) {
                stringList.add(productDescription);
            }

            String discountDescription = item.getVisibleDiscountDescription();
            if (!TextUtils.isEmpty(discountDescription) && (isDisplayModeForm ||
                    mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemDiscount))) {
                stringList.add(discountDescription);
            }

            if ((tax != 0 || fee != 0) && !isDisplayMode && !isFoodBusiness &&
                    (isDisplayModeForm ||
                            mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemTax))) {

                if (fee != 0) {
                    String feeString = LocalizationManager.getString(R.string.product_fee_amount);
                    stringList.add(String.format("%s: %s", feeString, Money.formatCurrency(fee)));
                }

                if (tax != 0) {
                    String taxString = LocalizationManager.getString(R.string.product_tax_amount);
                    stringList.add(String.format("%s: %s", taxString, Money.formatCurrency(tax)));
                }
            }

            // Answers from bookings are looked up by oneServiceUId, and answers from check-ins by
            // the customer id as text. Entries without answers are skipped, and every answer
            // becomes a "question: answer" line.
            List<DBQuestionnaireAnswer.CustomerAnswer> customerAnswers = new ArrayList<>();
            List<DBBooking> bookings = item.getBookings();
            List<DBWalkInCustomer> checkIns = item.getCheckIns();

            for (DBBooking booking : bookings) {
                if (!booking.hasCustomerAnswers()) {
                    continue;
                }

                customerAnswers.addAll(DBQuestionnaireAnswer.getCustomerAnswers(DBQuestionnaireQuestion.Group.Booking, booking.oneServiceUId, true));
            }

            for (DBWalkInCustomer customer : checkIns) {
                if (!customer.hasCustomerAnswers()) {
                    continue;
                }

                customerAnswers.addAll(DBQuestionnaireAnswer.getCustomerAnswers(DBQuestionnaireQuestion.Group.Walkin, String.valueOf(customer.id), true));
            }

            for (DBQuestionnaireAnswer.CustomerAnswer answer : customerAnswers) {
                stringList.add(String.format("%s: %s", answer.question, answer.answer));
            }

            return ListHelper.join(stringList, "\n");
        }

        /**
         * The layout depends on the position's view type. Total lines bind only the name and total
         * views, leaving the other holder fields null.
         */
        private View inflateViews(ViewGroup parent, int position) {
            boolean isTotalLine = getItemViewType(position) == 1;
            int layoutId = isTotalLine ? R.layout.item_of_orders_discount : getItemLayoutResId();
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            ViewHolder holder = new ViewHolder();
            if (isTotalLine) {
                holder.lineItemNameTextView = (TextView) view.findViewById(R.id.nameTextView);
                holder.totalTextView = (TextView)view.findViewById(R.id.totalTextView);
            } else {
                holder.canceledItemIndicatorTextView = (TextView) view.findViewById(R.id.canceledItemIdicatorTextView);
                holder.lineItemNameTextView = (TextView) view.findViewById(R.id.productNameTextView);
                holder.priceTextView = (TextView)view.findViewById(R.id.priceTextView);
                holder.descriptionTextView = (TextView)view.findViewById(R.id.extendedDescriptionTextView);
                holder.quantityTextView = (TextView)view.findViewById(R.id.quantityTextView);
                holder.totalTextView = (TextView)view.findViewById(R.id.totalTextView);
                holder.multiplyTextView = (TextView)view.findViewById(R.id.multiplyTextView);
                holder.offerAvailableTextView = (TextView)view.findViewById(R.id.offerAvailableTextView);
                holder.waiverTextView = (TextView)view.findViewById(R.id.waiverTextView);
                holder.dispositionTextView = (TextView)view.findViewById(R.id.dispositionTextView);
            }

            view.setTag(holder);
            return view;
        }

        /**
         * Stores the new position and rebuilds through the overridden notifyDataSetChanged, so the
         * highlight moves on the next draw.
         */
        public void setSelectedItem(int selectedItemPosition) {
            mSelectedItemPosition = selectedItemPosition;
            notifyDataSetChanged();
        }

        /**
         * Sizes come from dimension resources, which getDimension returns in pixels, and are
         * divided by screen density before being applied in sp or, in print modes, dp. For
         * example, 32 px at density 2 is set as 16. Print modes use receipt sizes, with kitchen
         * variants for the name and description; non-pure display modes use larger form sizes.
         * Only item layouts reach this method, because total lines return earlier.
         */
        protected void applyFontSizeForRenderMode(View view, ViewHolder holder, ReceiptSettings.RenderMode renderMode) {
            boolean isKitchenPrint = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
            int dimensionUnit = TypedValue.COMPLEX_UNIT_SP;
            //fixed font sizes for cart object
            Resources resources = view.getContext().getResources();

            float itemNameTextSize  = resources.getDimension(R.dimen.fixed_medium_font_size);
            float descriptionTextSize = resources.getDimension(R.dimen.fixed_small_font_size);
            float priceTextSize = resources.getDimension(R.dimen.fixed_small_font_size);
            float priceAmountTextSize = resources.getDimension(R.dimen.fixed_medium_font_size);

            if (ReceiptSettings.RenderMode.isPrintMode(renderMode)) {
                itemNameTextSize = resources.getDimension(isKitchenPrint ? R.dimen.fixed_large_kitchen_receipt_font_size_2 : R.dimen.fixed_large_receipt_font_size);
                descriptionTextSize = resources.getDimension(isKitchenPrint ? R.dimen.fixed_small_kitchen_receipt_font_size : R.dimen.fixed_small_receipt_font_size);
                priceTextSize = resources.getDimension(R.dimen.fixed_small_receipt_font_size);
                priceAmountTextSize = resources.getDimension(R.dimen.fixed_medium_receipt_font_size);
                dimensionUnit = TypedValue.COMPLEX_UNIT_DIP;
            }

            if (ReceiptSettings.RenderMode.isDisplayMode(renderMode) && !ReceiptSettings.RenderMode.isPureDisplayMode(renderMode)) {
                itemNameTextSize = resources.getDimension(R.dimen.fixed_large_font_size);
                descriptionTextSize = resources.getDimension(R.dimen.fixed_medium_font_size_2);
                priceTextSize = resources.getDimension(R.dimen.fixed_medium_font_size);
                priceAmountTextSize = resources.getDimension(R.dimen.fixed_medium_font_size_2);
            }

            float screenDencity = ICDevice.getScreenDensity();

            // The description and amount sizes are divided here and the name and price sizes at
            // the setTextSize calls, so each size is divided exactly once.
            descriptionTextSize /= screenDencity;
            priceAmountTextSize /= screenDencity;

            holder.lineItemNameTextView.setTextSize(dimensionUnit, itemNameTextSize /screenDencity);
            holder.descriptionTextView.setTextSize(dimensionUnit, descriptionTextSize );
            holder.priceTextView.setTextSize(dimensionUnit, priceTextSize/screenDencity);
            holder.multiplyTextView.setTextSize(dimensionUnit, priceAmountTextSize);
            holder.quantityTextView.setTextSize(dimensionUnit, priceAmountTextSize);
            holder.totalTextView.setTextSize(dimensionUnit, priceAmountTextSize);
            holder.canceledItemIndicatorTextView.setTextSize(dimensionUnit, descriptionTextSize );
        }

        /**
         * Subclasses can override this to supply a different item row layout; total lines always
         * use item_of_orders_discount.
         */
        protected int getItemLayoutResId() {
            return R.layout.item_of_order;
        }

        /**
         * Holds the row's views, of which total-line rows fill only the name and total. The
         * constructor is protected, so only code that can reach it, such as inflateViews, creates
         * holders.
         */
        public class ViewHolder {
            public TextView lineItemNameTextView;
            public TextView canceledItemIndicatorTextView;
            public TextView descriptionTextView;
            public TextView priceTextView;
            public TextView quantityTextView;
            public TextView totalTextView;
            public TextView multiplyTextView;
            public TextView offerAvailableTextView;
            public TextView waiverTextView;
            public TextView dispositionTextView;

            protected ViewHolder() {}
        }
    }
}
