/*
 * Drives the loyalty panel on the customer display, showing one of three layouts picked by an int
 * state: a sign-up prompt, a sign-up success message, or loyalty info with a rewards summary and,
 * for point-based programs, a list of discounts. The owner pushes the state, customer info and
 * order info through setters, and each setter repaints through invalidateView. Before the view
 * exists, that repaint does nothing and onViewCreated applies the stored values later. Button taps
 * go to the host's EventListener. Tapping a discount row sends a select or unselect message
 * through CustomerDisplayClient instead of changing anything locally, and the list reloads when
 * discount data changes are broadcast.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class DisplayLoyaltySignUpFragment extends ICFragment {
    /**
     * States are only compared for equality, so any other value, such as 2, hides the sign-up,
     * success and info layouts and the discount list.
     */
    public static final int STATE_SIGN_UP = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_INFO    = 3;

    /**
     * Kept only in source, so it has no effect at runtime and does not restrict which ints
     * setState accepts.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    // Controls
    private View mSignUpSuccessLayout;
    private TextView mSuccessTitleTextView;

    private View mSignUpLayout;
    private Button mSignUpButton;
    private Button mSignUpCancelButton;

    private TextView mSignUpErrorTextView;
    private TextView mSignUpQuestionTextView;

    private View mInfoLayout;
    private TextView mInfoTitleTextView;
    private TextView mInfoSubTitleTextView;
    private TextView mInfoRewardsSummaryTextView;
    private TextView mInfoRewardsSummaryDisclaimerTextView;
    private ListView mDiscountsList;
    private DiscountsAdapter mDiscountsAdapter;

    // Data
    @State private int mState = STATE_SIGN_UP;
    /**
     * Both may stay null, and every reader checks for that. They are kept here so the adapter,
     * which is created only in onCreateView, can be seeded with values set before the view
     * existed.
     */
    private CustomerInfo mCustomerInfo;
    private OrderInfo mOrderInfo;

    /**
     * Subscribed and unsubscribed through observeBroadcasts. It reloads the list only if the view
     * exists and the discounts are visible.
     */
    private final BroadcastReceiver mDiscountsDidChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadDiscountsIfNeeded();
        }
    };

    /**
     * Controller events listener
     */
    public interface EventListener extends ICFragment.EventListener {
        void onLoyaltySignUpPressed();
        void onLoyaltySignUpDeclined();
        void onLoyaltySignUpDismiss();
    }

    /**
     * Switch state in the layout
     * @param state new state
     */
    public void setState(@State int state) {
        // The state is stored first, so a call made before the view exists is still applied when
        // onViewCreated repaints.
        mState = state;
        invalidateView();
    }

    /**
     * Set customer info
     * @param customerInfo {@link CustomerInfo} data
     */
    public void setCustomerInfo(CustomerInfo customerInfo) {
        mCustomerInfo = customerInfo;
        // The adapter is null until onCreateView runs, and onCreateView then copies the stored
        // values into it.
        if (mDiscountsAdapter != null) {
            mDiscountsAdapter.setCustomerInfo(customerInfo);
        }
        invalidateView();
    }

    /**
     * Set order info
     * @param orderInfo {@link OrderInfo} data
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        if (mDiscountsAdapter != null) {
            mDiscountsAdapter.setOrderInfo(orderInfo);
        }
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean subscribeMode) {
        super.observeBroadcasts(subscribeMode);

        // The same receiver and the same event name, derived from the DBDiscount class, are used
        // for subscribing and unsubscribing, so a later call with false removes what a call with
        // true added.
        BroadcastManager.observeBroadcasts(
                subscribeMode, mDiscountsDidChange,
                SyncableEntity.getDataDidChangeEventName(DBDiscount.class));
    }

    private boolean isDiscountsVisible() {
        // The discount list appears only in the info state and only when the current loyalty
        // program uses point-based discounts.
        return mState == STATE_INFO && DBLoyaltyProgram.isPointBasedDiscount();
    }

    private void reloadDiscountsIfNeeded() {
        // A broadcast can arrive before onCreateView or after the view is gone, so nothing is
        // touched until the view and the list both exist.
        if (getView() == null || mDiscountsList == null || mDiscountsAdapter == null) {
            return;
        }
        if (isDiscountsVisible()) {
            mDiscountsAdapter.reloadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_customer_display_loyalty_signup, container, false);

        // Init controls
        mSignUpSuccessLayout = fragmentView.findViewById(R.id.loyalty_sign_up_success_layout);
        mSuccessTitleTextView = (TextView) fragmentView.findViewById(R.id.loyalty_success_title_text_view);

        mSignUpLayout = fragmentView.findViewById(R.id.loyalty_sign_up_layout);

        mInfoLayout = fragmentView.findViewById(R.id.loyalty_info_layout);
        mInfoTitleTextView = (TextView) fragmentView.findViewById(R.id.loyalty_info_title_text_view);
        mInfoSubTitleTextView = (TextView) fragmentView.findViewById(R.id.loyalty_info_subtitle_text_view);
        mInfoRewardsSummaryTextView = (TextView) fragmentView.findViewById(R.id.loyalty_info_rewards_summary_text_view);
        mInfoRewardsSummaryDisclaimerTextView = (TextView) fragmentView.findViewById(R.id.loyalty_info_rewards_disclaimer_text_view);

        mDiscountsList = (ListView) fragmentView.findViewById(R.id.discounts_list);

        mSignUpErrorTextView = (TextView) fragmentView.findViewById(R.id.loyalty_sign_up_error);
        mSignUpQuestionTextView = (TextView) fragmentView.findViewById(R.id.loyalty_sign_up_question);

        mSignUpButton = (Button) fragmentView.findViewById(R.id.loyalty_sign_up_button);
        mSignUpCancelButton = (Button) fragmentView.findViewById(R.id.loyalty_cancel_button);
        // Kept in a local variable because nothing but its click handler refers to it.
        Button signUpDismissButton = (Button) fragmentView.findViewById(R.id.loyalty_sign_up_dismiss_button);

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host may not have registered a listener, in which case the tap is ignored.
                EventListener listener = DisplayLoyaltySignUpFragment.this.getListener();
                if (listener != null) {
                    listener.onLoyaltySignUpPressed();
                }
            }
        });

        mSignUpCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = DisplayLoyaltySignUpFragment.this.getListener();
                if (listener != null) {
                    listener.onLoyaltySignUpDeclined();
                }
            }
        });

        signUpDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = DisplayLoyaltySignUpFragment.this.getListener();
                if (listener != null) {
                    listener.onLoyaltySignUpDismiss();
                }
            }
        });

        // The adapter starts with an empty list. The first reload happens through the
        // invalidateView call in onViewCreated, and only if the discounts are visible.
        mDiscountsAdapter = new DiscountsAdapter();
        mDiscountsAdapter.setOrderInfo(mOrderInfo);
        mDiscountsAdapter.setCustomerInfo(mCustomerInfo);
        mDiscountsList.setAdapter(mDiscountsAdapter);

        mDiscountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The order info is needed to tell whether the tapped discount is already applied.
                // Without it, the tap is ignored.
                if (mDiscountsAdapter == null || mOrderInfo == null) {
                    return;
                }

                DBDiscount discount = (DBDiscount) mDiscountsAdapter.getItem(i);
                if (discount == null) {
                    return;
                }

                // Works as a toggle: an applied discount is unselected, and an unapplied one is
                // selected only if the customer can still afford it. Nothing changes locally. The
                // row's buttons follow mOrderInfo, so they change only after setOrderInfo supplies
                // an updated order.
                if (mOrderInfo.getAppliedLoyaltyDiscounts().contains(discount.id)) {
                    // Send message to unselect discount
                    CustomerDisplayClient.getInstance().sendUnSelectedDiscount(mOrderInfo, discount.id);
                } else if (mDiscountsAdapter.discountCanBeApplied(discount)) {
                    // Send message to select discount
                    CustomerDisplayClient.getInstance().sendSelectedDiscount(mOrderInfo, discount.id);
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies any state, customer or order set before the view existed.
        invalidateView();
    }

    /**
     * Update layout with current data
     */
    public void invalidateView() {
        // Every setter calls this method, so this guard is what makes calls before onCreateView,
        // or after the view is destroyed, harmless.
        if (getView() == null) {
            return;
        }

        // The success and info layouts share one title. Its wording depends on the state, as
        // getSuccessMessageTitle explains.
        String message = getSuccessMessageTitle();
        mSuccessTitleTextView.setText(message);
        mInfoTitleTextView.setText(message);

        // The summary is rebuilt in every state, even while the info layout is hidden.
        updateLoyaltySummary();

        boolean isSignUpLayoutVisible = mState == STATE_SIGN_UP;

        mSignUpLayout.setVisibility(isSignUpLayoutVisible ? View.VISIBLE : View.GONE);
        // The sign-up texts depend on whether a loyalty program exists, so they are refreshed only
        // while that layout is shown.
        if (isSignUpLayoutVisible) {
            invalidateSignUpLayout();
        }
        mSignUpSuccessLayout.setVisibility(mState == STATE_SUCCESS ? View.VISIBLE : View.GONE);

        mInfoLayout.setVisibility(mState == STATE_INFO ? View.VISIBLE : View.GONE);
        mDiscountsList.setVisibility(isDiscountsVisible() ? View.VISIBLE : View.GONE);

        // Runs after the visibility updates so that isDiscountsVisible reflects the current state.
        reloadDiscountsIfNeeded();
    }

    private void invalidateSignUpLayout() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        // Having any current program picks the loyalty wording. Without one, the texts fall back
        // to plain customer sign-up wording.
        boolean loyaltyEnabled = loyaltyProgram != null;

        int phoneNotFoundMessageResId = loyaltyEnabled ?
                R.string.loyalty_customer_phone_not_registered : R.string.customer_phone_not_found;

        int joinTitleResId = loyaltyEnabled ?
                R.string.loyalty_join_title : R.string.no_loyalty_join_title;

        int yesButtonResId = loyaltyEnabled ?
                R.string.yes_i_want_to_join : R.string.yes_i_want_to_sign_up;

        mSignUpErrorTextView.setText(phoneNotFoundMessageResId);
        mSignUpQuestionTextView.setText(joinTitleResId);
        mSignUpButton.setText(yesButtonResId);
    }

    /**
     * Upper-cases only the first character and leaves the rest as is: "anna" becomes "Anna", and
     * "a" becomes "A". The callers pass only non-empty names.
     */
    private static String getNormalizedGreetingName(String firstName) {
        if (firstName.length() > 1) {
            firstName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1);
        } else {
            firstName = firstName.toUpperCase();
        }
        return firstName;
    }

    private String getSuccessMessageTitle() {
        String message;

        // In the success state, the title only confirms that the sign-up link was sent, using a
        // shorter text when there is no loyalty program.
        if (mState == STATE_SUCCESS) {
            message = LocalizationManager.getString(
                    DBLoyaltyProgram.currentProgram() == null ?
                            R.string.loyalty_sign_up_link_sent_short :
                            R.string.loyalty_sign_up_link_sent);
        } else {
            String customerName = "";
            boolean rewardsAvailable = false;
            if (mCustomerInfo != null) {
                // The customer's own first name wins. The loyalty record's name is used only when
                // that is empty and the record reports a valid name. The UNREGISTERED placeholder
                // counts as having no name, so it is never used in the greeting.
                String customAttributeName = mCustomerInfo.getFirstName();
                CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo.getLoyaltyInfo();

                if (TextUtils.isEmpty(customAttributeName) &&
                        loyaltyInfo != null &&
                        loyaltyInfo.hasValidCustomerName()) {
                    customAttributeName = loyaltyInfo.customerFirstName;
                }
                if (!CustomerInfo.UNREGISTERED.equals(customAttributeName)) {
                    customerName = customAttributeName;
                }

                Double availableAmount = loyaltyInfo != null ? loyaltyInfo.availableAmount : null;
                Double currentPoints = loyaltyInfo != null ? loyaltyInfo.pointsBalance : null;

                // A positive amount or a positive point balance counts as having rewards. This
                // only chooses between the generic loyalty message and the plain welcome, when no
                // name is known.
                if ((availableAmount != null && availableAmount > 0) || (currentPoints != null && currentPoints > 0)) {
                    rewardsAvailable = true;
                }
            }

            // A known name always gets the personal loyalty greeting, whatever the rewards state.
            if (TextUtils.isEmpty(customerName)) {
                message = LocalizationManager.getString(rewardsAvailable ?
                        R.string.customer_display_loyalty_message_generic :
                        R.string.customer_display_welcome);
            } else {
                message = LocalizationManager.getString(
                        R.string.customer_display_loyalty_message,
                        getNormalizedGreetingName(customerName));
            }

        }

        return message;
    }

    private void updateLoyaltySummary() {
        String summary = "";
        String disclaimer = "";

        // Starts hidden and is shown only when both a customer and a program exist. Otherwise the
        // summary and the disclaimer are set to empty strings.
        mInfoSubTitleTextView.setVisibility(View.GONE);
        DBLoyaltyProgram currentProgram = DBLoyaltyProgram.currentProgram();

        if (mCustomerInfo != null && currentProgram != null) {
            CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo.getLoyaltyInfo();

            mInfoSubTitleTextView.setVisibility(View.VISIBLE);

            Double availableAmount = loyaltyInfo != null ? loyaltyInfo.availableAmount : null;
            Double currentPoints = loyaltyInfo != null ? loyaltyInfo.pointsBalance : null;
            Double rewardProgress = loyaltyInfo != null ? loyaltyInfo.pointsUntilNextReward : null;

            // This is a different rule from the title's. Any non-null amount other than the
            // INVALID_REWARDS_AMOUNT sentinel counts, including zero.
            boolean rewardsAvailable = availableAmount != null &&
                    !availableAmount.equals(DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT);

            String rewardsAvailableSummary = LocalizationManager.getString(
                    R.string.customer_display_loyalty_message_rewards_not_available);
            if (rewardsAvailable) {
                rewardsAvailableSummary = DBLoyaltyProgram.formatReward(availableAmount, true);
            }

            // Programs that are not built in, and any case without valid rewards, always get the
            // single "redeemable today" line. It shows the formatted amount or the "not available"
            // text.
            if (!rewardsAvailable || !DBLoyaltyProgram.isBuiltIn(currentProgram)) {
                summary += LocalizationManager.getString(
                        R.string.customer_display_loyalty_message_redeemable_today_format,
                        rewardsAvailableSummary);
            } else {
                // For built-in programs, the whole amount counts as redeemable only when the
                // program accepts it. Otherwise it counts as 0, and the zero and below-minimum
                // branches below apply.
                Double redeemableReward = currentProgram.isRewardRedeemable(availableAmount) ?
                        availableAmount : 0.0;

                if (redeemableReward > 0) {
                    // The full amount is shown as redeemable today when there is no cap, when the
                    // amount is within the cap, or when the program is point-based. Otherwise both
                    // the cap and the total are shown. For example, 30 available with a cap of 20
                    // shows 20 and 30.
                    if (DBLoyaltyProgram.isPointBasedDiscount(currentProgram) ||
                            currentProgram.maxRedeemableAmount == null ||
                            redeemableReward <= currentProgram.maxRedeemableAmount) {
                        summary += LocalizationManager.getString(
                                R.string.customer_display_loyalty_message_redeemable_today_format,
                                rewardsAvailableSummary);
                    } else {
                        summary += LocalizationManager.getString(
                                R.string.customer_display_loyalty_message_rewards_details_format,
                                DBLoyaltyProgram.formatReward(currentProgram.maxRedeemableAmount.doubleValue(), true),
                                rewardsAvailableSummary);
                    }

                } else if (availableAmount == 0) {
                    // Reached when the amount is not redeemable and exactly zero. The unboxed
                    // comparison shows a zero reward instead of the details line.
                    summary +=
                            LocalizationManager.getString(
                                    R.string.customer_display_loyalty_message_reward_format,
                                    DBLoyaltyProgram.formatReward(availableAmount.doubleValue(), true));
                } else {
                    // A non-zero amount the program will not redeem shows 0 as redeemable next to
                    // the total. The disclaimer then states the program's minimum redeemable
                    // amount.
                    summary += LocalizationManager.getString(
                            R.string.customer_display_loyalty_message_rewards_details_format,
                            DBLoyaltyProgram.formatReward(redeemableReward.doubleValue(), true),
                            rewardsAvailableSummary);

                    disclaimer = LocalizationManager.getString(
                            R.string.customer_display_loyalty_message_min_redeemable_format,
                            DBLoyaltyProgram.formatReward(currentProgram.minimalRedeemableAmount, false));
                }
            }

            // The point balance and the next-reward progress are each added only when present,
            // each after a blank line.
            if (currentPoints != null) {
                summary += "\n\n" + LocalizationManager.getString(
                        R.string.customer_display_loyalty_message_point_balance_format,
                        Money.formatDecimal(currentPoints.doubleValue()));
            }

            if (rewardProgress != null) {
                summary += "\n\n" + LocalizationManager.getString(
                        R.string.customer_display_loyalty_message_next_reward_format,
                        Money.formatDecimal(rewardProgress.doubleValue()));
            }
        }

        mInfoRewardsSummaryTextView.setText(summary);
        mInfoRewardsSummaryDisclaimerTextView.setText(disclaimer);
    }

    @Override
    public EventListener getListener() {
        // The host's listener must implement EventListener, or this cast throws ClassCastException
        // on the first button tap.
        return (EventListener) super.getListener();
    }

    /**
     * Lists the discounts the customer could apply and decides which show an "apply" or "applied"
     * marker. It keeps its own references to the order and customer, so the fragment's setters
     * must forward every change.
     */
    private static class DiscountsAdapter extends BaseAdapter {
        private List<DBDiscount> mAvailableDiscounts = new ArrayList<>();
        private OrderInfo mOrderInfo;
        private CustomerInfo mCustomerInfo;

        public void setOrderInfo(OrderInfo orderInfo) {
            mOrderInfo = orderInfo;
        }

        public void setCustomerInfo(CustomerInfo customerInfo) {
            mCustomerInfo = customerInfo;
        }

        /**
         * Takes the customer's available amount, subtracts the point costs of listed discounts
         * already applied to the order, and compares the rest with this discount's cost. For
         * example, 100 available with a 40-point discount applied leaves 60, so a 50-point
         * discount passes and a 70-point one fails. It always returns false without order info.
         */
        public boolean discountCanBeApplied(DBDiscount discount) {
            if (mOrderInfo == null) {
                return false;
            }

            CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo == null ? null :
                    mCustomerInfo.getLoyaltyInfo();

            final List<?> appliedDiscounts = mOrderInfo.getAppliedLoyaltyDiscounts();
            // Only applied discounts that are also in the current list are subtracted. An applied
            // discount missing from the list does not reduce the remaining points.
            int selectedDiscountPoints = ListHelper.sumInt(
                    mAvailableDiscounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
                        @Override
                        public Integer getItem(DBDiscount item) {
                            return appliedDiscounts.contains(item.id) ? item.pointCost.intValue() : 0;
                        }
                    });

            // The point cost is truncated to an int before the comparison, the same way it is when
            // summing.
            double pointCost = discount.pointCost.intValue();

            Double customerPoints = Money.subtract(
                    Double.valueOf(loyaltyInfo != null && loyaltyInfo.availableAmount != null ?
                            loyaltyInfo.availableAmount.doubleValue() : 0.0),
                    selectedDiscountPoints);

            return pointCost <= customerPoints;
        }

        public List<DBDiscount> getBaseDiscounts() {
            List<DBDiscount> baseDiscounts = DBDiscount.getPointBasedDiscounts();

            // When DBLoyaltyProgram.isSumup() holds, only discounts matching one of the customer's
            // rewards are offered, and a customer with no rewards sees an empty list.
            if (DBLoyaltyProgram.isSumup()) {
                final CustomerInfo.LoyaltyInfo loyaltyInfo = mCustomerInfo == null ? null :
                        mCustomerInfo.getLoyaltyInfo();

                if (loyaltyInfo != null && loyaltyInfo.rewards != null && !loyaltyInfo.rewards.isEmpty()) {
                    // Only discounts matching one of the customer's rewards are offered
                    baseDiscounts = ListHelper.filter(
                            baseDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                                @Override
                                public Boolean getItem(DBDiscount item) {
                                    // A discount without an external id can never match a reward,
                                    // so it is dropped.
                                    if (TextUtils.isEmpty(item.externalId)) {
                                        return false;
                                    }
                                    return CustomerInfo.getRewardByUId(loyaltyInfo.rewards, item.externalId) != null;
                                }
                            });
                } else {
                    baseDiscounts = new ArrayList<>();
                }
            }
            return baseDiscounts;
        }

        public void reloadData() {
            // The list is replaced as a whole and then redrawn, so the filtering always uses the
            // current customer info.
            mAvailableDiscounts = getBaseDiscounts();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAvailableDiscounts.size();
        }

        @Override
        public Object getItem(int position) {
            return mAvailableDiscounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the ViewHolder set in inflateViews, which spares the findViewById
            // lookups.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            DBDiscount discount = (DBDiscount) getItem(position);

            // The row label combines the discount name and its point cost through a localized
            // template.
            holder.nameTextView.setText(
                    LocalizationManager.getString(R.string.loyalty_discount_name_template,
                            discount.discountName, discount.pointCost));

            boolean applicable = discountCanBeApplied(discount);
            boolean selected = mOrderInfo != null && mOrderInfo.getAppliedLoyaltyDiscounts().contains(discount.id);

            // "Apply" shows only for an unselected discount the customer can afford, and "Applied"
            // shows whenever the discount is selected. An unaffordable, unselected discount shows
            // neither.
            holder.applyButton.setVisibility(!selected && applicable ? View.VISIBLE : View.GONE);
            holder.appliedButton.setVisibility(selected ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_loyalty_discount, parent, false);
            // The holder is stored as the row's tag so that getView can read it back when the row
            // is recycled.
            view.setTag(new ViewHolder(view));
            return view;
        }

        /**
         * Caches a row's three text views so that rebinding does not look them up again.
         */
        private static class ViewHolder {
            final TextView nameTextView;
            final TextView applyButton;
            final TextView appliedButton;

            public ViewHolder(View rootView) {
                nameTextView = (TextView) rootView.findViewById(R.id.name_text_view);
                applyButton = (TextView) rootView.findViewById(R.id.applyButton);
                appliedButton = (TextView) rootView.findViewById(R.id.appliedButton);
            }
        }
    }
}
