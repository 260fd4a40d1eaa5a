/*
 * Shows an order on the customer-facing screen: a list of items and discounts, a list of totals,
 * the item count, the customer total, and a customer header with loyalty rewards. setOrderInfo
 * stores the order, refreshes both adapters and redraws. invalidateView then rebuilds the customer
 * header and may start a loyalty balance request for the active program. The requested customer
 * and its result are cached in mLastCustomerInfo, which decides whether a later redraw queries
 * again or just re-shows cached rewards; outcomes go to the EventListener. Stopping the fragment
 * clears that cache and cancels any running request.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.Sumup.GetSumupBalanceTask;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.DiscountInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.ItemInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TotalInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DisplayRegisterFragment extends ICFragment {

    /**
     * Order currently on screen. Both adapters read it through getOrderInfo, so replacing it only
     * needs their data refreshed, not new adapters.
     */
    private OrderInfo mOrderInfo;
    /**
     * Customer whose loyalty balance was last checked or is being checked. Its cell phone and
     * reward-check flag decide whether a new request is needed. It is null after a reset, and
     * getLastCustomerInfo fills it with an empty instance on demand.
     */
    private CustomerInfo mLastCustomerInfo;

    private ListView mOrderTotalsListView;
    private PinnedSectionListView mOrderItemsListView;

    private View mCustomerLayout;
    private TextView mCustomerNameTextView;
    private View mCustomerRewardsLayout;
    private TextView mCustomerRewardsSelectIcon;
    private TextView mCustomerRewardsTextLink;
    private TextView mCustomerRewardsTextView;
    private View mLoyaltyProgressLayout;
    private View mCustomerSelectView;
    private View mCustomerTitleView;

    private TextView mOrderItemsCountTextView;
    private TextView mOrderTotalSumTextView;

    /**
     * Running loyalty balance request, or null when none is in flight. A non-null value keeps
     * cached rewards from being shown over the progress indicator.
     */
    private ICJsonTask mRequestLoyaltyAmountTask;

    /**
     * Host callbacks for the customer header: a tap on the name, and the start and end of a
     * loyalty balance check.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onEnterLoyaltyNumberPressed();
        void onLoyaltyInfoRequestStarted();
        void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo);
    }

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    /**
     * Refreshes the adapters first so the items adapter drops its cached rows, then redraws, which
     * also re-evaluates loyalty. It can be called before the view exists, because both steps skip
     * missing views.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        reloadData();
        invalidateView();
    }

    /**
     * Creates an empty CustomerInfo lazily so comparisons and writes in the loyalty flow never
     * meet a null cache.
     */
    private CustomerInfo getLastCustomerInfo() {
        if (mLastCustomerInfo == null) {
            mLastCustomerInfo = new CustomerInfo();
        }
        return mLastCustomerInfo;
    }

    /**
     * Forgets the cached customer so the next customer always triggers a fresh check. It also
     * stops any running request, hides the progress indicator and redraws the header in its
     * no-customer state.
     */
    public void resetCustomerInfo() {
        mLastCustomerInfo = null;
        cancelLoyaltyInfoRequest();
        invalidateCustomerInfoViews(null);
    }

    /**
     * The items adapter overrides notifyDataSetChanged to discard its flattened row list; the
     * totals adapter reads the order directly. The null checks allow a call before onCreateView
     * has built the lists.
     */
    public void reloadData() {
        if (mOrderItemsListView != null) {
            BaseAdapter adapter = (BaseAdapter) mOrderItemsListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (mOrderTotalsListView != null) {
            BaseAdapter adapter = (BaseAdapter) mOrderTotalsListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The customer cache and any request are cleared while the view still exists, so the next
     * start begins without a stale customer.
     */
    @Override
    public void onStop() {
        resetCustomerInfo();
        super.onStop();
    }

    /**
     * Redraws on start, because the order may have been set while the view was missing or the
     * fragment was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_customer_display_register, container, false);

        mCustomerLayout = contentView.findViewById(R.id.customer_name_layout);
        mCustomerNameTextView = (TextView)contentView.findViewById(R.id.customer_name_text_view);
        mOrderItemsListView = (PinnedSectionListView)contentView.findViewById(R.id.orderItemsListView);
        mOrderTotalsListView = (ListView)contentView.findViewById(R.id.orderTotalsListView);
        mCustomerRewardsLayout = contentView.findViewById(R.id.customer_rewards_layout);
        mCustomerTitleView = contentView.findViewById(R.id.customer_title_text_view);
        mCustomerSelectView = contentView.findViewById(R.id.customer_select_icon);
        mCustomerRewardsTextView = (TextView)contentView.findViewById(R.id.customer_rewards_text_view);
        mCustomerRewardsTextLink = (TextView)contentView.findViewById(R.id.customer_rewards_text_link);
        mCustomerRewardsSelectIcon = (TextView)contentView.findViewById(R.id.customer_rewards_select_icon);
        mLoyaltyProgressLayout = contentView.findViewById(R.id.loyalty_progress_layout);
        mOrderItemsCountTextView = (TextView)contentView.findViewById(R.id.order_items_count_text_view);
        mOrderTotalSumTextView = (TextView)contentView.findViewById(R.id.order_total_sum_text_view);

        mOrderItemsListView.setSmoothScrollbarEnabled(true);
        mOrderItemsListView.setScrollbarFadingEnabled(false);

        // Tapping the customer name asks the host to collect a loyalty phone number.
        mCustomerNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onEnterLoyaltyNumberPressed();
                }
            }
        });

        // Tapping the rewards link reports the cached customer to the host again through the
        // completion callback, without starting a new request.
        mCustomerRewardsTextLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onLoyaltyInfoRequestCompleted(getLastCustomerInfo());
                }
            }
        });

        mOrderItemsListView.setAdapter(new OrderItemsAdapter());
        mOrderTotalsListView.setAdapter(new OrderTotalsAdapter());

        return contentView;
    }

    /**
     * Does nothing until both the view and an order exist. Otherwise it updates the customer
     * header, which may start a loyalty check, then redraws both lists, the item count and the
     * customer total.
     */
    public void invalidateView() {
        OrderInfo orderInfo = getOrderInfo();
        if (getView() == null || orderInfo == null) {
            return;
        }

        showCustomerInfo(orderInfo.getCustomerInfo());

        mOrderItemsListView.invalidateViews();
        mOrderTotalsListView.invalidateViews();

        final int totalItemsCount = orderInfo.getItemsCount();
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so 3 selects the plural form and fills in 3.
        String itemsCountString = LocalizationManager.getQuantityString(R.plurals.items_parenthesis_format, totalItemsCount, totalItemsCount);
        mOrderItemsCountTextView.setText(itemsCountString);

        mOrderTotalSumTextView.setText(Money.formatCurrency(orderInfo.getCustomerTotal()));
    }

    private void showCustomerInfo(CustomerInfo customerInfo) {
        invalidateCustomerInfoViews(customerInfo);
        requestLoyaltyInfoIfNeeded(customerInfo);
    }

    /**
     * A null customer draws the empty state. With loyalty off and no customer, the whole header is
     * gone. With loyalty on and no customer, it shows the enter-phone prompt, keeps the title's
     * space but hides it, and shows the select icon.
     */
    private void invalidateCustomerInfoViews(CustomerInfo customerInfo) {
        if (getActivity() == null) {
            return;
        }

        boolean hasCustomer = customerInfo != null;
        DBCompany company = DBCompany.currentCompany();
        boolean isLoyaltyEnabled = company != null && company.isLoyaltyProgramEnabled();
        boolean isSelectCustomerEnabled = true;

        OrderInfo orderInfo = getOrderInfo();
        // While the register shows payment methods the customer can no longer be changed, so the
        // header and the name are disabled below.
        if (orderInfo != null && orderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_METHODS) {
            isSelectCustomerEnabled = false;
        }

        String title = isLoyaltyEnabled ? getString(R.string.customer_display_enter_phone) : null;
        boolean useRedactedNumberInCustomerName = false;
        // A customer without a name is shown by a redacted phone number. A null phone is turned
        // into an empty string before redaction.
        if (hasCustomer) {
            useRedactedNumberInCustomerName = TextUtils.isEmpty(customerInfo.getCustomerName());
            String phoneNumber = customerInfo.getCustomerCellPhone() == null ? "" : customerInfo.getCustomerCellPhone();
            title = useRedactedNumberInCustomerName ?
                    LocalizationManager.redactPhoneNumber(phoneNumber) :
                    customerInfo.getCustomerName();
        }

        // Redacted numbers truncate at the start so their visible tail stays readable; names
        // truncate at the end.
        mCustomerNameTextView.setEllipsize(useRedactedNumberInCustomerName ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
        mCustomerNameTextView.setText(title);

        mCustomerLayout.setVisibility(!isLoyaltyEnabled && !hasCustomer ? View.GONE : View.VISIBLE);
        mCustomerTitleView.setVisibility(isLoyaltyEnabled && !hasCustomer ? View.INVISIBLE : View.VISIBLE);
        mCustomerSelectView.setVisibility(!isLoyaltyEnabled ? View.GONE : View.VISIBLE);
        mCustomerLayout.setEnabled(isSelectCustomerEnabled);
        mCustomerNameTextView.setEnabled(isSelectCustomerEnabled);
        mCustomerRewardsLayout.setVisibility(View.GONE); // these views hidden by default

        // Rewards reappear here only when the arriving customer already carries a valid reward;
        // otherwise the loyalty request path shows them.
        if (hasCustomer) {
            CustomerInfo.LoyaltyInfo loyaltyInfo = customerInfo.getLoyaltyInfo();
            if (loyaltyInfo != null && loyaltyInfo.hasValidReward()) {
                showLoyaltyInfo(loyaltyInfo);
            }
        }
    }

    /**
     * Cancelling first hides the progress indicator and clears the task reference. Marking the
     * customer as checked makes a later redraw with the same phone skip the request. A null
     * customer is passed on unmarked.
     */
    private void notifyListenerLoyaltyInfoRequestCompleted(CustomerInfo customerInfo) {
        cancelLoyaltyInfoRequest();
        if (customerInfo != null) {
            customerInfo.setRewardCheckCompleted(true);
        }

        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestCompleted(customerInfo);
        }
    }

    private void notifyListenerLoyaltyInfoRequestStarted() {
        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestStarted();
        }
    }

    /**
     * Both checks are needed because this runs from onStop, from resets and before the view is
     * inflated, when there may be no progress view and no task.
     */
    private void cancelLoyaltyInfoRequest() {
        if (mLoyaltyProgressLayout != null) {
            mLoyaltyProgressLayout.setVisibility(View.GONE);
        }

        if (mRequestLoyaltyAmountTask != null) {
            mRequestLoyaltyAmountTask.stop();
            mRequestLoyaltyAmountTask = null;
        }
    }

    /**
     * Decides between skipping, reusing the cached result and starting a new balance request for
     * the active loyalty program. A result is applied only if the same order is still active when
     * it arrives.
     */
    private void requestLoyaltyInfoIfNeeded(final CustomerInfo customerInfo) {
        LogManager.log("CD > Loyalty info requested for customer info: %s", customerInfo);
        LogManager.log("CD > Last loyalty number: %s", mLastCustomerInfo != null ? mLastCustomerInfo.getCustomerCellPhone() : null);

        boolean isBuiltInLoyaltyProgram = DBLoyaltyProgram.isBuiltIn();
        boolean isSynergyLoyaltyProgram = DBLoyaltyProgram.isSynergy();
        boolean isSumupLoyaltyProgram = DBLoyaltyProgram.isSumup();

        // The built-in program needs a customer id; Synergy and Sumup need a non-empty cell phone.
        boolean isValidBuiltInCustomerInfo = isBuiltInLoyaltyProgram &&
                customerInfo != null && customerInfo.getCustomerId() != null;

        boolean isValidSynergyCustomerInfo = isSynergyLoyaltyProgram &&
                customerInfo != null && !TextUtils.isEmpty(customerInfo.getCustomerCellPhone());

        boolean isValidSumupCustomerInfo = isSumupLoyaltyProgram &&
                customerInfo != null && !TextUtils.isEmpty(customerInfo.getCustomerCellPhone());

        // Without usable customer data the customer, possibly null, is cached as is and any
        // earlier request is stopped.
        if (!isValidBuiltInCustomerInfo && !isValidSynergyCustomerInfo && !isValidSumupCustomerInfo) {
            LogManager.logWithPrefix("CD", "Customer info is invalid, loyalty check skipped");
            mLastCustomerInfo = customerInfo;
            cancelLoyaltyInfoRequest();
            return;
        }

        final OrderInfo orderInfo = getOrderInfo();
        // Checks run only while the order is in the sale state; any other state just cancels.
        if (orderInfo != null && orderInfo.getRegisterState() == CustomerDisplayServer.State.SALE) {
            CustomerInfo lastInfo = getLastCustomerInfo();
            LogManager.logWithPrefix("CD","Loyalty info requested for order: %s \nNew  Info: %s \nLast Info: %s", orderInfo.getOrderId(), customerInfo, lastInfo);

            // Example: if the last checked phone was A and its check completed, a new A gives
            // false and B gives true. Phone A again gives true if its earlier check never
            // completed.
            boolean mustCheckRewards = !Objects.equals(customerInfo.getCustomerCellPhone(), lastInfo.getCustomerCellPhone()) ||
                    !lastInfo.isRewardCheckCompleted();

            // The cached entry takes the newest name even when no request follows.
            lastInfo.setCustomerName(customerInfo.getFirstName(), customerInfo.getLastName());

            CustomerInfo.LoyaltyInfo loyaltyInfo = customerInfo.getLoyaltyInfo();
            // Rewards that arrive already valid are adopted without a request; the listener hears
            // about them only if this customer was not already checked.
            if (loyaltyInfo != null && loyaltyInfo.hasValidReward()) {
                LogManager.logWithPrefix("CD","Arrived loyalty info has valid rewards, ignored");
                cancelLoyaltyInfoRequest();
                mLastCustomerInfo = customerInfo;

                if (mustCheckRewards) {
                    notifyListenerLoyaltyInfoRequestCompleted(customerInfo);
                }
                return;
            }

            // Same phone, already checked: the cached rewards are re-shown, unless a request is
            // still running and its progress should stay visible.
            if (!mustCheckRewards) {
                LogManager.logWithPrefix("CD","Loyalty number was already checked, ignored");
                loyaltyInfo = lastInfo.getLoyaltyInfo();
                if (loyaltyInfo != null && mRequestLoyaltyAmountTask == null) {
                    showLoyaltyInfo(loyaltyInfo);
                }
                return;
            }

            // The old request is stopped before the new customer is cached, so the new task's
            // callbacks write into this customer's entry.
            cancelLoyaltyInfoRequest();

            notifyListenerLoyaltyInfoRequestStarted();

            mLastCustomerInfo = customerInfo;
            mLoyaltyProgressLayout.setVisibility(View.VISIBLE);

            // The order id is captured now; each callback compares it with the order the display
            // client currently holds and discards results for an order that is no longer active.
            final String targetOrderId = orderInfo.getOrderId();
            final Callback<CustomerInfo.LoyaltyInfo> callback = new Callback<CustomerInfo.LoyaltyInfo>() {
                private boolean isOrderDifferent() {
                    String currentMobileId = CustomerDisplayClient.getInstance().getCurrentOrderMobileId();
                    boolean different = !targetOrderId.equals(currentMobileId);
                    if (different) {
                        LogManager.logWithPrefix("CD", "Loyalty amount was requested for order %s, but now order %s is active, skipped",
                                targetOrderId,
                                currentMobileId);
                    }

                    return different;
                }

                @Override
                public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                    if (isOrderDifferent()) {
                        return;
                    }

                    CustomerInfo lastInfo = getLastCustomerInfo();
                    lastInfo.setLoyaltyInfo(loyaltyInfo);

                    showLoyaltyInfo(loyaltyInfo);

                    DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo(lastInfo);
                    CustomerDisplayClient.getInstance().sendCustomerInfo(orderInfo, orderCustomerInfo);
                    notifyListenerLoyaltyInfoRequestCompleted(lastInfo);
                }

                @Override
                public void onError(Exception error) {
                    if (isOrderDifferent()) {
                        return;
                    }

                    CustomerInfo lastInfo = getLastCustomerInfo();
                    lastInfo.setLoyaltyInfo(null);

                    DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo(lastInfo);
                    orderCustomerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                    CustomerDisplayClient.getInstance().sendCustomerInfo(orderInfo, orderCustomerInfo);

                    // The message names the formatted phone and appends the trimmed exception
                    // text, for example "... (timeout)", when there is any.
                    String errorMessage = LocalizationManager.getString(R.string.error_message_request_amount, LocalizationManager.formatPhoneNumber(lastInfo.getCustomerCellPhone()));
                    String extra = error != null && error.getMessage() != null ? error.getMessage().trim() : null;
                    if (!TextUtils.isEmpty(extra)) {
                        errorMessage = String.format("%s (%s)", errorMessage, extra);
                    }

                    // An invalid cardholder reply, matched against a fixed keyword or a localized
                    // one, makes the listener receive null instead of the customer.
                    final boolean hasInvalidCardholderError = extra != null &&
                            ListHelper.containsKeywordFromList(extra, Arrays.asList("INVALID CARDHOLDER", LocalizationManager.getString(R.string.wrong_account_type_loyalty)));

                    notifyListenerLoyaltyInfoRequestCompleted(hasInvalidCardholderError ? null : lastInfo);

                    ICAlertDialog.toastError(errorMessage);
                }
            };

            // Synergy queries by phone, Sumup by id and phone, and every other program uses the
            // bonus-amount task by customer id. Its completion is adapted into the shared
            // callback, with the customer id as the card number.
            if (isSynergyLoyaltyProgram) {
                mRequestLoyaltyAmountTask = SynergyOperationTask.createAmountRequest(
                        customerInfo.getCustomerCellPhone(),
                        callback);
            } else if (isSumupLoyaltyProgram) {
                mRequestLoyaltyAmountTask = new GetSumupBalanceTask(customerInfo.getCustomerId(), customerInfo.getCustomerCellPhone(), false, callback);
            } else {
                mRequestLoyaltyAmountTask = new GetBonusAmountTask(
                        customerInfo.getCustomerId(),
                        DBCustomer.BonusType.Loyalty,
                        new TaskWithResultCompletionListener<GetBonusAmountTask.Response>() {
                            @Override
                            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, GetBonusAmountTask.Response response) {
                                if (success) {
                                    String cardNumber = String.valueOf(customerInfo.getCustomerId());
                                    CustomerInfo.LoyaltyInfo mLoyaltyInfo = new CustomerInfo.LoyaltyInfo(cardNumber, response.rewards, null);
                                    callback.onSuccess(mLoyaltyInfo);
                                } else {
                                    callback.onError(new Exception(errorMessage));
                                }
                            }
                        });
            }

            // The task is stored before it runs, so a cancel or a newer request can always stop
            // it.
            mRequestLoyaltyAmountTask.execute();
        } else {
            LogManager.logWithPrefix("CD", "Order is in checkout state, loyalty check skipped");
            cancelLoyaltyInfoRequest();
        }
    }

    /**
     * Shows a zero reward when there is no loyalty program or the balance is not redeemable; for
     * example, a balance of 4 that cannot be redeemed is displayed as a formatted 0.
     */
    private void showLoyaltyInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
        Double availableAmount = loyaltyInfo.availableAmount;

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        boolean hasLoyaltyProgram = loyaltyProgram != null;

        double effectiveAmount = !hasLoyaltyProgram || !loyaltyProgram.isRewardRedeemable(availableAmount) ? 0 : availableAmount;
        String rewardsString = DBLoyaltyProgram.formatReward(effectiveAmount, true);

        // Point-based programs show the amount as a tappable link with a select icon; other
        // programs show plain text.
        boolean isPointBased = DBLoyaltyProgram.isPointBasedDiscount(loyaltyProgram);
        mCustomerRewardsTextLink.setText(rewardsString);
        mCustomerRewardsTextView.setText(rewardsString);
        mCustomerRewardsTextLink.setVisibility(isPointBased ? View.VISIBLE : View.GONE);
        mCustomerRewardsSelectIcon.setVisibility(isPointBased ? View.VISIBLE : View.GONE);
        mCustomerRewardsTextView.setVisibility(isPointBased ? View.GONE : View.VISIBLE);
        mCustomerRewardsLayout.setVisibility(!hasLoyaltyProgram ? View.GONE : View.VISIBLE);
        mLoyaltyProgressLayout.setVisibility(View.GONE);
    }

    /**
     * The cast requires the host listener to implement this fragment's EventListener; any other
     * listener would make the cast fail.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * Flattens the order into one row list: products as type 0 followed by discounts as type 2.
     * The list is cached until notifyDataSetChanged clears it.
     */
    private class OrderItemsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private List<DBOrderItem.RestaurantOrderItem> mOrderItems;

        private List<DBOrderItem.RestaurantOrderItem> getOrderItems() {
            if (mOrderItems != null) {
                return mOrderItems;
            }

            OrderInfo orderInfo = getOrderInfo();
            // With no order an empty list is cached, so the count stays 0 until the next notify.
            mOrderItems = new ArrayList<>();

            if (orderInfo == null) {
                return mOrderItems;
            }

            List<DBOrderItem.RestaurantOrderItem> items = ListHelper.select(orderInfo.getItemsInfo(), new ListHelper.ItemDelegate<ItemInfo, DBOrderItem.RestaurantOrderItem>() {
                @Override
                public DBOrderItem.RestaurantOrderItem getItem(ItemInfo itemInfo) {
                    // Type 0 marks product rows.
                    return new DBOrderItem.RestaurantOrderItem(itemInfo, 0);
                }
            });
            mOrderItems.addAll(items);

            List<DBOrderItem.RestaurantOrderItem> discounts = ListHelper.select(orderInfo.getDiscountsInfo(), new ListHelper.ItemDelegate<DiscountInfo, DBOrderItem.RestaurantOrderItem>() {
                @Override
                public DBOrderItem.RestaurantOrderItem getItem(DiscountInfo itemInfo) {
                    return new DBOrderItem.RestaurantOrderItem(itemInfo, 2);
                }
            });
            mOrderItems.addAll(discounts);

            return mOrderItems;
        }

        @Override
        public void notifyDataSetChanged() {
            // The cache is dropped before the list is told to re-query, so getCount and getView
            // rebuild it from the current order.
            mOrderItems = null;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return getOrderItems().size();
        }

        @Override
        public DBOrderItem.RestaurantOrderItem getItem(int position) {
            return getOrderItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever rows are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows already carry their ViewHolder tag from inflateViews.
            View view = convertView == null ? inflateViews(parent) : convertView;

            // item type 2 marks discount rows
            final boolean isDiscountRow = getItemViewType(position) == 2;
            ViewHolder holder = (ViewHolder)view.getTag();

            DBOrderItem.RestaurantOrderItem restaurantOrderItem = getItem(position);
            // Quantity and description are cleared because a recycled row may still hold a
            // product's text.
            if (isDiscountRow) {
                DiscountInfo discountInfo = (DiscountInfo) restaurantOrderItem.item;
                holder.productNameTextView.setText(discountInfo.getName());
                holder.totalTextView.setText(Money.formatCurrency(discountInfo.getAmount()));
                holder.quantityTextView.setText(null);
                holder.descriptionTextView.setText(null);
            } else {
                ItemInfo itemInfo = (ItemInfo) restaurantOrderItem.item;
                // Product name and unit price are placed on two lines of the same view.
                String productNameText = String.format("%s\n%s", itemInfo.getProductName(), itemInfo.getProductPrice());
                holder.productNameTextView.setText(productNameText);
                holder.quantityTextView.setText(itemInfo.getQuantity());
                holder.totalTextView.setText(itemInfo.getTotal());
                holder.descriptionTextView.setText(itemInfo.getDescription());
            }

            // Runs after both branches, so an empty description, including every discount row's,
            // is removed from the layout.
            int descriptionVisibility = holder.descriptionTextView.getText().length() > 0 ? View.VISIBLE : View.GONE;
            holder.descriptionTextView.setVisibility(descriptionVisibility);

            // The background is reset on every bind, so a recycled row never keeps a color.
            view.setBackgroundColor(Color.TRANSPARENT);

            return view;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_customer_display_order_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.productNameTextView = (TextView)v.findViewById(R.id.productNameTextView);
            holder.descriptionTextView = (TextView)v.findViewById(R.id.extendedDescriptionTextView);
            holder.quantityTextView = (TextView)v.findViewById(R.id.quantityTextView);
            holder.totalTextView = (TextView)v.findViewById(R.id.totalTextView);
            holder.multiplyTextView = (TextView)v.findViewById(R.id.multiplyTextView);
            v.setTag(holder);
            return v;
        }

        @Override
        public int getViewTypeCount() {
            // Row types 0 and 2 are produced, and a ListView needs every type below the declared
            // count, so the count must be at least 3.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).itemType;
        }

        @Override
        public boolean isItemViewTypePinned(int i) {
            // No row type is pinned, so no section header sticks while scrolling.
            return false;
        }

        protected class ViewHolder {
            public TextView quantityTextView;
            public TextView totalTextView;
            public TextView descriptionTextView;

            TextView productNameTextView;
            TextView multiplyTextView;
        }
    }

    /**
     * Reads the order's totals on every call instead of caching them, so a plain notify is enough
     * to refresh it.
     */
    private class OrderTotalsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            OrderInfo orderInfo = getOrderInfo();
            return orderInfo == null ? 0 : orderInfo.getTotalsInfo().size();
        }

        @Override
        public TotalInfo getItem(int position) {
            OrderInfo orderInfo = getOrderInfo();
            if (orderInfo == null) {
                return null;
            }
            return orderInfo.getTotalsInfo().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView == null ? inflateViews(parent) : convertView;

            ViewHolder holder = (ViewHolder)view.getTag();

            // getItem returns null only without an order, and then getCount is 0, so no row is
            // bound.
            TotalInfo totalInfo = getItem(position);

            String totalName = totalInfo.getTitle();
            String totalSum = totalInfo.getValue();

            holder.totalNameTextView.setText(totalName);
            holder.totalSumTextView.setText(totalSum);

            return view;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_customer_display_order_info, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.totalNameTextView = (TextView)v.findViewById(R.id.orderInfoLabelTextView);
            holder.totalSumTextView = (TextView)v.findViewById(R.id.orderInfoValueTextView);
            v.setTag(holder);
            return v;
        }

        class ViewHolder {
            TextView totalNameTextView;
            TextView totalSumTextView;
        }
    }
}
