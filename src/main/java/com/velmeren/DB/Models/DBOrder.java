/*
 * Persists a point-of-sale order as an ActiveAndroid row and acts as the root of its items,
 * payments, tips, order-level taxes and discounts, which it lazy-loads into cached lists and saves
 * or deletes together in one transaction. Edits go through methods such as addItem, removeItem,
 * setCustomer or applyDiscounts, which usually end in onOrderChanged. That method reruns automated
 * and order-level discount distribution, regenerates tax records, reapplies cart restrictions and
 * recomputes the stored subtotal, discount, tax and total columns. Values that are not columns
 * live in the customAttributes JSON text, parsed once into OrderCustomAttributes and written back
 * on save. validate checks the order before payment, while finalizeOrder and finalizeAndSave close
 * it, settle pay-later balances and stamp device data.
 */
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
import android.database.DatabaseUtils;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LogManager;
import android.content.Intent;
import android.text.TextUtils;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.isskit.Helpers.BroadcastManager;
import java.util.Collections;
import java.util.Iterator;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.JsonParser;
import java.util.HashSet;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.isskit.Helpers.ListHelper.ItemDelegate;
import java.util.Calendar;
import android.os.Looper;
import android.util.SparseArray;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import android.util.LongSparseArray;
import com.google.common.collect.Lists;
import com.velmeren.UI.Shared.Components.KeyValueHolder;
import java.util.Set;
import android.util.Pair;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import android.database.Cursor;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import android.provider.BaseColumns;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    /**
     * Database column name used for customReference; mapPropertyValuesFromJSON moves incoming JSON
     * under this key to the Java field's name.
     */
    private static final String CUSTOM_REFERENCE_COLUMN_NAME = "tableNumber";

    /**
     * Intent extra key under which broadcastEvent attaches this order; the action strings that
     * follow are the intent actions sent through BroadcastManager.
     */
    public static final String ORDER_KEY = "ORDER_KEY";
    public static final String ORDER_DELETED = "ORDER_DELETED";
    public static final String ORDER_UPDATED = "ORDER_UPDATED";
    public static final String ORDER_DID_SAVE = "ORDER_DID_SAVE";
    public static final String ORDER_CUSTOMER_CHANGED = "ORDER_CUSTOMER_CHANGED";
    /**
     * Settings key for the order currently being paid; finalizeCompletedOrdersIfNeeded skips the
     * held order whose temporaryOrderId matches its value.
     */
    public static final String CURRENT_TRANSACTION_ID = "CURRENT_TRANSACTION_ID";
    public static final String SHIPPING_INFO_CHANGED = "SHIPPING_INFO_CHANGED";
    public static final String SEARCHED_ORDER_DETAILS_DID_SYNC = "SEARCHED_ORDER_DETAILS_DID_SYNC";

    /**
     * Bit flags for mCurrentOrderValidationParam. The default sets every non-sign bit, which
     * validate reads as "run every check". Clearing any bit, for example with
     * excludeFromValidationParam, switches that off and leaves only the checks gated on the bits
     * that remain.
     */
    public static final int VALIDATE_PARAM_DEFAULT = Integer.MAX_VALUE;
    /**
     * Bit 0x1; validate reads this bit as the switch for the basic cart checks (order type, empty
     * cart, restaurant modifiers, cart restrictions).
     */
    public static final int VALIDATE_PARAM_ON_HOLD = 0x1;
    public static final int VALIDATE_PARAM_EBT_RESTRICTION = 0x2;

    /**
     * Keys used by toMapRepresentation for the nested child lists and related objects.
     */
    public static final String MAP_REPRESENTATION_ITEMS = "items";
    public static final String MAP_REPRESENTATION_PAYMENTS = "payments";
    public static final String MAP_REPRESENTATION_CUSTOMER = "customer";
    public static final String MAP_REPRESENTATION_TAXES = "orderTaxes";
    public static final String MAP_REPRESENTATION_TIPS = "orderTips";
    public static final String MAP_REPRESENTATION_CREDIT_CARD_TOKEN = "creditCardToken";

    /**
     * Random UUID string assigned in the constructor; compared with the CURRENT_TRANSACTION_ID
     * setting to recognize the order that is being paid right now.
     */
    @Column
    public String temporaryOrderId;

    @Column
    public Integer companyId;

    @Column
    public Integer kioskDeviceId;

    /**
     * Stored in the tableNumber column. Holds the typed order reference, or the generated daily
     * number for food businesses (see getNextOrderReference).
     */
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

    /**
     * Boxed, so a null read from a row counts as allowed; isChangesAllowed treats only
     * Boolean.FALSE as locked.
     */
    @Column
    public Boolean changesAllowed;

    @Column
    public boolean isOnHold;

    /**
     * Set each time the order is put on hold and cleared by finalizeOrder. The first hold also
     * moves createdOn to the hold time (see setOnHoldDate).
     */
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

    /**
     * Shipping.Status id; setShippingStatus copies the same status to every item.
     */
    @Column
    public Integer shippingStatusId;

    /**
     * Shipping.Type id; the constructor seeds it from the company's default shipping method.
     */
    @Column
    public Integer shippingOptionId;

    @Column
    public Date shippingDate;

    /**
     * Serialized Shipping.Info text, kept null when the info serializes to empty JSON.
     */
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

    /**
     * Link to the order this one returns or pays toward: the server id when known, otherwise the
     * local mobile id in previousOrderMobileId. Returns and additional payments both use these two
     * fields.
     */
    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column
    public boolean isReturn;

    @Column
    public double earnedRewardPoints;

    /**
     * Number of bills for a split check; getCheckSplitCount maps null or non-positive values to 1.
     */
    @Column
    public Integer checkSplitCount;

    /**
     * Installment split state managed by setPaymentSplitNumber; while set, getChargeTotal divides
     * the customer total by paymentsSplitNumber.
     */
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

    /**
     * JSON text behind OrderCustomAttributes; read through getCustomAttributes and rewritten from
     * the parsed cache in saveWithoutRelations.
     */
    @Column
    public String customAttributes;

    /**
     * Due date of the next installment, set in finalizeOrder for split-payment orders and cleared
     * by setPaymentSplitNumber.
     */
    @Column
    public Date nextPaymentDate;

    @Column
    public Integer creditCardTokenId;

    @Column
    public boolean isTipAdjusted;

    /**
     * Stored totals, recomputed by prepareTotals. tax holds the amount for the useAvalaraTax mode
     * and taxes the built-in tax amount; setPreparedTaxTotal zeroes the unused one so total =
     * subtotalExclTax - discount + tax + taxes + tips.
     */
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

    /**
     * Unpaid amount left on the order. finalizeOrder adds pay-later payments to it, and
     * additional-payment orders subtract real payments from the original order's balance.
     */
    @Column
    public double balance = 0;

    @Column
    public boolean isSplit = false;

    @Column
    public double discount;

    @Column
    public boolean isMemberPriceEligible = false;

    /**
     * Order-level switch for the card service fee (CDP); isCdpEnabled also needs the company
     * setting and a positive customer total.
     */
    @Column
    public boolean cdpEnabled = true;

    /**
     * Bitmask read by validate; see the VALIDATE_PARAM constants. Not a column, so it returns to
     * the default on reload.
     */
    private int mCurrentOrderValidationParam = VALIDATE_PARAM_DEFAULT;

    /**
     * Marks an order that only collects money toward an earlier order's balance; finalizeOrder
     * moves or links its payments to that order. Not a column.
     */
    public boolean isAdditionalPayment = false;
    /**
     * When true, recalculateDiscount returns at once, leaving discounts and item totals as they
     * are.
     */
    public boolean isDisabled = false;

    /**
     * Cart restrictions found by the last applyCartRestrictions pass, each with the items it hit;
     * in memory only and cleared before each pass.
     */
    private Map<DBCartRestriction, List<DBOrderItem>> mAppliedRestrictions = new HashMap<>();

    /**
     * Lazy caches of the returned order and the previous order; neither is refreshed once loaded.
     */
    private DBOrder mReturnOrder;
    private DBOrder mPreviousOrder;

    /**
     * Lazy caches of child records loaded by the getters below. Once loaded, these lists are the
     * working copy: additions and removals made on them are what saveWithRelations writes, and the
     * reload methods drop them so the next getter queries the database again.
     */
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
    /**
     * Parsed form of customAttributes. Every attribute-backed getter and setter edits this object,
     * so changes reach the column only when saveWithoutRelations serializes it.
     */
    private OrderCustomAttributes mCustomAttributesCache;
    /**
     * True once tax is settled for the current state: set by setTax and setTaxExempt, and reset to
     * isTaxExempt at the start of each recalculateDiscount.
     */
    private boolean mTaxCalculated;

    // Raincheck order
    private boolean mIsRainCheckRefund;
    /**
     * Set by clearOrderLevelDiscounts and reset at the end of recalculateDiscount;
     * willDiscountProbablyBeInvalidated reads it as a sign of a manual discount change.
     */
    private boolean mIsDiscountsCleared = false;
    /**
     * Discounts queued by applyDiscounts; recalculateDiscount distributes them to items on the
     * next onOrderChanged and then clears the queue.
     */
    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();

    // Not saved to the database.
    private boolean mIsHstRebateEligible = false;

    /**
     * Builds the action menu from company settings and order state. A held order that is not yet
     * complete gets a preview copy and Void or Delete instead of the send and print copies, and
     * most other actions also require the order to belong to the current company. The list order
     * follows the order of the checks below.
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

        // A held order that is already fully paid is treated like a closed sale here.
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
            // Orders with items already sent to the kitchen or already voided get Void, which
            // writes a void report; the others get Delete.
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

        // With check printing enabled, held orders get PrintCheck and, unless already split,
        // SplitBill; without it only full-service restaurants get SplitBill for held, unsplit
        // orders.
        if (isCheckPrintEnabled && isOnHoldInvoice) {
            actions.add(Action.PrintCheck);

            if (!isSplit) {
                actions.add(Action.SplitBill);
            }
        } else if (isRestaurant && isOnHoldInvoice && !isSplit) {
            actions.add(Action.SplitBill);
        }

        // The starter copy needs a tee-sheet check-in stored in the order attributes.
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

        // Tip adjustment needs the company setting and an order that is complete, local, not yet
        // adjusted and has a tip-adjustable payment or a balance.
        if (isTipAdjustEnabled && isTipAdjustable()) {
            actions.add(Action.AdjustTip);
        }

        return actions;
    }

    /**
     * An order counts as system-generated when it is an additional payment or holds any
     * booking-deposit item.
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

    /**
     * Payment types that can carry the card service fee; isCdpEnabled(type) and the fee
     * calculators charge only these.
     */
    private static final List<PaymentMethod.Type> SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES = Arrays.asList(
            PaymentMethod.Type.CreditCard,
            PaymentMethod.Type.OutsidePayment
    );

    /**
     * Read once when the class loads; on a kitchen display configuration new orders start without
     * a createdOn date.
     */
    private static boolean sIsKitchenDisplay = Settings.isAppConfig(Settings.APP_CONFIG_KITCHEN_DISPLAY);

    /**
     * Seeds a new unsaved order with a random temporary id, the current company and user, device
     * and app identification and, when a company exists, its currency and default shipping method.
     * changesAllowed starts true.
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

            this.shippingOptionId = company.getDefaultShippingMethod().id;
        }
    }

    /**
     * Only for returns: marks any PayLater payment deleted. setOnHold calls this on every state
     * change.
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
     * Changing the id drops the cached DBTaxCategory so getTaxCategory loads it again.
     */
    public void setAssignedTaxCategoryId(Integer assignedTaxCategoryId) {
        this.assignedTaxCategoryId = assignedTaxCategoryId;
        this.mCachedTaxCategory = null;
    }

    /**
     * CDP applies only when the company enables it, this order has not turned it off, and the
     * customer total including pending tips is above zero; a refund with total -10, for example,
     * never gets a fee.
     */
    public boolean isCdpEnabled() {
        DBCompany company = DBCompany.currentCompany();

        return (company != null) && (company.isCdpEnabled() && cdpEnabled && getCustomerTotal() > 0);
    }

    public boolean isCdpEnabled(PaymentMethod paymentMethod) {
        return paymentMethod != null && isCdpEnabled(paymentMethod.type);
    }

    public boolean isCdpEnabled(PaymentMethod.Type paymentMethodType) {
        return isCdpEnabled() && SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES.contains(paymentMethodType);
    }

    /**
     * No-op when unchanged; otherwise reruns onOrderChanged.
     */
    public void setCdpEnabled(boolean cdpEnabled) {
        if (cdpEnabled == this.cdpEnabled) {
            return;
        }

        this.cdpEnabled = cdpEnabled;
        onOrderChanged();
    }

    /**
     * Ids of discounts that have no eligible item yet; never null, though the fresh empty list is
     * not stored back.
     */
    public List<Integer> getPendingDiscountsIds() {
        List<Integer> pendingDiscountIds = getCustomAttributes().pendingDiscounts;
        return pendingDiscountIds != null ? pendingDiscountIds : new ArrayList<>();
    }



    /**
     * Resolved DBDiscount objects for the pending ids, kept in step with the attribute by
     * setPendingDiscounts.
     */
    private List<DBDiscount> mPendingDiscounts;

    /**
     * Returns the cached list when it has entries; otherwise resolves ids from the attributes,
     * skipping null ids and ids with no local discount. With no ids it returns a new unattached
     * list, so additions to it are lost unless passed to setPendingDiscounts.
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

    /**
     * Goes through setPendingDiscounts so the attribute ids are rewritten along with the cache.
     */
    private void addPendingDiscount(DBDiscount discount) {
        List<DBDiscount> pendingDiscounts = getPendingDiscounts();
        pendingDiscounts.add(discount);
        setPendingDiscounts(pendingDiscounts);
    }

    /**
     * A null or empty list stores null in the attribute rather than an empty list.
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

    /**
     * Per-discount quantities recorded by automated discount logic; tryApplyAutomatedDiscounts
     * resets the attribute to null at the start of each pass.
     */
    public Map<Integer, Integer> getAutoDiscountsQuantity() {
        Map<Integer, Integer> autoDiscountsQuantity = getCustomAttributes().autoDiscountsQuantity;
        return autoDiscountsQuantity != null ? autoDiscountsQuantity : new HashMap<Integer, Integer>();
    }

    /**
     * A discount without an id is recorded under key 0. The map is written back in case
     * getAutoDiscountsQuantity returned a fresh one.
     */
    public void setAutoDiscountQuantity(DBDiscount discount, Integer quantity) {
        Map<Integer, Integer> autoDiscountsQuantity = getAutoDiscountsQuantity();

        autoDiscountsQuantity.put(discount.id == null ? 0 : discount.id, quantity);

        setAutoDiscountsQuantityMap(autoDiscountsQuantity);
    }

    public void setAutoDiscountsQuantityMap(Map<Integer, Integer> autoDiscountsQuantity) {
        getCustomAttributes().autoDiscountsQuantity = autoDiscountsQuantity;
    }

    /**
     * Records the restriction in the order map and marks each listed item;
     * clearAppliedRestrictions undoes both.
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

    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
        for (DBOrderItem item : getItems()) {
            item.clearAppliedRestrictions();
        }
    }

    /**
     * Uses the currently applied discounts, pending ones included, as the base list and
     * recalculates immediately.
     */
    public boolean addAndApplyDiscounts(List<String> promoCodes, boolean allowDuplicates) {
        return addAndApplyDiscounts(promoCodes, getAppliedDiscounts(), allowDuplicates, true);
    }

    /**
     * Looks up each promo code and appends the found discount to the given list, which is modified
     * in place. Unknown codes are skipped, and so are discounts whose id is already in the list
     * unless allowDuplicates is set. The whole list is then queued through applyDiscounts even
     * when nothing was added; the result tells only whether any code was added. An empty code list
     * returns false without touching discounts.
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
     * Pending discounts are dropped first because the argument is the complete new set. An empty
     * list removes every order-assigned discount at once; otherwise the list is queued and
     * distributed by recalculateDiscount during the next onOrderChanged, which runs here unless
     * notifyOrderChanged is false.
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

    /**
     * Re-queues all applied discounts plus the new one, since applyDiscounts treats its argument
     * as the whole set.
     */
    public void addToAppliedDiscounts(DBDiscount discount) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        appliedDiscounts.add(discount);
        applyDiscounts(appliedDiscounts);
    }

    /**
     * Removes the first applied discount linked to this payment through paymentMobileId.
     */
    public void removePaymentDiscount(final DBPayment payment) {
        removeDiscountsWithPredicate(new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                return Objects.equals(discount.paymentMobileId, payment.mobileId);
            }
        });
    }

    /**
     * Only the first match is removed; with no match the order is left as is and not recalculated.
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

    /**
     * Removes order-assigned discounts from every item and flags the clear so the next
     * recalculation treats it as a manual discount change.
     */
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
     * Clears the given bits; excluding VALIDATE_PARAM_ON_HOLD from the default Integer.MAX_VALUE
     * gives MAX_VALUE - 1, so validate sees neither validateAll nor the 0x1 checks.
     */
    public void excludeFromValidationParam(int complimentaryParam) {
        mCurrentOrderValidationParam &= ~complimentaryParam;
    }

    /**
     * Sets the given bits with a bitwise OR.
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
     * Tips can be offered only when the company enables them, no payment already carries a tip,
     * the order is neither split into installments nor an additional payment, and both the amount
     * still due and the tip-eligible subtotal are positive.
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

    /**
     * Per-bill view of a split check, built by createBillInfo. billTempOrder is an unsaved order
     * holding only this bill's records, and chargeTotal is what this bill should be charged.
     */
    public static class BillInfo {
        public DBOrder billTempOrder;
        public List<DBOrderItem> orderItems;
        public List<DBOrderTax> orderTaxes;
        public List<DBTip> tips;
        public List<DBPayment> payments;
        public double tipsAmount;
        public double chargeTotal;

        public final int billNumber;

        public BillInfo(int billNumber) {
            this.billNumber = billNumber;
        }
    }

    /**
     * Items, tips and payments with no splitBillNumber belong to every bill, so shared records
     * appear in each BillInfo. Taxes are generated from this bill's items alone, and totals come
     * from a temporary order built from these lists that is never saved.
     */
    public BillInfo createBillInfo(final int billNumber) {
        final BillInfo billInfo = new BillInfo(billNumber);

        billInfo.orderItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        for (DBOrderItem item : billInfo.orderItems) {
            // Refreshes each item's total before taxes are summed from it.
            item.recalculateTotal(true);
        }

        billInfo.tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        billInfo.payments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.splitBillNumber == null || Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        billInfo.orderTaxes = generateItemsTaxes(billInfo.orderItems, null);
        billInfo.tipsAmount = sumTips(billInfo.tips);

        DBOrder billTempOrder = new DBOrder();
        // The temporary order shares this order's customAttributes text so it parses the same
        // attributes.
        billTempOrder.customAttributes = this.customAttributes;
        billTempOrder.mItems = billInfo.orderItems;
        billTempOrder.mTips = billInfo.tips;
        billTempOrder.mPayments = billInfo.payments;
        billTempOrder.mOrderTaxes = billInfo.orderTaxes;
        billTempOrder.tips = billInfo.tipsAmount;
        billTempOrder.prepareTotals();

        // With one bill the charge total is exactly getChargeTotal of the temporary order. With
        // several, the tip-free bill total is divided further by the installment count when
        // payments are split, passed to Money.roundToEven with the bill count and whether this is
        // bill 0, and then only this bill's own tips are added.
        int checkSplitNumber = getCheckSplitCount();
        if (checkSplitNumber == 1) {
            // Use exactly the same charge total number that we calculate when there is only one bill
            billInfo.chargeTotal = billTempOrder.getChargeTotal();
        } else {
            double targetTotal = Money.roundToCents(billTempOrder.calculateTotal(false));

            // If we have Payment splitted
            if (isPaymentsSplitted) {
                targetTotal = Money.roundToCents(targetTotal / getPaymentSplitNumber());
            }

            targetTotal = Money.roundToEven(targetTotal, checkSplitNumber, billNumber == 0);

            // Tips of this bill are added without split
            billInfo.chargeTotal = Money.add(targetTotal, billInfo.tipsAmount);
        }

        billInfo.billTempOrder = billTempOrder;

        return billInfo;
    }

    /**
     * Parses customAttributes once and returns the same object until reloadCustomAttributes or a
     * save clears it. fromJson returns an empty instance for empty or unparsable text, so the
     * result is not null.
     */
    public OrderCustomAttributes getCustomAttributes() {
        if (mCustomAttributesCache == null) {
            mCustomAttributesCache = OrderCustomAttributes.fromJson(customAttributes);
        }
        return mCustomAttributesCache;
    }

    /**
     * Drops the parsed cache; unsaved edits made to it are discarded.
     */
    public void reloadCustomAttributes() {
        mCustomAttributesCache = null;
    }

    /**
     * Counts are stored per payment method id in the custom attributes; a method with no entry has
     * made 0 attempts.
     */
    public int getTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts != null) {
            Integer value = transactionAttempts.get(paymentMethod.getId());
            if (value != null) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Creates the map on first use and writes it back; two calls for the same method return 1 and
     * then 2.
     */
    public int incrementTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts == null) {
            transactionAttempts = new HashMap<>();
        }
        Integer paymentMethodId = paymentMethod.getId();
        Integer currentCount = transactionAttempts.get(paymentMethodId);
        if (currentCount == null) {
            currentCount = 0;
        }
        Integer newCount = currentCount + 1;
        transactionAttempts.put(paymentMethodId, newCount);
        getCustomAttributes().transactionAttempts = transactionAttempts;
        return newCount;
    }

    /**
     * Sums redemption quantities of the other items that redeem the same package item, leaving out
     * the item whose mobile id is itemId.
     */
    public double getOrderPackageItemsQuantity(final Integer orderPackageItemId, final Long itemId) {
        return ListHelper.sumDouble(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                if (item.isPrepaidPackageRedemption() && orderPackageItemId.equals(item.orderPackageItemId)
                        && !item.mobileId.equals(itemId)) {
                    return item.redemptionQuantity;
                }
                return 0.0;
            }
        });
    }

    public boolean hasPrepaidPackages() {
        List<DBOrderItem> callingItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isPrepaidPackage();
            }
        });

        return callingItems.size() > 0;
    }

    public boolean isUnfulfilled() {
        return isUnfulfilled(shippingOptionId, shippingStatusId);
    }

    public boolean isOnline() {
        return isOnline(orderSourceId);
    }

    /**
     * True only when the shipping option id is above None and the status is set and not one of the
     * not-required, shipped, delivered, canceled or undeliverable statuses; a null status gives
     * false.
     */
    public static boolean isUnfulfilled(Integer shippingOptionId, Integer shippingStatusId) {
        int noneShippingOptionId = Shipping.Type.None.id;
        List doNotFulfill = Arrays.asList(
                Shipping.Status.ShippingNotRequired.getId(),
                Shipping.Status.Shipped.getId(),
                Shipping.Status.Delivered.getId(),
                Shipping.Status.Canceled.getId(),
                Shipping.Status.Undeliverable.getId()
        );

        return shippingOptionId != null && shippingOptionId > noneShippingOptionId && (
                shippingStatusId != null && !doNotFulfill.contains(shippingStatusId));
    }

    /**
     * Null source ids are not online; unknown ids resolve through OrderSource.fromId.
     */
    public static boolean isOnline(Integer orderSourceId) {
        return orderSourceId != null && OrderSource.fromId(orderSourceId).isOnline();
    }

    /**
     * True when any active order discount refers to a discount whose limitation type is not
     * Unlimited.
     */
    public boolean containsDiscountsWithLimitations() {
        final List<DBOrderDiscount> orderDiscounts = getActiveOrderDiscounts();

        DBOrderDiscount discountWithLimitation = ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                DBDiscount discount = orderDiscount.getDiscount();
                return discount != null && discount.getLimitationType() != DBDiscount.LimitationType.Unlimited;
            }
        });

        return discountWithLimitation != null;
    }

    /**
     * Looks for product-bundle automated discounts that depend on a known customer. With useItems
     * an item in this order must be one the bundle applies to; otherwise any bundle with
     * configured products counts. A guest or missing customer gives false.
     */
    public boolean anyDataForHistoricalBasedDiscounts(boolean useItems) {
        if (!DBCustomer.isValidCustomer(getCustomer())) {
            return false;
        }

        List<DBOrderItem> items = getItems();

        for (final DBDiscount discount : DBDiscount.getAutomatedDiscounts()) {
            if (discount.getAutomationSettings().type == DBDiscount.AutomationType.ProductBundle) {
                if (useItems) {
                    DBOrderItem item = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem orderItem) {
                            return discount.isProductApplicable(orderItem.getProductService());
                        }
                    });

                    if (item != null) {
                        return true;
                    }
                } else if (!discount.getAppliedProducts().isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isTaxCalculated() {
        return mTaxCalculated;
    }

    /**
     * Only an explicit false locks the order; null counts as allowed.
     */
    public boolean isChangesAllowed() {
        return changesAllowed != Boolean.FALSE;
    }

    public void setChangesAllowed(boolean value) {
        changesAllowed = value;
    }

    public Shipping.Status getShippingStatus() {
        return Shipping.Status.withId(shippingStatusId);
    }

    /**
     * Keeps item statuses in step with the order status.
     */
    public void setShippingStatus(Shipping.Status status) {
        shippingStatusId = status.getId();

        for (DBOrderItem item : getItems()) {
            item.setShippingStatus(status);
        }
    }

    public boolean isLocked() {
        return DBEntityLock.isEntityLocked(mobileId);
    }

    public List<DBOrderItem> getItemsWithEztProCheckIns() {
        List<DBOrderItem> itemsWithEztCheckInsList = new ArrayList<>();

        List<DBOrderItem> orderItems = getItems();
        for (DBOrderItem orderItem : orderItems) {
            if (orderItem.hasEztProCheckIns()) {
                itemsWithEztCheckInsList.add(orderItem);
            }
        }
        return itemsWithEztCheckInsList;
    }

    /**
     * Counts rows created on this device name since the start of today, with no isDeleted filter,
     * and adds the DAILY_ORDER_START_COUNT setting plus one; 5 orders today with a start count of
     * 100 gives "106".
     */
    public static String getNextDefaultOrderNumber() {
        String[] queryArgs = new String[] {
                String.format("%s", DateUtil.beginningOfDay(DateUtil.now()).getTime()),
                ICDevice.getDeviceName()
        };
        String endPosition = "createdOn >= ? AND deviceName = ?";
        long entriesCount = DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), "DBOrder", endPosition, queryArgs);
        int dailyOrderStartCount = Settings.getInt("DAILY_ORDER_START_COUNT", 0);
        return String.valueOf(entriesCount + dailyOrderStartCount + 1);
    }

    /**
     * Counts orders that are not held or deleted, come from an online source, have a shipping
     * option above None and status NotYetShipped; the online source ids are formatted into the IN
     * clause.
     */
    public static long getNotProcessedOnlineOrdersCount() {
        return new Select()
                .from(DBOrder.class)
                .where("isOnHold = 0")
                .and("isDeleted = 0")
                .and("shippingOptionId > ?", Shipping.Type.None.id)
                .and("shippingStatusId = ?", Shipping.Status.NotYetShipped.getId())
                .and(String.format("orderSourceId IN (%s)", OrderSource.ONLINE_IDS))
                .count();
    }

    /**
     * Loads held orders that were inserted and not deleted, and finalizes those already complete,
     * except the one whose temporaryOrderId matches the transaction in progress.
     */
    public static void finalizeCompletedOrdersIfNeeded() {
        List<DBOrder> heldOrders = new Select()
                .from(DBOrder.class)
                .where("isOnHold = 1")
                .and("isInserted = 1")
                .and("isDeleted = 0")
                .execute();

        for (DBOrder order : heldOrders) {
            final String currentTransactionId = Settings.getString(CURRENT_TRANSACTION_ID);
            if (!order.temporaryOrderId.equals(currentTransactionId) && order.isComplete()) {
                LogManager.log("Auto-finalizing completed order that failed to finalize: %s", order.getDebugDescription());
                order.finalizeAndSave();
            }
        }
    }

    /**
     * New order with the local guest customer attached when one exists.
     */
    public static DBOrder createEmptyOrder() {
        DBOrder order = new DBOrder();

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            order.setCustomer(guestCustomer);
        }

        return order;
    }

    /**
     * Also applies the default order type, which sets the shipping option and recalculates, and
     * fills in the default reference for food businesses.
     */
    public static DBOrder createEmptyRestaurantOrder() {
        DBOrder order = createEmptyOrder();
        order.setOrderType(DBOrderType.getDefaultOrderType());
        order.generateOrderReferenceIfNeeded();
        return order;
    }

    /**
     * Values above 1 enable installments, so 3 stores 3 and sets isPaymentsSplitted; null, 0 and 1
     * turn splitting off. Either way the finished flag and next payment date are reset.
     */
    public void setPaymentSplitNumber(Integer paymentSplitNumber) {
        if (paymentSplitNumber != null && paymentSplitNumber > 1) {
            this.paymentsSplitNumber = paymentSplitNumber;
        } else {
            this.paymentsSplitNumber = null;
        }
        isPaymentsSplitted = this.paymentsSplitNumber != null;
        isPaymentsSplitFinished = false;
        nextPaymentDate = null;
    }

    public Integer getPaymentSplitNumber() {
        return paymentsSplitNumber;
    }

    /**
     * Installments require company support, a real customer, a positive stored total, no rental or
     * membership item, and at least one installment-qualified item.
     */
    public Boolean isInstallmentsAllowed() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.isInstallmentsAllowed) {
            return false;
        }
        if (!DBCustomer.isValidCustomer(getCustomer())) {
            return false;
        }
        if (total <= 0) {
            return false;
        }
        // If order has at least one membership or rental item, we don't allow installments
        boolean anyRentalOrMembershipItems = anyRentalOrMembershipItems();
        // If order doesn't have any item which qualified for installments, we don't allow installments
        boolean anyInstallmentsItems = anyInstallmentsItems();

        return !anyRentalOrMembershipItems && anyInstallmentsItems;
    }

    public boolean anyInstallmentsItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null && item.getProductService().qualifiedForInstallment) {
                return true;
            }
        }
        return false;
    }

    /**
     * A product counts as rental or membership when its rmptProductTypeId is positive.
     */
    public boolean anyRentalOrMembershipItems() {
        for (DBOrderItem item : getItems()) {
            if (item.getProductService() != null && item.getProductService().rmptProductTypeId != null && item.getProductService().rmptProductTypeId > 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Central recalculation run after each edit. Discounts go first; if the edit may invalidate
     * automated discounts or the pending discount set changed, every item is refreshed and
     * discounts run a second time. Taxes are then regenerated, cart restrictions reapplied, stored
     * totals rebuilt, an installment split dropped if no longer allowed, and the return credit
     * payment resized.
     */
    public void onOrderChanged() {
        // Passes DeviceManager the finalized-or-locked condition under the OrderEditingNotAllowed
        // assertion type.
        DeviceManager.assertError(isFinalized() || !isChangesAllowed(), DeviceManager.AssertionType.OrderEditingNotAllowed);

        // Both checks are taken before recalculateDiscount, which clears the queue and rewrites
        // the pending ids they read.
        boolean isAffectingLastDiscount = willDiscountProbablyBeInvalidated();
        List<Integer> oldDiscounts = getPendingDiscountsIds();
        recalculateDiscount();
        if (isAffectingLastDiscount || didPendingDiscountsChange(oldDiscounts)) {
            for (DBOrderItem orderItem : getItems()) {
                orderItem.onItemChanged();
            }
            recalculateDiscount();
        }

        // Taxes are regenerated after discounts so they are summed from the item totals the
        // discount pass has just refreshed, and prepareTotals then reads those tax records.
        generateOrderTaxRecords();
        applyCartRestrictions();

        prepareTotals();
        fixPossibleInstallmentsIssue();
        adjustObligationIfNeeded();
        LogManager.log("Order changed: %s", this);
    }

    /**
     * For a return against an order that still has an unpaid balance, keeps one PayLater payment
     * that credits the refund to that balance. It is created as void when missing, and its amount
     * is the refund capped by the balance: a return total of -30 against a balance of 20 gives 20,
     * and a non-negative total gives 0.
     */
    public void adjustObligationIfNeeded() {
        DBOrder returnedOrder = getReturnedOrder();
        if (!isReturn || returnedOrder == null || returnedOrder.balance <= 0) {
            return;
        }

        DBPayment creditToObligationPayment = ListHelper.firstOrDefault(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType() == PaymentMethod.Type.PayLater;
            }
        });
        if (creditToObligationPayment == null) {
            creditToObligationPayment = new DBPayment();
            creditToObligationPayment.paymentMethodId = PaymentMethod.Type.PayLater.getId();
            creditToObligationPayment.setIsVoid(true);

            getPayments().add(creditToObligationPayment);
        }

        double total = getTotal();
        total = total < 0 ? Math.abs(total) : 0;

        creditToObligationPayment.paymentAmount = Money.roundToCents(Math.min(total, returnedOrder.balance));
    }

    /**
     * Reports a change when the id counts differ, or when the new list is non-empty and contains
     * every old id.
     */
    private boolean didPendingDiscountsChange(List<Integer> oldDiscounts) {
        List<Integer> newDiscounts = getPendingDiscountsIds();
        if (oldDiscounts.size() != newDiscounts.size()) {
            return true;
        }

        return newDiscounts.size() > 0 && newDiscounts.containsAll(oldDiscounts);
    }

    /**
     * Matters only when some automated discount is set to be invalidated by manual discounts. Then
     * a queued or cleared order-level discount, or any item with cleared or queued item-level
     * discounts, counts as a manual change.
     */
    private boolean willDiscountProbablyBeInvalidated() {
        boolean hasInvalidatableDiscounts = ListHelper.firstOrDefault(DBDiscount.getAutomatedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount item) {
                return item.getAutomationSettings().invalidateByManualDiscount;
            }
        }) != null;
        if (!hasInvalidatableDiscounts) {
            return false;
        }

        boolean hasClearedOrderDiscounts = getDiscountsToApply().size() > 0 || isDiscountsCleared();
        if (hasClearedOrderDiscounts) {
            return true;
        }

        DBOrderItem foundItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isItemLevelDiscountsCleared() || item.anyItemLevelDiscountsToApply();
            }
        });

        return foundItem != null;
    }

    /**
     * Uses the same conditions as isInstallmentsAllowed except the company setting, and clears the
     * split when any of them fails.
     */
    private void fixPossibleInstallmentsIssue() {
        // If order doesn't qualified for installments but the payment split flag is set - reset split flag
        if (isPaymentsSplitted && (!DBCustomer.isValidCustomer(getCustomer()) || total <= 0 || anyRentalOrMembershipItems() || !anyInstallmentsItems())) {
            setPaymentSplitNumber(null);
        }
    }

    /**
     * Skips only when both the flag and mTaxCalculated already equal the new value. Items are
     * updated and refreshed before the single onOrderChanged.
     */
    public void setTaxExempt(boolean taxExempt) {
        if (isTaxExempt == taxExempt && mTaxCalculated == taxExempt) {
            return;
        }
        isTaxExempt = taxExempt;
        mTaxCalculated = taxExempt;

        for (DBOrderItem orderItem : getItems()) {
            orderItem.setTaxExempt(isTaxExempt);
            orderItem.onItemChanged();
        }

        onOrderChanged();
    }

    public boolean isTaxExempt() {
        return isTaxExempt;
    }

    public boolean isDisableAutomatedDiscounts() {
        return isDiscountsAutomationDisabled;
    }

    /**
     * No-op when unchanged; otherwise reruns onOrderChanged so automated discounts are applied or
     * removed.
     */
    public void setDisableAutomatedDiscounts(boolean disableAutomatedDiscounts) {
        if (isDiscountsAutomationDisabled == disableAutomatedDiscounts) {
            return;
        }
        isDiscountsAutomationDisabled = disableAutomatedDiscounts;

        onOrderChanged();
    }

    /**
     * SQL filter matching child rows by local mobile id, and by server id too once the order has
     * one, e.g. "(orderMobileId = 12 OR orderId = 5)". The ids are formatted into the text rather
     * than bound as arguments.
     */
    private String getOrderSelection() {
        String result = String.format("orderMobileId = %s", this.mobileId);
        if (this.id != null) {
            result = String.format("(%s OR orderId = %s)", result, this.id);
        }
        return result;
    }

    /**
     * Loads undeleted items, newest hold date first, once; after that the cached list is the
     * order's item set and is changed in place by add, remove and void.
     */
    public List<DBOrderItem> getItems() {
        if (mItems == null) {
            mItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 0")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mItems;
    }

    /**
     * Soft-deleted items serve as the voided items; voidOrder and toMapRepresentation read them.
     */
    private List<DBOrderItem> getVoidedItems() {
        if (mVoidedItems == null) {
            mVoidedItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 1")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mVoidedItems;
    }

    public void reloadItems() {
        mItems = null;
        mVoidedItems = null;
    }

    /**
     * Builds display-only items, one per original order referenced by this order's payments, each
     * priced at the sum of those payments; two payments of 10 and 15 for order 42 give one item
     * for order 42 at 25. The list is cached and never saved.
     */
    public List<DBOrderItem> restoreAccountReceivableItems() {
        if (mAccountReceivableItems != null) {
            return mAccountReceivableItems;
        }

        mAccountReceivableItems = new ArrayList<>();

        List<DBPayment> oblPayments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.originalOrderId != null;
            }
        });

        if (oblPayments.isEmpty()) {
            return mAccountReceivableItems;
        }

        Map<Integer, List<DBPayment>> paymentsByOrderId = ListHelper.groupBy(oblPayments, new ListHelper.ItemDelegate<DBPayment, Integer>() {
            @Override
            public Integer getItem(DBPayment item) {
                return item.originalOrderId;
            }
        });

        for (Map.Entry<Integer, List<DBPayment>> entry : paymentsByOrderId.entrySet()) {
            DBOrderItem item = new DBOrderItem();
            item.quantity = 1;
            item.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
            item.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format), entry.getKey());
            double total = ListHelper.sumDouble(entry.getValue(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                @Override
                public Double getItem(DBPayment item) {
                    return item.paymentAmount;
                }
            });
            item.total = item.price = total;

            mAccountReceivableItems.add(item);
        }

        return mAccountReceivableItems;
    }

    /**
     * Collects every item's discount records, passing null as the assignment type filter.
     */
    public List<DBOrderDiscount> getOrderDiscounts() {
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            orderDiscounts.addAll(orderItem.getOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts() {
        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            orderDiscounts.addAll(orderItem.getActiveOrderDiscounts(null));
        }
        return orderDiscounts;
    }

    /**
     * Matches rows by mobile id, and by server id as well once the order has one; the booking,
     * add-on and check-in queries below follow the same pattern.
     */
    public List<DBCustomerSale> getCustomerSales() {
        From customerSelect = new Select()
                .from(DBCustomerSale.class)
                .where("orderMobileId = ?", this.mobileId);
        if (this.id != null) {
            customerSelect.or("orderId = ?", this.id);
        }
        return customerSelect.execute();
    }

    public List<DBBooking> getBookings() {
        From bookingSelect = new Select()
                .from(DBBooking.class)
                .where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            bookingSelect.or("orderId = ?", this.id);
        }
        return bookingSelect.execute();
    }

    public List<DBBookingAddon> getAddons() {
        From addonsSelect = new Select()
                .from(DBBookingAddon.class)
                .where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            addonsSelect.or("orderId = ?", this.id);
        }
        return addonsSelect.execute();
    }

    /**
     * Bookings whose deposit was paid by this order, linked through the deposit columns rather
     * than the order columns.
     */
    public List<DBBooking> getDepositedBookings() {
        From bookingSelect = new Select()
                .from(DBBooking.class)
                .where("depositOrderMId = ?", this.mobileId);
        if (this.id != null) {
            bookingSelect.or("depositOrderId = ?", this.id);
        }
        return bookingSelect.execute();
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From bookingSelect = new Select()
                .from(DBWalkInCustomer.class)
                .where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            bookingSelect.or("orderId = ?", this.id);
        }
        return bookingSelect.execute();
    }

    public List<DBDiscount> getAppliedDiscounts() {
        return getAppliedDiscounts(true);
    }
    /**
     * A customer's choice about an automated discount offer; stored per discount id in
     * discountApplyDecisions and passed to each automation's tryToApplyDiscount.
     */
    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    /**
     * Order-assigned discount records of items that allow discounts are grouped by orderGroup, and
     * one discount per group is taken from the group's first record, in ascending group order.
     * Pending discounts, which have no items yet, are appended when includePending is set. The
     * list is new on each call, so callers may edit it and pass it back to applyDiscounts.
     */
    public List<DBDiscount> getAppliedDiscounts(boolean includePending) {
        List<DBDiscount> discounts = new ArrayList<>();

        List<DBOrderDiscount> orderDiscounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            if (!orderItem.isDiscountAllowed()) {
                continue;
            }
            List<DBOrderDiscount> orderItemDiscounts = orderItem.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
            orderDiscounts.addAll(orderItemDiscounts);
        }

        Map<Integer, List<DBOrderDiscount>> discountGroups = ListHelper.groupBy(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Integer>() {
            @Override
            public Integer getItem(DBOrderDiscount discount) {
                return discount.orderGroup;
            }
        });

        // Sorting by the order group number
        List<Integer> keys = new ArrayList<>(discountGroups.keySet());
        Collections.sort(keys);

        for (Integer orderGroup : keys) {
            DBOrderDiscount orderDiscount = discountGroups.get(orderGroup).get(0);
            DBDiscount discount = orderDiscount.getDiscount();
            if (discount != null) {
                discounts.add(discount);
            }
        }

        if (includePending) {
            discounts.addAll(getPendingDiscounts());
        }

        return discounts;
    }

    /**
     * Returns the live attribute map, so edits on it change the stored decisions.
     */
    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions() {
        return getCustomAttributes().discountApplyDecisions;
    }

    /**
     * Filtered copy with only the entries that have the given decision.
     */
    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions(DiscountApplyDecision decisionFilter) {
        Map<Integer, DiscountApplyDecision> decisions = new HashMap<>();
        for (Map.Entry<Integer, DiscountApplyDecision> entry : getDiscountApplyDecisions().entrySet()) {
            if (entry.getValue() == decisionFilter) {
                decisions.put(entry.getKey(), entry.getValue());
            }
        }
        return decisions;
    }

    public void setDiscountApplyDecisions(Map<Integer, DiscountApplyDecision> discountApplyDecisions) {
        getCustomAttributes().discountApplyDecisions = discountApplyDecisions;
    }

    /**
     * Adds new order item to the order
     * @param orderItem new item to add
     * @throws Exception if new items can't be added
     */
    public void addItem(DBOrderItem orderItem) throws Exception {
        addItem(orderItem, true);
    }

    /**
     * Adds new order item to the order with notification control flag
     * @param orderItem new item to add
     * @param notify if true, then the order change notification is sent
     * @throws Exception if new items can't be added
     */
    public void addItem(DBOrderItem orderItem, boolean notify) throws Exception {
        // The first item added to an order with no id resets createdOn to now.
        if (getItems().isEmpty() && getId() == null) {
            createdOn = DateUtil.sqlNow();
        }

        // New items go to index 0, the top of the list, matching the newest-first order of
        // getItems.
        addItem(orderItem, 0, notify);
    }

    /**
     * Adds item to order by the specified position
     * @param orderItem new item to add
     * @param position new item's position
     * @throws Exception if new items can't be added
     */
    private void addItem(DBOrderItem orderItem, int position) throws Exception {
        addItem(orderItem, position, true);
    }

    /**
     * Adds item to order by the specified position with notification control flag
     * @param orderItem new item to add
     * @param position new item's position
     * @param notify if true, then the order change notification is sent
     * @throws Exception if new items can't be added
     */
    public void addItem(DBOrderItem orderItem, int position, boolean notify) throws Exception {
        // Rejects additions to a locked order with a localized exception; the item is left
        // untouched.
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add item %s because no changes allowed in the order now", orderItem);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        // The item is linked and inserted before setup so its tax, salesperson and shipping
        // defaults can read the order.
        orderItem.setOrder(this);
        getItems().add(position, orderItem);

        applyAdditionalItemSetup(orderItem);
        orderItem.onItemChanged(); // Refresh the added item's state

        LogManager.log("Item: %s added to order %s", orderItem, this);

        // May attach a sale discount to the new item; the Astro rewards request is reset because
        // the cart changed.
        DBDiscount.createSaleDiscount(orderItem);

        setAstroRewardsRequested(false);

        if (notify) {
            onOrderChanged();
        }
    }

    /**
     * Adds list of the order items to the order after specified fromItem
     * @param fromItem item after which new items will be placed
     * @param newItems to add
     * @throws Exception if new items can't be added
     */
    public void addItems(DBOrderItem fromItem, List<DBOrderItem> newItems, boolean notify) throws Exception {
        // When fromItem is null or not in the list, indexOf gives -1 and the first new item lands
        // at index 0; otherwise the new items follow fromItem in order. Each add skips
        // recalculation, and one onOrderChanged runs at the end if requested.
        int position = fromItem == null ? -1 : getItems().indexOf(fromItem);
        for (DBOrderItem item : newItems) {
            addItem(item, ++position, false); // the notification will be sent as needed
        }

        if (notify) {
            onOrderChanged();
        }
    }

    /**
     * Removes item from order and deletes from database
     * @param itemToRemove the item which should be removed
     */
    public void removeItem(DBOrderItem itemToRemove) {
        removeItem(itemToRemove, true);
    }

    /**
     * Removes item from order and deletes from database with notification control flag
     * @param itemToRemove the item which should be removed
     * @param notify if true, then the order change notification is sent
     */
    public void removeItem(DBOrderItem itemToRemove, boolean notify) {
        // Removes a meal's side items with it, detaches bookings of a service item, deletes the
        // item with its relations, then updates check-ins, the shipping option and totals, and
        // saves the order again if it was already saved.
        List<DBOrderItem> items = getItems();
        if (itemToRemove.isMeal) {
            // remove all side items
            List<DBOrderItem> sideItems = getMealSidesItems(itemToRemove.mealGroupNumber);
            for (DBOrderItem sideItem : sideItems) {
                sideItem.deleteWithRelations();
                items.remove(sideItem);
                LogManager.log("Meal side item: %s removed from order %s", sideItem, this);
            }
        }

        // bookings are detached before the item itself is deleted
        if (itemToRemove.isService) {
            removeBookingFromItem(itemToRemove);
        }
        itemToRemove.deleteWithRelations();

        // If no other discount-eligible item remains, the applied discounts are kept as pending
        // ids so they outlive the last item they were attached to.
        boolean hasItemWithDiscount = false;
        for (DBOrderItem orderItem : items) {
            if (itemToRemove != orderItem && orderItem.isDiscountAllowed()) {
                hasItemWithDiscount = true;
                break;
            }
        }
        if (!hasItemWithDiscount) {
            setPendingDiscounts(getAppliedDiscounts());
        }

        items.remove(itemToRemove);
        LogManager.log("Item: %s removed from order %s", itemToRemove, this);
        Integer productServiceId = itemToRemove.getProductService() == null ? null : itemToRemove.getProductService().id;
        // Detaches the walk-in check-in tied to this order, the item's customer and its product.
        DBWalkInCustomer.removeCheckInFromOrder(mobileId, itemToRemove.customerId, itemToRemove.customerMobileId, productServiceId);

        onAllItemsChanged();

        // If the removed item used the order's shipping option, the option is recomputed from the
        // remaining items.
        if (itemToRemove.canBeProcessed() && shippingOptionId == itemToRemove.getShippingOption().id) {
            updateShippingOption(null);
        }

        if (notify) {
            onOrderChanged();
        }

        if (isSaved()) {
            saveWithRelations();
        }
    }

    /**
     * Removes all related bookings from the specified order item
     * @param orderItem order item which is being removed
     */
    private void removeBookingFromItem(DBOrderItem orderItem) {
        // Clears each booking's order and item links, saves it, and drops it from the checkout
        // list so finalization does not check it out.
        List<DBBooking> bookings = orderItem.getBookings();
        for (DBBooking booking : bookings) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.saveWithoutRelations();
            getAppointmentsToCheckout().remove(booking);
        }
    }

    private void onAllItemsChanged() {
        for (DBOrderItem orderItem : getItems()) {
            orderItem.onItemChanged();
        }
    }

    /**
     * Voids order item, creates void report record and returns the list of voided items,
     * including meal side items
     * @param itemToVoid item which has been voided
     * @param reason    void reason
     * @param voidedBy  employee who has voided the item
     * @return list of all voided items (including meal side items if relevant)
     */
    public List<DBOrderItem> voidItem(DBOrderItem itemToVoid, DBVoidReason reason, DBEmployee voidedBy) {
        // Voids the item and, for a meal, its side items, writes a void report for each, moves
        // them from the live list to the voided list, then recalculates and saves. The returned
        // list starts with itemToVoid.
        List<DBOrderItem> voidedItems = new ArrayList<>();
        voidedItems.add(itemToVoid);
        if (itemToVoid.isMeal) {
            List<DBOrderItem> mealSideItems = getMealSidesItems(itemToVoid.mealGroupNumber);
            voidedItems.addAll(mealSideItems);
        }
        for (DBOrderItem item : voidedItems) {
            item.voidItem();
            DBVoidReport.createForOrderItem(item, reason, voidedBy);
        }

        getVoidedItems().addAll(voidedItems);
        getItems().removeAll(voidedItems);

        onOrderChanged();
        saveWithRelations();

        return voidedItems;
    }

    /**
     * Voids the whole order and creates void report record
     * @param voidReason void reason
     * @param voidedBy employee who has voided the order
     * @return items that were not deleted and had already been sent to the kitchen
     */
    public List<DBOrderItem> voidOrder(DBVoidReason voidReason, DBEmployee voidedBy) {
        // Kitchen items are captured before the voided items are merged in and everything is
        // voided.
        List<DBOrderItem> kitchenItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return !item.isDeleted && item.isSentToKitchen();
            }
        });

        // Previously voided items rejoin the live list so the whole set is voided, saved and
        // finalized together.
        getItems().addAll(getVoidedItems());

        // Runs with changes temporarily allowed: a missing order type is filled in (default, else
        // the first available), every item is voided, the order is soft-deleted and order-level
        // discounts are cleared. Finalization then saves it, and a void report for the whole order
        // is written last.
        forceOrderChanges(new Runnable() {
            public void run() {
                if (getOrderType() == null) {
                    DBOrderType orderType = DBOrderType.getDefaultOrderType();
                    if (orderType == null) {
                        orderType = DBOrderType.getFirstAvailable();
                    }
                    if (orderType != null) {
                        orderTypeId = orderType.id;
                    }
                }

                for (DBOrderItem orderItem : getItems()) {
                    orderItem.setOrder(DBOrder.this);
                    orderItem.voidItem();
                }
                markAsDeleted();

                clearOrderLevelDiscounts();
            }
        });

        finalizeAndSave();

        DBVoidReport.createForOrder(this, voidReason, voidedBy);

        return kitchenItems;
    }

    /**
     * One above the highest meal group in use, nulls counting as 0; groups 1 and 3 give 4, and an
     * empty order gives 1.
     */
    private int getNextMealGroupNumber() {
        int nextNumber = 0;
        if (getItems().size() > 0) {
            nextNumber = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.mealGroupNumber == null ? 0 : item.mealGroupNumber;
                }
            });
        }

        nextNumber++;

        return nextNumber;
    }

    /**
     * Adds product to the order. If the product has already been added and items can be grouped,
     * then its quantity is increased. Otherwise, new order item is created.
     * @param productService product to add
     * @param addToOrder if false, a new item is only set up and not added to the order
     */
    public DBOrderItem addProductService(DBProductService productService, boolean addToOrder)
            throws Exception
    {
        // Groups with an existing line only when the company setting allows it.
        DBCompany company = DBCompany.currentCompany();
        return addProductService(productService, company != null && company.shouldGroupOrderItems(), addToOrder);
    }

    /**
     * Either adds one unit to an existing line or creates a new item. A matching line is reused
     * only for a groupable product and when the line has no predefined subtotal, kit, meal group,
     * kitchen send or Astro reward. A new item gets a meal group if it is a meal, then any
     * predefined price, item source and preselected modifiers, and is added (which recalculates)
     * or only set up when addToOrder is false.
     */
    public DBOrderItem addProductService(DBProductService productService, boolean shouldGroupItems, boolean addToOrder)
            throws Exception
    {
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add product/service %s because no changes allowed in the order now", productService);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        DBOrderItem orderItem = null;

        // If the quantity of product can be increased, then just increase quantity of order item
        if (shouldGroupItems && productCanBeGrouped(productService)) {
            Integer menuId = productService.menuProduct != null ? productService.menuProduct.menuId : null;
            orderItem = getOrderItemWithProductServiceId(productService.id, menuId);
        }

        if (orderItem != null &&
                (orderItem.predefinedSubtotal != null ||
                 orderItem.kitProductItemId != null ||
                 orderItem.mealGroupNumber != null ||
                 orderItem.isSentToKitchen() ||
                 orderItem.isAstroReward()))
        {
            orderItem = null;
        }

        if (orderItem != null) {
            orderItem.quantity += 1.0d;
            orderItem.onItemChanged();
            LogManager.log("Item: %s quantity increased in order %s", orderItem, this);
            onOrderChanged();
        } else { // otherwise create new order item
            orderItem = new DBOrderItem(this);
            orderItem.setProductService(productService);
            orderItem.onItemChanged();

            if (orderItem.isMeal) {
                orderItem.mealGroupNumber = getNextMealGroupNumber();
            }

            applyPreDefinedPriceIfNeeded(orderItem, productService);
            applyItemSourceInfo(orderItem, productService);
            setPreSelectedModifiersIfNeeded(orderItem, productService);

            if (addToOrder) {
                addItem(orderItem);
            } else {
                applyAdditionalItemSetup(orderItem);
            }
        }

        return orderItem;
    }

    /**
     * Per-item defaults taken from the order: tax settings, salesperson and shipping option.
     */
    private void applyAdditionalItemSetup(DBOrderItem orderItem) {
        applyItemTaxSettings(orderItem);
        applyItemSalesPerson(orderItem);
        applyItemDefaultShippingOption(orderItem);
    }

    /**
     * Taxes are reset first so the order's exemption and tax category start from a clean state;
     * the order category is applied only to products that have their own tax category.
     */
    private void applyItemTaxSettings(DBOrderItem orderItem) {
        orderItem.resetTaxes();

        if (isTaxExempt()) {
            orderItem.setTaxExempt(isTaxExempt());
        }

        DBTaxCategory taxCategory = getTaxCategory();
        DBProductService productService = orderItem.getProductService();

        if (taxCategory != null && productService != null && productService.taxCategoryId != null) {
            orderItem.setAssignedTaxCategory(taxCategory);
        }
    }

    /**
     * Fills in a salesperson only when the order applies one to all items and the item has none.
     */
    private void applyItemSalesPerson(DBOrderItem orderItem) {
        if (shouldApplySalespersonToAllItems() && orderItem.getSalesPerson() == null) {
            orderItem.setSalesPerson(getSalesperson());
        }
    }

    /**
     * Items that already have an option, restaurant orders and unprocessable items are left alone.
     * A single applicable type is used directly; with several, the company's RequireAtCheckout
     * default wins, otherwise the order's own option is used.
     */
    private void applyItemDefaultShippingOption(DBOrderItem orderItem) {
        if (orderItem.shippingOptionId != null) return;

        if (!DBCompany.getCurrentBusinessType().isRestaurant() && orderItem.canBeProcessed()) {
            List<Shipping.Type> applicableShippingTypes = orderItem.getApplicableShippingTypes();
            if (applicableShippingTypes.isEmpty()) {
                return;
            } else if (applicableShippingTypes.size() == 1) {
                orderItem.setShippingOption(applicableShippingTypes.get(0));
            } else {
                // I. check store settings
                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout) {
                    orderItem.setShippingOption(Shipping.Type.RequireAtCheckout);
                    return;
                }

                // II. check order level settings
                orderItem.setShippingOption(getShippingOption());
            }
        }
    }

    /**
     * Copies the product's source info to the item and clears it on the product so the next add
     * does not inherit it.
     */
    private void applyItemSourceInfo(DBOrderItem orderItem, DBProductService productService) {
        if (productService.itemSource != null) {
            orderItem.itemSource = productService.itemSource;
            orderItem.adId = productService.adId;
            productService.clearItemSourceInfo();
        }
    }

    /**
     * Only plain fixed-price products stack onto one line: a predefined price, matrix variant,
     * kit, service, gift card, meal, serial number, measured quantity, attributes, required
     * modifiers, zero price or waiver each force a separate line.
     */
    private static boolean productCanBeGrouped(DBProductService productService) {
        return productService.isGroupingEnabled() &&
                productService.predefinedPrice == null &&
                productService.matrixCombination == null &&
                productService.kitProductItem == null &&
                !productService.isService &&
                !productService.isGiftCard &&
                !productService.isMeal &&
                !productService.enableSerialNumber &&
                !productService.isMeasurable() &&
                !productService.hasRequiredAttributes() &&
                !productService.hasRequiredModifiers(null) &&
                !productService.hasAttributes() &&
                Double.compare(productService.price.doubleValue(), 0.0) != 0 &&
                productService.waiverId == null;
    }

    private void setPreSelectedModifiersIfNeeded(DBOrderItem orderItem, DBProductService productService) {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers = productService.getPreSelectedModifiers();
        if (modifiers.size() > 0) {
            orderItem.setMenuModifiersItems(modifiers);
        }
    }

    /**
     * Turns a predefined amount into a quantity at the unit price: 5.00 at 2.00 each gives 2.5
     * after Money.roundDecimalQuantity. The tare weight is cleared and the product's predefined
     * price reset so it applies once.
     */
    private void applyPreDefinedPriceIfNeeded(DBOrderItem orderItem, DBProductService productService) {
        if (productService.predefinedPrice != null && productService.price.doubleValue() != 0.0) {
            orderItem.quantity = Money.roundDecimalQuantity(
                    productService.predefinedPrice.doubleValue() / productService.price.doubleValue()
            );
            orderItem.predefinedSubtotal = productService.predefinedPrice;
            orderItem.setTareWeight(null);
            productService.predefinedPrice = null;
        }
    }

    /**
     * First line for the product that is not a package, package redemption or refund; when a menu
     * id is given, the line must also come from that menu.
     */
    private DBOrderItem getOrderItemWithProductServiceId(Integer productServiceId, Integer productServiceMenuId) {
        for (DBOrderItem item : getItems()) {
            if (!item.isPrepaidPackage() &&
                !item.isPrepaidPackageRedemption() &&
                !item.isRefund() &&
                item.productId.equals(productServiceId) &&
                (productServiceMenuId == null || productServiceMenuId.equals(item.menuId)))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Identifier can be integer or long (if was created locally)
     */
    public Number getOrderId() {
        return this.id != null ? this.id : this.mobileId;
    }

    public String getDisplayOrderId() {
        return String.format("#%s", getOrderId());
    }

    /**
     * Queried on every call, not cached.
     */
    public DBCompany getCompany() {
        return new Select().from(DBCompany.class)
                .where("id = ?", this.companyId)
                .executeSingle();
    }

    /**
     * With no customer, attaches the guest customer; a real customer is reread from the database
     * and set again without resetting customer-dependent state. Guest customers are left as they
     * are.
     */
    public void reloadCustomerData() {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) {
                setCustomer(guestCustomer);
            }
        } else if (!customer.isGuest) {
            customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customer.id, customer.mobileId);
            if (customer == null) return;

            setCustomer(customer, false);
        }
    }

    /**
     * Sets the order's customer and resets the customer-dependent order state.
     * @param customer customer / client
     */
    public void setCustomer(DBCustomer customer) {
        setCustomer(customer, true);
    }

    /**
     * customerWasChanged is true when no customer was set or the mobile id differs. A real change
     * clears customer-specific state (info, promotions, loyalty and Astro rewards, card token,
     * deposits, store credit, waivers), refreshes member pricing and group discounts, and
     * broadcasts ORDER_CUSTOMER_CHANGED. Decisions are reset only with notify. Recalculation runs
     * if notify was set or removing rewards or group discounts changed the order.
     */
    private void setCustomer(DBCustomer customer, boolean notify) {
        boolean customerWasChanged = this.customerMobileId == null || !this.customerMobileId.equals(customer.mobileId);

        if (notify && customerWasChanged) {
            setDiscountApplyDecisions(new HashMap<Integer, DiscountApplyDecision>());
        }

        DBCustomer previousCustomer = mCustomer;

        mCustomer = customer;
        this.customerId = customer.id;
        this.customerMobileId = customer.mobileId;

        // super.toString is used here rather than this class's toString, which reads items and
        // totals.
        LogManager.log("%s is set for order: %s", customer.toString(), super.toString());

        if (customerWasChanged) {
            setCustomerInfo(null);

            marketingLogId = null;
            removeAppliedPromotions(null);
            removeAppliedLoyaltyDiscounts();

            setCreditCardToken(null);
            setUseRewards(false);
            setQrCodeScanned(false);
            setAvailableDepositAmount(null);
            setAvailableStoreCreditAmount(null);

            setIsMemberPriceEligible(customer.hasActiveMembership());

            setAstroRewardsRequested(false);
            notify |= removeAstroRewards();

            notify |= applyCustomerGroupDiscountIfNeeded(customer, previousCustomer);

            invalidateSignedWaivers();

            BroadcastManager.sendBroadcast(new Intent(ORDER_CUSTOMER_CHANGED));
        }

        if (notify) {
            onOrderChanged();
        }
    }

    private void invalidateSignedWaivers() {
        for (DBOrderItem orderItem : getItems()) {
            orderItem.resetSignedWaivers();
        }
    }

    /**
     * Removes group discount from input previousCustomer if needed.
     * Apply group discount from new customer if needed
     *
     * @param newCustomer new customer
     * @param previousCustomer previous customer
     * @return true if discounts were updated, false otherwise
     */
    private boolean applyCustomerGroupDiscountIfNeeded(DBCustomer newCustomer, DBCustomer previousCustomer) {
        List<DBDiscount> discounts = getAppliedDiscounts();

        boolean discountsChanged = false;

        DBGroup previousGroup = previousCustomer == null ? null : previousCustomer.getGroup();
        if (previousGroup != null && !TextUtils.isEmpty(previousGroup.discountCode)) {
            final DBGroup finalPreviousGroup = previousGroup;
            DBDiscount groupDiscount = ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return Objects.equals(discount.couponCode, finalPreviousGroup.discountCode);
                }
            });

            if (groupDiscount != null) {
                discounts.remove(groupDiscount);
                discountsChanged = true;
            }
        }

        DBGroup currentGroup = newCustomer.getGroup();
        if (currentGroup != null && !TextUtils.isEmpty(currentGroup.discountCode)) {
            // The new group's code is added without duplicates and without recalculation; the
            // caller's notify flag decides when onOrderChanged runs.
            discountsChanged |= addAndApplyDiscounts(Collections.singletonList(currentGroup.discountCode), discounts, false, false);
        } else if (discountsChanged) {
            applyDiscounts(discounts, false);
        }

        return discountsChanged;
    }

    /**
     * Removes applied discounts whose coupon code is a scanned promotion; a null or empty
     * promotionCode removes all of them, a given code only that one. The scanned list is cleared
     * in both cases.
     */
    public void removeAppliedPromotions(final String promotionCode) {
        List<String> scannedPromotions = getScannedPromotions();

        if (scannedPromotions.isEmpty()) return;

        List<DBDiscount> discounts = getAppliedDiscounts();
        List<DBDiscount> promotions = new ArrayList<>();

        for (final String promo : scannedPromotions) {
            promotions.addAll(ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return discount != null && promo.equals(discount.couponCode) &&
                            (TextUtils.isEmpty(promotionCode) || promo.equals(promotionCode));
                }
            }));
        }

        discounts.removeAll(promotions);

        setScannedPromotions(null);
        applyDiscounts(discounts);
    }

    /**
     * Iterates over a copy because removeItem edits the live list.
     */
    private boolean removeAstroRewards() {
        boolean itemsRemoved = false;
        for (DBOrderItem orderItem : new ArrayList<>(getItems())) {
            if (orderItem.isAstroReward()) {
                itemsRemoved = true;
                removeItem(orderItem);
            }
        }

        return itemsRemoved;
    }

    public void removeAppliedLoyaltyDiscounts() {
        List<DBDiscount> loyaltyDiscounts = getAppliedLoyaltyDiscounts();

        if (loyaltyDiscounts.isEmpty()) return;

        List<DBDiscount> discounts = getAppliedDiscounts();
        discounts.removeAll(loyaltyDiscounts);

        applyDiscounts(discounts);
    }

    /**
     * Only for point-based loyalty programs; a discount counts as loyalty when it has a
     * non-negative point cost.
     */
    public List<DBDiscount> getAppliedLoyaltyDiscounts() {
        if (!DBLoyaltyProgram.isPointBasedDiscount()) {
            return new ArrayList<>();
        }

        List<DBDiscount> discounts = getAppliedDiscounts();

        if (discounts.isEmpty()) {
            return new ArrayList<>();
        }

        return ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                return discount.pointCost != null && discount.pointCost.intValue() >= 0;
            }
        });
    }

    /**
     * Group 0 sets the order's customer. In a full-service restaurant, items of the given seat
     * group get the customer, and if another item already has that customer they join its group.
     * Groups are then pruned and the order recalculated.
     */
    public void setCustomer(final int customerGroupNumber, final DBCustomer customer) {
        if (customerGroupNumber == 0) {
            setCustomer(customer);
        }
        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant
                && !getItems().isEmpty())
        {
            List<DBOrderItem> customerItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return orderItem.customerGroupNumber == customerGroupNumber;
                }
            });

            final DBOrderItem targetItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return Objects.equals(orderItem.customerMobileId, customer.mobileId);
                }
            });

            for (DBOrderItem customerItem : customerItems) {
                customerItem.setCustomer(customer);
                if (targetItem != null) {
                    customerItem.customerGroupNumber = targetItem.customerGroupNumber;
                }
            }
        }

        pruneCustomerGroups();
        onOrderChanged();
    }

    /**
     * When every item has the same group number, all are moved to group 0, so a single seat
     * collapses into the order.
     */
    public void pruneCustomerGroups() {
        if (getItems().isEmpty()) return;

        boolean hasSameGroupNumber = true;
        for (DBOrderItem orderItem : getItems()) {
            if (!Objects.equals(orderItem.customerGroupNumber, getItems().get(0).customerGroupNumber)) {
                hasSameGroupNumber = false;
                break;
            }
        }

        if (hasSameGroupNumber) {
            for (DBOrderItem orderItem : getItems()) {
                orderItem.customerGroupNumber = 0;
            }
        }
    }

    /**
     * Looked up by id or mobile id on first use and cached; a null result is not cached, so later
     * calls look again.
     */
    public DBCustomer getCustomer() {
        if (mCustomer == null) {
            DBCustomer customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
            mCustomer = customer;
        }

        return mCustomer;
    }

    public DBCreditCardToken getCreditCardToken() {
        if (mCreditCardToken == null && creditCardTokenId != null) {
            mCreditCardToken = DBCreditCardToken.findById(DBCreditCardToken.class, creditCardTokenId);
        }

        return mCreditCardToken;
    }

    public void setCreditCardToken(DBCreditCardToken creditCardToken) {
        creditCardTokenId = creditCardToken != null ? creditCardToken.id : null;
        mCreditCardToken = creditCardToken;
    }

    /**
     * Prefers the loyalty phone entered for the order, then the real customer's cell phone, and
     * returns an empty string when neither exists.
     */
    public String getCustomerRewardsNumber() {
        String phone = null;
        DBCustomer customer = getCustomer();

        OrderCustomerInfo customerInfo = getCustomerInfo();
        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            phone = customerInfo.cellPhone;
        } else if (DBCustomer.isValidCustomer(customer)) {
            phone = customer.cellPhone;
        }
        return phone != null ? phone : "";
    }

    /**
     * Null keeps the current register ids.
     */
    private void setCashRegister(DBCashRegister cashRegister) {
        if (cashRegister != null) {
            cashRegisterId = cashRegister.id;
            cashRegisterMobileId = cashRegister.mobileId;
        }
    }

    /**
     * Links the payments to this order, replaces the cached list and splits tips from those that
     * carry one.
     */
    public void setPayments(List<DBPayment> payments) {
        for (DBPayment payment : payments) {
            payment.setOrder(this);
        }

        mPayments = payments;
        assignTipsFromPayments(getPaymentsWithTips());
    }

    /**
     * Removes the payment from the list; a saved integrated card payment is kept as a deleted row
     * and other saved payments are deleted. Tips tied to it and a discount it created are dropped,
     * and an EBT payment triggers re-taxing of EBT items and a recalculation.
     */
    public void removePayment(final DBPayment payment) {
        getPayments().remove(payment);
        payment.isDeleted = true;

        if (payment.getId() != null) {
            // Integrated card payments are kept as deleted records instead of being removed
            if (payment.getPaymentType().isIntegratedCard()) {
                payment.saveWithoutRelations();
            } else {
                payment.deleteWithRelations();
            }
        }

        final List<DBTip> unaffectedTips = new ArrayList<>();
        for (DBTip tip : getTips()) {
            if (!payment.mobileId.equals(tip.paymentMobileId)) {
                unaffectedTips.add(tip);
            }
        }

        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                setTips(unaffectedTips);
                removePaymentDiscount(payment);
            }
        });

        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    for (DBOrderItem item : getEbtItems()) {
                        item.setTaxExempt(isTaxExempt());
                        item.recalculateTotal(true);
                    }
                    onOrderChanged();
                }
            });
        }

        LogManager.log("Payment: %s removed from order %s", payment, this);
    }

    /**
     * Runs the block with changes allowed, restores the previous lock state, and by default
     * broadcasts ORDER_UPDATED.
     */
    public void forceOrderChanges(Runnable runnable) {
        forceOrderChanges(runnable, true);
    }

    public void forceOrderChanges(Runnable runnable, boolean sendNotification) {
        final boolean isChangingAllowed = isChangesAllowed();
        setChangesAllowed(true);
        runnable.run();
        setChangesAllowed(isChangingAllowed);

        if (sendNotification) {
            broadcastEvent(ORDER_UPDATED);
        }
    }

    /**
     * Orders pointing to this one as their previous order, by server id when known or by mobile
     * id.
     */
    public List<DBOrder> getReturns() {
        String condition = id != null ? "previousOrderId = " + id.toString() + " OR " : "";

        List<DBOrder> orders = new Select().from(DBOrder.class).where(condition + "previousOrderMobileId = ?", mobileId).execute();
        return orders != null ? orders : new ArrayList<DBOrder>();
    }

    /**
     * Resolves the returned order by server id when known, otherwise by mobile id, and caches it.
     */
    public DBOrder getReturnedOrder() {
        if (previousOrderId == null && previousOrderMobileId == null) {
            return null;
        }

        if (mReturnOrder != null) {
            return mReturnOrder;
        }

        From query = new Select().from(DBOrder.class);
        if (previousOrderId != null) {
            query.where("id == ?", previousOrderId);
        } else {
            query.where("mobileId == ?", previousOrderMobileId);
        }

        mReturnOrder = query.executeSingle();
        return mReturnOrder;
    }

    /**
     * Loads active payments (not deleted, not void) once. Rows for DBLevelUpPayment-provider gift
     * card, outside or reward point payments and for the gift card account method are replaced by
     * their subclass instance with the same mobile id, after the base row is evicted from the
     * entity cache so the lookup builds a fresh object.
     */
    public List<DBPayment> getPayments() {
        if (mPayments == null) {
            mPayments = new ArrayList<>();

            String condition = getOrderSelection() + " AND isDeleted = 0 AND isVoid = 0";
            List<DBPayment> payments = new Select().from(DBPayment.class).where(condition).execute();
            for (DBPayment payment : payments) {
                PaymentMethod.Type paymentType = payment.getPaymentType();
                if (Integer.valueOf(DBLevelUpPayment.PROVIDER_ID).equals(payment.creditCardProviderId) && (paymentType == PaymentMethod.Type.GiftCard ||
                        paymentType == PaymentMethod.Type.OutsidePayment || paymentType == PaymentMethod.Type.RewardPoints)) {
                    payment.removeFromCache();
                    mPayments.add(DBLevelUpPayment.findByMobileId(DBLevelUpPayment.class, payment.mobileId));
                } else if (payment.getCustomAttributes().devicePaymentMethodId == PaymentMethod.GIFTCARD_ACCOUNT_ID) {
                    payment.removeFromCache();
                    mPayments.add(DBAccountPayment.findByMobileId(DBAccountPayment.class, payment.mobileId));
                } else {
                    mPayments.add(payment);
                }
            }
        }

        return mPayments;
    }

    private List<DBPayment> getIntegratedCardPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard();
            }
        });
    }

    /**
     * Integrated card payments that have merchant-copy receipt HTML.
     */
    public List<DBPayment> getPaymentsWithCreditCardSlips() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard() && !item.getCreditCardReceiptHtml(ReceiptSettings.ReceiptType.MERCHANT_COPY).isEmpty();
            }
        });
    }

    public List<DBPayment> getPaymentsWithTips() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getTipAmount() > 0;
            }
        });
    }

    public DBPayment getPaymentWithSignature() {
        for (DBPayment payment : getPayments()) {
            if (!TextUtils.isEmpty(payment.signature)) {
                return payment;
            }
        }

        return null;
    }

    public List<DBOrderItem> getSoldGiftCardItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.getGiftCard() != null && !item.isPrepaidAccount();
            }
        });
    }

    public void reloadPayments() {
        mPayments = null;
        mWebPaymentsToVoidOnRefund = null;
    }

    public void reloadOrderTaxes() {
        mOrderTaxes = null;
    }

    /**
     * Payments cache their own tips, so they are reloaded too.
     */
    public void reloadTips() {
        mTips = null;
        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public void reloadCreditCardToken() {
        mCreditCardToken = null;
    }

    /**
     * Cached like the other child lists; a null query result becomes an empty list.
     */
    public List<DBOrderTax> getOrderTaxes() {
        if (mOrderTaxes != null) {
            return mOrderTaxes;
        }

        String condition = id != null ? "orderId = " + id.toString() + " OR " : "";

        mOrderTaxes = new Select().from(DBOrderTax.class).where(condition + "orderMobileId = ?", mobileId).execute();

        if (mOrderTaxes == null) {
            mOrderTaxes = new ArrayList<>();
        }

        return mOrderTaxes;
    }

    public List<DBOrderEmailReceipt> getOrderEmailReceipts() {
        From query = new Select().from(DBOrderEmailReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    public List<DBOrderSmsReceipt> getOrderSmsReceipts() {
        From query = new Select().from(DBOrderSmsReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            query.or("orderId == ?", id);
        }

        return query.execute();
    }

    public List<DBTip> getTips() {
        if (mTips == null) {
            mTips = new Select().from(DBTip.class).where(getOrderSelection()).execute();
        }

        return mTips;
    }

    public boolean isMemberPriceEligible() {
        return isMemberPriceEligible;
    }

    /**
     * No-op when unchanged; otherwise re-prices every item without recalculating the order.
     */
    public void setIsMemberPriceEligible(final boolean isEligible) {
        if (isMemberPriceEligible == isEligible) {
            return;
        }

        isMemberPriceEligible = isEligible;

        for (DBOrderItem item : getItems()) {
            item.applyMemberPrice(isMemberPriceEligible);
        }
    }

    /**
     * Adds the item's tip-eligible subtotal to its salesperson's entry; ineligible items are
     * skipped.
     */
    private void updateEmployeeTotalEntry(DBOrderItem item, HashMap<DBEmployee, Double> map) {
        if (!item.isEligibleForTips()) {
            return;
        }

        DBEmployee employee = item.getSalesPerson();
        Double value = map.get(employee);
        if (value == null) {
            value = 0.0;
        }
        value = Money.add(value, item.getTipEligibleSubTotal());
        map.put(employee, value);
    }

    /**
     * Picks the employees who share a tip and their weights. Tips not tied to a payment decide
     * first, each employee weighted 0. Otherwise non-refund items with a salesperson are summed
     * per employee, and in a service business the service items alone are used when present. With
     * no such items, the order salesperson or current user gets weight 0.
     */
    private HashMap<DBEmployee, Double> getTipEligibleSubTotalByEmployeeMap() {
        HashMap<DBEmployee, Double> ret = new HashMap<>();

        List<DBTip> tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return item.paymentMobileId == null;
            }
        });
        if (!tips.isEmpty()) {
            // Tips not tied to a payment: use the employees of those tips.

            for (DBTip tip : tips) {
                DBEmployee employee = tip.getEmployee();
                if (employee != null) {
                    ret.put(employee, 0.0);
                }
            }
            return ret;
        }

        boolean isServiceBusiness = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;

        HashMap<DBEmployee, Double> serviceEmployeesMap = new HashMap<>();

        for (DBOrderItem item : getItems()) {
            if (item.getSalesPerson() == null) {
                continue;
            }

            if (item.isRefund()) {
                // skip refunds
                continue;
            }

            if (isServiceBusiness && item.isService) {
                // track service items separately so they can be used instead of regular products if present
                updateEmployeeTotalEntry(item, serviceEmployeesMap);
            }

            updateEmployeeTotalEntry(item, ret);
        }

        if (!serviceEmployeesMap.isEmpty()) {
            return serviceEmployeesMap;
        }

        if (!ret.isEmpty()) {
            return ret;
        }

        DBEmployee employee = null;
        if (getSalesperson() != null) {
            employee = getSalesperson();
        } else {
            employee = DBEmployee.getCurrentUser();
        }

        if (employee != null) {
            ret.put(employee, 0.0);
        }

        return ret;
    }

    /**
     * Splits each payment's tip among employees. Tips of payments outside the list are kept, and a
     * payment that already has tips keeps them. Otherwise shares follow eligible subtotals: 10.00
     * over 30 and 70 gives 3.00 and 7.00; if any weight is 0 the tip is split evenly. Rounding
     * leftovers go to the largest share, so 10.00 over three even shares gives 3.34, 3.33, 3.33.
     */
    public void assignTipsFromPayments(List<DBPayment> payments) {
        if (payments.isEmpty()) {
            return;
        }

        List<DBTip> currentTips = getTips();
        List<DBTip> updatedTips = new ArrayList<>();

        for (DBTip tip : currentTips) {
            if (!ListHelper.containsLong(tip.paymentMobileId, payments, new ListHelper.ItemDelegate<DBPayment, Long>() {
                @Override
                public Long getItem(DBPayment item) {
                    return item.mobileId;
                }
            })) {
                updatedTips.add(tip);
            }
        }

        List<DBTip> tips = new ArrayList<>();

        HashMap<DBEmployee, Double> employeesMap = getTipEligibleSubTotalByEmployeeMap();

        double totalEmployeesEligibleSubtotals = 0;
        for (Double subtotal : employeesMap.values()) {
            totalEmployeesEligibleSubtotals = Money.add(totalEmployeesEligibleSubtotals, subtotal);
        }

        for (final DBPayment payment : payments) {
            final double tipAmount = payment.getTipAmount();
            if (tipAmount == 0.0) {
                continue;
            }

            List<DBTip> existingTips = ListHelper.filter(currentTips, new ListHelper.ItemDelegate<DBTip, Boolean>() {
                @Override
                public Boolean getItem(DBTip item) {
                    return payment.mobileId.equals(item.paymentMobileId);
                }
            });
            if (!existingTips.isEmpty()) {
                updatedTips.addAll(existingTips);
                continue;
            }

            double remainingAmount = 0;

            boolean hasMultipleEmployees = employeesMap.size() > 1;
            boolean isWithoutSalespersonSubtotal = ListHelper.firstOrDefault(new ArrayList<>(employeesMap.values()), new ListHelper.ItemDelegate<Double, Boolean>() {
                @Override
                public Boolean getItem(Double item) {
                    return item == 0;
                }
            }) != null;

            DBTip biggestTip = null;
            for (Map.Entry<DBEmployee, Double> entry : employeesMap.entrySet()) {
                DBEmployee employee = entry.getKey();
                double employeeEligibleSubtotal = entry.getValue();

                // Default share is the whole tip, used with a single employee or when no weights
                // are positive.
                double employeeTipAmount = Money.roundToCents(tipAmount);
                if (isWithoutSalespersonSubtotal) {
                    employeeTipAmount = Money.roundToCents(tipAmount / employeesMap.size());
                } else if (hasMultipleEmployees && totalEmployeesEligibleSubtotals > 0) {
                    employeeTipAmount = Money.roundToCents(employeeEligibleSubtotal / totalEmployeesEligibleSubtotals * tipAmount);
                }

                DBTip newTip = new DBTip(this, employee, employeeTipAmount);
                newTip.paymentMobileId = payment.mobileId;
                newTip.splitBillNumber = payment.splitBillNumber;
                tips.add(newTip);

                remainingAmount = Money.add(remainingAmount, employeeTipAmount);

                if (biggestTip == null || biggestTip.amount < employeeTipAmount) {
                    biggestTip = newTip;
                }
            }

            remainingAmount = Money.subtract(tipAmount, remainingAmount);
            if (remainingAmount != 0.0 && biggestTip != null) {
                biggestTip.amount = Money.add(biggestTip.amount, remainingAmount);
            }
        }

        tips.addAll(updatedTips);
        setTips(tips);
    }

    /**
     * Tips dropped from a loaded list are deleted from the database. The stored tip total, and
     * with it the stored order total, is updated, and payments reload their tip caches.
     */
    public void setTips(List<DBTip> tips) {
        if (mTips != null) {
            for (DBTip currentTip : mTips) {
                if (!tips.contains(currentTip)) {
                    currentTip.deleteWithRelations();
                }
            }
        }
        mTips = tips;

        setPreparedTipTotal(getTipAmount());

        for (DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    /**
     * True as soon as processable items use two different shipping options.
     */
    public boolean hasItemsWithMixedShippingOptions() {
        HashSet<Shipping.Type> shippingOptions = new HashSet<>();
        for (DBOrderItem item : getItems()) {
            if (item.canBeProcessed()) {
                shippingOptions.add(item.getShippingOption());
            }
            if (shippingOptions.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasHouseAccountItems() {
        for (DBOrderItem item : getItems()) {
            if (DBGiftCard.isPrepaidAccount(item.getGiftCard())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRecurringItems() {
        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUnprocessedGiftCards() {
        for (DBOrderItem item : getItems()) {
            DBGiftCard giftCard = item.getGiftCard();
            if (giftCard != null && !giftCard.isProcessed()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing for empty orders, companies without order processing, restaurants, or once a
     * shipping method is confirmed. A null option means the highest shippingOptionId among the
     * items.
     */
    public void updateShippingOption(Shipping.Type option) {
        DBCompany company = DBCompany.currentCompany();
        if (getItems().isEmpty() || company == null || !company.isOrderProcessingEnabled() || company.getBusinessType().isRestaurant()) {
            return;
        }

        // Don't change shipping settings for confirmed orders
        OrderCustomAttributes customAttributes = getCustomAttributes();
        if (customAttributes.confirmedShippingMethodId != null) {
            return;
        }

        if (option == null) {
            int shippingOptionValue = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.shippingOptionId;
                }
            });
            option = Shipping.Type.withId(shippingOptionValue);
        }

        setShippingOption(option);
    }

    /**
     * Finalized or synced orders and orders without a type keep their stored option; otherwise it
     * is derived from the order type, or None when the type is not found.
     */
    public Shipping.Type getShippingOption() {
        if (isFinalized() || isSynced() || orderTypeId == null) {
            return Shipping.Type.withId(shippingOptionId);
        }

        DBOrderType type = getOrderType();
        return type != null ? Shipping.Type.fromOrderType(type) : Shipping.Type.None;
    }

    /**
     * A different option first clears the shipping and processing dates on the order and its
     * items.
     */
    public void setShippingOption(Shipping.Type option) {
        if (!Objects.equals(shippingOptionId, option.id)) {
            // Reset shipping dates when the option changes
            setShippingDates(null, null, null);
        }

        this.shippingOptionId = option.id;
    }

    /**
     * With applyToItems, only items that allow the option receive it.
     */
    public void setShippingOption(Shipping.Type option, boolean applyToItems) {
        setShippingOption(option);

        if (applyToItems) {
            for (DBOrderItem item : getItems()) {
                if (item.getApplicableShippingTypes().contains(option)) {
                    item.setShippingOption(option);
                }
            }
        }
    }

    /**
     * Missing processing dates default to the shipping date, so setShippingDates(d, null, null)
     * gives a processing window starting and ending on d. The dates are mirrored into the
     * serialized shipping info and every item's shipping date.
     */
    public void setShippingDates(Date shippingDate, Date processingStartDate, Date processingEndDate) {
        Shipping.Info info = getShippingInfo();

        this.shippingDate = shippingDate;
        this.processingStartDate = processingStartDate != null ? processingStartDate : shippingDate;
        this.processingEndDate = processingEndDate != null ? processingEndDate : shippingDate;

        info.date = this.shippingDate;
        info.processingStartDate = this.processingStartDate;
        info.processingEndDate = this.processingEndDate;
        setShippingInfo(info);

        for (DBOrderItem item : getItems()) {
            item.setShippingDate(shippingDate);
        }
    }

    public Shipping.Info getShippingInfo() {
        return new Shipping.Info(shippingDetailsData, shippingDate, processingStartDate, processingEndDate);
    }

    /**
     * Info with no date that serializes to empty JSON counts as null and clears all shipping data
     * on the order and items. Otherwise the dates are copied, items without a date get the new one
     * (or all lose theirs when the new date is null), and the details text is stored unless empty.
     */
    public void setShippingInfo(Shipping.Info shippingInfo) {
        if (shippingInfo != null && shippingInfo.date == null && JsonParser.isEmptyJson(shippingInfo.toString())) {
            shippingInfo = null;
        }

        if (shippingInfo == null) {
            shippingDetailsData = null;
            processingStartDate = null;
            processingEndDate = null;
            shippingDate = null;
            for (DBOrderItem item : getItems()) {
                item.setShippingDate(null);
            }
            return;
        }

        processingStartDate = shippingInfo.processingStartDate != null ? new Date(shippingInfo.processingStartDate.getTime()) : null;
        processingEndDate = shippingInfo.processingEndDate != null ? new Date(shippingInfo.processingEndDate.getTime()) : null;
        shippingDate = shippingInfo.date != null ? new Date(shippingInfo.date.getTime()) : null;

        for (DBOrderItem item : getItems()) {
            if (shippingInfo.date != null) {
                if (item.shippingDate == null) {
                    item.setShippingDate(new Date(shippingInfo.date.getTime()));
                }
            } else {
                item.setShippingDate(null);
            }
        }

        String detailsData = shippingInfo.toString();
        shippingDetailsData = JsonParser.isEmptyJson(detailsData) ? null : detailsData;
    }

    public boolean shouldApplySalespersonToAllItems() {
        return this.shouldApplySalespersonToAllItems;
    }

    public boolean shouldApplyTaxCategoryToAllItems() {
        return this.shouldApplyTaxCategoryToAllItems;
    }

    /**
     * Null or non-positive counts are treated as one bill.
     */
    public int getCheckSplitCount() {
        return checkSplitCount != null && checkSplitCount > 0 ? checkSplitCount : 1;
    }

    public void setCheckSplitCount(int checkSplitCount) {
        this.checkSplitCount = checkSplitCount;
    }

    /**
     * The order's salesperson when it applies to all items, otherwise the customer's preferred
     * provider, else null.
     */
    public DBEmployee getDefaultSalesperson() {
        DBEmployee salesperson = null;
        DBCustomer customer = getCustomer();

        if (shouldApplySalespersonToAllItems()) {
            salesperson = getSalesperson();
        }

        if (salesperson == null && customer != null) {
            salesperson = customer.getPreferredServiceProvider();
        }

        return salesperson;
    }

    /**
     * The cashier is the user in salesPersonId, not the assigned salesperson.
     */
    public DBEmployee getCashier() {
        if (salesPersonId != null) {
            return new Select().from(DBEmployee.class).where("id = ?", salesPersonId).executeSingle();
        }

        return null;
    }

    // Salesperson //////////////////////////////////////////////////////////////////////////////

    public DBEmployee getSalesperson() {
        if (mSalesperson == null && assignedSalesPersonId != null) {
            mSalesperson = new Select().from(DBEmployee.class).where("id = ?", assignedSalesPersonId).executeSingle();
        }
        return mSalesperson;
    }

    /**
     * Passing false also clears the assigned salesperson.
     */
    public void setSalesperson(DBEmployee employee, boolean shouldApplySalespersonToAllItems) {
        this.shouldApplySalespersonToAllItems = shouldApplySalespersonToAllItems;
        setSalesperson(shouldApplySalespersonToAllItems ? employee : null);
    }

    /**
     * Updates the cached object and id together and fills the salesperson into items that have
     * none when it applies to all items.
     */
    public void setSalesperson(DBEmployee salesperson) {
        this.mSalesperson = salesperson;
        this.assignedSalesPersonId = salesperson != null ? salesperson.id : null;
        assignSalespersonToItemsIfNeeded();
    }

    /**
     * Only when the company auto-assigns salespeople and, unless force is set, only when none is
     * applied to all items yet.
     */
    public void assignSalesPerson(DBEmployee employee, boolean force) {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldAutoAssignSalesPerson() && (!shouldApplySalespersonToAllItems() || force)) {
            setSalesperson(employee, true);
        }
    }

    // Delivery /////////////////////////////////////////////////////////////////////////////////

    public Shipping.DeliveryProvider getDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(deliveryProviderId);
    }

    public void setDeliveryProvider(Shipping.DeliveryProvider provider) {
        setDeliveryProviderId(provider == null ? null : Integer.valueOf(provider.getId()));
    }

    public void setDeliveryProviderId(Integer deliveryProviderId) {
        this.deliveryProviderId = deliveryProviderId;
    }

    public DBEmployee getDeliveryEmployee() {
        if (mDeliveryEmployee == null && deliveryEmployeeId != null) {
            mDeliveryEmployee = DBEmployee.findById(DBEmployee.class, deliveryEmployeeId);
        }
        return mDeliveryEmployee;
    }

    /**
     * The id setter clears the cache, so the object is cached after calling it.
     */
    public void setDeliveryEmployee(DBEmployee deliveryEmployee) {
        setDeliveryEmployeeId(deliveryEmployee == null ? null : deliveryEmployee.id);
        this.mDeliveryEmployee = deliveryEmployee;
    }

    public void setDeliveryEmployeeId(Integer deliveryEmployeeId) {
        this.mDeliveryEmployee = null;
        this.deliveryEmployeeId = deliveryEmployeeId;
    }

    // Appointments /////////////////////////////////////////////////////////////////////////////

    private List<DBBooking> getAppointmentsToCheckout() {
        // Undeleted bookings tied to this order by mobile id, loaded once;
        // setAppointmentsToCheckout can replace the list.
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new Select().from(DBBooking.class)
                    .where("isDeleted = 0")
                    .and("orderMId = ?", mobileId)
                    .execute();
        }
        if (mAppointmentsToCheckout == null) {
            mAppointmentsToCheckout = new ArrayList<>();
        }
        return mAppointmentsToCheckout;
    }

    public void setAppointmentsToCheckout(List<DBBooking> appointmentsToCheckout) {
        this.mAppointmentsToCheckout = appointmentsToCheckout;
    }

    // Prepared totals //////////////////////////////////////////////////////////////////////////

    private double getPreparedTaxTotal() {
        // The stored tax field in use: tax when the company's useAvalaraTax flag is set, taxes
        // otherwise.
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.useAvalaraTax ? tax : taxes;
    }

    private void setPreparedTaxTotal(Double taxTotal) {
        DBCompany company = DBCompany.currentCompany();
        // Avalara tax is kept in tax, built-in taxes in taxes
        if (company != null && company.useAvalaraTax) {
            this.taxes = 0;
            this.tax = taxTotal;
        } else {
            this.tax = 0;
            this.taxes = taxTotal;
        }
    }

    /**
     * Recomputes the stored total with the new tip amount only when it differs, from the stored
     * subtotal, discount and active tax field, e.g. 100 - 10 + 8 + 5 = 103.
     */
    private void setPreparedTipTotal(double tips) {
        if (this.tips == tips) {
            return;
        }
        this.tips = tips;
        this.total = Money.roundToCents(subtotalExclTax - discount + getPreparedTaxTotal() + this.tips);
    }

    // Totals //////////////////////////////////////////////////////////////////////////////////////

    public double getSubTotalExclTax() {
        // Sums item subtotals before discounts and tax, rounding to cents once at the end.
        double result = 0;
        for (DBOrderItem item : getItems()) {
            result = Money.add(result, item.getSubTotal());
        }
        return Money.roundToCents(result);
    }

    public double getDiscountedSubTotal() {
        return Money.subtract(getSubTotalExclTax(), getDiscount());
    }

    public double getTipEligibleSubTotal() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            result = Money.add(result, item.getTipEligibleSubTotal());
        }
        return Money.roundToCents(result);
    }

    /**
     * Only items payable by loyalty count, and negative discounted subtotals count as 0.
     */
    public double getAmountPayableByLoyalty() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isPayableByLoyalty()) result = Money.add(result, Math.max(item.getDiscountedSubtotal(), 0));
        }
        return Money.roundToCents(result);
    }

    public double getLoyaltyEligibleTotal() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) result = Money.add(result, Math.max(item.getDiscountedSubtotal(), 0));
        }
        return Money.roundToCents(result);
    }

    public double getDiscount() {
        double result = 0;
        for (DBOrderItem item : getItems()) {
            result = Money.add(result, item.getDiscountAmount());
        }
        return Money.roundToCents(result);
    }

    /**
     * With useAvalaraTax, tax is the sum of item tax amounts; otherwise it is the sum of the order
     * tax records not marked deleted.
     */
    public double getTaxAmount() {
        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.useAvalaraTax) {
            double result = 0;
            for (DBOrderItem item : getItems()) {
                result += item.getTaxAmount();
            }

            return Money.roundToCents(result);
        } else {
            return Money.roundToCents(
                    ListHelper.sumDouble(
                            getOrderTaxes(),
                            new ItemDelegate<DBOrderTax, Double>() {
                                @Override
                                public Double getItem(DBOrderTax item) {
                                    return !item.isDeleted ? item.amount : 0;
                                }
                            }
                    )
            );
        }
    }

    /**
     * Tips entered on payments but not yet split into tip records; 0 once any tip record exists.
     */
    public double getPendingTipAmount() {
        if (getTipAmount() != 0) {
            // pending tip amount makes sense only when tip is not applied
            return 0;
        }

        return ListHelper.sumDouble(
                getPaymentsWithTips(),
                new ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment item) {
                        return item.getTipAmount();
                    }
                }
        );
    }

    public double getTipAmount() {
        return sumTips(getTips());
    }

    public static double sumTips(List<DBTip> tips) {
        double result = 0;
        for (DBTip tip : tips) {
            result = Money.add(result, tip.amount);
        }

        return Money.roundToCents(result);
    }

    public double getTotal() {
        return total;
    }

    /**
     * Stored total plus pending payment tips.
     */
    public double getCustomerTotal() {
        return Money.add(getTotal(), getPendingTipAmount());
    }

    /**
     * For installments each payment is the customer total divided by the split count and rounded
     * to cents, so 100.00 over 3 gives 33.33.
     */
    public double getChargeTotal () {
        double total = getCustomerTotal();

        if (isPaymentsSplitted) {
            double splitNumber = getPaymentSplitNumber().intValue();
            total = Money.roundToCents(total / splitNumber);
        }

        return total;
    }

    /**
     * Refreshes subtotal and discount from items, then calculateTotal recomputes tax and the total
     * with tips; the stored tips value is kept.
     */
    public void prepareTotals() {

        LogManager.log("Start prepare totals: %s", this);

        LogManager.log(
                "Order totals BEFORE: total:%s, subtotal:%s, discount:%s, tax:%s, tip:%s",
                this.total, this.subtotalExclTax, this.discount, this.getPreparedTaxTotal(), this.tips);

        this.subtotalExclTax = getSubTotalExclTax();
        this.discount = getDiscount();
        this.total = calculateTotal(true);

        LogManager.log(
                "Order totals AFTER: total:%s, subtotal:%s, discount:%s, tax:%s, taxes:%s tip:%s",
                this.total, this.subtotalExclTax, this.discount, this.tax, this.taxes, this.tips);

        LogManager.log("End prepare totals: %s", this);
    }

    /**
     * Stores the current tax in the field for the company's tax mode, then derives the total from
     * the stored fields.
     */
    private double calculateTotal(boolean includeTips)
    {
        double tax = getTaxAmount();
        setPreparedTaxTotal(tax);

        return getTotal(includeTips);
    }

    /**
     * Adds both tax fields; setPreparedTaxTotal keeps one of them at 0.
     */
    public double getTotal(boolean addTips) {
        return Money.roundToCents(subtotalExclTax - discount + tax + taxes + (addTips ? tips : 0));
    }

    // Other ////////////////////////////////////////////////////////////////////////////////////

    public void setKioskDeviceId(Integer kioskDeviceId) {
        this.kioskDeviceId = kioskDeviceId;
    }

    /**
     * Complete means finalized, or fully paid with at least one payment and every sold gift card
     * processed.
     */
    public boolean isComplete() {
        return isFinalized()
                || (getTotalToPay() == 0 && !getPayments().isEmpty() && !hasUnprocessedGiftCards());
    }

    /**
     * Finalized once it has a finalized date or a valid server id.
     */
    public boolean isFinalized() {
        return finalizedDate != null || isValidEntityId(id);
    }

    /**
     * For orders without a real customer or saved customer info, gathers contact details from the
     * first email and SMS receipts and, with exactly one integrated card payment, the cardholder
     * name. A name like "LAST/FIRST" becomes first name FIRST and last name LAST; a name without a
     * slash becomes the first name.
     */
    private void saveNewCustomerInfoIfNeeded() {
        if (DBCustomer.isValidCustomer(getCustomer())) {
            return;
        }

        if (getCustomerInfo() != null) {
            return;
        }

        List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
        List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
        List<DBPayment> integratedCardPayments = getIntegratedCardPayments();

        if (emailReceipts.isEmpty() && smsReceipts.isEmpty() && integratedCardPayments.isEmpty()) {
            return;
        }

        OrderCustomerInfo customerInfo = new OrderCustomerInfo();
        boolean isValid = false;

        if (!emailReceipts.isEmpty()) {
            customerInfo.email = getOrderEmailReceipts().get(0).toEmail;
            isValid = true;
        }

        if (!smsReceipts.isEmpty()) {
            customerInfo.cellPhone = getOrderSmsReceipts().get(0).phoneNumber;
            isValid = true;
        }

        if (integratedCardPayments.size() == 1) {
            String cardHolderName = integratedCardPayments.get(0).getPaymentTransactionInfo().mCardHolderName;
            if (!TextUtils.isEmpty(cardHolderName)) {
                String[] holderNameComponents = cardHolderName.split("/");
                if (holderNameComponents.length > 1) {
                    customerInfo.firstName = holderNameComponents[1];
                    customerInfo.lastName = holderNameComponents[0];
                } else {
                    customerInfo.firstName = cardHolderName;
                }
                isValid = true;
            }
        }

        if (isValid) {
            setCustomerInfo(customerInfo);
        }
    }

    /**
     * Finalizes and then saves everything in one transaction, stopping when finalizeOrder refuses.
     * Self-ordering devices get a new cash register when none is open or the open one is from
     * another day.
     */
    public void finalizeAndSave() {
        if (!finalizeOrder()) {
            return;
        }

        setOnHold(false, false);
        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();

        if ( Settings.getBool(Settings.SELF_ORDERING_ACTIVE) &&
                ( cashRegister == null || !DateUtil.isOnTheSameDay(cashRegister.openDateTime, DateUtil.now())))
        {
            cashRegister = new DBCashRegister();
            cashRegister.saveWithoutRelations();
        }

        setCashRegister(cashRegister);

        List<DBPayment> payments = getPayments();

        // Refunded payments stored with a positive amount are negated, so 20.00 becomes -20.00.
        for (DBPayment payment : payments) {
            if (payment.paymentAmount > 0 && payment.paymentStatusId == DBPayment.PaymentStatus.REFUNDED.id) {
                payment.paymentAmount = Money.roundToCents(payment.paymentAmount * -1);
            }
        }

        // The order date becomes the first payment's date, or the finalized date when there are no
        // payments.
        this.createdOn = payments.isEmpty() ? finalizedDate : payments.get(0).createdOn;

        saveWithRelations();
    }

    /**
     * Locks the order, stamps finalization data and settles payments; returns false for an order
     * already finalized, though the lock is applied in that case too.
     */
    private boolean finalizeOrder() {
        setChangesAllowed(false);

        if (this.isFinalized()) {
            LogManager.log("WARNING: Attempting to finalize order that has already been finalized!");
            LogManager.log("Order details: %s", getDebugDescription());
            return false;
        }

        saveNewCustomerInfoIfNeeded();

        this.finalizedDate = DateUtil.sqlNow();
        this.finalizedDeviceId = ICDevice.getDeviceId();
        this.finalizedDeviceName = ICDevice.getDeviceName();
        this.finalizedRegisterName = ICDevice.getUserDefinedName();
        // Keeps an existing source. Otherwise it uses Kiosk when self-ordering is active and
        // NorvaTor when it is not.
        this.orderSourceId = this.orderSourceId != null
                ? this.orderSourceId : Settings.getBool(Settings.SELF_ORDERING_ACTIVE)
                ? OrderSource.Kiosk.getId() : OrderSource.NorvaTor.getId();

        // A held order gets its hold date set to the finalization time and the last hold date
        // cleared.
        if (isOnHold()) {
            setOnHoldDate(this.finalizedDate);
            this.lastPutOnHoldDate = null;
        }

        DBCompany company = DBCompany.currentCompany();
        // Without a company, pay-later behavior defaults to adding payments to the original
        // ticket.
        DBCompany.PayLaterBehavior payLaterBehavior = company == null
                ? DBCompany.PayLaterBehavior.AddToOriginalTicket
                : DBCompany.PayLaterBehavior.fromId(company.payLaterBehavior);
        DBOrder originalOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);

        // Tips are split before any payment is moved or deleted below.
        assignTipsFromPayments(getPaymentsWithTips());

        // Money actually paid, used later to reduce the original order's balance.
        double nonPayLaterAmount = 0;
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                nonPayLaterAmount = Money.add(nonPayLaterAmount, payment.paymentAmount);
            }
        }

        // An additional payment with AddToOriginalTicket moves its real payments to the original
        // order as receivable payments and deletes itself; when the original order is missing
        // nothing is moved.
        if (isAdditionalPayment && payLaterBehavior == DBCompany.PayLaterBehavior.AddToOriginalTicket) {
            if (originalOrder != null) {
                // Add payments to the original pay later order
                List<DBPayment> paymentsToMove = new ArrayList<>();
                for (DBPayment payment : getPayments()) {
                    if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                        payment.setAccountReceivable(true);
                        payment.setOrder(originalOrder);
                        payment.markAsInserted();
                        paymentsToMove.add(payment);
                    }
                }
                getPayments().clear();
                originalOrder.getPayments().addAll(paymentsToMove);

                deleteWithRelations();
                removeFromCacheWithRelations();

                LogManager.log("Order finalized: %s", originalOrder);
            }
        } else {
            // Otherwise the order is kept: marked inserted, packages reserved, installment date
            // set, reward points recorded, pay-later payments folded into the balance, items
            // priced and finalized, deleted taxes, waivers and tips purged, payments unvoided,
            // customer sales recorded and tables freed.
            markAsInserted();

            // Uses the balance from before the pay-later payments below are added to it.
            getCustomAttributes().accountReceivable = this.balance > 0;

            this.salesPersonId = UserSession.getInstance().getCurrentUserId();

            List<DBOrderItem> prepaidPackageOrderItems =
                    ListHelper.filter(this.getItems(), new ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem item) {
                            return item.isPrepaidPackageRedemption();
                        }
                    });

            if (prepaidPackageOrderItems.size() > 0) {
                for (DBOrderItem orderItem : prepaidPackageOrderItems) {
                    // Reserve prepaid package quantity
                    DBOrderPackageItem orderPackageItem = orderItem.getOrderPackageItem();

                    if (orderPackageItem != null) {
                        // The redeemed quantity is taken off the package item, so 5 left minus 2
                        // redeemed leaves 3.
                        orderPackageItem.quantity = Money.subtract(orderPackageItem.quantity, orderItem.redemptionQuantity);
                        orderPackageItem.saveWithoutRelations();
                    }
                }
            }

            // The next installment is due in 10 minutes for MerchantType.PayPal merchants,
            // otherwise in one month.
            if (this.isPaymentsSplitted) {
                Calendar cal = Calendar.getInstance();

                if (company != null && company.getMerchantType() == DBCompany.MerchantType.PayPal) {
                    cal.add(Calendar.MINUTE, 10);
                } else {
                    cal.add(Calendar.MONTH, 1);
                }

                nextPaymentDate = new Date(cal.getTimeInMillis());
            }

            if (!isAdditionalPayment) {
                this.earnedRewardPoints = getEstimatedRewardPoints();
                this.rewardPoints = getRewardPointsSpent();
            }

            // Remove pay later payments and link additional payments to the original order
            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    if (!isAdditionalPayment) {
                        // For a regular order a pay-later payment becomes unpaid balance; a 40.00
                        // pay-later payment adds 40.00.
                        this.balance = Money.add(this.balance, payment.paymentAmount);
                    } else {
                        // The pay later payment should be removed from the order
                        this.total = Money.subtract(this.total, payment.paymentAmount);
                        this.subtotalExclTax = this.total;
                    }
                    payment.deleteWithRelations();
                }

                if (this.isAdditionalPayment) {
                    // Remember the original order ID
                    payment.originalOrderId = this.previousOrderId;
                    payment.originalOrderMobileId = this.previousOrderMobileId;
                }
            }

            // Mark order items as finalized
            for (DBOrderItem item : getItems()) {
                item.removeReservedDiscounts();

                item.actionsRequired = false;

                if (this.isAdditionalPayment) {
                    item.deleteWithRelations();
                } else {
                    // Prices are fixed with attributes and costs with ingredients; return items
                    // keep their cost.
                    item.price = item.getPriceWithAttributes();

                    if (!item.isReturn()) {
                        item.cost = item.getCostWithIngredients();
                    }

                    // Activate memberships for item customers, if any
                    item.completeMembershipActivationIfNeeded();
                    item.reserveQuantityIfNeeded();
                }
            }

            // Delete removed order taxes
            for (DBOrderTax orderTax : getOrderTaxes()) {
                if (orderTax.isDeleted) {
                    orderTax.deleteWithRelations();
                }
            }

            // Delete removed signed waivers
            for (DBOrderItem orderItem : getItems()) {
                for (DBSignedWaiver waiver : DBSignedWaiver.getForOrderItem(orderItem, true)) {
                    if (waiver.isDeleted) {
                        waiver.deleteWithRelations();
                    }
                }
            }

            // Delete removed and zero tips
            for (DBTip tip : getTips()) {
                // Zero-amount tips are removed as well as deleted ones.
                if (tip.isDeleted || tip.amount == 0) {
                    tip.deleteWithRelations();
                }
            }

            // Mark payments as not void
            for (DBPayment payment : getPayments()) {
                payment.setIsVoid(false);
            }

            generateCustomerSalesIfNeeded();

            // Mark order tables as available after a successful order finalization
            updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

            this.hasOfflinePayments = hasOfflinePayments();

            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", this);
        }

        // Runs for both branches and settles shipping option, status and info.
        updateShippingInfo();

        // The original order's balance drops by the real money paid, so 50.00 owed minus 30.00
        // paid leaves 20.00.
        if (originalOrder != null && isAdditionalPayment) {
            originalOrder.balance = Money.subtract(originalOrder.balance, nonPayLaterAmount);
            originalOrder.markAsUpdated();
            originalOrder.saveWithRelations();
            originalOrder.removeFromCacheWithRelations();
        }

        // Total of booking deposit item prices, written onto every booking deposited through this
        // order.
        double depositAmount = ListHelper.sumDouble(this.getItems(), new ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                return item.getItemSource() == DBOrderItem.ItemSource.BookingDeposit ? item.price : 0;
            }
        });

        for (DBBooking booking : this.getDepositedBookings()) {
            booking.depositAmount = depositAmount;
            booking.markAsUpdated();
            booking.saveWithoutRelations();
        }

        return true;
    }

    /**
     * For a real customer, records one DBCustomerSale per order item whose product belongs to a
     * built-in product-bundle automated discount, skipping item, customer and discount
     * combinations already recorded. One log line is built per discount.
     */
    private void generateCustomerSalesIfNeeded() {
        LogManager.log("Starting customer sales generation for order #%d", this.mobileId);

        final DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            LogManager.log("Customer sales generation skipped: customer is null or guest");
            return;
        }

        final List<DBOrderItem> orderItems = getItems();

        if (orderItems.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no order items");
            return;
        }

        List<DBDiscount> frequentFeeders = DBDiscount.getAutomatedDiscounts(DBDiscount.AutomationType.ProductBundle, DBDiscount.DiscountSource.BuiltIn);

        if (frequentFeeders.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no frequent feeder programs found");
            return;
        }

        for (DBDiscount discount : frequentFeeders) {
            StringBuilder builder = new StringBuilder(String.format("Discount: %s. ", discount.couponCode));

            List<DBDiscountAppliedToProductService> products = discount.getAppliedProducts();
            if (products.isEmpty()) {
                LogManager.log(builder.append("No products - skipping").toString());
                continue;
            }

            for (final DBDiscountAppliedToProductService product : products) {
                builder.append(String.format("Product: %s, ", product.productSku));

                List<DBOrderItem> itemsWithDiscountApplied = ListHelper.filter(orderItems, new ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return product.productId.equals(item.productId);
                    }
                });

                if (itemsWithDiscountApplied.isEmpty()) {
                    builder.append("no items - skipping. ");
                    continue;
                }

                builder.append(String.format("items found: %s. ", itemsWithDiscountApplied.size()));

                for (DBOrderItem orderItem : itemsWithDiscountApplied) {
                    DBCustomerSale duplicateCheck = new Select().from(DBCustomerSale.class)
                            .where("orderItemMobileId = ?", orderItem.mobileId)
                            .and("customerMobileId = ?", customer.mobileId)
                            .and("discountId = ?", discount.id)
                            .executeSingle();

                    if (duplicateCheck != null) {
                        builder.append(String.format("Item: %s - duplicate", orderItem.mobileId));
                        continue;
                    }

                    DBCustomerSale customerSale = new DBCustomerSale();
                    customerSale.setOrder(this);
                    customerSale.setOrderItem(orderItem);
                    customerSale.setCustomer(customer);
                    customerSale.productId = orderItem.productId;
                    customerSale.sku = orderItem.sku;
                    customerSale.quantity = orderItem.quantity;
                    customerSale.companyId = companyId;
                    customerSale.discountId = discount.id;
                    customerSale.discountCode = discount.couponCode;

                    customerSale.saveWithRelations();

                    builder.append(String.format("Item: %s - created", orderItem.mobileId));
                }
            }

            LogManager.log(builder.toString());
        }

        LogManager.log("Customer sales generation finished");
    }

    /**
     * Request for applyDeliveryFee: product sku, display name and amount.
     */
    public static class DeliveryFeeInfo {
        public String sku;
        public String name;
        public double amount;
    }

    /**
     * Only activations with neither a token id nor a token mobile id get this token.
     */
    public void applyCreditCardToken(DBCreditCardToken token) {
        // Associate this token with membership activations that don't have a credit card token assigned yet
        for (DBOrderItem orderItem : this.getItems()) {
            DBMembershipActivation activation = orderItem.getMembershipActivation();
            if (activation == null || isValidEntityId(activation.creditCardTokenMobileId) || isValidEntityId(activation.creditCardTokenId)) {
                continue;
            }

            activation.creditCardTokenMobileId = token.mobileId;
            activation.creditCardTokenId = token.id;
        }
    }

    /**
     * First item whose source is DeliveryFee.
     */
    public DBOrderItem getDeliveryFeeItem() {
        return ListHelper.firstOrDefault(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.itemSource == DBOrderItem.ItemSource.DeliveryFee.getValue();
            }
        });
    }

    /**
     * A null or zero fee removes an existing fee item. Otherwise a missing fee item is created
     * from the product found by sku, renamed and appended at the end without recalculation; it is
     * then priced at the fee amount before one onOrderChanged. A missing product throws.
     */
    public void applyDeliveryFee(DeliveryFeeInfo fee) throws Exception {
        DBOrderItem deliveryFeeItem = this.getDeliveryFeeItem();
        if (fee == null || fee.amount == 0.0) {
            if (deliveryFeeItem != null) {
                this.removeItem(deliveryFeeItem);
            }
            return;
        }

        if (deliveryFeeItem == null) {
            DBProductService productService = DBProductService.findBySku(fee.sku, null);
            if (productService == null) {
                throw new Exception(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), fee.sku));
            }

            deliveryFeeItem = this.addProductService(productService, false, false);
            deliveryFeeItem.name = fee.name;
            deliveryFeeItem.itemSource = DBOrderItem.ItemSource.DeliveryFee.getValue();
            deliveryFeeItem.setMenuModifiersItems(new HashMap<>()); // Do not add modifiers to the delivery fee item
            this.addItem(deliveryFeeItem, this.getItems().size(), false);
        }

        deliveryFeeItem.price = fee.amount;
        deliveryFeeItem.onItemChanged();

        this.onOrderChanged();
    }

    public boolean anyMembershipItems() {
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A membership renews when it is not charged in full and has a term above 1, or when it
     * auto-renews.
     */
    public boolean anyMembershipWithRenewItems() {
        if (!anyMembershipItems()) {
            return false; // shortcut
        }

        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService == null || !productService.isMembership()) {
                continue;
            }

            boolean hasTerm = !productService.rmptChargeInFull && orderItem.getCustomAttributes().membershipTerm > 1;
            boolean hasRenew = productService.rmptAutoRenew;
            if (hasTerm || hasRenew) {
                return true;
            }
        }

        return false;
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    /**
     * The order itself is attached as a Serializable extra.
     */
    private void broadcastEvent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(ORDER_KEY, this);
        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean saveWithoutRelations() {
        // Writes the parsed attributes back into the column before saving, then drops the cache so
        // the next read reparses the saved text.
        if (mCustomAttributesCache != null) {
            customAttributes = mCustomAttributesCache.toJson();
        }
        reloadCustomAttributes();
        return super.saveWithoutRelations();
    }

    /**
     * Before mapping, a tableNumber value in the JSON is moved to the customReference key, a JSON
     * null staying null. The attribute cache is dropped only when the mapped customAttributes text
     * changed.
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        // Map tableNumber to customReference
        if (jsonObject.has("tableNumber")) {
            try {
                jsonObject.putOpt("customReference", jsonObject.isNull("tableNumber") ? null : jsonObject.optString("tableNumber"));
                jsonObject.remove("tableNumber");
            } catch (JSONException ignore) { }
        }

        String oldCustomAttributes = customAttributes;
        super.mapPropertyValuesFromJSON(jsonObject);
        DBExternalMapping.saveMappingsFromJson(jsonObject);

        if (!Objects.equals(customAttributes, oldCustomAttributes)) {
            reloadCustomAttributes();
        }
    }

    /**
     * Saves the order and its items, payments, tips and order taxes in one ActiveAndroid
     * transaction, reassigning each child to this order first. Customer info is copied into the
     * attributes and the reference refreshed before the order row is written; appointments are
     * checked out and ORDER_DID_SAVE is broadcast inside the transaction.
     */
    @Override
    public boolean saveWithRelations() {
        boolean dataSaved;
        ActiveAndroid.beginTransaction();
        try {
            getCustomAttributes().customerInfo = getCustomerInfo();

            generateOrderReferenceIfNeeded();
            super.saveWithRelations();

            List<DBOrderItem> itemsList = getItems();
            int itemsCount = itemsList.size();
            if (itemsCount > 0) {
                LogManager.log("Saving items: %d", itemsCount);
            }

            for (DBOrderItem orderItem : itemsList) {
                orderItem.setOrder(this);
                orderItem.saveWithRelations();
            }

            List<DBPayment> paymentList = getPayments();
            int paymentsCount = paymentList.size();
            if (paymentsCount > 0) {
                LogManager.log("Saving payments: %d", paymentsCount);
            }

            for (DBPayment payment : paymentList) {
                payment.setOrder(this);
                payment.saveWithRelations();
            }

            List<DBTip> tipsList = getTips();
            int tipsCount = tipsList.size();
            if (tipsCount > 0) {
                LogManager.log("Saving tips: %d", tipsCount);
            }

            for (DBTip tip : tipsList) {
                tip.setOrder(this);
                tip.saveWithRelations();
            }

            List<DBOrderTax> taxList = getOrderTaxes();
            int taxesCount = taxList.size();
            if (taxesCount > 0) {
                LogManager.log("Saving order taxes: %d", taxesCount);
            }

            for (DBOrderTax orderTax : taxList) {
                orderTax.setOrder(this);
                orderTax.saveWithRelations();
            }

            LogManager.log("Updating the first sales person name...");
            updateFirstSalesPersonName();

            LogManager.log("Processing the associated appointments...");
            checkoutAssociatedAppointments();

            LogManager.log("Broadcasting the order save event...");
            broadcastEvent(ORDER_DID_SAVE);

            LogManager.log("Marking the transaction as successful...");
            ActiveAndroid.setTransactionSuccessful();
            dataSaved = true;

        } catch (final Exception e) {
            LogManager.log(e, String.format("Order failed to save: %s", this));
            DeviceManager.recordException("Order failed to save");
            DeviceManager.recordAnalyticsEvent("db_order_save_failed", mobileId.toString());
            // The alert dialog is shown only on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ICAlertDialog.error("Order failed to save!");
            }
            dataSaved = true;
        } finally {
            LogManager.log("Saving order %s...", this);
            ActiveAndroid.endTransaction();
            LogManager.log("%s saving transaction has been finished", this);
        }
        return dataSaved;
    }

    /**
     * Marks the order and its children deleted, deletes the children including receipts, saves the
     * order row in its deleted state and broadcasts ORDER_DELETED, all in one transaction.
     */
    @Override
    public boolean deleteWithRelations() {
        ActiveAndroid.beginTransaction();
        try {
            markAsDeleted();

            for (DBPayment payment : getPayments()) {
                payment.deleteWithRelations();
            }

            for (DBOrderItem orderItem : getItems()) {
                orderItem.deleteWithRelations();
            }

            for (DBOrderTax orderTax : getOrderTaxes()) {
                orderTax.deleteWithRelations();
            }

            for (DBTip tip : getTips()) {
                tip.deleteWithRelations();
            }

            for (DBOrderEmailReceipt orderEmailReceipt: getOrderEmailReceipts()) {
                orderEmailReceipt.deleteWithRelations();
            }

            for (DBOrderSmsReceipt orderSmsReceipt: getOrderSmsReceipts()) {
                orderSmsReceipt.deleteWithRelations();
            }

            saveWithoutRelations();
            broadcastEvent(ORDER_DELETED);

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ignored) {
            LogManager.log(ignored);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return true;
    }

    /**
     * Also detaches bookings and frees restaurant tables, then marks children deleted without
     * saving them.
     */
    @Override
    public void markAsDeleted() {
        super.markAsDeleted();
        clearAssociatedAppointments();
        updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

        for (DBPayment payment : getPayments()) {
            payment.markAsDeleted();
        }

        for (DBOrderItem orderItem : getItems()) {
            orderItem.markAsDeleted();
        }

        for (DBOrderTax orderTax : getOrderTaxes()) {
            orderTax.markAsDeleted();
        }

        for (DBTip tip : getTips()) {
            tip.markAsDeleted();
        }
    }

    /**
     * Reopens a held order: unlocks it, relinks items and payments, reapplies the exemption,
     * recomputes the stored tip total from tip records, restores walk-in customers and
     * recalculates.
     */
    public void resume() {
        setChangesAllowed(true);

        setAstroRewardsRequested(false);

        for (DBOrderItem orderItem : getItems()) {
            orderItem.setOrder(this);
            orderItem.setTaxExempt(isTaxExempt());
            orderItem.resume();
        }

        for (DBPayment payment : getPayments()) {
            payment.setOrder(this);
        }

        tips = getTipAmount();
        DBWalkInCustomer.resumeWalkInCustomerForOrder(this);

        onOrderChanged();

        LogManager.log("Order resumed: %s", getDebugDescription());
    }

    @SuppressWarnings("unused")
    public String getDuration() {
        // Time from creation to finalization, or to now when not finalized; 3725 seconds gives "1
        // h 2 min" and under a minute gives an empty string.
        java.util.Date orderCreatedDate = new java.util.Date(createdOn.getTime());
        java.util.Date orderFinalizedDate = finalizedDate != null ? new java.util.Date(finalizedDate.getTime()) : new java.util.Date();

        int durationSeconds = (int) ((orderFinalizedDate.getTime() - orderCreatedDate.getTime()) / 1000);

        int hours = durationSeconds / 3600;
        int mins = (durationSeconds % 3600) / 60;

        List<String> result = new ArrayList<>();

        if (hours > 0) {
            result.add(String.format(Locale.US, "%d h", hours));
        }

        if (mins > 0) {
            result.add(String.format(Locale.US, "%d min", mins));
        }

        return TextUtils.join(" ", result);
    }

    /**
     * Only after finalization: marks each queued booking checked out against this order, clears
     * the list, uploads booking changes and broadcasts a booking data change.
     */
    private void checkoutAssociatedAppointments() {
        if (getAppointmentsToCheckout().isEmpty() || !isFinalized()) {
            return;
        }

        for (DBBooking booking : getAppointmentsToCheckout()) {
            booking.setOrder(this);
            booking.saveWithStatus(DBBooking.BookingStatus.CheckedOut);
        }

        mAppointmentsToCheckout = null;
        WalkInAndBookingSyncManager.uploadBookingChanges();
        IntentBuilder
                .dataDidChange(DBBooking.class)
                .broadcast();
    }

    /**
     * Unlinks queued bookings from the order and item, saves them and drops the list.
     */
    public void clearAssociatedAppointments() {
        for (DBBooking bookingToClear : getAppointmentsToCheckout()) {
            bookingToClear.setOrder(null);
            bookingToClear.setOrderItem(null);
            bookingToClear.saveWithoutRelations();
        }

        mAppointmentsToCheckout = null;
    }

    /**
     * Marks every existing tax record deleted, lets EBT payments adjust item taxes, then rebuilds
     * the list so tax ids still in use are revived with new amounts; records for taxes no item
     * uses stay marked deleted and are purged at finalization.
     */
    private void generateOrderTaxRecords() {
        List<DBOrderTax> existingOrderTaxes = getOrderTaxes();
        for (DBOrderTax tax : existingOrderTaxes) {
            tax.markAsDeleted();
        }

        if (hasEbtPayments()) {
            fixTaxesForEbtItems();
        }

        mOrderTaxes = generateItemsTaxes(getItems(), existingOrderTaxes);

        // This sum is only logged.
        double orderTaxAmount = 0.0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            double taxAmount = orderTax.isDeleted ? 0.0 : orderTax.amount;
            orderTaxAmount = Money.roundToCents(orderTaxAmount + taxAmount);
        }

        LogManager.log("Order taxes generated, total tax: %s", orderTaxAmount);
    }

    /**
     * EBT money is applied to EBT items with the highest additionalTaxesValue first: fully covered
     * items become tax-exempt, the first item not fully covered is taxed only on its taxable
     * amount minus the remaining EBT, and the loop stops there. 15.00 of EBT over items of 10.00
     * and 8.00 exempts the first and taxes the second on its taxable amount minus 5.00.
     */
    private void fixTaxesForEbtItems() {
        List<DBPayment> ebtPayments = getEbtPayments();
        if (ebtPayments.isEmpty()) {
            return;
        }

        double ebtPaymentsAmount = 0.0;
        for (DBPayment payment : ebtPayments) {
            ebtPaymentsAmount = Money.add(ebtPaymentsAmount, payment.paymentAmount);
        }

        List<DBOrderItem> ebtItems = getEbtItems();
        Collections.sort(ebtItems, new Comparator<DBOrderItem>() {
            @Override
            public int compare(DBOrderItem o1, DBOrderItem o2) {
                return Double.compare(o2.additionalTaxesValue, o1.additionalTaxesValue);
            }
        });

        for (DBOrderItem orderItem : ebtItems) {
            if (orderItem.getProductService() == null) {
                continue;
            }

            if (ebtPaymentsAmount >= orderItem.total) {
                ebtPaymentsAmount = Money.subtract(ebtPaymentsAmount, orderItem.total);
                orderItem.setTaxExempt(true);
                orderItem.recalculateTax();
                continue;
            }

            double amountToApplyTax = Money.subtract(orderItem.getTaxableAmount(), ebtPaymentsAmount);
            orderItem.recalculateTaxForAmount(amountToApplyTax);
            break;
        }
    }

    /**
     * Sums each tax id across items from their amount-by-tax maps (string keys and values),
     * rounding to 4 places while adding, then matches sums to existing records by tax id or
     * creates records with the tax's name and rate. Matched or created records are undeleted, and
     * all amounts are rounded to cents at the end. The order is taken from the first item.
     */
    public static List<DBOrderTax> generateItemsTaxes(List<DBOrderItem> items, List<DBOrderTax> orderTaxes) {
        List<DBOrderTax> resultTaxList = new ArrayList<>();
        if (orderTaxes != null) {
            resultTaxList.addAll(orderTaxes);
        }

        if (items == null) {
            return resultTaxList;
        }

        DBOrder order = null;

        SparseArray<Double> summedUpTaxes = new SparseArray<>();
        for (DBOrderItem orderItem : items) {
            if (order == null) {
                order = orderItem.getOrder();
            }

            HashMap<String, String> taxesMap = orderItem.getAmountByTaxMap();
            if (taxesMap == null) {
                continue;
            }

            for (Map.Entry<String, String> taxEntry : taxesMap.entrySet()) {
                final Integer taxId = Integer.valueOf(taxEntry.getKey());
                Double taxAmount = Double.valueOf(taxEntry.getValue());
                Double existingTaxAmount = summedUpTaxes.get(taxId);
                if (existingTaxAmount == null) {
                    existingTaxAmount = 0.0;
                }

                double resultAmount = Money.round(existingTaxAmount + taxAmount, 4);
                summedUpTaxes.put(taxId, resultAmount);
            }
        }

        for (int i = 0; i < summedUpTaxes.size(); i++) {
            final Integer nextItemTaxId = summedUpTaxes.keyAt(i);
            Double amount = summedUpTaxes.get(nextItemTaxId);
            DBOrderTax summedUpTax = ListHelper.firstOrDefault(resultTaxList, new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
                @Override
                public Boolean getItem(DBOrderTax orderTax) {
                    return orderTax.taxId.equals(nextItemTaxId);
                }
            });

            if (summedUpTax == null) {
                summedUpTax = new DBOrderTax();
                summedUpTax.taxId = nextItemTaxId;
                if (order != null) {
                    summedUpTax.setOrder(order);
                }
                DBTax tax = findById(DBTax.class, nextItemTaxId);
                if (tax != null) {
                    summedUpTax.name = tax.name;
                    summedUpTax.rate = tax.rate;
                    summedUpTax.isTaxPercentage = tax.isTaxPercentage;
                    summedUpTax.taxType = tax.taxType;
                }

                resultTaxList.add(summedUpTax);
            }

            summedUpTax.amount = amount;
            summedUpTax.isDeleted = false;
        }

        for (DBOrderTax tax : resultTaxList) {
            tax.amount = Money.roundToCents(tax.amount);
        }

        return resultTaxList;
    }

    /**
     * Rewrites the order link on returns and every child record (payments, items with modifiers
     * and membership activations, taxes, tips, receipts, discounts, bookings, check-ins, customer
     * sales, void reports, add-ons, refund details) using the id passed in and this mobile id,
     * saving each without relations.
     */
    @Override
    protected void onPermanentIdAssigned(Integer oldId) {
        super.onPermanentIdAssigned(oldId);

        List<DBOrder> orderList = getReturns();
        for (DBOrder order : orderList) {
            order.previousOrderId = oldId;
            order.previousOrderMobileId = mobileId;
            order.saveWithoutRelations();
        }

        for (DBPayment payment : getPayments()) {
            payment.orderId = oldId;
            payment.orderMobileId = mobileId;
            payment.saveWithoutRelations();
        }

        // Items are queried directly by mobile id, deleted ones included, instead of using the
        // cached list.
        for (DBOrderItem item : new Select().from(DBOrderItem.class).where("orderMobileId = ?", mobileId).<DBOrderItem>execute()) {
            item.orderId = oldId;
            item.orderMobileId = mobileId;
            item.saveWithoutRelations();

            for (DBOrderItemMenuModifier modifier : item.getMenuModifiers()) {
                modifier.orderId = oldId;
                modifier.orderMobileId = mobileId;
                modifier.saveWithoutRelations();
            }

            DBMembershipActivation membershipActivation = item.getMembershipActivation();
            if (membershipActivation != null) {
                membershipActivation.orderId = oldId;
                membershipActivation.saveWithoutRelations();
            }
        }

        for (DBOrderTax tax : getOrderTaxes()) {
            tax.orderId = oldId;
            tax.orderMobileId = mobileId;
            tax.saveWithoutRelations();
        }

        for (DBTip tip : getTips()) {
            tip.orderId = oldId;
            tip.orderMobileId = mobileId;
            tip.saveWithoutRelations();
        }

        for (DBOrderEmailReceipt receipt : getOrderEmailReceipts()) {
            receipt.orderId = oldId;
            receipt.orderMobileId = mobileId;
            receipt.saveWithoutRelations();
        }

        for (DBOrderSmsReceipt receipt : getOrderSmsReceipts()) {
            receipt.orderId = oldId;
            receipt.orderMobileId = mobileId;
            receipt.saveWithoutRelations();
        }

        for (DBOrderDiscount orderDiscount : getOrderDiscounts()) {
            orderDiscount.orderId = oldId;
            orderDiscount.orderMobileId = mobileId;
            orderDiscount.saveWithoutRelations();
        }

        for (DBBooking booking : getBookings()) {
            booking.setOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBBooking booking : getDepositedBookings()) {
            booking.setDepositOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer walkInCustomer : getCheckIns()) {
            walkInCustomer.setOrder(this);
            walkInCustomer.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale : getCustomerSales()) {
            customerSale.setOrder(this);
            customerSale.saveWithoutRelations();
        }

        for (DBVoidReport voidReport : DBVoidReport.getAllWithEntityMobileId(0, mobileId)) {
            voidReport.entityId = oldId;
            voidReport.saveWithoutRelations();
        }

        for (DBBookingAddon addon : getAddons()) {
            addon.orderId = oldId;
            addon.saveWithoutRelations();
        }

        for (DBRefundDetails refundDetails : DBRefundDetails.getForOrder(this)) {
            refundDetails.orderId = oldId;
            refundDetails.saveWithoutRelations();
        }
    }

    /**
     * Adds the customer (only a real one), card token, items including voided ones, payments,
     * taxes, tips and external mappings to the base map.
     */
    @Override
    public Map<String, Object> toMapRepresentation() {
        Map<String, Object> result = super.toMapRepresentation();

        DBCustomer customer = getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            result.put(MAP_REPRESENTATION_CUSTOMER, customer.toMapRepresentation(true));
        }

        DBCreditCardToken creditCardToken = getCreditCardToken();
        if (creditCardToken != null) {
            result.put(MAP_REPRESENTATION_CREDIT_CARD_TOKEN, creditCardToken.toMapRepresentation());
        }

        List<Map<String, Object>> itemsList = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            itemsList.add(orderItem.toMapRepresentation());
        }

        for (DBOrderItem voidedItem : getVoidedItems()) {
            itemsList.add(voidedItem.toMapRepresentation());
        }
        result.put(MAP_REPRESENTATION_ITEMS, itemsList);

        List<Map<String, Object>> paymentsList = new ArrayList<>();
        for (DBPayment payment : getPayments()) {
            paymentsList.add(payment.toMapRepresentation());
        }
        result.put(MAP_REPRESENTATION_PAYMENTS, paymentsList);

        List<Map<String, Object>> taxesList = new ArrayList<>();
        for (DBOrderTax orderTax : getOrderTaxes()) {
            taxesList.add(orderTax.toMapRepresentation());
        }
        result.put(MAP_REPRESENTATION_TAXES, taxesList);

        List<Map<String, Object>> tipsList = new ArrayList<>();
        for (DBTip tip : getTips()) {
            tipsList.add(tip.toMapRepresentation());
        }
        result.put(MAP_REPRESENTATION_TIPS, tipsList);

        DBExternalMapping.appendMappingsToMapRepresentation(result, this);

        return result;
    }

    /**
     * Copies tax values onto items matched by mobile id, null meaning 0, recalculates, and only
     * then marks tax as calculated, since recalculateDiscount resets that flag.
     */
    public void setTax(ArrayList<? extends DBOrderItem.ItemTaxProvider> arrayList) {
        for (final DBOrderItem.ItemTaxProvider itemTaxPair : arrayList) {
            DBOrderItem orderItem = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem orderItem) {
                    return orderItem.mobileId.equals(itemTaxPair.getId());
                }

            });

            if (orderItem != null) {
                orderItem.tax = itemTaxPair.getTax() == null ? 0.0 : itemTaxPair.getTax().doubleValue();
            }
        }

        onOrderChanged();
        mTaxCalculated = true;
    }

    // endregion
    // region Discount calculation algorithm

    /**
     * Recalculates the amount of discounts for all items and for the whole order if necessary
     */
    private void recalculateDiscount() {
        // Two stages: automated discounts are refreshed, then, when an item changed or discounts
        // are queued, the queued discounts (or the applied ones) are spread over items from
        // scratch in list order, each working on what earlier discounts left.
        if (isDisabled)
            return;

        // Tax counts as settled only for exempt orders until a tax provider reports through
        // setTax.
        mTaxCalculated = isTaxExempt();

        tryApplyAutomatedDiscounts();

        boolean needRecalculateItemLevelDiscounts = false;
        List<DBOrderItem> items = getItems();

        for (DBOrderItem item : items) {
            if (item.isItemChanged() || item.isDiscountChanged() || item.isDiscountAmountChanged()) {
                needRecalculateItemLevelDiscounts = true;
                item.recalculateItemLevelDiscounts();
            }
        }

        if (needRecalculateItemLevelDiscounts || mDiscountsToApply.size() > 0) {
            List<DBDiscount> selectedDiscounts = mDiscountsToApply.size() > 0 ? mDiscountsToApply : getAppliedDiscounts();

            // Pending ids are rebuilt below from discounts that find no valid item.
            setPendingDiscounts(null);

            final LongSparseArray<Double> itemsRemainingAmount = new LongSparseArray<>();
            final LongSparseArray<Double> itemsDiscountAmount = new LongSparseArray<>();
            final LongSparseArray<Double> itemsOriginalAmount = new LongSparseArray<>();

            // Each item starts from its subtotal minus automatic and item-level discounts; order
            // discounts then work on what remains.
            for (DBOrderItem item : items) {
                double itemTotal = Money.subtract(item.getSubTotal(), Money.add(
                    item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                    item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem)
                ));

                itemsRemainingAmount.append(item.mobileId, itemTotal);
                itemsOriginalAmount.append(item.mobileId, itemTotal);
                itemsDiscountAmount.append(item.mobileId, 0.0);
            }

            // Both counters go up once per processed discount, null ones included, and are stored
            // on each record created for it.
            int index = 0;
            int totalIndex = 0;

            for (final DBDiscount discount : selectedDiscounts) {
                if (discount != null && discount.getAmountType() != null) {
                    List<DBOrderItem> validItems = ListHelper.filter(items,
                        new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                            @Override
                            public Boolean getItem(DBOrderItem item) {
                                return item.isDiscountApplicable(discount);
                            }
                        });

                    double itemsRemainingTotal = ListHelper.sumDouble(validItems,
                        new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                            @Override
                            public Double getItem(DBOrderItem item) {
                                return itemsRemainingAmount.get(item.mobileId);
                            }
                        }
                    );

                    if (validItems.size() == 0) {
                        // A discount without applicable items doesn't advance the discount indexes
                        addPendingDiscount(discount);
                        continue;
                    }

                    // Running sum over all items, so the last applicable item can take whatever
                    // part of a fixed amount the earlier items did not.
                    double totalDiscountAmount = 0.0;

                    for (DBOrderItem item : items) {
                        final boolean itemApplicable = ListHelper.containsLong(item.mobileId, validItems, new ListHelper.ItemDelegate<DBOrderItem, Long>() {
                            @Override
                            public Long getItem(DBOrderItem item) {
                                return item.mobileId;
                            }
                        });

                        double discountAmount = 0.0;
                        DBDiscount.DiscountAmountDetails details = new DBDiscount.DiscountAmountDetails(discount);

                        if (itemApplicable) {
                            double remainingAmount = itemsRemainingAmount.get(item.mobileId);
                            double originalAmount = itemsOriginalAmount.get(item.mobileId);
                            double discountedAmount = itemsDiscountAmount.get(item.mobileId);

                            switch (details.amountType) {
                                case Percentage:
                                    // Percentage discounts apply to the remaining amount, so
                                    // stacked ones compound: 10% and then 10% on 100 give 10 and
                                    // then 9.
                                    discountAmount = DBDiscount.calculatePercentDiscountAmount(discount.amount, remainingAmount);
                                    break;
                                case AmountPerItem:
                                case Amount: {
                                    // Let's distribute the discount between all applicable items depending of the ratio of the total
                                    // amount allowed to apply discount on

                                    boolean lastApplicableItem = validItems.indexOf(item) == validItems.size() - 1;
                                    double discountPercent = itemsRemainingTotal == 0 ? 0 : remainingAmount / itemsRemainingTotal;
                                    // A 10.00 discount over remaining amounts of 30 and 70 gives
                                    // the first item 3.00, and the last then gets 10.00 - 3.00 =
                                    // 7.00, so the rounded parts add up to the full amount.
                                    double baseDiscountAmount = Money.roundToCents(discountPercent * discount.amount);

                                    if (lastApplicableItem) {
                                        // Last step. Let's subtract previously applied discounts from the total discount amount
                                        // and ensure the result amount won't be bigger than the amount left for this item

                                        baseDiscountAmount = Money.subtract(discount.amount, totalDiscountAmount);
                                    }

                                    // Quantity is used by AmountPerItem and is equal to 1 for Amount discounts
                                    double itemQuantity = discount.getAmountType() == DBDiscount.AmountType.Amount ? 1.0 : item.quantity;
                                    // In the case of fractional quantity, the resulting discount amount should still not exceed the remaining amount for this item
                                    discountAmount = DBDiscount.calculateDiscountAmount(baseDiscountAmount * itemQuantity, remainingAmount);
                                    break;
                                }
                                case PriceOverride: {
                                    // Measured items use a quantity of 1 for price overrides.
                                    double quantity = item.getUnits().isMeasurement() ? 1.0 : item.quantity;
                                    discountAmount = DBDiscount.calculatePriceOverrideDiscountAmount(discount.amount, quantity, remainingAmount);
                                    break;
                                }
                                case CostPlus: {
                                    double itemCost = item.cost == null ? 0.0 : item.cost;
                                    discountAmount = DBDiscount.calculateCostPlusDiscountAmount(discount.amount, itemCost, item.quantity, remainingAmount);
                                    break;
                                }
                                case Custom: {
                                    details = DBDiscount.calculateCustomDiscountAmount(discount, item, item.quantity, remainingAmount);
                                    discountAmount = details.amount;
                                    break;
                                }
                            }

                            // Caps the item's total order discount at its starting amount: with a
                            // start of 5.00 and 4.00 already taken, at most 1.00 more applies.
                            if (Math.abs(discountedAmount + discountAmount) > Math.abs(originalAmount)) {
                                // Discount amount can't be more than the original item's amount
                                discountAmount = Money.subtract(originalAmount, discountedAmount);
                            }

                            itemsDiscountAmount.append(item.mobileId, Money.add(discountedAmount, discountAmount));
                            itemsRemainingAmount.append(item.mobileId, Money.subtract(remainingAmount, discountAmount));
                        }

                        // A record is created for every item, with amount 0 where the discount
                        // does not apply.
                        item.addOrderLevelDiscountToApply(DBOrderDiscount.getForOrder(discount, details, discountAmount, item, this, index, totalIndex));
                        totalDiscountAmount = Money.add(discountAmount, totalDiscountAmount);
                    }
                }

                index++;
                totalIndex++;
            }
        }

        // Items apply new order-level records only when a redistribution happened; every item's
        // total is recomputed either way.
        for (DBOrderItem item : items) {
            if (needRecalculateItemLevelDiscounts || mDiscountsToApply.size() > 0) {
                item.applyOrderLevelDiscounts();
            }
            item.recalculateTotal();
        }

        // The queue and cleared flag are consumed here, so the next change starts fresh.
        mDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }

    // endregion

    /**
     * Automatically applies the amount of discounts for all items and for the whole order if necessary
     */
    private void tryApplyAutomatedDiscounts() {
        // Snapshot of which items carried an active automated discount before this pass, used
        // afterwards to remove discounts that no longer apply.
        LongSparseArray<KeyValueHolder<Boolean, DBOrderDiscount>> automaticDiscounts = new LongSparseArray<>();

        for (DBOrderItem item : getItems()) {
            DBOrderDiscount automatedDiscount = item.getAutomatedOrderDiscount();
            boolean hasAutomaticDiscount = automatedDiscount != null && !automatedDiscount.isDeleted;
            automaticDiscounts.append(item.mobileId, new KeyValueHolder<>(hasAutomaticDiscount, automatedDiscount));
        }

        // Quantities are rebuilt by the automations that run below.
        setAutoDiscountsQuantityMap(null);
        if (!isDisableAutomatedDiscounts()) {
            List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts();
            Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();

            for (DBDiscount discount : discounts) {
                DBDiscount.AutomationSettingsBase automationSettingsBase = discount.getAutomationSettings();
                if (automationSettingsBase.type != DBDiscount.AutomationType.None) {
                    DBCustomer customer = this.getCustomer();
                    // With no stored decision, guests get Apply and known customers Pending; a
                    // stored decision wins.
                    DiscountApplyDecision decision = DiscountApplyDecision.Pending;
                    if (customer != null && customer.isGuest) {
                        decision = DiscountApplyDecision.Apply;
                    }

                    if (discountApplyDecisions.containsKey(discount.id)) {
                        decision = discountApplyDecisions.get(discount.id);
                    }

                    boolean applied = automationSettingsBase.tryToApplyDiscount(this, decision);
                    // A product bundle discount with 100% rate keeps its decision
                    // stored on the order level
                    if (applied) {
                        if (automationSettingsBase.type == DBDiscount.AutomationType.ProductBundle &&
                            discount.getAmountType() == DBDiscount.AmountType.Percentage &&
                            discount.amount == 100) {

                            if (decision == null) {
                                decision = DiscountApplyDecision.Pending;
                            }

                            discountApplyDecisions.put(discount.id, decision);
                        }
                    } else {
                        // Check if discount was applied to any item from the order and remove it
                        for (DBOrderItem item : getItems()) {
                            Map.Entry<Boolean, DBOrderDiscount> entry = automaticDiscounts.get(item.mobileId);
                            // if an item had active automatic discount that wasn't removed
                            if (entry != null && entry.getKey() && entry.getValue() != null) {
                                DBDiscount appliedDiscount = entry.getValue().getDiscount();
                                if (appliedDiscount != null && appliedDiscount.equals(discount)) {
                                    item.setAutomatedOrderDiscount(null);
                                }
                            }
                        }

                        // A discount that no longer applies also loses its stored decision.
                        discountApplyDecisions.remove(discount.id);
                    }
                }
            }

            setDiscountApplyDecisions(discountApplyDecisions);
        }

        // Items whose automated discount was not applied again in this pass lose it and flag a
        // discount amount change.
        for (DBOrderItem item : getItems()) {
            Map.Entry<Boolean, DBOrderDiscount> entry = automaticDiscounts.get(item.mobileId);
            if (entry != null && entry.getKey()) {
                // The item had automatic discount applied. We should remove it
                // if the discount wasn't applied during method invocation
                if (!item.isAutomatedDiscountApplied()) {
                    item.setAutomatedOrderDiscount(null);
                    item.onDiscountAmountChanged();
                }
            }
        }
    }

    /**
     * Apply automated cart restrictions
     */
    private void applyCartRestrictions() {
        // Clears earlier results, then lets each restriction with an automation type mark the
        // items it hits.
        clearAppliedRestrictions();

        for (DBCartRestriction cartRestriction : DBCartRestriction.getCartRestrictions()) {
            DBCartRestriction.RestrictionSettingsBase restriction = cartRestriction.getRestrictionSettings();
            if (restriction.type != DBDiscount.AutomationType.None) {
                restriction.applyCartRestrictions(this);
            }
        }
    }

    /**
     * Returns discounts whose decision should be made
     *
     * @return list of discounts
     */
    public List<DBDiscount> getDecisionPendingDiscounts() {
        // Resolves ids with a Pending decision to discounts, skipping ids with no local discount.
        List<DBDiscount> result = new ArrayList<>();

        for (Map.Entry<Integer, DiscountApplyDecision> entry : getDiscountApplyDecisions().entrySet()) {
            Integer discountId = entry.getKey();
            DiscountApplyDecision decision = entry.getValue();

            if (decision == DiscountApplyDecision.Pending) {
                DBDiscount discount = DBDiscount.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    result.add(discount);
                }
            }
        }

        return result;
    }

    /**
     * Sets decision for discount
     *
     * @param discountId discount ID
     * @param decision   new decision
     */
    public void setDiscountApplyDecision(int discountId, DiscountApplyDecision decision) {
        // Only discounts that already have an entry are updated; a change refreshes every item and
        // recalculates.
        Map<Integer, DiscountApplyDecision> decisions = getDiscountApplyDecisions();

        if (decisions.containsKey(discountId)) {
            decisions.put(discountId, decision);
            setDiscountApplyDecisions(decisions);
            onAllItemsChanged();
            onOrderChanged();
        }
    }

    // region Methods for validation

    /**
     * Checks if the order is in valid state for payment processing
     *
     * @throws OrderInvalidException if the order is invalid
     */
    public void validate() throws OrderInvalidException {
        // Runs checks in order and throws at the first failure, so earlier checks take priority.
        // Most run only with validateAll, the default mask; with bits cleared, bit 0x1 still
        // enables the basic cart checks and VALIDATE_PARAM_EBT_RESTRICTION the EBT check.
        boolean isRestaurantMode = DBCompany.getCurrentBusinessType().isRestaurant();
        DBOrderType orderType = getOrderType();
        Shipping.Type shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        // Additional payments can't use a shipping option that needs preparation.
        if (isAdditionalPayment && shippingOption.isPreparable()) {
            throwInvalidOrderException(OrderInvalidException.Type.InvalidOrderType, null);
            return;
        }

        int validationParam = getValidationParam();
        // Bit 0x1 (VALIDATE_PARAM_ON_HOLD) gates the order type, empty cart, restaurant modifier
        // and cart restriction checks.
        boolean validateCartRestrictions = (validationParam & 1) == 1;
        // Only the full mask counts as validate-all; clearing any bit turns it off.
        boolean validateAll = (validationParam & Integer.MAX_VALUE) == Integer.MAX_VALUE;
        boolean validateEbtRestrictions = (validationParam & VALIDATE_PARAM_EBT_RESTRICTION) == VALIDATE_PARAM_EBT_RESTRICTION;

        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CompanyInfoMissing, null);
            return;
        }

        List<DBOrderItem> items = getItems();
        // An order with no items but a tip is a tips-only order.
        boolean isTipsOnlyOrder = items.isEmpty() && getTipAmount() != 0;
        double totalToPay = this.getTotalToPay();

        Object primaryObject = null;

        if (orderType == null && isRestaurantMode && (validateAll || validateCartRestrictions)) {
            throwInvalidOrderException(OrderInvalidException.Type.OrderTypeMissing, null);
        }

        if (items.isEmpty() && totalToPay == 0 && (validateAll || validateCartRestrictions)) {
            throwInvalidOrderException(OrderInvalidException.Type.CartIsEmpty, null);
        }

        if (validateAll && isTipsOnlyOrder) {
            DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
            if (!tipSettings.allowTipOnlyTransaction) {
                throwInvalidOrderException(OrderInvalidException.Type.TipsOnlyNotAllowed, null);
            }
        }

        // In restaurant mode, items already flagged for action are collected, and for other
        // non-system items each required modifier set with fewer selections than its minimum flags
        // the item and adds it to the list.
        if (isRestaurantMode && (validateAll || validateCartRestrictions)) {
            List<DBOrderItem> itemsWithAction = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.actionsRequired;
                }
            });
            primaryObject = itemsWithAction;

            for (DBOrderItem item : items) {
                if (item.actionsRequired || item.getItemSource().isSystem()) {
                    continue;
                }

                DBProductService productService = item.getProductService();
                if (productService == null) {
                    continue;
                }

                Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems = item.getMenuModifiersItems();
                List<DBMenuModifierSet.ModifierSetItem> requiredModifiers = productService.getRequiredModifiers(this);

                for (DBMenuModifierSet.ModifierSetItem requiredModifier : requiredModifiers) {
                    List<DBMenuModifier.ModifierItem> selectedModifiers = modifierItems.get(requiredModifier);
                    int selectedModifiersNum = selectedModifiers == null ? 0 : selectedModifiers.size();

                    item.actionsRequired = requiredModifier.getMinRequiredModifiers() > selectedModifiersNum;
                    if (item.actionsRequired) {
                        itemsWithAction.add(item);
                    }
                }
            }

            if (!itemsWithAction.isEmpty()) {
                throwInvalidOrderException(OrderInvalidException.Type.ItemsNeedAction, primaryObject);
            } else {
                primaryObject = null;
            }
        }

        if (validateAll || validateCartRestrictions) {
            // Restrictions are applied again now, and any hit produces one message listing each
            // restriction's description.
            applyCartRestrictions();

            Map<DBCartRestriction, List<DBOrderItem>> restrictionsMap = getAppliedRestrictions();
            if (!restrictionsMap.isEmpty()) {
                List<String> restrictions = new ArrayList<>();
                for (Map.Entry<DBCartRestriction, List<DBOrderItem>> entry : restrictionsMap.entrySet()) {
                    DBCartRestriction restriction = entry.getKey();
                    restrictions.add(restriction.getDescription(entry.getValue()));
                }
                String restrictionsString = ListHelper.join(restrictions, "\n\n");
                String formatString = LocalizationManager.getString(R.string.cart_restriction);
                String errorMessage = String.format(formatString, restrictionsString);
                throw new OrderInvalidException(OrderInvalidException.Type.RestrictionsApplied, errorMessage, primaryObject);
            }
        }

        if (company.isSalesPersonRequired && validateAll) {
            for (DBOrderItem item : items) {
                if (item.getSalesPerson() == null && !item.getItemSource().isSystem()) {
                    primaryObject = item;
                    throwInvalidOrderException(OrderInvalidException.Type.SalesPersonMissing, primaryObject);
                }
            }
        }

        // Order processing checks, skipped for restaurants and full refunds: a preparable option
        // needs a confirmed method and valid info, items may not mix Ship with Deliver or carry
        // conflicting options, and some item must use the order's option unless a system item
        // allows skipping or the order holds only tips.
        if (company.isOrderProcessingEnabled() && !isRestaurantMode && !isFullRefund() && validateAll) {
            boolean isShippingRequired = shippingOption.isPreparable();
            boolean hasShippingInfo = getCustomAttributes().confirmedShippingMethodId != null && shippingInfo.validate(shippingOption);

            if (isShippingRequired && !hasShippingInfo) {
                throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissing, shippingOption);
            }

            boolean hasShippingMethod = false;

            boolean hasDeliveryShippingOption = false;
            boolean hasRegularShippingOption = false;

            for (DBOrderItem item : items) {
                if (item.getItemSource().isSystem()) {
                    if (!hasShippingMethod) {
                        hasShippingMethod = item.getItemSource().shouldSkipOrderTypeValidation();
                    }
                    continue;
                }

                Shipping.Type itemShippingOption = item.getShippingOption();

                hasDeliveryShippingOption = hasDeliveryShippingOption || itemShippingOption == Shipping.Type.Deliver;
                hasRegularShippingOption = hasRegularShippingOption || itemShippingOption == Shipping.Type.Ship;

                if (itemShippingOption == Shipping.Type.Ship && hasDeliveryShippingOption ||
                    itemShippingOption == Shipping.Type.Deliver && hasRegularShippingOption) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionsAreMixed, item);
                }

                if (item.hasConflictingShippingOption()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ConflictedShippingMethods, item);
                }

                if (itemShippingOption == shippingOption) {
                    hasShippingMethod = true;
                }
            }

            if (!hasShippingMethod && !isTipsOnlyOrder) {
                throwInvalidOrderException(OrderInvalidException.Type.NoItemsForShippingMethod, shippingOption);
            }
        }

        boolean isFastRestaurantMode = company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean hasCustomer = DBCustomer.isValidCustomer(getCustomer());

        // Order type rules: a type may require a customer, and a preparable option needs a date,
        // plus a full address when shippable.
        if (orderType != null && !isFullRefund() && validateAll) {
            if (!hasCustomer && orderType.requireCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, primaryObject);
            }

            if (shippingOption.isPreparable() && (shippingInfo.date == null || (shippingOption.isShippable() && !shippingInfo.hasFullAddress()))) {
                throwInvalidOrderException(OrderInvalidException.Type.OrderTypeInfoMissing, primaryObject);
            }
        }

        // Outside full-service restaurants the company may require a real customer, and some
        // customer id is required in any case.
        if (!isFastRestaurantMode && validateAll) {
            if (company.isCustomerRequired && !hasCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, primaryObject);
            }

            if (customerId == null && customerMobileId == null) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerIdMissing, primaryObject);
            }
        }

        // Per-item rules: packages and memberships need a customer, RequireAtCheckout must be
        // replaced, gift cards need processing, a non-zero amount and validation, and store pickup
        // items need stock unless negative inventory is allowed. The age check uses the highest
        // product age restriction in the order.
        if (validateAll) {
            for (DBOrderItem item : items) {
                if ((item.isPrepaidPackage() || item.isMembership) && !hasCustomer) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, primaryObject);
                }

                if (item.getShippingOption() == Shipping.Type.RequireAtCheckout) {
                    primaryObject = item;
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionMissing, primaryObject);
                }

                DBGiftCard giftCard = item.getGiftCard();
                if (giftCard != null) {
                    if (!company.isGiftCardProcessingEnabled()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardProviderMissing, primaryObject);
                    }
                    if (giftCard.amount == 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardBalanceInvalid, item);
                    }
                    if (!giftCard.isValidated()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardNotValidated, item);
                    }
                }

                DBProductService productService = item.getProductService();

                if (item.quantity > 0 && item.getShippingOption() == Shipping.Type.StorePickup && productService != null &&
                    !productService.allowNegativeInventory && item.getStock() <= 0) {
                    primaryObject = item;
                    throwInvalidOrderException(OrderInvalidException.Type.OutOfStockItems, item);
                }

                int minRequiredAge = getMaxAgeRestriction();
                if (isAgeVerificationRequired(minRequiredAge)) {
                    throwInvalidOrderException(OrderInvalidException.Type.AgeVerificationRequired, minRequiredAge);
                }
            }
        }

        // EBT rules are checked when validating everything or when the EBT bit is set.
        if ((validateAll || validateEbtRestrictions) && !validateEbtRestrictions()) {
            throwInvalidOrderException(OrderInvalidException.Type.EbtRestrictions, primaryObject);
        }

        // Discount extra settings are checked once per distinct discount across active records.
        if (validateAll) {
            DBCustomer customer = getCustomer();
            Set<DBDiscount> discounts = new HashSet<>();
            for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
                DBDiscount discount = orderDiscount.getDiscount();
                if (discount != null) {
                    discounts.add(discount);
                }
            }
            String discountErrorMessage = validateDiscountsExtraSettings(customer, Lists.newArrayList(discounts));
            if (!TextUtils.isEmpty(discountErrorMessage)) {
                throwInvalidOrderException(OrderInvalidException.Type.DiscountValidation, discountErrorMessage);
            }
        }

        // An item whose waiver is declined or incomplete fails with CustomerRequired when no real
        // customer is set, otherwise with WaiverRequired.
        if (validateAll) {
            for (DBOrderItem item : items) {
                if (item.waiverRequired() && (item.getCustomAttributes().waiverDeclined || !item.waiverCompleted())) {
                    if (!DBCustomer.isValidCustomer(getCustomer())) {
                        throwInvalidOrderException(OrderInvalidException.Type.CustomerRequired, primaryObject);
                    }
                    throwInvalidOrderException(OrderInvalidException.Type.WaiverRequired, primaryObject);
                    break;
                }
            }
        }

        // Place other validation checks higher, this one should be the last

        if (validateAll) {
            for (DBOrderItem item : items) {
                if (item.refundDetailsRequired()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ReturnDetailsRequired, item);
                }
            }
        }
    }

    /**
     * Returns an empty string when no discount needs customer data. Otherwise a guest or missing
     * customer fails for every such discount together, and a real customer fails first on a
     * missing email, then on an invalid address, each message listing the discounts involved.
     */
    public String validateDiscountsExtraSettings(DBCustomer customer, List<DBDiscount> discounts) {
        boolean valid = true;
        Set<DBDiscount> requiresCustomerInvalidDiscounts = new HashSet<>();
        Set<DBDiscount> requiresCustomerWithEmailInvalidDiscounts = new HashSet<>();
        Set<DBDiscount> requiresCustomerWithAddressInvalidDiscounts = new HashSet<>();

        for (DBDiscount discount : discounts) {
            DBDiscount.ExtraSettings settings = discount.getExtraSettings();

            if (settings.requiresCustomer) {
                valid = false;
                requiresCustomerInvalidDiscounts.add(discount);
            }

            if (settings.requiresCustomerWithEmail) {
                valid = false;
                requiresCustomerWithEmailInvalidDiscounts.add(discount);
            }

            if (settings.requiresCustomerWithAddress) {
                valid = false;
                requiresCustomerWithAddressInvalidDiscounts.add(discount);
            }
        }

        if (valid) {
            return "";
        }

        if (!DBCustomer.isValidCustomer(customer)) {
            Set<DBDiscount> invalidDiscounts = new HashSet<>(requiresCustomerInvalidDiscounts);
            invalidDiscounts.addAll(requiresCustomerWithEmailInvalidDiscounts);
            invalidDiscounts.addAll(requiresCustomerWithAddressInvalidDiscounts);
            return LocalizationManager.getString(R.string.discount_customer_guest_validation, getDiscountsNames(Lists.newArrayList(invalidDiscounts)));
        }

        if (!requiresCustomerWithEmailInvalidDiscounts.isEmpty() && TextUtils.isEmpty(customer.email)) {
            return LocalizationManager.getString(R.string.discount_customer_email_validation, getDiscountsNames(Lists.newArrayList(requiresCustomerWithEmailInvalidDiscounts)));
        }

        if (!requiresCustomerWithAddressInvalidDiscounts.isEmpty() && !customer.isAddressValid()) {
            return LocalizationManager.getString(R.string.discount_customer_address_validation, getDiscountsNames(Lists.newArrayList(requiresCustomerWithAddressInvalidDiscounts)));
        }

        return "";
    }

    private static String getDiscountsNames(List<DBDiscount> discounts) {
        return ListHelper.join(discounts, ",\n", new ListHelper.ItemDelegate<DBDiscount, Object>() {
            @Override
            public Object getItem(DBDiscount item) {
                return item.getName();
            }
        });
    }

    /**
     * Builds the message from the type's string; OutOfStockItems formats in the item name and
     * DiscountValidation uses the given text as is. The method ends by throwing in every case.
     */
    private void throwInvalidOrderException(OrderInvalidException.Type type, Object entity) throws OrderInvalidException {
        String reason = type.toString();

        if (type == OrderInvalidException.Type.OutOfStockItems && entity instanceof DBOrderItem) {
            reason = String.format(reason, ((DBOrderItem)entity).name);
        } else if (type == OrderInvalidException.Type.DiscountValidation && entity instanceof String) {
            reason = (String) entity;
        }

        throw new OrderInvalidException(type, reason, entity);
    }

    /**
     * Fills the order salesperson into items that have none, when it applies to all items.
     */
    private void assignSalespersonToItemsIfNeeded() {
        if (!shouldApplySalespersonToAllItems() || getSalesperson() == null) {
            return;
        }

        for (DBOrderItem item : getItems()) {
            if (item.getSalesPerson() != null) {
                continue;
            }

            item.setSalesPerson(getSalesperson());
        }
    }

    /**
     * Applies only when requested with a category: stores it on the order and sets it on
     * non-system, taxable items whose products have a category, refreshing each. The order is not
     * recalculated here.
     */
    public void assignTaxCategoryToItems(DBTaxCategory taxCategory, boolean shouldApply) {
        if (!shouldApply || taxCategory == null) {
            return;
        }

        shouldApplyTaxCategoryToAllItems = shouldApply;
        setAssignedTaxCategoryId(taxCategory.id);

        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (!item.getItemSource().isSystem() && !item.isTaxesDisabled && productService != null && productService.taxCategoryId != null) {
                item.setAssignedTaxCategory(taxCategory);
                item.onItemChanged();
            }
        }
    }

    /**
     * Null unless the order applies one category to all items; the category is cached until its id
     * changes.
     */
    public DBTaxCategory getTaxCategory() {
        if (!shouldApplyTaxCategoryToAllItems() || getAssignedTaxCategoryId() == null) {
            return null;
        }

        if (mCachedTaxCategory == null) {
            mCachedTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, getAssignedTaxCategoryId());
        }

        return mCachedTaxCategory;
    }

    /**
     * Each payment counts its amount plus overpayment, and returns negate the sum, so payments of
     * 20 and 5 on a return give -25.
     */
    public double getPaidTotal() {
        double paid = ListHelper.sumDouble(getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment payment) {
                return Money.roundToCents(payment.paymentAmount + payment.overPaymentAmount);
            }
        });

        return Money.roundToCents(isReturn ? -paid : paid);
    }

    /**
     * Charge total minus paid total; 50.00 due with 30.00 paid leaves 20.00.
     */
    public double getTotalToPay() {
        return Money.subtract(getChargeTotal(), getPaidTotal());
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem srcItem) throws Exception {
        return duplicateOrderItem(srcItem, 0);
    }

    public List<DBOrderItem> getEbtItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                DBProductService productService = item.getProductService();
                return productService != null && productService.ebtQualified;
            }
        });
    }

    /**
     * Rebuilds the product from the menu when the source came from one, creates an unadded item,
     * copies quantity, price, action flag, customer, attributes and modifiers, and inserts it at
     * position. Meal sides are duplicated recursively right after the new main item and moved into
     * its meal group. Returns null when the source has no product.
     */
    public DBOrderItem duplicateOrderItem(DBOrderItem srcItem, int position) throws Exception {
        DBProductService productService = srcItem.getProductService();
        DBOrderItem oi = null;

        if (productService != null) {
            if (srcItem.menuId != null) {
                DBMenuProduct.MenuProductItem menuProductItem = DBMenuProduct.getMenuProductItem(srcItem.menuId, srcItem.productId);
                if (menuProductItem != null) {
                    // Create product from menu
                    productService = DBProductService.createFromMenuProductItem(menuProductItem);
                }
            }

            oi = addProductService(productService, false, false);
            oi.quantity = srcItem.quantity;
            oi.price = srcItem.price;
            oi.actionsRequired = srcItem.actionsRequired;
            oi.customerGroupNumber = srcItem.customerGroupNumber;
            oi.customerId = srcItem.customerId;
            oi.customerMobileId = srcItem.customerMobileId;
            oi.setAttributes(srcItem.getAttributes());
            oi.setMenuModifiersItems(srcItem.getMenuModifiersItems());

            addItem(oi, position);

            if (srcItem.isMeal) {
                // duplicate meal items
                List<DBOrderItem> sideItems = getMealSidesItems(srcItem.mealGroupNumber);

                final int sideItemPos = getItems().indexOf(oi) + 1;

                for (DBOrderItem sideItem : sideItems) {
                    DBOrderItem oiSideItem = duplicateOrderItem(sideItem, sideItemPos);
                    if (oiSideItem != null) {
                        oiSideItem.mealGroupNumber = oi.mealGroupNumber;
                        oiSideItem.isMeal = false;
                    }
                }
            }


            oi.onItemChanged();

            onOrderChanged();
        }

        return oi;
    }

    /**
     * Refreshes every item, optionally resetting their taxes first, then recalculates the order.
     */
    private void recalculateTotal(boolean forceTaxRecalculation) {
        for (DBOrderItem item : getItems()) {
            if (forceTaxRecalculation) {
                item.resetTaxes();
            }

            item.onItemChanged();
        }

        onOrderChanged();
    }

    public DBOrderType getOrderType() {
        return orderTypeId == null ? null : DBOrderType.findById(DBOrderType.class, orderTypeId);
    }

    /**
     * Also derives the shipping option from the type and recalculates with item taxes reset.
     */
    public void setOrderType(DBOrderType orderType) {
        orderTypeId = orderType == null ? null : orderType.id;
        setShippingOption(Shipping.Type.fromOrderType(orderType));
        recalculateTotal(true);
    }

    /**
     * Side items share the meal's group number but are not meals themselves.
     */
    public List<DBOrderItem> getMealSidesItems(final Integer mealGroupNumber) {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && !item.isMeal;
            }
        });
    }

    public DBOrderItem getMealMainItem(final Integer mealGroupNumber) {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && item.isMeal;
            }
        });
    }

    public boolean isShippingInfoSupported() {
        return !isFullRefund() && !isAdditionalPayment;
    }

    public boolean isPreparable() {
        return isShippingInfoSupported() && getShippingOption().isPreparable();
    }

    /**
     * True only when there are items and every one is a refund.
     */
    public boolean isFullRefund() {
        List<DBOrderItem> items = getItems();
        if (items.isEmpty()) {
            return false;
        }

        for (DBOrderItem orderItem: items) {
            if (!orderItem.isRefund()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Orders from another company are refundable only with cross refunds enabled and the same
     * restaurant or non-restaurant business type; then any refundable item makes the order
     * refundable.
     */
    public boolean isRefundable() {
        if (!isFromCurrentCompany()) {
            DBCompany currentCompany = DBCompany.currentCompany();
            DBCompany orderCompany = getCompany();
            if (currentCompany == null || orderCompany == null ||
                    !currentCompany.isCrossRefundEnabled() ||
                    !Objects.equals(currentCompany.getBusinessType().isRestaurant(), orderCompany.getBusinessType().isRestaurant())) {
                return false;
            }
        }

        for (DBOrderItem orderItem: getItems()) {
            if (orderItem.isRefundable()) return true;
        }
        return false;
    }

    /**
     * True only for a single positive integrated card payment made through the same non-zero
     * merchant provider as the given card method.
     */
    public boolean isReturnableById(PaymentMethod cardPaymentMethod) {
        boolean hasTransactionId = getPayments().size() == 1;
        if (hasTransactionId) {
            Integer cardPaymentProviderId = cardPaymentMethod.getMerchantProviderId();
            DBPayment payment = getPayments().get(0);
            PaymentMethod.Type paymentMethodType = payment.getPaymentType();

            hasTransactionId = paymentMethodType != null &&
                    paymentMethodType.isIntegratedCard() &&
                    payment.paymentAmount > 0 &&
                    cardPaymentProviderId != null &&
                    cardPaymentProviderId != 0 &&
                    cardPaymentProviderId.equals(payment.creditCardProviderId);
        }

        return hasTransactionId;
    }

    /**
     * Receipt-style summary rows. The discount row appears when there is a discount or any
     * automated discount exists, the tip row includes pending payment tips, and the CDP row shows
     * the highest estimated fee when the company enables it.
     */
    public List<OrderTotal> getOrderTotals() {
        List<OrderTotal> totals = new ArrayList<>();

        OrderTotal subtotal = new OrderTotal(OrderTotal.Type.SUBTOTAL);
        subtotal.mTitle = LocalizationManager.getString(R.string.receipt_subtotal);
        subtotal.mValue = getSubTotalExclTax();

        totals.add(subtotal);

        double discount = getDiscount();
        boolean hasAutomatedDiscounts = DBDiscount.getAutomatedDiscounts().size() > 0;
        if (discount != 0 || hasAutomatedDiscounts) {
            OrderTotal orderDiscount = new OrderTotal(OrderTotal.Type.DISCOUNT);
            orderDiscount.mTitle = LocalizationManager.getString(R.string.receipt_discount);
            orderDiscount.mValue = discount;

            totals.add(orderDiscount);
        }

        OrderTotal tax = new OrderTotal(OrderTotal.Type.TAX);
        tax.mTitle = LocalizationManager.getString(R.string.receipt_tax);
        tax.mValue = Money.roundToCents(getTaxAmount());

        totals.add(tax);

        double tipAmount = getTipAmount() + getPendingTipAmount();
        if (tipAmount != 0) {
            OrderTotal tip = new OrderTotal(OrderTotal.Type.TIP);
            tip.mTitle = LocalizationManager.getString(R.string.receipt_tip);
            tip.mValue = tipAmount;

            totals.add(tip);
        }

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.isCdpEnabled()) {
            OrderTotal cdp = new OrderTotal(OrderTotal.Type.CDP);
            cdp.mTitle = LocalizationManager.getString(R.string.receipt_cdp);
            cdp.mValue = getEstimatedServiceFee();

            totals.add(cdp);
        }

        OrderTotal total = new OrderTotal(OrderTotal.Type.TOTAL);
        total.mTitle = LocalizationManager.getString(R.string.receipt_total);
        total.mValue = getCustomerTotal();

        totals.add(total);

        return totals;
    }

    /**
     * When the company groups discounts, sums non-zero active discount records per discount into
     * display items with negative totals. Records without a discount id use the mobile id, or,
     * when named, the name's hash plus the amount type, so same-named discounts combine.
     */
    public List<DBOrderItem> getDiscountItems() {
        List<DBOrderItem> discountItems = new ArrayList<>();

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.shouldGroupDiscounts()) {
            return discountItems;
        }

        LongSparseArray<Pair<DBDiscount, Double>> groupedDiscounts = new LongSparseArray<>();
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.amount == 0) {
                continue;
            }

            DBDiscount discount = orderDiscount.getDiscount();
            if (discount == null) {
                continue;
            }

            long discountId = orderDiscount.discountId != null ? orderDiscount.discountId : orderDiscount.discountMobileId;

            if (orderDiscount.discountId == null && !TextUtils.isEmpty(orderDiscount.name)) {
                discountId = orderDiscount.name.hashCode() + orderDiscount.amountType;
            }

            Pair<DBDiscount, Double> groupedDiscount = groupedDiscounts.get(discountId);

            double amount = 0;
            if (groupedDiscount != null) {
                amount = groupedDiscount.second;
            }

            amount += orderDiscount.amount;

            groupedDiscounts.put(discountId, new Pair<>(discount, amount));
        }

        for (int i = 0; i < groupedDiscounts.size(); i++) {
            DBOrderItem item = new DBOrderItem(DBOrderItem.DISCOUNT);
            Pair<DBDiscount, Double> discount = groupedDiscounts.valueAt(i);
            item.name = discount.first.getGroupedName(discount.second);
            item.total = -1 * discount.second;
            discountItems.add(item);

        }

        return discountItems;
    }

    /**
     * Prompts when the company enables references, the order is not a full refund and no reference
     * was requested yet.
     */
    public boolean needsReferencePrompt() {
        DBCompany company = DBCompany.currentCompany();
        boolean askForRefReord = company != null && company.isOrderReferencePromptEnabled();
        return askForRefReord && !isFullRefund() && !getCustomAttributes().referenceRequested;
    }

    private void generateOrderReferenceIfNeeded() {
        customReference = getNextOrderReference();
    }

    /**
     * Saved orders keep their reference; new orders keep a typed one, and food businesses without
     * one get the next daily number.
     */
    public String getNextOrderReference() {
        if (id != null) {
            // This is an update to an existing order, let it keep its original value
            return getOrderReference();
        }

        String ref = customReference;

        if (TextUtils.isEmpty(ref) && DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            return getNextDefaultOrderNumber();
        }

        return ref;
    }

    /**
     * Falls back to the reference stored in the attributes and copies it into customReference.
     */
    public String getOrderReference() {
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }

        customReference = getCustomAttributes().reference;
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }

        return null;
    }

    /**
     * An empty value regenerates the default; the result is also stored in the attributes and
     * marked as requested.
     */
    public void setOrderReference(String customReference) {
        if (!TextUtils.isEmpty(customReference)) {
            this.customReference = customReference;
        } else {
            generateOrderReferenceIfNeeded();
        }

        getCustomAttributes().reference = this.customReference;
        getCustomAttributes().referenceRequested = true;
    }

    public String getFormattedNotes(String notes) {
        return  TextUtils.isEmpty(notes) ? "" :
                String.format("%s\n%s\n", LocalizationManager.getString(R.string.receipt_order_notes), notes);
    }

    /**
     * Notes mentioning loyalty points are kept off kitchen output.
     */
    public String getKitchenNotes() {
        String orderNotes = getOrderNotes();
        return  TextUtils.isEmpty(orderNotes) || orderNotes.contains("Loyalty points") ? "" : orderNotes;
    }

    public String getOrderNotes() {
        return getCustomAttributes().notes;
    }

    public void setOrderNotes(String value) {
        getCustomAttributes().notes = value;
    }

    /**
     * Sums overpayment amounts of all payments.
     */
    public Double getServiceFee() {
        double fee = 0.0d;
        for (DBPayment payment : getPayments()) {
            fee = Money.add(fee, payment.overPaymentAmount);
        }
        return fee;
    }

    public boolean isQrCodeScanned() {
        return getCustomAttributes().qrCodeScanned;
    }

    public void setQrCodeScanned(boolean value) {
        getCustomAttributes().qrCodeScanned = value;
    }

    public void setAutomaticPaymentsProcessed(boolean value) {
        getCustomAttributes().automaticPaymentsProcessed = value;
    }

    public boolean isAutomaticPaymentsProcessed() {
        return getCustomAttributes().automaticPaymentsProcessed;
    }

    /**
     * Automatic payments are due after a QR scan until marked processed.
     */
    public boolean shouldProcessAutomaticPayments() {
        return isQrCodeScanned() && !isAutomaticPaymentsProcessed();
    }

    public List<String> getScannedPromotions() {
        List<String> scannedPromotions = getCustomAttributes().scannedPromotions;
        return scannedPromotions != null ? scannedPromotions : new ArrayList<String>();
    }

    /**
     * An empty list is stored as null.
     */
    public void setScannedPromotions(List<String> scannedPromotions) {
        scannedPromotions = scannedPromotions != null && scannedPromotions.isEmpty() ? null : scannedPromotions;
        getCustomAttributes().scannedPromotions = scannedPromotions;
    }

    public boolean useRewards() {
        return getCustomAttributes().useRewards;
    }

    public void setUseRewards(boolean value) {
        getCustomAttributes().useRewards = value;
    }

    public boolean isAstroRewardsRequested() {
        return getCustomAttributes().astroRewardsRequested;
    }

    public void setAstroRewardsRequested(boolean value) {
        getCustomAttributes().astroRewardsRequested = value;
    }

    public Double getAvailableDepositAmount() {
        return getCustomAttributes().availableDepositAmount;
    }

    public void setAvailableDepositAmount(Double amount) {
        getCustomAttributes().availableDepositAmount = amount;
    }

    public Double getAvailableStoreCreditAmount() {
        return getCustomAttributes().availableStoreCreditAmount;
    }

    public void setAvailableStoreCreditAmount(Double amount) {
        getCustomAttributes().availableStoreCreditAmount = amount;
    }

    /**
     * When the parsed attributes have no customer info, it is read from the customerInfo object in
     * the raw customAttributes text and kept on the attributes.
     */
    public OrderCustomerInfo getCustomerInfo() {
        OrderCustomAttributes orderCustomAttributes = getCustomAttributes();
        if (orderCustomAttributes.customerInfo == null) {
            orderCustomAttributes.customerInfo = OrderCustomerInfo.fromJson(customAttributes);
        }
        return orderCustomAttributes.customerInfo;
    }

    /**
     * On a saved order, clearing the info while the raw text still holds one stores an empty
     * object instead, because a null would make getCustomerInfo read the old info back.
     */
    public void setCustomerInfo(OrderCustomerInfo customerInfo) {
        OrderCustomAttributes orderCustomAttributes = getCustomAttributes();
        if (isSaved() && customerInfo == null) {
            orderCustomAttributes.customerInfo = null;

            // If info is still stored in the saved attributes, replace it with an empty one
            if (getCustomerInfo() != null) {
                customerInfo = new OrderCustomerInfo();
            }
        }
        orderCustomAttributes.customerInfo = customerInfo;
    }

    /**
     * The largest fee among eligible payment types for the amount still due.
     */
    public double getEstimatedServiceFee() {
        double maxFee = 0;

        for (PaymentMethod.Type type : SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES) {
            double fee = getEstimatedServiceFee(type);
            if (fee > maxFee) {
                maxFee = fee;
            }
        }

        return maxFee;
    }

    public double getEstimatedServiceFee(PaymentMethod paymentMethod) {
        return getEstimatedServiceFee(paymentMethod.type);
    }

    public double getEstimatedServiceFee(PaymentMethod.Type paymentType) {
        double amountToPay = getTotalToPay();
        return calculateServiceFee(paymentType, amountToPay);
    }

    public double calculateServiceFee(PaymentMethod paymentMethod, double amount) {
        return calculateServiceFee(paymentMethod.type, amount);
    }

    /**
     * No fee for zero or negative amounts or when CDP is off; percentage settings charge that
     * share, so 3% of 50.00 is 1.50, otherwise the flat amount is charged.
     */
    public double calculateServiceFee(PaymentMethod.Type paymentType, double amount) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !isCdpEnabled(paymentType)) {
            return 0.0;
        }

        DBCompany.CdpSettings cdpSettings = company.getCdpSettings();

        if (amount <= 0) return 0.0;

        if (SERVICE_FEE_ELIGIBLE_PAYMENT_TYPES.contains(paymentType)) {
            return Money.roundToCents(
                    cdpSettings.isTaxPercentage ? amount * cdpSettings.tax / 100.0 : cdpSettings.tax
            );
        }

        return 0.0;
    }

    /**
     * The first hold also moves createdOn to the hold time; items get the order hold date and keep
     * their own first hold date.
     */
    private void setOnHoldDate(Date onHoldDate) {
        if (lastPutOnHoldDate == null) {
            createdOn = onHoldDate;
        }

        lastPutOnHoldDate = onHoldDate;

        for (DBOrderItem item : getItems()) {
            item.orderLastPutOnHoldDate = lastPutOnHoldDate;
            if (item.itemPutOnHoldDate == null) {
                item.itemPutOnHoldDate = lastPutOnHoldDate;
            }
        }
    }
    public boolean isOnHold() {
        return isOnHold;
    }

    public void saveAsOnHoldAndNotify() {
        setOnHold(true, true);
        saveWithRelations();
        LocalSyncManager.getInstance().broadcastEntity(this);
    }

    /**
     * Finalized orders can't be held, and releasing an order that is not held does nothing.
     * Holding may stamp the hold date; any change drops pay-later payments on returns and evicts
     * the order and children from the cache.
     */
    public void setOnHold(boolean onHold, boolean setOnHoldDate) {
        if (onHold && isFinalized()) {
            // A finalized order can't be put on hold
            return;
        }

        if (!onHold && !isOnHold) {
            return;
        }

        isOnHold = onHold;
        if (onHold && setOnHoldDate) {
            setOnHoldDate(DateUtil.sqlNow());
        }

        // Let's also remove any virtual payments if needed
        removeVirtualPaymentsIfNeeded();

        LogManager.lineSeparator();
        LogManager.log("Order set on hold %s %s", onHold, getDebugDescription());
        removeFromCacheWithRelations();
    }

    public String getFormattedOrderDate(boolean includeTime) {
        Date date = isOnHold() && lastPutOnHoldDate != null ? lastPutOnHoldDate : createdOn;
        return LocalizationManager.formatDate(date, includeTime ? 0x20015 : 0x20011);
    }

    /**
     * Compares the order's company id with the current company's id.
     */
    public boolean isFromCurrentCompany() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && Objects.equals(currentCompany.id, companyId);
    }

    /**
     * Also evicts loaded children so the next reads come from the database.
     */
    @Override
    public void removeFromCacheWithRelations() {
        super.removeFromCacheWithRelations();

        this.removeChildEntitiesFromCache(this.getItems());
        this.removeChildEntitiesFromCache(this.getPayments());
        this.removeChildEntitiesFromCache(this.getOrderDiscounts());
        this.removeChildEntitiesFromCache(this.getOrderTaxes());
        this.removeChildEntitiesFromCache(this.getTips());
        this.removeChildEntitiesFromCache(this.getOrderEmailReceipts());
        this.removeChildEntitiesFromCache(this.getOrderSmsReceipts());

        LogManager.log("Order removed from cache %s", this);
    }

    public void removeChildEntitiesFromCache(List<? extends OrderChildObject> entities) {
        for (SyncableEntity entity : entities) {
            entity.removeFromCacheWithRelations();
        }
    }

    /**
     * Splits the charge total into splitCount amounts that add up to it exactly, with extra cents
     * going one each to the last splits: 10.00 in 3 gives 3.33, 3.33, 3.34. A negative total's
     * sign is applied to each part; fewer than 2 splits return the total alone.
     */
    public ArrayList<Double> getSplitTotals(int splitCount) {
        double chargeTotal = getChargeTotal();
        ArrayList<Double> splitTotals = new ArrayList<>();
        if (splitCount < 2) {
            splitTotals.add(chargeTotal);
            return splitTotals;
        }

        int sign = chargeTotal >= 0 ? 1 : -1;
        int totalCents = (int) Math.round(Money.roundToCents(Math.abs(chargeTotal)) * 100.0);
        int remainderCents = totalCents % splitCount;
        double baseAmount = (totalCents - remainderCents) / (splitCount * 100.0);

        for (int i = 0; i < splitCount - remainderCents; i++) {
            splitTotals.add(Money.roundToCents(baseAmount * sign));
        }
        // the remaining cents are spread one per split
        for (; remainderCents > 0; remainderCents--) {
            splitTotals.add(Money.roundToCents((baseAmount + 0.01) * sign));
        }
        return splitTotals;
    }

    public boolean hasItemsSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isSentToKitchen();
            }
        }) != null;
    }

    /**
     * Items printable to the kitchen that have not been sent yet.
     */
    public boolean hasItemsNeededToBeSentToKitchen() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isPrintableToKitchen(true) && !item.isSentToKitchen();
            }
        }) != null;
    }

    /**
     * Kitchen-sent or already voided items mean the order is voided rather than deleted.
     */
    public boolean mustBeVoided() {
        return (hasItemsSentToKitchen() || !getVoidedItems().isEmpty());
    }

    public boolean hasCashPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.Cash.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOfflinePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isOffline) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRewardPointsPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.RewardPoints.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSignatureBasedPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType().isSignatureBased()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTipAdjustablePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isTipAdjustable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A return carrying a LevelUp transaction in its attributes.
     */
    public boolean isLevelUpReturn() {
        return isReturn && isLevelUpTransactionAttached();
    }

    public boolean isLevelUpTransactionAttached() {
        return getCustomAttributes().levelUpTransaction != null;
    }

    public boolean hasEbtPayments() {
        return !getEbtPayments().isEmpty();
    }

    public List<DBPayment> getEbtPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                return payment.getPaymentType() == PaymentMethod.Type.Ebt;
            }
        });
    }

    /**
     * Rewards can be added for isSynergy programs when no reward points paid for the order, none
     * were earned yet and some total is loyalty eligible.
     */
    public boolean qualifiesForSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !hasRewardPointsPayments() && !hasEarnedSynergyRewards() && getLoyaltyEligibleTotal() > 0;
    }

    public boolean hasEarnedSynergyRewards() {
        return DBLoyaltyProgram.isSynergy() && !TextUtils.isEmpty(getCustomAttributes().synergyInfo);
    }

    /**
     * Highest age restriction among products being sold (positive quantity); 0 when there is none.
     */
    public int getMaxAgeRestriction() {
        int ageRestriction = 0;
        for (DBOrderItem item : getItems()) {
            DBProductService product = item.getProductService();
            if (item.quantity > 0 && product != null) {
                ageRestriction = Math.max(ageRestriction, product.getAgeRestriction());
            }
        }
        return ageRestriction;
    }

    /**
     * Verification is needed when the requirement is positive and no verified age meets it.
     */
    public boolean isAgeVerificationRequired(int requiredAge) {
        AgeVerificationInfo verificationInfo = getCustomAttributes().ageVerificationInfo;
        return requiredAge > 0 && (verificationInfo == null || verificationInfo.verifiedAge == null || verificationInfo.verifiedAge < requiredAge);
    }

    /**
     * Gift card items to activate; standard gift cards are left out when the company uses an
     * external gift card provider.
     */
    public List<DBOrderItem> findGiftCardsToActivate() {
        List<DBOrderItem> result = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return result;
        }
        for (DBOrderItem item : getItems()) {
            DBGiftCard giftCard = item.getGiftCard();
            if (giftCard != null && (giftCard.type != DBGiftCard.Type.GiftCard.ordinal() || company.getGiftCardProvider() != DBCompany.GiftCardProvider.External)) {
                result.add(item);
            }
        }
        return result;
    }

    public List<DBOrderItem> findPrepaidPackageItemsToProcess() {
        List<DBOrderItem> result = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            if ((item.isPrepaidPackage() || item.isPrepaidPackageRedemption()) && !item.isOrderPackageItemProcessed()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Active discount records whose discount has a Store decision and whose package item is not
     * processed yet.
     */
    public List<DBOrderDiscount> findStoredDiscountsToProcess() {
        List<DBOrderDiscount> result = new ArrayList<>();
        Map<Integer, DiscountApplyDecision> storedDiscountDecisions = getDiscountApplyDecisions(DiscountApplyDecision.Store);
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.discountId != null && storedDiscountDecisions.containsKey(orderDiscount.discountId) && !orderDiscount.isOrderPackageItemProcessed()) {
                result.add(orderDiscount);
            }
        }
        return result;
    }

    /**
     * Settles shipping data. Full refunds and additional payments get None and ShippingNotRequired
     * with info cleared. A preparable option gets NotYetShipped, a customer created or updated
     * from the shipping info, and info adjusted for the type; other options clear the info.
     */
    private void updateShippingInfo() {
        Shipping.Type shippingOption = Shipping.Type.None;
        Shipping.Status shippingStatus = Shipping.Status.ShippingNotRequired;
        if (!isShippingInfoSupported()) {
            setShippingOption(shippingOption);
            setShippingStatus(shippingStatus);
            setShippingInfo(null);
            return;
        }

        Shipping.Type newOption = getShippingOption();
        Shipping.Info info = getShippingInfo();
        if (DBCompany.getCurrentBusinessType().isRestaurant() && newOption.isPreparable() && info.date != null) {
            // for Restaurants we set shipping date for all the items
            for (DBOrderItem item : getItems()) {
                item.setShippingDate(new Date(info.date.getTime()));
            }
        }

        if (newOption.isPreparable()) {
            shippingStatus = Shipping.Status.NotYetShipped;
            DBCustomer orderCustomer = DBCustomer.createOrUpdateFromShippingInfo(getCustomer(), info);
            if (orderCustomer != null) {
                setCustomer(orderCustomer, false);
            }
            info.updateForType(newOption);
        } else {
            setShippingInfo(null);
        }
        setShippingOption(newOption);
        setShippingStatus(shippingStatus);
    }

    /**
     * Points are earned only for programs that need calculation, with a known customer (built-in)
     * or a phone number (isSumup). Each loyalty-eligible item gives total / (dollars per purchase
     * × points per purchase) × exchange rate × loyalty rate, summed and rounded to 2 places;
     * totals of 20, factors of 1 and a loyalty rate of 0.5 give 10 points.
     */
    public double getEstimatedRewardPoints() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (!DBLoyaltyProgram.requiresPointsCalculation(loyaltyProgram)) {
            return 0;
        }

        boolean isValidCustomer = DBCustomer.isValidCustomer(getCustomer());
        if (!isValidCustomer && DBLoyaltyProgram.isBuiltIn(loyaltyProgram)) {
            return 0;
        }

        if (!isValidCustomer && DBLoyaltyProgram.isSumup(loyaltyProgram)) {
            OrderCustomerInfo customerInfo = getCustomerInfo();
            if (customerInfo == null || TextUtils.isEmpty(customerInfo.cellPhone)) {
                return 0;
            }
        }

        double amountPerPoint = loyaltyProgram.dollarsForPurchase * (loyaltyProgram.pointsForPurchase != null ? loyaltyProgram.pointsForPurchase : 0);
        double loyaltyRate = getLoyaltyRate();

        if (Double.compare(loyaltyRate, 0) == 0 || Double.compare(amountPerPoint, 0) == 0 || Double.isNaN(amountPerPoint) || Double.isInfinite(amountPerPoint)) {
            return 0;
        }
        double points = 0;
        double exchangeRate;

        exchangeRate = loyaltyProgram.getExchangeRate();
        LogManager.log("Loyalty program exchange rate: %s", exchangeRate);

        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) {
                double itemPoints = item.total / amountPerPoint;
                if (!Double.isInfinite(itemPoints) && !Double.isNaN(itemPoints)) {
                    points += itemPoints * (exchangeRate * loyaltyRate);
                }
            }
        }
        points = Money.round(points, 2);
        return points;
    }

    /**
     * Point cost of applied discounts, for built-in point-based programs only.
     */
    public double getRewardPointsSpent() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (!DBLoyaltyProgram.isBuiltIn(loyaltyProgram) || !DBLoyaltyProgram.isPointBasedDiscount(loyaltyProgram)) {
            return 0;
        }

        return ListHelper.sumInt(getAppliedDiscounts(), new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount discount) {
                return discount.pointCost;
            }
        });
    }

    /**
     * Share of the total paid with loyalty-eligible payments; 60 of 100 gives 0.6, and a zero
     * total gives 0.
     */
    private double getLoyaltyRate() {
        double paymentAmount = 0;
        for (DBPayment payment : getPayments()) {
            if (payment.isLoyaltyEligible()) {
                paymentAmount += payment.paymentAmount;
            }
        }

        return Double.compare(getTotal(), 0) == 0 ? 0 : paymentAmount / getTotal();
    }

    /**
     * Lists items grouped by seat for restaurant screens: group 0 starts with the order customer
     * (or guest), and each other group starts with its first item's customer. Items in group 0 or
     * without a customer are given the order customer. Group order follows the HashMap.
     */
    public List<DBOrderItem.RestaurantOrderItem> getRestaurantOrderItems() {
        DBCompany company = DBCompany.currentCompany();
        List<DBOrderItem.RestaurantOrderItem> result = new ArrayList<>();
        if (company == null) {
            return result;
        }

        Map<Integer, List<DBOrderItem.RestaurantOrderItem>> itemsByCustomerGroup = new HashMap<>();
        List<DBOrderItem> orderItems = getItems();

        DBCustomer orderCustomer = getCustomer();
        if (orderCustomer == null) {
            orderCustomer = DBCustomer.getGuestCustomer();
        }

        itemsByCustomerGroup.put(0, new ArrayList<DBOrderItem.RestaurantOrderItem>());
        itemsByCustomerGroup.get(0).add(new DBOrderItem.RestaurantOrderItem(0, orderCustomer));

        for (DBOrderItem orderItem : orderItems) {
            if (orderItem.isDeleted) {
                continue;
            }

            Integer groupNumber = orderItem.customerGroupNumber;
            boolean assignedToCustomer = orderItem.customerId != null || orderItem.customerMobileId != null;
            if (groupNumber == 0 || !assignedToCustomer) {
                orderItem.setCustomer(orderCustomer);
            }

            DBCustomer itemCustomer = orderItem.getCustomer();
            if (!itemsByCustomerGroup.containsKey(groupNumber)) {
                itemsByCustomerGroup.put(groupNumber, new ArrayList<DBOrderItem.RestaurantOrderItem>());
                if (itemCustomer != null) {
                    itemsByCustomerGroup.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, itemCustomer));
                }
            }

            itemsByCustomerGroup.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, orderItem));
        }

        for (List<DBOrderItem.RestaurantOrderItem> orderItemList : itemsByCustomerGroup.values()) {
            result.addAll(orderItemList);
        }

        return result;
    }

    /**
     * Compact log text; building it loads items and the reference.
     */
    @Override
    public String toString() {
        return String.format("%s%s%s:ref:%s:cr:%s:items:%s:disc:%s:tax:%s:total:%s",
                super.toString(),
                isFinalized() ? ":f" : "",
                isChangesAllowed() ? "" : ":cna",
                getOrderReference(),
                cashRegisterId,
                getItems().size(),
                discount,
                getPreparedTaxTotal(),
                getTotal());
    }

    /**
     * Adds computed subtotal, tip, tax and discount next to the sums of undeleted tax and discount
     * records, for logging.
     */
    public String getDebugDescription() {
        double taxAmount = 0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            if (!orderTax.isDeleted) {
                taxAmount = Money.add(taxAmount, orderTax.amount);
            }
        }

        double discountAmount = 0;
        for (DBOrderDiscount orderDiscount : getOrderDiscounts()) {
            if (!orderDiscount.isDeleted) {
                discountAmount = Money.add(discountAmount, orderDiscount.amount);
            }
        }

        return String.format("%s:subtotal:%s:tip:%s:taxOn:%s:tax:%s:dbTax:%s:automationOn:%s:discount:%s:dbDiscount:%s",
                toString(),
                getSubTotalExclTax(),
                getTipAmount(),
                !isTaxExempt,
                getTaxAmount(),
                taxAmount,
                !isDiscountsAutomationDisabled,
                getDiscount(),
                discountAmount);
    }

    public String getLineItemsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (DBOrderItem orderItem : getItems()) {
            sb.append(orderItem.toString(level)).append("\r\n");
        }
        return sb.toString().trim();
    }

    public String getTotalsDescription(int level) {
        StringBuilder sb = new StringBuilder();
        for (OrderTotal orderTotal : getOrderTotals()) {
            sb.append(orderTotal.toString(level)).append("\r\n");
        }
        return sb.toString().trim();
    }

    /**
     * Counts each item's quantity as a whole number, so -2 counts as 2 and 1.5 as 1, while items
     * with display units count once.
     */
    public int getItemsAbsCount() {
        return ListHelper.sumInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem item) {
                return item.getDisplayUnits().isEmpty() ? (int)Math.abs(item.quantity) : 1;
            }
        });
    }

    /**
     * Stores the name of the first service item's salesperson.
     */
    private void updateFirstSalesPersonName() {
        for (DBOrderItem orderItem : getItems()) {
            if (!orderItem.isService) {
                continue;
            }

            DBEmployee salesPerson = orderItem.getSalesPerson();
            if (salesPerson != null) {
                firstSalesPersonName = salesPerson.getFirstNameWithLastInitial();
                break;
            }
        }
    }

    /**
     * Builds, once, unsaved void copies of Synergy reward point and gift card payments to show as
     * payments that will be voided on refund.
     */
    public List<DBPayment> getWebPaymentsToVoidOnRefund() {
        if (mWebPaymentsToVoidOnRefund != null) {
            return mWebPaymentsToVoidOnRefund;
        }

        mWebPaymentsToVoidOnRefund = new ArrayList<>();
        for (DBPayment orderPayment : getPayments()) {
            WebPaymentTask.WebPaymentType paymentType = orderPayment.getWebPaymentType();
            if (paymentType == null) {
                continue;
            }

            boolean isSynergy = paymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints
                    || paymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard;
            if (!isSynergy) {
                continue;
            }

            DBPayment voidedPayment = new DBPayment();
            voidedPayment.paymentAmount = orderPayment.paymentAmount;
            voidedPayment.approvedAmount = orderPayment.getApprovedAmount();
            voidedPayment.paymentMethodId = orderPayment.paymentMethodId;
            voidedPayment.customAttributes = orderPayment.customAttributes;
            voidedPayment.externalTransactionData = orderPayment.externalTransactionData;
            voidedPayment.setIsVoid(true);
            voidedPayment.paymentDescription = String.format("%s %s", orderPayment.getMethodName(), LocalizationManager.getString(R.string.will_be_voided_suffix));

            mWebPaymentsToVoidOnRefund.add(voidedPayment);
        }
        return mWebPaymentsToVoidOnRefund;
    }

    /**
     * SQL for local orders finalized on this device that are not held, deleted or tip-adjusted,
     * and were paid with a tip-adjustable method or left with a balance. The type ids and device
     * id are formatted into the text.
     */
    private static String localOrdersWithUnadjustedTipPredicate() {
        return String.format(
            "isTipAdjusted = 0 and isOnHold = 0 and isDeleted = 0 and " +
            "id is null and (" +
                "exists(select * from DBPayment where paymentMethodId in (%s) and orderMobileId = DBOrder.mobileId)" +
                "or " +
                "balance > 0" +
            ")" +
            " and finalizedDeviceId = '%s'",
            ListHelper.join(ListHelper.select(PaymentMethod.Type.tipAdjustableTypes(), new ListHelper.ItemDelegate<PaymentMethod.Type, Integer>() {
                @Override
                public Integer getItem(PaymentMethod.Type type) {
                    return type.getId();
                }
            })),
            ICDevice.getDeviceId());
    }

    public static boolean anyLocalWithUnadjustedTip() {
        return new Select().from(DBOrder.class).where(localOrdersWithUnadjustedTipPredicate()).exists();
    }

    /**
     * The same rule for one order in memory, plus completeness.
     */
    public boolean isTipAdjustable() {
        return isComplete() && id == null && !isTipAdjusted && (hasTipAdjustablePayments() || balance > 0);
    }

    /**
     * EBT orders may not mix sold and returned lines: true when no item is EBT-qualified, or when
     * all product lines are sold or all returned. A sale line and a return line alongside an EBT
     * item give false.
     */
    public boolean validateEbtRestrictions() {
        boolean hasEbtItems = false;
        int itemsCanBePurchasedWithEbt = 0;
        int itemsCannotBePurchasedWithEbt = 0;
        for (DBOrderItem item : getItems()) {
            DBProductService productService = item.getProductService();
            if (productService == null) {
                // Order items without product shouldn't be taken into account
                continue;
            }

            hasEbtItems = hasEbtItems || productService.ebtQualified;
            if (item.quantity > 0) {
                itemsCanBePurchasedWithEbt++;
            } else {
                itemsCannotBePurchasedWithEbt++;
            }
        }

        return !hasEbtItems || (itemsCanBePurchasedWithEbt <= 0) || (itemsCannotBePurchasedWithEbt <= 0);
    }

    /**
     * Distinct register names from orders, with an empty name shown as "Unknown" and this device's
     * register added when missing, at index 1 after an Unknown entry or else at 0.
     */
    public static List<OrderRegisterInfo> getAvailableRegisters() {
        List<OrderRegisterInfo> registers = ListHelper.processCursor(
            OrderRegisterInfo.class,
            DBOrder.getAvailableRegistersCursor(),
            new ListHelper.ICursorMapper<OrderRegisterInfo>() {
                @Override
                public void mapEntity(OrderRegisterInfo entity, Cursor cursor) {
                    entity.mapFromCursor(cursor);
                }
            });

        OrderRegisterInfo unknownRegister = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                return TextUtils.isEmpty(item.name);
            }
        });

        if (unknownRegister != null) {
            unknownRegister.name = "Unknown";
        }

        final String currentRegisterName = ICDevice.getUserDefinedName();
        OrderRegisterInfo currentRegister = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                return item.name.equals(currentRegisterName);
            }
        });

        if (currentRegister == null) {
            int index = unknownRegister == null ? 0 : 1;
            registers.add(index, new OrderRegisterInfo(currentRegisterName));
        }

        return registers;
    }

    public static Cursor getAvailableRegistersCursor() {
        String sql = getAvailableRegistersQuery();
        return ActiveAndroid.getDatabase().rawQuery(sql, null);
    }

    /**
     * The name doubles as _id, the column Android cursor adapters need.
     */
    private static String getAvailableRegistersQuery() {
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("SELECT DISTINCT O.[registerName] _id, O.[registerName] name");
        sqlBuilder.append(" FROM [DBOrder] O");
        sqlBuilder.append(" ORDER BY O.[registerName]");

        return sqlBuilder.toString();
    }

    /**
     * Preparable orders print in the future when their processing start, or else shipping date, is
     * later than now or missing.
     */
    public boolean isPrintableInFuture() {
        if (!getShippingOption().isPreparable()) {
            return false;
        }
        Date printTime = processingStartDate;
        if (printTime == null) {
            printTime = shippingDate;
        }
        return printTime == null || printTime.getTime() > DateUtil.now().getTime();
    }

    /**
     * Register entry built from the registers cursor; equality compares hashes of _id, and an
     * empty _id hashes to 0.
     */
    public static class OrderRegisterInfo {
        public String _id;
        public String name;

        public OrderRegisterInfo(){}

        public OrderRegisterInfo(String name) {
            this.name = name;
            this._id = name;
        }

        public OrderRegisterInfo mapFromCursor(Cursor cursor) {
            this._id = cursor.getString(0);
            this.name = cursor.getString(1);
            return this;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            return TextUtils.isEmpty(_id) ? 0 : _id.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o instanceof OrderRegisterInfo) {
                return hashCode() == o.hashCode();
            }

            return super.equals(o);
        }
    }

    /**
     * Tables linked to this order get the status, and making them Available also unlinks the
     * order. Each table is saved and sent to local sync, then one data change is broadcast.
     */
    public void updateRelatedTablesStatus(DBRestaurantObject.Status status) {
        List<DBRestaurantObject> tables = DBRestaurantObject.findAllWithOrder(this);
        if (tables == null || tables.isEmpty()) {
            return;
        }

        for (DBRestaurantObject table : tables) {
            if (status == DBRestaurantObject.Status.Available) {
                table.setOrder(null);
            }
            table.setStatus(status);
            table.saveWithoutRelations();
            LocalSyncManager.getInstance().broadcastEntity(table);
        }

        IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
    }

    /**
     * Only for returns with a link; cached once found.
     */
    public DBOrder getPreviousOrder() {
        if (mPreviousOrder == null && isReturn && (previousOrderId != null || previousOrderMobileId != null)) {
            mPreviousOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);
        }
        return mPreviousOrder;
    }

    /**
     * Payments of the returned order of the given type, not deleted, optionally filtered by card
     * provider and status.
     */
    public List<DBPayment> getPreviousOrderPayments(final PaymentMethod.Type type,
                                                    final Integer creditCardProviderId,
                                                    final DBPayment.PaymentStatus paymentStatus) {
        DBOrder previousOrder = getPreviousOrder();
        if (previousOrder == null) {
            return new ArrayList<>();
        }

        return ListHelper.filter(
                previousOrder.getPayments(),
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment item) {
                        boolean result = item.getPaymentType() == type && !item.isDeleted;
                        if (creditCardProviderId != null) {
                            result &= creditCardProviderId.equals(item.creditCardProviderId);
                        }
                        if (paymentStatus != null) {
                            result &= paymentStatus.id == item.paymentStatusId;
                        }
                        return result;
                    }
                }
        );
    }

    public DBPayment getPreviousOrderPaymentWithMaxAmount(PaymentMethod.Type type,
                                                          Integer creditCardProviderId,
                                                          DBPayment.PaymentStatus status) {
        List<DBPayment> payments = getPreviousOrderPayments(type, creditCardProviderId, status);
        if (payments.isEmpty()) {
            return null;
        }

        // Double.MIN_NORMAL is a tiny positive start, so only positive payments can be chosen, and
        // null comes back when none is positive.
        double maxAmount = Double.MIN_NORMAL;
        DBPayment maxPayment = null;
        for (DBPayment payment : payments) {
            if (payment.paymentAmount > maxAmount) {
                maxAmount = payment.paymentAmount;
                maxPayment = payment;
            }
        }

        return maxPayment;
    }

    public double getPreviousOrderPaymentsAmount(PaymentMethod.Type type) {
        List<DBPayment> payments = getPreviousOrderPayments(type, null, null);
        if (payments.isEmpty()) {
            return 0;
        }

        return ListHelper.sumDouble(payments, new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment item) {
                return item.paymentAmount;
            }
        });
    }

    /**
     * Applies shipping updates: a status change, a new shipping date with processing dates shifted
     * by the same difference (moving shipping a day later moves the window a day later; with no
     * old date they stay), delivery provider and employee, and notes appended under a header
     * naming any status change.
     */
    public void updateOrderShippingDetails(UpdateShippingDetailsTask.RequestData shippingDetailsData) {
        Shipping.Status oldStatus = getShippingStatus();
        Shipping.Status newStatus = oldStatus;
        if (shippingDetailsData.getShippingStatusId() != null) {
            newStatus = Shipping.Status.withId(shippingDetailsData.getShippingStatusId());
            setShippingStatus(newStatus);
        }

        if (shippingDetailsData.getShippingDate() != null) {
            long shippingStartDateDiff = 0;
            Date newShippingStartDate = shippingDetailsData.getShippingDate();
            if (shippingDate != null) {
                shippingStartDateDiff = newShippingStartDate.getTime() - shippingDate.getTime();
            }

            Date newProcessingStartDate = processingStartDate;
            if (newProcessingStartDate != null && shippingStartDateDiff != 0) {
                newProcessingStartDate = new Date(newProcessingStartDate.getTime() + shippingStartDateDiff);
            }

            Date newProcessingEndDate = processingEndDate;
            if (newProcessingEndDate != null && shippingStartDateDiff != 0) {
                newProcessingEndDate = new Date(newProcessingEndDate.getTime() + shippingStartDateDiff);
            }

            setShippingDates(newShippingStartDate, newProcessingStartDate, newProcessingEndDate);
        }

        if (shippingDetailsData.getDeliveryProviderId() != null) {
            setDeliveryProviderId(shippingDetailsData.getDeliveryProviderId());
        }

        if (shippingDetailsData.getDeliveryEmployeeId() != null) {
            setDeliveryEmployeeId(shippingDetailsData.getDeliveryEmployeeId());
        }

        if (!TextUtils.isEmpty(shippingDetailsData.getNotes())) {
            String originalOrderNotes = getOrderNotes();
            if (originalOrderNotes == null) {
                originalOrderNotes = "";
            }

            String notesHeader = LocalizationManager.getString(R.string.shipping_notes_header);
            if (oldStatus.getId() != newStatus.getId()){
                notesHeader = LocalizationManager.getString(R.string.shipping_notes_with_status_format, oldStatus, newStatus);
            }

            if (!TextUtils.isEmpty(originalOrderNotes)) {
                notesHeader = "\n" + notesHeader;
            }
            originalOrderNotes += notesHeader;

            originalOrderNotes += shippingDetailsData.getNotes();
            setOrderNotes(originalOrderNotes);
        }
    }

    /**
     * Builds an unsaved return order for the selected items (all when null) and tips, linked to
     * this order and copying its reference, source, customer, type and LevelUp transaction. Items
     * that can't be refunded or added are skipped.
     */
    public DBOrder createRefundOrder(List<DBOrderItem> selectedItems, List<DBTip> tipsToRefund) {
        DBOrder refundOrder = createEmptyRestaurantOrder();

        refundOrder.isReturn = true;
        refundOrder.previousOrderId = id;
        refundOrder.previousOrderMobileId = mobileId;
        refundOrder.customReference = this.customReference;
        refundOrder.orderSourceId = orderSourceId;

        DBCustomer customer = getCustomer();
        if (customer != null) {
            refundOrder.setCustomer(customer);
        }

        DBOrderType orderType = getOrderType();
        if (orderType != null) {
            refundOrder.setOrderType(orderType);
        }

        double returnDiscount = 0;
        for (DBOrderItem item : getItems()) {
            // Only add selected items
            if (selectedItems != null && !selectedItems.contains(item)) {
                continue;
            }

            DBOrderItem refundItem = item.createRefundOrderItem(refundOrder);
            if (refundItem == null) {
                continue;
            }

            // Keep the original item's additional taxes on the refund item.
            refundItem.additionalTaxes = item.additionalTaxes;
            refundItem.additionalTaxesValue = item.additionalTaxesValue;

            try {
                refundOrder.addItem(refundItem);
                returnDiscount += item.getDiscountAmount();
            } catch (Exception exception) {
                LogManager.log(exception);
            }
        }

        // Adding the same discount to the refund order.
        if (Double.compare(Math.abs(discount), Math.abs(returnDiscount)) != 0) {
            refundOrder.discount = this.discount;
        }

        // Adding tips for returned items
        List<DBTip> refundTips = new ArrayList<>();
        for (DBTip tip : getTips()) {
            // Only add selected tips
            if (tipsToRefund != null && !tipsToRefund.contains(tip)) {
                continue;
            }

            refundTips.add(new DBTip(refundOrder, tip));
        }
        if (!refundTips.isEmpty()) {
            refundOrder.setTips(refundTips);
        }

        refundOrder.getCustomAttributes().levelUpTransaction = getCustomAttributes().levelUpTransaction;

        refundOrder.onOrderChanged();
        return refundOrder;
    }

    /**
     * Matches the stored finalizing device against the device id or the MAC address.
     */
    public boolean isFinalizedOnThisDevice() {
        if (TextUtils.isEmpty(finalizedDeviceId)) {
            return false;
        }

        return finalizedDeviceId.equals(ICDevice.getDeviceId()) || finalizedDeviceId.equals(ICDevice.getMacAddress());
    }

    /**
     * Child entity classes tied to an order by order id and mobile id.
     */
    public static List<Class<? extends OrderChildObject>> getChildClasses() {
        return Arrays.asList(
                DBPayment.class,
                DBOrderTax.class,
                DBOrderItem.class,
                DBOrderEmailReceipt.class,
                DBOrderSmsReceipt.class,
                DBOrderDiscount.class,
                DBTip.class,
                DBOrderItemMenuModifier.class,
                DBRefundDetails.class
        );
    }


    /**
     * Actions offered for an order, each with a title string resource.
     */
    public enum Action {
        Email(R.string.order_email),
        Text(R.string.order_text),
        PrintPreviewCopy(R.string.order_print_preview_copy),
        PrintMerchantCopy(R.string.order_print_merchant_copy),
        PrintCustomerCopy(R.string.order_print_customer_copy),
        PrintGiftCopy(R.string.order_print_gift_copy),
        PrintStarterCopy(R.string.order_print_starter_copy),
        PrintCreditCardSlips(R.string.print_cc_slips),
        PrintGiftCardSlips(R.string.print_gc_slips),
        /**
         * The title is chosen once, when the enum is initialized, from the business type at that
         * moment.
         */
        SendToKitchen(DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.order_send_to_kitchen : R.string.order_send_to_expeditor),
        Refund(R.string.order_refund_return),
        ShippingCancel(R.string.shipping_cancel),
        ShippingStatus(R.string.change_shipping_status),
        Void(R.string.void_order),
        Delete(R.string.order_delete),
        ResendOrder(R.string.mark_data_for_sync),
        PrintCheck(R.string.order_print_check),
        SplitBill(R.string.order_split_bill),
        OrderReference(R.string.edit_order_reference),
        UpdateRewards(R.string.update_rewards),
        AdjustTip(R.string.restaurant_adjust_tip),;

        private final int mTitleId;

        Action(int titleId) {
            this.mTitleId = titleId;
        }

        public boolean isPrintAction() {
            return this == PrintMerchantCopy ||
                    this == PrintCustomerCopy ||
                    this == PrintGiftCopy ||
                    this == PrintStarterCopy ||
                    this == PrintPreviewCopy ||
                    this == PrintCreditCardSlips ||
                    this == PrintGiftCardSlips
                    ;
        }

        @Override
        public String toString() {
            // Refund is titled as a rain check when the company enables rain checks with a payment
            // method.
            if (this == Refund) {
                DBCompany currentCompany = DBCompany.currentCompany();
                if (currentCompany != null && currentCompany.isRaincheckEnabled && currentCompany.raincheckCustomPaymentMethodId != null) {
                    return LocalizationManager.getString(R.string.order_refund_rain_check);
                }
            }
            return LocalizationManager.getString(mTitleId);
        }
    }

    /**
     * Return orders carry negative balances, so their sum is negated: -20 and -5 give 25.
     */
    public double getReturnedBalanceAmount() {
        double returnsTotal = 0;
        for (DBOrder returnOrder : getReturns()) {
            returnsTotal += returnOrder.balance;
        }
        returnsTotal *= -1; // Balance of return orders is negative
        return Money.roundToCents(returnsTotal);
    }

    /**
     * Covered when returns reach the order's balance.
     */
    public boolean isDebtCovered() {
        double returnAmount = getReturnedBalanceAmount();
        return (returnAmount >= balance);
    }

    public enum OrderSource {
        LegacyPos(0),
        Kiosk(1),
        NorvaTor(2),
        PublicApi(3),
        Ecommerce(4),
        WebStore(5),
        Olo(6),
        System(7),
        LevelUp(8),
        Processor(9),
        Deliverect(10),
        Otter(11),
        EcommerceApp(12),
        PaymentPage(13);

        /**
         * Sources counted as online; LegacyPos, Kiosk, NorvaTor, System, Processor and PaymentPage
         * are not.
         */
        public static final List<OrderSource> ALL_ONLINE = Arrays.asList(
                OrderSource.PublicApi,
                OrderSource.Ecommerce,
                OrderSource.WebStore,
                OrderSource.Olo,
                OrderSource.LevelUp,
                OrderSource.Deliverect,
                OrderSource.Otter,
                OrderSource.EcommerceApp
        );

        /**
         * Comma-separated ids for SQL IN clauses.
         */
        public static final String ONLINE_IDS = ListHelper.join(ALL_ONLINE, ", ", new ListHelper.ItemDelegate<OrderSource, Object>() {
            @Override
            public Object getItem(OrderSource item) {
                return item.mId;
            }
        });

        private int mId;

        public int getId() {
            return mId;
        }

        OrderSource(int mId) {
            this.mId = mId;
        }

        public boolean isOnline() {
            return ALL_ONLINE.contains(this);
        }

        public static OrderSource fromId(Integer id) {
            // An unknown or null id maps to NorvaTor, never to null.
            OrderSource result = OrderSource.NorvaTor;
            for (OrderSource source : OrderSource.values()) {
                if (id != null && id.equals(source.getId())) {
                    result = source;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Counts special receipts per product by truncated quantity, so 2.5 counts as 2.
     */
    public Map<DBProductService,Integer> getSpecialReceipts(){
        int totalCheckInSlots = 0;
        Map<DBProductService,Integer> specialReceipts = new HashMap<>();
        for (DBOrderItem item : getItems()) {
            List<TeeSheetCustomer> customers = item.getCustomAttributes().teeSheetCustomersInfo;
            if (customers != null) {
                totalCheckInSlots += customers.size();
            }

            List<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns = item.getCustomAttributes().ezTeeProCheckIns;
            if (ezTeeProCheckIns != null) {
                totalCheckInSlots += ezTeeProCheckIns.size();
            }

            // Too many check-in slots: no special receipts at all
            if (totalCheckInSlots > 8) {
                specialReceipts.clear();
                break;
            }

            DBProductService product = item.getProductService();
            if (product != null && !TextUtils.isEmpty(product.specialReceiptText)) {
                Integer printCount = specialReceipts.get(product);
                if (printCount == null) {
                    printCount = 0;
                }
                specialReceipts.put(product, printCount + (int) item.quantity);
            }
        }
        return specialReceipts;
    }

    public DBExternalMapping getExternalMapping(int connectionType) {
        // Entity type 14 is the order entity
        return new Select().from(DBExternalMapping.class)
                .where("entityId = ?",id)
                .and("entityType = ?", DBExternalMapping.ENTITY_TYPE_ORDERS)
                .and("connectionType = ?", connectionType)
                .executeSingle();
    }

    /*
    Order "Custom Attributes"
    */
    public static class OrderCustomAttributes {

        /**
         * Serialized under the short keys below; DBOrder reads and writes these fields through its
         * accessors.
         */
        @SerializedName("orderTag")
        @Expose
        public String reference;

        @SerializedName("rr")
        @Expose
        public boolean referenceRequested;

        @SerializedName("sp")
        @Expose
        public List<String> scannedPromotions;

        @SerializedName("lu")
        @Expose
        public LevelUpPaymentProposeTask.LevelUpResponse levelUpTransaction;

        @SerializedName("arr")
        @Expose
        public boolean astroRewardsRequested;

        @SerializedName("rpc")
        @Expose
        public boolean rewardPointsCalculated;

        @SerializedName("ar")
        @Expose
        public boolean accountReceivable;

        /**
         * Keyed by payment method id, serialized under its Java field name.
         */
        @Expose
        public HashMap<Integer, Integer> transactionAttempts;

        @SerializedName("confirmedShippingMethodId")
        @Expose
        public Integer confirmedShippingMethodId;

        @SerializedName("pd")
        @Expose
        public List<Integer> pendingDiscounts;

        @SerializedName("adq")
        @Expose
        public Map<Integer, Integer> autoDiscountsQuantity;

        /**
         * Starts as an empty map for new instances.
         */
        @SerializedName("dad")
        @Expose
        public Map<Integer, DiscountApplyDecision> discountApplyDecisions = new HashMap<>();

        @SerializedName("cpti")
        @Expose
        public String customPaymentTransactionId;

        /**
         * Marked for writing only; getCustomerInfo fills it from the raw JSON when it is null.
         */
        @Expose(deserialize = false)
        @SerializedName("customerInfo")
        public OrderCustomerInfo customerInfo;

        @SerializedName("ur")
        @Expose
        public boolean useRewards;

        @SerializedName("ap")
        @Expose
        public boolean avalaraProcessed;

        @SerializedName("tp")
        @Expose
        public boolean tasksProcessed;

        @SerializedName("app")
        @Expose
        public boolean automaticPaymentsProcessed;

        @SerializedName("avi")
        @Expose
        public AgeVerificationInfo ageVerificationInfo;

        @SerializedName("qrcs")
        @Expose
        public boolean qrCodeScanned;

        @SerializedName("SynergyAddBonusesResult")
        @Expose
        public String synergyInfo;

        @SerializedName("ada")
        @Expose
        public Double availableDepositAmount;

        @SerializedName("asca")
        @Expose
        public Double availableStoreCreditAmount;

        @SerializedName("notes")
        @Expose
        public String notes;

        @SerializedName("tsci")
        @Expose
        public TeeSheetCheckIn teeSheetCheckinInfo;

        @SerializedName("payLaterTips")
        @Expose
        public double payLaterTips;

        /**
         * Returns null and logs on any parse error.
         */
        private static OrderCustomAttributes parseOnlyExposed(String value, boolean exposedOnly) {
            OrderCustomAttributes result = null;
            try {
                result = JsonParser.fromJson(value, OrderCustomAttributes.class, exposedOnly);
            } catch (Exception exception) {
                LogManager.log(exception, String.format("OrderCustomAttributes deserialization failed (exposedOnly = %b):", exposedOnly));
            }
            return result;
        }

        public static OrderCustomAttributes fromJson(String value) {
            OrderCustomAttributes result = null;
            if (!TextUtils.isEmpty(value)) {
                // Parse all fields first, then fall back to exposed fields only.
                result = parseOnlyExposed(value, false);
                if (result == null) {
                    result = parseOnlyExposed(value, true);
                }
            }

            if (result == null) {
                // Callers always get an instance, never null.
                result = new OrderCustomAttributes();
            }

            return result;
        }

        public String toJson() {
            return JsonParser.toJson(this, true);
        }
    }

    /**
     * Contact and loyalty details for an order without a full customer record, stored under
     * customerInfo in the attributes.
     */
    public static class OrderCustomerInfo implements Serializable {
        /**
         * A reward amount of -1 marks an invalid reward.
         */
        public static final Double INVALID_REWARDS_AMOUNT = -1.0;

        @SerializedName("firstName")
        @Expose
        public String firstName;

        @SerializedName("lastName")
        @Expose
        public String lastName;

        @SerializedName("cellPhone")
        @Expose
        public String cellPhone;

        @SerializedName("email")
        @Expose
        public String email;

        @SerializedName("rewardAmount")
        @Expose
        public Double rewardAmount;

        @SerializedName("rewards")
        @Expose
        public String rewards;

        @SerializedName("pointsBalance")
        @Expose
        public Double pointsBalance;

        @SerializedName("rewardDescription")
        @Expose
        public String rewardDescription;

        public OrderCustomerInfo() {}
        public OrderCustomerInfo(Double rewardAmount) {
            this();
            this.rewardAmount = rewardAmount;
        }

        public OrderCustomerInfo(CustomerInfo customerInfo) {
            this();
            this.firstName = customerInfo.getFirstName();
            this.lastName = customerInfo.getLastName();
            this.cellPhone = customerInfo.getCustomerCellPhone();
            this.email = customerInfo.getCustomerEmail();

            CustomerInfo.LoyaltyInfo loyaltyInfo = customerInfo.getLoyaltyInfo();
            if (loyaltyInfo != null) {
                setLoyaltyInfo(loyaltyInfo);
            }
        }

        /**
         * Loyalty values overwrite rewards, but name and phone only fill gaps.
         */
        public void setLoyaltyInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
            this.rewardAmount = loyaltyInfo.availableAmount;
            this.pointsBalance = loyaltyInfo.pointsBalance;
            this.rewardDescription = loyaltyInfo.rewardDescription;

            if (TextUtils.isEmpty(this.cellPhone)) {
                this.cellPhone = loyaltyInfo.accountNumber;
            }

            if(TextUtils.isEmpty(this.firstName)) {
                this.firstName = loyaltyInfo.customerFirstName;
            }

            if(TextUtils.isEmpty(this.lastName)) {
                this.lastName = loyaltyInfo.customerLastName;
            }

            this.rewards = JsonParser.toJson(loyaltyInfo.rewards);
        }

        public boolean hasValidReward() {
            return isValidReward(this.rewardAmount);
        }

        /**
         * Parses the stored rewards JSON; empty text gives an empty list.
         */
        public List<CustomerInfo.RewardInfo> getRewards() {
            if (android.text.TextUtils.isEmpty(rewards)) {
                return new ArrayList<>();
            }
            java.lang.reflect.Type type = new TypeToken<ArrayList<CustomerInfo.RewardInfo>>(){}.getType();
            return (List<CustomerInfo.RewardInfo>) JsonParser.fromJson(rewards, type);
        }

        @Override
        public String toString() {
            return String.format("%s:%s:r:%s:p:%s:%s:%s",
                    getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()),
                    cellPhone,
                    rewardAmount,
                    pointsBalance,
                    firstName,
                    lastName
            );
        }

        public static boolean isValidReward(Double rewardAmount) {
            return rewardAmount != null && !rewardAmount.equals(INVALID_REWARDS_AMOUNT);
        }

        /**
         * Reads the customerInfo object from the full attributes JSON; missing or unparsable input
         * gives null.
         */
        public static OrderCustomerInfo fromJson(String value) {
            OrderCustomerInfo result = null;
            if (!android.text.TextUtils.isEmpty(value)) {
                try {
                    JSONObject root = new JSONObject(value);
                    if (root.has("customerInfo")) {
                        result = JsonParser.fromJson(root.getJSONObject("customerInfo"), OrderCustomerInfo.class);
                    }
                } catch (Exception exception) {
                    LogManager.log(exception);
                }
            }
            return result;
        }
    }

    /**
     * Sets isTipAdjusted on every row matched by the unadjusted-tip predicate.
     */
    public static void markAllAsTipAdjusted() {
        new Update(DBOrder.class)
                .set("isTipAdjusted = 1")
                .where(localOrdersWithUnadjustedTipPredicate())
                .execute();

        LogManager.log("All orders are marked as tip adjusted");
    }

    /**
     * One labeled row of getOrderTotals.
     */
    public static class OrderTotal {

        public enum Type {
            SUBTOTAL,
            DISCOUNT,
            TAX,
            TIP,
            CDP,
            TOTAL
        }

        private OrderTotal.Type mType;

        private String mTitle;
        private Double mValue;

        public OrderTotal(OrderTotal.Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public Double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        public String getFormattedValue() {
            return Money.formatCurrency(getValue());
        }

        @Override
        public String toString() {
            return String.format("%s: %s", getTitle(), getFormattedValue());
        }

        /**
         * Pads or cuts the title to fit a line of the given width before the value; 0 means no
         * fitting. Width 20 with a 5-character value leaves 14 for the title, so a longer title is
         * cut to 13 characters and padded to 14.
         */
        public String toString(int length) {
            if (length == 0) {
                return toString();
            } else {
                String title = getTitle();
                int maxTitleLength = length - getFormattedValue().length() - 1;
                if (title.length() > maxTitleLength) {
                    title = getTitle().substring(0, maxTitleLength - 1);
                }
                while (title.length() < maxTitleLength) {
                    title += " ";
                }
                return String.format("%s %s", title, getFormattedValue());
            }
        }
    }

    /**
     * Validation failure carrying its type, a message and an object for the UI to focus, such as
     * the failing item.
     */
    public static class OrderInvalidException extends Exception {
        private Type mType;
        private Object mUserData;
        private String mErrorMessage;

        public OrderInvalidException(Type type) {
            this(type, type.toString(), null);
        }

        public OrderInvalidException(Type type, String message, Object userData) {
            super(message);
            setType(type);
            setUserData(userData);
            setErrorMessage(message);
        }

        public Type getType() {
            return mType;
        }

        protected void setType(Type type) {
            mType = type;
        }

        public Object getUserData() {
            return mUserData;
        }

        protected void setUserData(Object userData) {
            mUserData = userData;
        }

        /**
         * Falls back to the type's text when no message was given.
         */
        @Override
        public String getMessage() {
            if (TextUtils.isEmpty(mErrorMessage)) {
                return getType().toString();
            } else {
                return mErrorMessage;
            }
        }

        protected void setErrorMessage(String errorMessage) {
            this.mErrorMessage = errorMessage;
        }

        public String getAlertTitle() {
            return getType().getAlertTitle();
        }

        public enum Type {
            CompanyInfoMissing(R.string.company_info_missing),
            OrderTypeMissing(R.string.add_order_type),
            OrderTypeInfoMissing(R.string.add_order_type_info),
            InvalidOrderType(R.string.invalid_order_type_info),
            ShippingInfoMissing(R.string.verify_shipping_details),
            ShippingOptionMissing(R.string.select_shipping_option_for_items),
            ShippingOptionsAreMixed(R.string.shipping_option_mixing_error),
            SalesPersonMissing(R.string.salesperson_required_warning),
            CustomerMissing(R.string.customer_required_warning),
            CustomerIdMissing(R.string.customer_id_missing_warning),
            OutOfStockItems(R.string.negative_qoh_warning),
            CartIsEmpty(R.string.empty_order_warning),
            ItemDetailsOpened(R.string.item_details_warning),
            ItemsNeedAction(R.string.items_require_actions),
            TipsOnlyNotAllowed(R.string.empty_order_warning_tips_only),
            EbtRestrictions(R.string.ebt_restrictions_warning),
            RestrictionsApplied(R.string.restrictions_applied),
            AgeVerificationRequired(R.string.age_verification_required),
            GiftCardProviderMissing(R.string.gift_card_processing_disabled),
            GiftCardBalanceInvalid(R.string.gift_card_balance_invalid),
            GiftCardNotValidated(R.string.gift_card_not_validated),
            ConflictedShippingMethods(R.string.shipping_option_conflict_error),
            NoItemsForShippingMethod(R.string.shipping_option_no_items_for_method),
            DiscountValidation(R.string.discount_validation_error),
            WaiverRequired(R.string.waiver_not_signed),
            ReturnDetailsRequired(R.string.return_details_required),
            CustomerRequired(R.string.select_customer_for_item_requires_waiver);

            private int mTitleRes;

            Type(int titleRes) {
                mTitleRes = titleRes;
            }

            @Override
            public String toString() {
                // Service businesses get different salesperson wording.
                if (this == SalesPersonMissing
                        && DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service) {
                    return LocalizationManager.getString(R.string.salesperson_required_warning_service);
                }
                return LocalizationManager.getString(mTitleRes);
            }

            /**
             * Groups types into action-required, validation-failed and general error titles.
             */
            public String getAlertTitle() {
                switch (this) {
                    case OrderTypeMissing:
                    case OrderTypeInfoMissing:
                    case ShippingInfoMissing:
                    case ShippingOptionMissing:
                    case SalesPersonMissing:
                    case CustomerMissing:
                    case ItemsNeedAction:
                    case ReturnDetailsRequired: {
                        return LocalizationManager.getString(R.string.app_general_action_required);
                    }
                    case CartIsEmpty:
                    case OutOfStockItems:
                    case TipsOnlyNotAllowed:
                    case EbtRestrictions:
                    case RestrictionsApplied: {
                        return LocalizationManager.getString(R.string.app_general_validation_failed);
                    }
                    default: {
                        return LocalizationManager.getString(R.string.app_general_error);
                    }
                }
            }

            /**
             * Every type except ConflictedShippingMethods.
             */
            public boolean isActionRequired() {
                return this != ConflictedShippingMethods;
            }
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidationParam {
    }

    /**
     * Age check result stored as avi in the attributes; the birth and expiry dates are not
     * annotated for serialization.
     */
    public static class AgeVerificationInfo implements Serializable {
        public static final int MAX_AGE_RESTRICTION = 21;

        @Expose
        @SerializedName("verifiedAge")
        public Integer verifiedAge;

        @Expose
        @SerializedName("verifiedBy")
        public Integer verifiedBy;

        @Expose
        @SerializedName("documentHash")
        public String documentHash;

        public java.util.Date dateOfBirth;
        public java.util.Date documentExpDate;

        /**
         * Reads the avi object from attributes JSON; null when missing or unparsable.
         */
        public static AgeVerificationInfo fromJson(String ageVerificationInfoStr) {
            if (!TextUtils.isEmpty(ageVerificationInfoStr)) {
                try {
                    JSONObject avi = new JSONObject(ageVerificationInfoStr);
                    if (avi.has("avi")) {
                        return JsonParser.fromJson(avi.getJSONObject("avi"), AgeVerificationInfo.class);
                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            return null;
        }

        /**
         * A null license clears all three values.
         */
        public void setDriverLicense(AamvaDocumentDecoder.DriverLicense driverLicense) {
            dateOfBirth = driverLicense != null ? driverLicense.dateOfBirth : null;
            documentExpDate = driverLicense != null ? driverLicense.expDate : null;
            documentHash = driverLicense != null ? driverLicense.getHash() : null;
        }
    }

    /**
     * Order list filters with icon and color resources; AllOrders is a filter, not a status any
     * order is given.
     */
    public enum OrderStatus {
        AllOrders(0, R.string.all_orders, R.string.ic_select_all, android.R.color.transparent),
        Complete(1, R.string.completed, R.string.ic_done_all, R.color.order_status_complete),
        Refunded(2, R.string.refunded, R.string.ic_replay, R.color.order_status_refunded),
        OnHold(3, R.string.on_hold, R.string.ic_pause_circle_outline, R.color.order_status_on_hold),
        Online(4, R.string.online, R.string.ic_language, R.color.order_status_online),
        WithBalance(5, R.string.with_balance, R.string.ic_flag, R.color.order_status_with_balance),
        Unfulfilled(6, R.string.unfulfilled_orders, R.string.ic_update, R.color.order_status_with_balance)
        ;

        public final int id;
        public final int titleResId;
        public final int iconResId;
        public final int iconColorResId;

        /**
         * Setting value meaning no default filter.
         */
        public static final int UNKNOWN_STATUS_ID = -1;

        OrderStatus(int id, int titleResId, int iconResId, int iconColorResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.iconColorResId = iconColorResId;
        }

        public static OrderStatus fromId(int id) {
            if (id == UNKNOWN_STATUS_ID) {
                return null;
            }

            for (OrderStatus value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return null;
        }

        public static OrderStatus getDefault() {
            return fromId(Settings.getInt(Settings.DEFAULT_ORDER_STATUS_FILTER, UNKNOWN_STATUS_ID));
        }

        /**
         * Status from a raw order row with the same precedence as fromOrder: held, unfinalized
         * (null), returned, online, with balance, unfulfilled, else complete.
         */
        public static OrderStatus fromOrderCursor(Cursor cursor) {
            final int orderId = cursor.getInt(cursor.getColumnIndex("id"));
            final long finalizedDate = cursor.getLong(cursor.getColumnIndex("finalizedDate"));
            final int isOnHold = cursor.getInt(cursor.getColumnIndex("isOnHold"));
            final int isReturn = cursor.getInt(cursor.getColumnIndex("isReturn"));
            final double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
            final int orderSourceId = cursor.getInt(cursor.getColumnIndex("orderSourceId"));
            final int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));
            final int shippingStatusId = cursor.getInt(cursor.getColumnIndex("shippingStatusId"));

            final boolean isOnLineOrder = DBOrder.isOnline(orderSourceId);
            final boolean isUnfulfilled = DBOrder.isUnfulfilled(shippingOptionId, shippingStatusId);

            if (isOnHold == 1) {
                return OnHold;
            } else if (orderId <= 0 && finalizedDate <= 0) {
                return null;
            } else if (isReturn == 1) {
                return Refunded;
            } else if (isOnLineOrder) {
                return Online;
            } else if (balance > 0) {
                return WithBalance;
            } else if (isUnfulfilled) {
                return Unfulfilled;
            }

            return Complete;
        }

        public static OrderStatus fromOrder(DBOrder order) {
            if (order.isOnHold()) {
                return OnHold;
            } else if (order.id == null && !order.isFinalized()) {
                return null;
            } else if (order.isReturn) {
                return Refunded;
            } else if (order.isOnline()) {
                return Online;
            } else if (order.balance > 0) {
                return WithBalance;
            } else if (order.isUnfulfilled()) {
                return Unfulfilled;
            }

            return Complete;
        }

        /**
         * Drops WithBalance without pay-later and Unfulfilled without order processing.
         */
        public static List<OrderStatus> getForCompany() {
            List<OrderStatus> list = new ArrayList<>(Arrays.asList(values()));
            DBCompany company = DBCompany.currentCompany();

            if (company == null || !company.payLaterEnabled) {
                list.remove(OrderStatus.WithBalance);
            }

            if (company == null || !company.isOrderProcessingEnabled()) {
                list.remove(OrderStatus.Unfulfilled);
            }

            return list;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }
    }

}
