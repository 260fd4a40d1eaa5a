package com.velmeren.DB.Models;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    private static final String CUSTOM_REFERENCE_COLUMN_NAME = "tableNumber";

    public static final String ORDER_KEY = "ORDER_KEY";
    public static final String ORDER_DELETED = "ORDER_DELETED";
    public static final String ORDER_UPDATED = "ORDER_UPDATED";
    public static final String ORDER_DID_SAVE = "ORDER_DID_SAVE";
    public static final String ORDER_CUSTOMER_CHANGED = "ORDER_CUSTOMER_CHANGED";
    public static final String CURRENT_TRANSACTION_ID = "CURRENT_TRANSACTION_ID";
    public static final String SHIPPING_INFO_CHANGED = "SHIPPING_INFO_CHANGED";
    public static final String SEARCHED_ORDER_DETAILS_DID_SYNC = "SEARCHED_ORDER_DETAILS_DID_SYNC";

    /**
     * Default validation mask with every non-sign bit set, so each individual VALIDATE_PARAM_*
     * flag tests as enabled until it is excluded.
     */
    public static final int VALIDATE_PARAM_DEFAULT = Integer.MAX_VALUE;
    public static final int VALIDATE_PARAM_ON_HOLD = 0x1;
    public static final int VALIDATE_PARAM_EBT_RESTRICTION = 0x2;

    public static final String MAP_REPRESENTATION_ITEMS = "items";
    public static final String MAP_REPRESENTATION_PAYMENTS = "payments";
    public static final String MAP_REPRESENTATION_CUSTOMER = "customer";
    public static final String MAP_REPRESENTATION_TAXES = "orderTaxes";
    public static final String MAP_REPRESENTATION_TIPS = "orderTips";
    public static final String MAP_REPRESENTATION_CREDIT_CARD_TOKEN = "creditCardToken";

    @Column
    public String temporaryOrderId;

    @Column
    public Integer companyId;

    @Column
    public Integer kioskDeviceId;

    @Column(name = CUSTOM_REFERENCE_COLUMN_NAME)
    public String customReference;

    @Column
    public Integer salesPersonId;

    @Column
    public Long cashRegisterMobileId;

    @Column
    public Integer cashRegisterId;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public Date createdOn;

    @Column
    public Boolean changesAllowed;

    @Column
    public boolean isOnHold;

    @Column
    public Date lastPutOnHoldDate;

    @Column
    public String deviceId;

    @Column
    public String deviceName;

    @Column
    public String version;

    @Column
    public String registerName;

    @Column
    public String currencyCode;

    @Column
    public String firstSalesPersonName;

    @Column
    public Integer shippingStatusId;

    @Column
    public Integer shippingOptionId;

    @Column
    public Date shippingDate;

    @Column
    public String shippingDetailsData;

    @Column
    public String transactionErrors;

    @Column
    public String partyName;

    @Column
    public int partySize;

    @Column
    public Date finalizedDate;

    @Column
    public String finalizedDeviceId;

    @Column
    public String finalizedDeviceName;

    @Column
    public String finalizedRegisterName;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public boolean isReturn;

    @Column
    public double earnedRewardPoints;

    @Column
    public Integer checkSplitCount;

    @Column
    public boolean isPaymentsSplitted;

    @Column
    public Integer paymentsSplitNumber;

    @Column
    public Boolean isPaymentsSplitFinished;

    @Column
    public Integer orderSourceId;

    @Column
    public Integer orderTypeId;

    @Column
    public Integer deliveryProviderId;

    @Column
    public String externalDeliveryProvider;

    @Column
    public Integer deliveryEmployeeId;

    @Column
    public Integer marketingLogId;

    @Column
    public double rewardPoints;

    @Column
    public double frwdBalance;

    @Column
    public double remainingBalance;

    @Column
    public Double latitude;

    @Column
    public Double longitude;

    @Column
    public Date processingStartDate;

    @Column
    public Date processingEndDate;

    @Column
    public Integer assignedSalesPersonId;

    @Column
    public boolean shouldApplySalespersonToAllItems;

    @Column
    public Integer assignedTaxCategoryId;

    @Column
    public boolean shouldApplyTaxCategoryToAllItems;

    @Column
    public boolean hasOfflinePayments;

    @Column
    public Double taxRate;

    @Column
    public String customAttributes;

    @Column
    public Date nextPaymentDate;

    @Column
    public Integer creditCardTokenId;

    @Column
    public boolean isTipAdjusted;

    @Column
    public double subtotalExclTax = 0;

    @Column
    public double subtotalInclTax = 0;

    @Column
    public double tax = 0;

    @Column
    public double taxes = 0;

    @Column
    public double tips = 0;

    @Column
    public double total = 0;

    @Column
    public boolean isTaxExempt = false;

    @Column
    public boolean isDiscountsAutomationDisabled = false;

    @Column
    public double balance = 0;

    @Column
    public boolean isSplit = false;

    @Column
    public double discount;

    @Column
    public boolean isMemberPriceEligible = false;

    @Column
    public boolean cdpEnabled = true;

    private int mCurrentOrderValidationParam = VALIDATE_PARAM_DEFAULT;

    public boolean isAdditionalPayment = false;
    public boolean isDisabled = false;

    private Map<DBCartRestriction, List<DBOrderItem>> mAppliedRestrictions = new HashMap<>();

    private DBOrder mReturnOrder;
    private DBOrder mPreviousOrder;

    private List<DBOrderItem> mItems;
    private List<DBOrderItem> mVoidedItems;
    private List<DBOrderItem> mAccountReceivableItems;
    private List<DBPayment> mPayments;
    private List<DBPayment> mWebPaymentsToVoidOnRefund;
    private List<DBOrderTax> mOrderTaxes;
    private List<DBTip> mTips;
    private List<DBBooking> mAppointmentsToCheckout;
    private DBCustomer mCustomer;
    private DBEmployee mSalesperson;
    private DBEmployee mDeliveryEmployee;
    private DBCreditCardToken mCreditCardToken;
    private DBTaxCategory mCachedTaxCategory;
    private OrderCustomAttributes mCustomAttributesCache;
    private boolean mTaxCalculated;

    // Raincheck order
    private boolean mIsRainCheckRefund;
    private boolean mIsDiscountsCleared = false;
    /**
     * Discounts staged by applyDiscounts. They accumulate until the list is cleared.
     */
    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();

    // Not saved to the database.
    private boolean mIsHstRebateEligible = false;

    /**
     * Builds the list of actions in a fixed order, and that order is the order in which they are
     * added. With no current company the list is empty. Several actions also require the order to
     * belong to the current company.
     */
    public List<Action> getApplicableActions() {
        List<Action> actions = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return actions;
        }

        boolean isFromCurrentCompany = isFromCurrentCompany();
        boolean isRestaurant = company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean isCheckPrintEnabled = company.isCheckPrintEnabled();
        boolean isPrintStarterReceiptEnabled = company.isPrintStarterReceiptEnabled() && isFromCurrentCompany;
        boolean isOrderReferencePromptEnabled = company.isOrderReferencePromptEnabled() && isFromCurrentCompany;
        boolean isTipAdjustEnabled = company.isTipAdjustEnabled() && isFromCurrentCompany;
        Shipping.Status shippingStatus = getShippingStatus();

        // An on-hold order that is not complete is treated as an open invoice: it gets preview and
        // void/delete actions instead of the receipt and refund actions.
        boolean isOnHoldInvoice = isOnHold() && !isComplete();

        boolean isSendToKitchenButtonEnabled = DeviceManager.hasConnectedKitchenDevices() && isFromCurrentCompany;
        boolean refundable = !isOnHoldInvoice && isRefundable();
        boolean shippingStatusEditable = !isOnHoldInvoice &&
                shippingStatus != Shipping.Status.ShippingNotRequired && isFromCurrentCompany;
        boolean shippingCancelAvailable = !isOnHoldInvoice &&
                shippingStatus == Shipping.Status.NotYetShipped && isFromCurrentCompany;
        boolean updateRewardsEligible = !isOnHoldInvoice && qualifiesForSynergyRewards() && isFromCurrentCompany;

        if (isOnHoldInvoice) {
            actions.add(Action.PrintPreviewCopy);
            // Void is offered instead of Delete when mustBeVoided() is true.
            actions.add(mustBeVoided() ? Action.Void : Action.Delete);
        }
        else {
            actions.add(Action.Email);
            actions.add(Action.Text);
            actions.add(Action.PrintCustomerCopy);
            actions.add(Action.PrintMerchantCopy);

            if (refundable) {
                actions.add(Action.PrintGiftCopy);
            }
        }

        // When check printing is enabled, split bill comes with print check. Otherwise only a
        // full-service restaurant offers split bill. In both cases an order that is already split
        // cannot be split again.
        if (isCheckPrintEnabled && isOnHoldInvoice) {
            actions.add(Action.PrintCheck);

            if (!isSplit) {
                actions.add(Action.SplitBill);
            }
        } else if (isRestaurant && isOnHoldInvoice && !isSplit) {
            actions.add(Action.SplitBill);
        }

        if (isPrintStarterReceiptEnabled && getCustomAttributes().teeSheetCheckinInfo != null) {
            actions.add(Action.PrintStarterCopy);
        }

        if (!getPaymentsWithCreditCardSlips().isEmpty() && isFromCurrentCompany) {
            actions.add(Action.PrintCreditCardSlips);
        }

        if (!getSoldGiftCardItems().isEmpty() && !isOnHoldInvoice && isFromCurrentCompany) {
            actions.add(Action.PrintGiftCardSlips);
        }

        if (shippingCancelAvailable) {
            actions.add(Action.ShippingCancel);
        }

        if (shippingStatusEditable) {
            actions.add(Action.ShippingStatus);
        }

        if (isSendToKitchenButtonEnabled) {
            actions.add(Action.SendToKitchen);
        }

        if (updateRewardsEligible) {
            actions.add(Action.UpdateRewards);
        }

        if (refundable) {
            actions.add(Action.Refund);
        }

        if (isOrderReferencePromptEnabled && isOnHoldInvoice) {
            actions.add(Action.OrderReference);
        }

        if (isTipAdjustEnabled && isTipAdjustable()) {
            actions.add(Action.AdjustTip);
        }

        return actions;
    }

    /**
     * An order is a system order if it is an additional payment or if any of its items comes from
     * a booking deposit.
     */
    public boolean isSystem() {
        boolean containsBookingDeposits = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.getItemSource() == DBOrderItem.ItemSource.BookingDeposit;
            }
        }) != null;

        return isAdditionalPayment || containsBookingDeposits;
    }

    private static final List<PaymentMethod.Type> SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES = Arrays.asList(
            PaymentMethod.Type.CreditCard,
            PaymentMethod.Type.OutsidePayment
    );

    private static boolean sIsKitchenDisplay = Settings.isAppConfig("kitchenDisplay");

    /**
     * Every new order gets a random temporary id and takes its company, user, device and register
     * details from the current session. On a kitchen display createdOn is left null.
     */
    public DBOrder() {
        DBCompany company = DBCompany.currentCompany();

        this.temporaryOrderId = UUID.randomUUID().toString();
        this.companyId = UserSession.getInstance().getCurrentCompanyId();
        this.salesPersonId = UserSession.getInstance().getCurrentUserId();
        this.createdOn = sIsKitchenDisplay ? null : DateUtil.sqlNow();
        this.changesAllowed = true;
        this.isOnHold = false;
        this.deviceId = ICDevice.getDeviceId();
        this.deviceName = ICDevice.getDeviceName();
        this.version = LocalizationManager.getAppVersion();
        this.registerName = ICDevice.getUserDefinedName();

        if (company != null) {
            DBCurrency currency = company.getCurrency();
            if (currency != null) {
                this.currencyCode = currency.currencyCode;
            }

            // Only runs when a current company exists. getDefaultShippingMethod() is dereferenced
            // without a null check.
            this.shippingOptionId = company.getDefaultShippingMethod().id;
        }
    }

    /**
     * Only return orders are affected. PayLater payments on them are marked deleted, not removed
     * from the list.
     */
    public void removeVirtualPaymentsIfNeeded() {
        if (!isReturn) {
            return;
        }

        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                payment.markAsDeleted();
            }
        }
    }

    public Integer getAssignedTaxCategoryId() {
        return assignedTaxCategoryId;
    }

    /**
     * The cached tax category belongs to the previous id, so it is dropped here to force a fresh
     * lookup.
     */
    public void setAssignedTaxCategoryId(Integer assignedTaxCategoryId) {
        this.assignedTaxCategoryId = assignedTaxCategoryId;
        this.mCachedTaxCategory = null;
    }

    public boolean isCdpEnabled() {
        DBCompany company = DBCompany.currentCompany();

        // The fee needs the company setting, this order's flag and a positive customer total, all
        // at once. The result is false when there is no current company.
        return (company != null) && (company.isCdpEnabled() && cdpEnabled && getCustomerTotal() > 0);
    }

    public boolean isCdpEnabled(PaymentMethod paymentMethod) {
        return paymentMethod != null && isCdpEnabled(paymentMethod.type);
    }

    /**
     * Only the payment types in SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES (credit card and outside
     * payment) can carry the fee.
     */
    public boolean isCdpEnabled(PaymentMethod.Type paymentMethodType) {
        return isCdpEnabled() && SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES.contains(paymentMethodType);
    }

    /**
     * Returns early when the value is unchanged so no order-change notification is sent for a
     * no-op.
     */
    public void setCdpEnabled(boolean cdpEnabled) {
        if (cdpEnabled == this.cdpEnabled) {
            return;
        }

        this.cdpEnabled = cdpEnabled;
        onOrderChanged();
    }

    public List<Integer> getPendingDiscountsIds() {
        List<Integer> pendingDiscountIds = getCustomAttributes().pendingDiscounts;
        return pendingDiscountIds != null ? pendingDiscountIds : new ArrayList<>();
    }



    private List<DBDiscount> mPendingDiscounts;

    /**
     * The cache is used only when it is non-empty, so an empty cache is rebuilt from the stored
     * ids on every call. Ids that are null or no longer resolve to a discount are dropped, so the
     * returned list can be shorter than the stored id list.
     */
    private List<DBDiscount> getPendingDiscounts() {
        if (mPendingDiscounts != null && !mPendingDiscounts.isEmpty()) {
            return mPendingDiscounts;
        }

        List<Integer> pendingDiscountIds = getCustomAttributes().pendingDiscounts;
        if (pendingDiscountIds == null || pendingDiscountIds.isEmpty()) {
            return new ArrayList<>();
        }

        mPendingDiscounts = new ArrayList<>();

        for (Integer discountId : pendingDiscountIds) {
            if (discountId == null) {
                continue;
            }

            DBDiscount discount = SyncableEntity.findById(DBDiscount.class, discountId);
            if (discount != null) {
                mPendingDiscounts.add(discount);
            }
        }

        return mPendingDiscounts;
    }

    private void addPendingDiscount(DBDiscount discount) {
        List<DBDiscount> pendingDiscounts = getPendingDiscounts();
        pendingDiscounts.add(discount);
        setPendingDiscounts(pendingDiscounts);
    }

    /**
     * Keeps the cached discounts and the persisted id list in step. An empty or null input stores
     * null rather than an empty list, and getPendingDiscountsIds turns that null back into an
     * empty list.
     */
    private void setPendingDiscounts(List<DBDiscount> pendingDiscounts) {
        mPendingDiscounts = pendingDiscounts;
        List<Integer> pendingDiscountIds = pendingDiscounts != null && !pendingDiscounts.isEmpty()
                ? ListHelper.select(pendingDiscounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
                    @Override
                    public Integer getItem(DBDiscount item) {
                        return item.id;
                    }
                }) : null;

        getCustomAttributes().pendingDiscounts = pendingDiscountIds;
    }

    public Map<Integer, Integer> getAutoDiscountsQuantity() {
        Map<Integer, Integer> autoDiscountsQuantity = getCustomAttributes().autoDiscountsQuantity;
        return autoDiscountsQuantity != null ? autoDiscountsQuantity : new HashMap<Integer, Integer>();
    }

    /**
     * getAutoDiscountsQuantity returns a new map when none is stored, so the result has to be
     * written back through setAutoDiscountsQuantityMap for the change to be kept.
     */
    public void setAutoDiscountQuantity(DBDiscount discount, Integer quantity) {
        Map<Integer, Integer> autoDiscountsQuantity = getAutoDiscountsQuantity();

        // A discount with no id is stored under key 0, so all such discounts share one quantity
        // entry.
        autoDiscountsQuantity.put(discount.id == null ? 0 : discount.id, quantity);

        setAutoDiscountsQuantityMap(autoDiscountsQuantity);
    }

    public void setAutoDiscountsQuantityMap(Map<Integer, Integer> autoDiscountsQuantity) {
        getCustomAttributes().autoDiscountsQuantity = autoDiscountsQuantity;
    }

    /**
     * Records the restriction against its items and applies it to each one. A restriction that is
     * applied again replaces the previous item list in the map.
     */
    public void applyRestriction(DBCartRestriction restriction, List<DBOrderItem> applyToItems) {
        mAppliedRestrictions.put(restriction, applyToItems);
        for (DBOrderItem item : applyToItems) {
            item.applyRestriction(restriction);
        }
    }

    public Map<DBCartRestriction, List<DBOrderItem>> getAppliedRestrictions() {
        return mAppliedRestrictions;
    }

    /**
     * Clears the restriction map and the restrictions on every current item, keeping both in step.
     */
    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
        for (DBOrderItem item : getItems()) {
            item.clearAppliedRestrictions();
        }
    }

    public boolean addAndApplyDiscounts(List<String> promoCodes, boolean allowDuplicates) {
        return addAndApplyDiscounts(promoCodes, getAppliedDiscounts(), allowDuplicates, true);
    }

    /**
     * Looks up each promo code and appends any matching discount to the caller's list, which this
     * method changes in place. Codes that match no discount are skipped. When allowDuplicates is
     * false, a discount whose id is already in the list is also skipped. The list is applied even
     * when nothing was added, but only when promoCodes is non-empty. The return value reports only
     * whether something was added.
     */
    public boolean addAndApplyDiscounts(List<String> promoCodes, List<DBDiscount> discounts, boolean allowDuplicates, boolean notifyOrderChanged) {
        if (promoCodes.isEmpty()) {
            return false;
        }

        boolean wasChanged = false;

        for (String promoCode : promoCodes) {
            final DBDiscount discount = DBDiscount.findByCouponCode(promoCode);

            if (discount == null || (!allowDuplicates
                && ListHelper.firstOrDefault(
                        discounts,
                        new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount item) {
                                return Objects.equals(item.id, discount.id);
                            }
                        }
                ) != null
            )) {
                continue;
            }

            discounts.add(discount);

            wasChanged = true;
        }

        applyDiscounts(discounts, notifyOrderChanged);

        return wasChanged;
    }

    public void applyDiscounts(List<DBDiscount> discounts) {
        applyDiscounts(discounts, true);
    }

    /**
     * Resets the pending-discount ids before staging, so ids left over from an earlier call are
     * not applied a second time. An empty list clears the order-level discounts on every item
     * instead of staging nothing; a non-empty list is appended to the staged discounts and is not
     * deduplicated here.
     */
    public void applyDiscounts(List<DBDiscount> discounts, boolean notifyOrderChanged) {
        setPendingDiscounts(null);
        if (discounts.isEmpty()) {
            clearOrderLevelDiscounts();
        } else {
            mDiscountsToApply.addAll(discounts);
        }

        if (notifyOrderChanged) {
            onOrderChanged();
        }
    }

    public void addToAppliedDiscounts(DBDiscount discount) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        appliedDiscounts.add(discount);
        applyDiscounts(appliedDiscounts);
    }

    public void removePaymentDiscount(final DBPayment payment) {
        removeDiscountsWithPredicate(new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                return Objects.equals(discount.paymentMobileId, payment.mobileId);
            }
        });
    }

    /**
     * Removes only the first discount that matches the predicate. If nothing matches, the method
     * returns without reapplying, so no order-change notification is sent.
     */
    private void removeDiscountsWithPredicate(ListHelper.ItemDelegate<DBDiscount, Boolean> predicate) {
        List<DBDiscount> discounts = getAppliedDiscounts();
        DBDiscount discountToRemove = ListHelper.firstOrDefault(discounts, predicate);
        if (discountToRemove == null) {
            return;
        }
        discounts.remove(discountToRemove);
        applyDiscounts(discounts);
    }

    public List<DBDiscount> getDiscountsToApply() {
        return mDiscountsToApply;
    }

    private void clearOrderLevelDiscounts() {
        mIsDiscountsCleared = true;
        mDiscountsToApply.clear();
        for (DBOrderItem item : getItems()) {
            item.clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
        }
    }

    public boolean isDiscountsCleared() {
        return mIsDiscountsCleared;
    }

    public int getValidationParam() {
        return mCurrentOrderValidationParam;
    }

    public void setValidationParam(int validationParam) {
        mCurrentOrderValidationParam = validationParam;
    }

    /**
     * Clears the given bits in the validation mask, leaving all others set. Starting from
     * VALIDATE_PARAM_DEFAULT (all bits of Integer.MAX_VALUE set), excluding VALIDATE_PARAM_ON_HOLD
     * (0x1) leaves 0x7FFFFFFE, so the on-hold check no longer matches.
     */
    public void excludeFromValidationParam(int complimentaryParam) {
        mCurrentOrderValidationParam &= ~complimentaryParam;
    }

    /**
     * Sets the given bits back into the validation mask; setting a bit that is already set changes
     * nothing.
     */
    public void addToValidationParam(int complimentaryParam) {
        mCurrentOrderValidationParam |= complimentaryParam;
    }

    public boolean isRainCheckRefund() {
        return mIsRainCheckRefund;
    }

    public void setIsRainCheckRefund(boolean isRainCheckRefund) {
        mIsRainCheckRefund = isRainCheckRefund;
    }

    public boolean isHstRebateEligible() {
        return mIsHstRebateEligible;
    }

    public void setHstRebateEligible(boolean isHstRebateEligible) {
        mIsHstRebateEligible = isHstRebateEligible;
    }

    /**
     * Tips are offered only once per order: there must be no payment that already has a tip,
     * payments must not be split, the order must not be an additional payment, and both the amount
     * to pay and the tip-eligible subtotal must be positive.
     */
    public boolean isEligibleForTips() {
        DBCompany company = DBCompany.currentCompany();
        boolean tipsEnabled = (company != null && company.tipsEnabled);

        return tipsEnabled
                && getPaymentsWithTips().isEmpty()
                && !isPaymentsSplitted
                && !isAdditionalPayment
                && getTotalToPay() > 0
                && getTipEligibleSubTotal() > 0;
    }

}
