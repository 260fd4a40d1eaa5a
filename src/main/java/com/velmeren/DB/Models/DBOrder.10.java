package com.velmeren.DB.Models;
import android.provider.BaseColumns;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@Table(name = "DBOrder", id = BaseColumns._ID)
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    // region Properties for serialization
    @Column()
    public double discount;

    @Column
    public boolean isReturn;

    @Column
    public Integer previousOrderId;

    @Column
    public Long previousOrderMobileId;

    @Column(name = "tableNumber")
    public String customReference;

    @Column
    public Integer orderSourceId;

    /**
     * Tips
     */
    @Column
    public double tips = 0.0;

    /**
     * Order Balance
     */
    @Column
    public double balance = 0.0;

    @Column
    public Date shippingDate;

    @Column
    public Date processingStartDate;

    @Column
    public Date processingEndDate;

    @Column
    public String finalizedDeviceId;
    // endregion

    private DBOrder mPreviousOrder;

    public void updateRelatedTablesStatus(DBRestaurantObject.Status status) {
        List<DBRestaurantObject> tables = DBRestaurantObject.findAllWithOrder(this);
        if (tables == null || tables.isEmpty()) {
            return;
        }

        for (DBRestaurantObject table : tables) {
            // Freeing a table also detaches it from this order, and every table is saved and
            // broadcast one by one before a single change notice for the whole class.
            if (status == DBRestaurantObject.Status.Available) {
                table.setOrder(null);
            }
            table.setStatus(status);
            table.saveWithoutRelations();
            LocalSyncManager.getInstance().broadcastEntity(table);
        }

        IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
    }

    public DBOrder getPreviousOrder() {
        // The lookup runs only for return orders that carry a previous id, and a found order is
        // cached. A failed lookup leaves the field null, so it is tried again on the next call.
        if (mPreviousOrder == null && isReturn && (previousOrderId != null || previousOrderMobileId != null)) {
            mPreviousOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);
        }
        return mPreviousOrder;
    }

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
                        // Deleted payments never match. Each filter that is null is ignored, so
                        // passing null for both filters keeps every payment of the given type.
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

        // Double.MIN_NORMAL is the smallest positive double, not the most negative, so a payment
        // of zero or a negative amount never beats it; when every matching payment is zero or
        // negative, maxPayment stays null even though the list is not empty.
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

    public void updateOrderShippingDetails(UpdateShippingDetailsTask.RequestData shippingDetailsData) {
        Shipping.Status oldStatus = getShippingStatus();
        Shipping.Status newStatus = oldStatus;
        if (shippingDetailsData.getShippingStatusId() != null) {
            newStatus = Shipping.Status.withId(shippingDetailsData.getShippingStatusId());
            setShippingStatus(newStatus);
        }

        if (shippingDetailsData.getShippingDate() != null) {
            long shippingStartDateDiff = 0;
            // When the shipping date moves, the processing window moves by the same offset. For
            // example, a shipping date moved from the 10th to the 12th shifts a processing window
            // of the 8th to the 9th to the 10th to the 11th. With no prior shippingDate the offset
            // is 0, so the processing dates are kept as they are.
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
            // The header names the old and new status only when the status really changed;
            // otherwise the plain header is used. The status is compared by id, not by reference.
            if (oldStatus.getId() != newStatus.getId()){
                notesHeader = LocalizationManager.getString(R.string.shipping_notes_with_status_format, oldStatus, newStatus);
            }

            // A new line is inserted only between existing notes and the new block, so notes that
            // were empty do not start with a blank line.
            if (!TextUtils.isEmpty(originalOrderNotes)) {
                notesHeader = "\n" + notesHeader;
            }
            originalOrderNotes += notesHeader;

            originalOrderNotes += shippingDetailsData.getNotes();
            setOrderNotes(originalOrderNotes);
        }
    }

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

            // A failing item is logged and skipped, so the refund order can end up with fewer
            // items than were selected. Its discount is counted only after addItem succeeds.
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
        // setTips is called only when at least one tip is refunded, so an empty selection leaves
        // the tips of the new order as they are.
        if (!refundTips.isEmpty()) {
            refundOrder.setTips(refundTips);
        }

        refundOrder.getCustomAttributes().levelUpTransaction = getCustomAttributes().levelUpTransaction;

        // Runs after all items, discount and tips are set, so that totals are worked out from the
        // complete refund order.
        refundOrder.onOrderChanged();
        return refundOrder;
    }

    public boolean isFinalizedOnThisDevice() {
        if (TextUtils.isEmpty(finalizedDeviceId)) {
            return false;
        }

        // A match on either the device id or the MAC address counts as this device.
        return finalizedDeviceId.equals(ICDevice.getDeviceId()) || finalizedDeviceId.equals(ICDevice.getMacAddress());
    }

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
         * The label is fixed once, when the enum class is first loaded, from the business type
         * current at that moment. A later change of company does not change it.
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
            // With rain checks enabled and a payment method set for them, Refund shows the
            // rain-check label instead of its own.
            if (this == Refund) {
                DBCompany currentCompany = DBCompany.currentCompany();
                if (currentCompany != null && currentCompany.isRaincheckEnabled && currentCompany.raincheckCustomPaymentMethodId != null) {
                    return LocalizationManager.getString(R.string.order_refund_rain_check);
                }
            }
            return LocalizationManager.getString(mTitleId);
        }
    }

    public double getReturnedBalanceAmount() {
        double returnsTotal = 0;
        for (DBOrder returnOrder : getReturns()) {
            returnsTotal += returnOrder.balance;
        }
        // Return orders carry a negative balance, so negating the sum gives a positive amount. For
        // example, balances of -12.50 and -7.25 give 19.75.
        returnsTotal *= -1; // Balance of return orders is negative
        return Money.roundToCents(returnsTotal);
    }

    public boolean isDebtCovered() {
        double returnAmount = getReturnedBalanceAmount();
        // The debt is treated as covered when returns equal or exceed the balance of this order,
        // so a balance of zero or less is always covered.
        return (returnAmount >= balance);
    }

    public static class BillInfo {
        public final int billNumber;
        public List<DBOrderItem> orderItems;
        public double tipsAmount;
        public double chargeTotal;
        public List<DBTip> tips;
        public List<DBOrderTax> orderTaxes;
        public List<DBPayment> payments;
        public DBOrder billTempOrder;

        public BillInfo(int number) {
            billNumber = number;
        }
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
         * Comma-separated ids of the online sources, for example "3, 4, 5", ready to use in an SQL
         * IN list.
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

    public static class DeliveryFeeInfo {
        public double amount;
        public String sku;
        public String name;
    }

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
                // The quantity is truncated to an int, so fractional quantities under 1 add
                // nothing. Products are map keys, so their equality decides how counts merge.
                specialReceipts.put(product, printCount + (int) item.quantity);
            }
        }
        return specialReceipts;
    }

    public DBExternalMapping getExternalMapping(int connectionType) {
        // Entity type 14 is the order entity
        return new Select().from(DBExternalMapping.class)
                .where("entityId = ?",id)
                .and("entityType = ?", 14)
                .and("connectionType = ?", connectionType)
                .executeSingle();
    }

    /*
    Order "Custom Attributes"
    */
    public static class OrderCustomAttributes {

        @SerializedName("orderTag")
        @Expose
        public String reference;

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

        @SerializedName("dad")
        @Expose
        public Map<Integer, DiscountApplyDecision> discountApplyDecisions = new HashMap<>();

        @SerializedName("cpti")
        @Expose
        public String customPaymentTransactionId;

        /**
         * Written out with the order but not read back by the general parser;
         * OrderCustomerInfo.fromJson reads it from the raw JSON instead.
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

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    public static class OrderCustomerInfo implements Serializable {
        /**
         * A reward amount of -1 marks the reward as invalid; a null amount is invalid too.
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

        public void setLoyaltyInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
            this.rewardAmount = loyaltyInfo.availableAmount;
            this.pointsBalance = loyaltyInfo.pointsBalance;
            this.rewardDescription = loyaltyInfo.rewardDescription;

            // Loyalty data fills in only those contact fields that are still empty, so values
            // taken from CustomerInfo win. Reward amount, points and description are always
            // overwritten.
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

        public List<CustomerInfo.RewardInfo> getRewards() {
            // An empty or null rewards string gives an empty list, not null.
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

        public static OrderCustomerInfo fromJson(String value) {
            OrderCustomerInfo result = null;
            if (!android.text.TextUtils.isEmpty(value)) {
                try {
                    JSONObject root = new JSONObject(value);
                    // Returns null when the JSON is empty, cannot be parsed, or has no
                    // customerInfo object.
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

    public static void markAllAsTipAdjusted() {
        // A single bulk SQL update for all matching rows. Rows are changed in the table directly,
        // so model instances already loaded keep their old flag.
        new Update(DBOrder.class)
                .set("isTipAdjusted = 1")
                .where(localOrdersWithUnadjustedTipPredicate())
                .execute();

        LogManager.log("All orders are marked as tip adjusted");
    }
}
