/*
 * Models one order as the kitchen display shows it. It is built either from a local DBOrder, with
 * its items filtered to the display device's categories, or from a JSON payload that toJson
 * produced. The JSON constructor also deletes and re-saves rows in the DBKitchenOrderItem and
 * DBKitchenProductionItem tables. save and fromOrder store the order fields in a DBOrder row and
 * read them back, packing extra display values into customAttributes. getItemsInfo reads item rows
 * back from the database, merges equal ones and sorts them by the current device's sort option.
 * complete finalizes the order and marks its item rows completed in one transaction.
 */
package com.velmeren.UI.Modules.KitchenDisplay.Order;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Serializable {

    public static final String KITCHEN_DISPLAY_ORDER_INFO_KEY = "KITCHEN_DISPLAY_ORDER_INFO_KEY";
    public static final String KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE = "KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE";

    private static final String ORDER_DATE_KEY = "ORDER_DATE_KEY";
    private static final String ORDER_ID_KEY = "ORDER_ID_KEY";
    private static final String ORDER_TYPE_KEY = "ORDER_TYPE_KEY";
    private static final String ORDER_REFERENCE_KEY = "ORDER_REFERENCE_KEY";
    /**
     * The string value differs from the constant's name, and changing it changes the JSON field
     * that toJson writes and the JSON constructor reads, so payloads from devices using the old
     * name would lose this flag.
     */
    private static final String ORDER_READY_FOR_PREP_KEY = "ORDER_ONHOLD_KEY";
    private static final String ORDER_SOURCE_KEY = "ORDER_SOURCE_KEY";
    private static final String ORDER_VOIDED_KEY = "ORDER_VOIDED_KEY";
    private static final String KITCHEN_ORDER_ITEMS_KEY = "KITCHEN_ORDER_ITEMS_KEY";
    private static final String PRODUCTION_ITEMS_KEY = "PRODUCTION_ITEMS_KEY";
    private static final String DESCRIPTION_KEY = "DESCRIPTION_KEY";
    private static final String DEVICE_NAME_KEY = "DEVICE_NAME_KEY";
    private static final String FORCE_UPDATE_KEY = "FORCE_UPDATE_KEY";

    private static final String ITEMS_GROUPING_KEY = "ITEMS_GROUPING_KEY";
    private static final String QUEUE_POSITION_KEY = "QUEUE_POSITION_KEY";

    /**
     * Shared by toJson, save, fromOrder and the JSON constructor, so dates written by one path
     * parse in the others; Locale.US keeps the digits ASCII, and no time zone is set, so the
     * default zone applies on both ends.
     */
    private static SimpleDateFormat sReceiptDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Cutoff in epoch milliseconds; getOrderElapsedTime treats an order date earlier than this as
     * invalid and replaces it with the current time.
     */
    private static long JANUARY_1_2018 = 1514764800000l;
    /**
     * canBeBumped allows bumping any order older than this many seconds, whatever its ready or
     * voided state.
     */
    private static int ORDER_ELAPSE_THRESHOLD_IN_SECONDS = 180;

    /**
     * When true, the JSON constructor deletes completed item rows as well as pending ones before
     * saving the arrived items.
     */
    private boolean mForcedUpdate = false;
    private boolean mItemsGrouping = true;
    private boolean mDisplayedInTopQueue = true;
    private boolean mIsVoided = false;
    /**
     * Gates the timer: getOrderElapsedTime returns "00:00" while this is false, and canBeBumped
     * accepts the order at once when it is true.
     */
    private boolean mIsReadyForPreparation = false;
    private String mOrderType;
    /**
     * Can be null when built from a DBOrder; the JSON constructor uses optInt, so a missing key
     * becomes 0 there.
     */
    private Integer mOrderSourceId;
    private String mOrderReference;
    private String mDescription;
    private String mOrderId;
    private String mDeviceName;
    private Date mDate;

    /**
     * Filled only by the DBOrder constructor and read only by toJson; instances built from JSON
     * leave it null, so their toJson output carries no item array.
     */
    private List<DBKitchenOrderItem> mKitchenOrderItems;
    private List<DBKitchenProductionItem> mKitchenProductionItems;

    /**
     * Lazily loaded cache for getItemsInfo; null means the next call queries the database.
     */
    private List<ItemInfo> mItemsInfo;

    /**
     * Builds the outgoing view of a local order: filters the items, composes the description from
     * device and customer names, and derives the order type label from the item count and total.
     * Nothing is written to the database here.
     */
    public OrderInfo(DBOrder order, List<DBOrderItem> kitchenItems, DBKitchenDisplayDevice kdd) throws IllegalStateException {
        List<DBCategory> displayCategories = kdd.getCategories();

        mKitchenOrderItems = new ArrayList<>();
        // A null category list keeps every item; otherwise an item whose top-level category is not
        // assigned to this device is dropped before the kitchen-printable check runs.
        for (DBOrderItem item : kitchenItems) {
            //Remove items outside kitchen assigned categories
            if (displayCategories != null && !displayCategories.contains(item.getTopLevelCategory())) {
                continue;
            }

            if (item.isPrintableToKitchen(true)) {
                mKitchenOrderItems.add(new DBKitchenOrderItem(item));
            }
        }

        // An empty or null user-defined name becomes "", so the concatenations below never start
        // with the text "null".
        String deviceName = TextUtils.isEmpty(ICDevice.getUserDefinedName()) ? "" : ICDevice.getUserDefinedName();

        String customerName = null;
        DBCustomer customer = order.getCustomer();
        // A valid customer's name wins; shipping info is used only for scheduled or online orders,
        // and otherwise the description carries the device name alone.
        if (DBCustomer.isValidCustomer(customer)) {
            customerName = customer.getFirstNameWithLastInitial();
        } else if (order.shippingDate != null || order.isOnline()) {
            customerName = NameFormatter.formatFirstNameWithLastInitial(order.getShippingInfo().firstName, order.getShippingInfo().lastName);
        }

        if (!TextUtils.isEmpty(customerName)) {
            deviceName += "\n" + customerName;
        }

        // Assigned before the pick-up label is appended, so that label only ever appears in the
        // scheduled-order description built below.
        mDescription = deviceName;
        // Example: device "Bar", no customer name, shippingDate set gives "Bar\n" plus the pick-up
        // text, then " @ " and the formatted date; with an empty device name the description
        // starts with a newline.
        if (order.shippingDate != null) {
            if (TextUtils.isEmpty(customerName)) {
                deviceName += "\n" + LocalizationManager.getString(R.string.pick_up);
            }
            mDescription = deviceName + " @ " + LocalizationManager.formatDate(order.shippingDate, 1);
        }

        // Kept as text here; save later parses it back with Long.parseLong.
        mOrderId = order.mobileId.toString();
        mOrderSourceId = order.orderSourceId;
        // A custom reference gets a "#" prefix; otherwise the display order id is used as is.
        mOrderReference = !TextUtils.isEmpty(order.getOrderReference()) ? "#" + order.getOrderReference() : order.getDisplayOrderId();
        mDeviceName = ICDevice.getDebugName();

        mItemsGrouping = DBKitchenDisplay.isItemGroupingEnabled();
        mDisplayedInTopQueue = DBKitchenDisplay.getDisplayQueue() == DBKitchenDisplay.DisplayQueue.TopQueue;
        mIsVoided = order.isDeleted;
        // An order counts as ready when it was put on hold with a recorded hold date, or is
        // complete, or is online.
        mIsReadyForPreparation = (order.isOnHold && order.lastPutOnHoldDate != null) || order.isComplete() || order.isOnline();

        boolean productionItemsEnabled = DBProductionItem.exists();

        //Collect production items only if order isn't voided
        mKitchenProductionItems = new ArrayList<>();
        // Counts only the filtered kitchen items, and intValue truncates, so a quantity of 1.5
        // adds 1.
        int itemsQuantity = 0;
        for (DBKitchenOrderItem item : mKitchenOrderItems) {
            itemsQuantity += item.getQuantity().intValue();
            // Voided orders send no production items, and none are collected when
            // DBProductionItem.exists() returns false.
            if (!order.isDeleted && productionItemsEnabled) {
                mKitchenProductionItems.addAll(item.getProductionItems());
            }
        }

        DBOrderType orderType = order.getOrderType();
        String orderTypeStr = orderType != null ? orderType.orderTypeName : LocalizationManager.getString(R.string.none);
        // Example: type "Dine In" with 3 items gives "Dine In (3 - " then the formatted total and
        // ")". Because the result is never empty, updateOrderTypeIfNeeded keeps it on the
        // receiving side.
        mOrderType = String.format("%s (%s - %s)", orderTypeStr, itemsQuantity, Money.formatCurrency(order.total));
    }

    public OrderInfo(DBOrder order, DBKitchenDisplayDevice kdd) throws IllegalStateException {
        // Uses every item of the order; the category and printable filters still apply in the main
        // constructor.
        this(order, order.getItems(), kdd);
    }

    /**
     * Rebuilds an order from a toJson or fromOrder payload. When item arrays are present it first
     * deletes this order's stored rows and then saves the arrived ones, less any quantity already
     * completed. The per-item deletes, quantity checks and saves depend on that order.
     */
    public OrderInfo(JSONObject json) {
        mOrderId = json.optString(ORDER_ID_KEY);
        mOrderType = json.optString(ORDER_TYPE_KEY);
        mOrderSourceId = json.optInt(ORDER_SOURCE_KEY);
        mDeviceName = json.optString(DEVICE_NAME_KEY);
        mOrderReference = json.optString(ORDER_REFERENCE_KEY);
        mDescription = json.optString(DESCRIPTION_KEY);
        mItemsGrouping = json.optBoolean(ITEMS_GROUPING_KEY, true);
        mForcedUpdate = json.optBoolean(FORCE_UPDATE_KEY, false);
        mDisplayedInTopQueue = json.optBoolean(QUEUE_POSITION_KEY, true);
        mIsVoided = json.optBoolean(ORDER_VOIDED_KEY, false);
        mIsReadyForPreparation = json.optBoolean(ORDER_READY_FOR_PREP_KEY, false);

        // Clears any cache so getItemsInfo reloads from the rows written below.
        mItemsInfo = null;
        mKitchenProductionItems = null;

        final JSONArray itemsJson = json.optJSONArray(KITCHEN_ORDER_ITEMS_KEY);
        final JSONArray pizzaItemsJson = json.optJSONArray(PRODUCTION_ITEMS_KEY);

        if (itemsJson != null) {
            LogManager.log("Kitchen order #%s received %d items from device: %s", mOrderId, itemsJson.length(), mDeviceName);
            // Normally only pending rows are removed, so completed work survives a resend; a
            // forced update removes completed rows too, and the quantity check below then
            // subtracts nothing.
            From qb = new Delete().from(DBKitchenOrderItem.class).where("orderMobileId = ?", mOrderId);
            if (!mForcedUpdate) {
                qb.and("isCompleted = 0");
            }
            qb.execute();

            // Elements are processed from last to first, so rows are saved in reverse array order;
            // getGroupedItemInfos orders by createdOn, not by save order.
            for (int i = itemsJson.length() - 1; i >= 0; i--) {
                try {
                    DBKitchenOrderItem item = new DBKitchenOrderItem();
                    item.mapPropertyValuesFromJSON(itemsJson.getJSONObject(i));
                    // A deleted item removes every row with its orderItemMobileId from both
                    // tables, completed or not, and is not saved.
                    if (item.isDeleted) {
                        LogManager.log("Arrived item %s is already deleted, removing existing entities", item);
                        new Delete().from(DBKitchenOrderItem.class)
                            .where("orderItemMobileId = ?", item.orderItemMobileId)
                            .execute();

                        new Delete().from(DBKitchenProductionItem.class)
                            .where("orderItemMobileId = ?", item.orderItemMobileId)
                            .execute();
                        continue;
                    }

                    //update qty
                    String where = "isDeleted = 0 AND isCompleted = 1 AND orderMobileId = ? AND orderItemMobileId = ?";

                    // Only completed, non-deleted rows of the same order item count toward the
                    // quantity already done.
                    List<DBKitchenOrderItem> completedItems = new Select().from(DBKitchenOrderItem.class)
                            .where(where, String.valueOf(item.orderMobileId), String.valueOf(item.orderItemMobileId))
                            .execute();

                    Double completedQty = ListHelper.sumDouble(completedItems, new ListHelper.ItemDelegate<DBKitchenOrderItem, Double>() {
                        @Override
                        public Double getItem(DBKitchenOrderItem _item) {
                            return _item.quantity;
                        }
                    });

                    // Example: 3 arrive and completed rows sum to 2, so 1 is saved; 2 arrive with
                    // 2 completed gives 0, and the item is skipped.
                    item.quantity = item.quantity - completedQty;

                    if (item.quantity > 0) {
                        item.saveWithoutRelations();
                    } else {
                        LogManager.log("Arrived item %s has no new qty, ignoring save", item);
                    }

                } catch (Exception ex) {
                    // A malformed element is logged and skipped, and the rest of the array is
                    // still processed.
                    LogManager.log(ex);
                }
            }
        }

        if (pizzaItemsJson != null) {
            LogManager.log("Production items arrived: %d", pizzaItemsJson.length());
            // Same replace rule as for order items, applied to production rows of this order.
            From qb = new Delete().from(DBKitchenProductionItem.class).where("orderMobileId = ?", mOrderId);
            if (!mForcedUpdate) {
                qb.and("isCompleted = 0");
            }
            qb.execute();

            for (int i = pizzaItemsJson.length() - 1; i >= 0; i--) {
                try {
                    DBKitchenProductionItem item = new DBKitchenProductionItem();
                    item.mapPropertyValuesFromJSON(pizzaItemsJson.getJSONObject(i));
                    if (item.isDeleted) {
                        LogManager.log("Arrived production item %s is already deleted, removing existing entities", item);
                        // Unlike order items, only rows matching both productionItemId and
                        // orderItemMobileId are removed, so the item's other production rows stay.
                        new Delete().from(DBKitchenProductionItem.class)
                            .where("productionItemId = ? AND orderItemMobileId = ?",
                                    String.valueOf(item.productionItemId), String.valueOf(item.orderItemMobileId))
                            .execute();
                        continue;
                    }

                    //update qty
                    String where = "isDeleted = 0 AND isCompleted = 1 AND orderMobileId = ? AND productionItemId = ? AND orderItemMobileId = ?";

                    // Completed quantity is matched on order, production item and order item
                    // together, and taken from totalQuantity.
                    List<DBKitchenProductionItem> completedItems = new Select().from(DBKitchenProductionItem.class)
                            .where(where, String.valueOf(item.orderMobileId), String.valueOf(item.productionItemId), String.valueOf(item.orderItemMobileId))
                            .execute();
                    Double completedQty = ListHelper.sumDouble(completedItems, new ListHelper.ItemDelegate<DBKitchenProductionItem, Double>() {
                        @Override
                        public Double getItem(DBKitchenProductionItem _item) {
                            return _item.totalQuantity;
                        }
                    });

                    item.totalQuantity = item.totalQuantity - completedQty;

                    if (item.totalQuantity > 0) {
                        item.saveWithoutRelations();
                    } else {
                        LogManager.log("Arrived production item %s has no new qty, ignoring save", item);
                    }
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }
        }

        // A missing or unparsable date leaves mDate null; getOrderElapsedTime later replaces it
        // with the current time.
        try {
            if (json.has(ORDER_DATE_KEY)) {
                mDate = sReceiptDateFormat.parse(json.optString(ORDER_DATE_KEY));
            }
        } catch(Exception e) {
            LogManager.log("KDS > Failed to parse order date");
        }

        //Split an order type prefix out of the order reference
        updateOrderTypeIfNeeded();
    }

    /**
     * Example: reference "Delivery - 42" becomes reference "42", and the type becomes "Delivery"
     * only if none was set. With "A - B - C" only "A" and "B" are used, and "C" is dropped.
     */
    private void updateOrderTypeIfNeeded() {
        if (!TextUtils.isEmpty(mOrderReference)) {

            String[] components = mOrderReference.split(" - ");
            if (components.length > 1) {
                if (TextUtils.isEmpty(mOrderType)) {
                    mOrderType = components[0];
                }
                mOrderReference = components[1];
            }
        }
    }

    //region Order Properties
    public boolean isReadyForPreparation() {
        return this.mIsReadyForPreparation;
    }

    public boolean isVoided() {
        return this.mIsVoided;
    }

    public void setForcedUpdate(boolean _forcedUpdate) {
        this.mForcedUpdate = _forcedUpdate;
    }

    public boolean isItemsGrouping() {
        return this.mItemsGrouping;
    }

    public boolean isDisplayedInTopQueue() {
        return this.mDisplayedInTopQueue;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public String getOrderType() {
        // Never returns null, so callers can display the value directly.
        return !TextUtils.isEmpty(this.mOrderType) ? this.mOrderType : "";
    }

    public DBOrder.OrderSource getOrderSource() {
        return DBOrder.OrderSource.fromId(mOrderSourceId);
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }
    //endregion

    //region Order Grouping
    public OrderInfo groupOrderInfo;
    public ArrayList<ArrayList<ItemInfo>> groupedItems;
    public String groupLabel;

    /**
     * Example: reference "#12" and label "A" give "#12 - A"; an empty reference gives " - A"; both
     * empty give "".
     */
    public String getOrderReferenceWithGroupLabel() {
        String groupComponent = !TextUtils.isEmpty(groupLabel) ? " - " + groupLabel : "";
        return !TextUtils.isEmpty(this.mOrderReference) ? this.mOrderReference + groupComponent : groupComponent;
    }
    //endregion

    //region Time Related methods
    public String getOrderElapsedTime() {

        if (!mIsReadyForPreparation) {
            return "00:00";
        }

        // The replacement date is stored, so the timer of an order with a missing or pre-cutoff
        // date counts from the first call made while the order is ready.
        if (mDate == null || mDate.getTime() < JANUARY_1_2018) {
            mDate = new Date();
            //Fall back to the current date and record it
            LogManager.log("KDS > Order #%s had invalid date, current date: %s (ms)",
                    getOrderId(),  String.valueOf(mDate.getTime()));
        }

        // Example: 125000 ms gives 125 s, shown as "02:05"; minutes are not folded into hours, so
        // 3725 s shows "62:05".
        long nowDiff = new Date().getTime() - mDate.getTime();
        long nowDiffInSeconds = nowDiff / 1000;
        long nowDiffInSecPart = nowDiffInSeconds % 60;
        long nowDiffInMinutes = nowDiffInSeconds / 60;
        return String.format(Locale.US,"%02d:%02d", nowDiffInMinutes, nowDiffInSecPart);
    }

    public boolean isOrderDelayed(int delayInSeconds) {
        // Returns false when there is no date or the delay is 0, so the null branch of the
        // threshold check is never reached from here.
        return mDate != null && delayInSeconds != 0 && isOrderElapsedTimePassedThreshold(delayInSeconds);
    }

    private boolean isOrderElapsedTimePassedThreshold(int elapseThresholdInSeconds) {
        // A null date counts as past the threshold; otherwise DateUtil.dateDifference(mDate,
        // TimeUnit.SECONDS) must exceed the threshold, and equality does not count.
        return mDate == null || DateUtil.dateDifference(mDate, TimeUnit.SECONDS) > elapseThresholdInSeconds;
    }

    public boolean canBeBumped() {
        // With a null date the threshold check passes, so such an order can always be bumped.
        return this.isReadyForPreparation() || this.isVoided() || isOrderElapsedTimePassedThreshold(ORDER_ELAPSE_THRESHOLD_IN_SECONDS);
    }
    //endregion

    public String getOrderId() {
        return this.mOrderId;
    }

    // ItemInfos Methods

    private List<ItemInfo> getGroupedItemInfos(boolean isCompleted) {

        // Reads this order's non-deleted rows in the requested completion state, oldest first, so
        // a merged item keeps the position of its first row.
        List<DBKitchenOrderItem> items = new Select()
                .from(DBKitchenOrderItem.class)
                .where("isDeleted = 0")
                .and("isCompleted = ?", isCompleted ? 1 : 0)
                .and("orderMobileId = ?", mOrderId)
                .orderBy("createdOn ASC")
                .execute();

        ArrayList<ItemInfo> resultList = new ArrayList<>();

        for (final DBKitchenOrderItem orderItem : items) {
            // Each row merges into the first ItemInfo that equals it under the current grouping
            // flag. Example: matching rows of quantity 1 and 2 become one entry of 3 that keeps
            // the earlier createdOn.
            ItemInfo itemInfo = ListHelper.firstOrDefault(resultList, new ListHelper.ItemDelegate<ItemInfo, Boolean>() {
                @Override
                public Boolean getItem(ItemInfo _item) {
                    return _item.equals(orderItem, isItemsGrouping());
                }
            });

            if (itemInfo == null) {
                itemInfo = new ItemInfo(orderItem);
                resultList.add(itemInfo);
            } else {
                itemInfo.setQuantity(itemInfo.getQuantity() + orderItem.getQuantity());
                if (itemInfo.getCreatedOn().compareTo(orderItem.getCreatedOn()) > 0) {
                    itemInfo.setCreatedOn(orderItem.getCreatedOn());
                }
            }
        }

        return resultList;
    }

    public List<ItemInfo> getItemsInfo(boolean isCompleted) {
        // Once loaded, the cached list is returned whatever isCompleted is passed, until
        // setItemsInfo replaces it.
        if (mItemsInfo == null) {
            mItemsInfo = getGroupedItemInfos(isCompleted);
        }
        // Sorts in place on every call, so a list handed to setItemsInfo is reordered as well.
        Collections.sort(mItemsInfo, sItemInfoComparator);
        return mItemsInfo;
    }

    public List<ItemInfo> getItemsInfo() {
        return getItemsInfo(false);
    }

    public void setItemsInfo(List<ItemInfo> items) {
        // Passing null makes the next getItemsInfo call reload from the database.
        mItemsInfo = items;
    }

    //region Complete Order
    public void complete() {
        // save runs first so the DBOrder row reflects this object. The order row is then finalized
        // and every item row of the order is marked completed. Any exception skips
        // setTransactionSuccessful, so endTransaction rolls all of it back; save logs its own
        // errors and does not abort the rest.
        ActiveAndroid.beginTransaction();
        try {
            save();

            DBOrder order = new Select().from(DBOrder.class).where("isDeleted = 0")
                    .and("mobileId = ?", this.getOrderId()).executeSingle();

            // For a voided order, save has already written isDeleted as true, so this select finds
            // no row and no finalized date is set.
            if (order != null) {
                order.isDeleted = true;
                order.finalizedDate = DateUtil.sqlNow();
                order.saveWithoutRelations();
            }

            //Mark all items of the order as completed
            new Update(DBKitchenOrderItem.class)
                    .set("isCompleted = 1")
                    .where("orderMobileId = ?", this.getOrderId())
                    .execute();

            new Update(DBKitchenProductionItem.class)
                    .set("isCompleted = 1")
                    .where("orderMobileId = ?", this.getOrderId())
                    .execute();

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
    //endregion

    //region JSON Property Transformations & Persistence
    public JSONObject toJson() {

        // putOpt skips null values, so null fields are left out of the payload rather than written
        // as JSON null.
        JSONObject result = new JSONObject();

        try {
            if (mDate != null) {
                result.putOpt(ORDER_DATE_KEY, sReceiptDateFormat.format(mDate));
            }

            // Instances built from JSON have no item lists, so their payload carries no item
            // arrays and a receiver leaves its item rows untouched.
            if (mKitchenOrderItems != null) {
                JSONArray itemsJson = new JSONArray();
                for (DBKitchenOrderItem item : mKitchenOrderItems) {
                    itemsJson.put(new JSONObject(item.toMapRepresentation()));
                }
                result.putOpt(KITCHEN_ORDER_ITEMS_KEY, itemsJson);
            }

            if (mKitchenProductionItems != null) {
                JSONArray pizzaItemsJson = new JSONArray();
                for (DBKitchenProductionItem pizzaItem : mKitchenProductionItems) {
                    pizzaItemsJson.put(new JSONObject(pizzaItem.toMapRepresentation()));
                }
                result.putOpt(PRODUCTION_ITEMS_KEY, pizzaItemsJson);
            }

            result.putOpt(ORDER_ID_KEY, mOrderId);
            result.putOpt(ORDER_TYPE_KEY, mOrderType);
            // A null source id is left out, and the JSON constructor's optInt then reads it as 0.
            result.putOpt(ORDER_SOURCE_KEY, mOrderSourceId);
            result.putOpt(DEVICE_NAME_KEY, mDeviceName);
            result.putOpt(ORDER_REFERENCE_KEY, mOrderReference);
            result.putOpt(DESCRIPTION_KEY, mDescription);
            result.putOpt(ITEMS_GROUPING_KEY, mItemsGrouping);
            result.putOpt(FORCE_UPDATE_KEY, mForcedUpdate);
            result.putOpt(QUEUE_POSITION_KEY, mDisplayedInTopQueue);
            result.putOpt(ORDER_VOIDED_KEY, mIsVoided);
            result.putOpt(ORDER_READY_FOR_PREP_KEY, mIsReadyForPreparation);

        } catch (JSONException ex) {
            LogManager.log(ex);
        }

        return result;
    }

    /**
     * Maps the view onto DBOrder columns: the ready flag goes to isOnHold, and the voided flag to
     * both isReturn and isDeleted. Display-only values travel as a JSON string in
     * customAttributes. A non-numeric order id, such as the empty string from a payload without
     * ORDER_ID_KEY, makes parseLong throw, and the exception is logged with nothing stored.
     */
    public void save(){
        JSONObject mutable = new JSONObject();
        JSONObject customAttributes = new JSONObject();
        try {
            mutable.putOpt("mobileId", Long.parseLong(mOrderId));
            mutable.putOpt("customReference", mOrderReference);
            mutable.putOpt("isOnHold", mIsReadyForPreparation);
            mutable.putOpt("isReturn", mIsVoided);
            mutable.putOpt("orderSourceId", mOrderSourceId);
            mutable.putOpt("deviceName", mDeviceName);
            mutable.putOpt("isDeleted", mIsVoided);

            if (mDate != null) {
                mutable.putOpt("createdOn", sReceiptDateFormat.format(mDate));
            }

            customAttributes.putOpt(DESCRIPTION_KEY, mDescription);
            customAttributes.putOpt(ITEMS_GROUPING_KEY, mItemsGrouping);
            customAttributes.putOpt(QUEUE_POSITION_KEY, mDisplayedInTopQueue);
            customAttributes.putOpt(ORDER_TYPE_KEY, mOrderType);

            mutable.putOpt("customAttributes", customAttributes.toString());

            SyncableEntity.replaceFromJSON(DBOrder.class, mutable);
        } catch (Exception  e) {
            LogManager.log(e);
        }
    }

    /**
     * Rebuilds an OrderInfo from a DBOrder row written by save, reading isOnHold back as the ready
     * flag and isReturn as the voided flag. The JSON carries no item arrays, so the constructor
     * leaves item rows alone. Returns null when any step throws.
     */
    public static OrderInfo fromOrder(DBOrder order) {
        OrderInfo orderInfo = null;
        JSONObject json = new JSONObject();
        try {
            if (order.createdOn != null) {
                json.putOpt(ORDER_DATE_KEY, sReceiptDateFormat.format(order.createdOn));
            }
            json.putOpt(ORDER_ID_KEY, order.mobileId.toString());
            json.putOpt(ORDER_REFERENCE_KEY, order.customReference);
            json.putOpt(ORDER_READY_FOR_PREP_KEY, order.isOnHold);
            json.putOpt(ORDER_VOIDED_KEY, order.isReturn);
            json.putOpt(ORDER_SOURCE_KEY, order.orderSourceId);
            json.putOpt(DEVICE_NAME_KEY, order.deviceName);

            // customAttributes must hold a JSON object; anything else throws here, and the method
            // then returns null.
            JSONObject customAttributesJson = new JSONObject(order.customAttributes);
            json.putOpt(DESCRIPTION_KEY, customAttributesJson.opt(DESCRIPTION_KEY));
            json.putOpt(ITEMS_GROUPING_KEY, customAttributesJson.opt(ITEMS_GROUPING_KEY));
            json.putOpt(QUEUE_POSITION_KEY, customAttributesJson.opt(QUEUE_POSITION_KEY));
            json.putOpt(ORDER_TYPE_KEY, customAttributesJson.opt(ORDER_TYPE_KEY));

            orderInfo = new OrderInfo(json);
        } catch (Exception ex) {
            LogManager.log(ex);
        }

        return orderInfo;
    }
    //endregion

    private static Comparator<ItemInfo> sItemInfoComparator = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo info1, ItemInfo info2) {
            // The current device's settings are read on every comparison. Category sorting
            // compares display order, then category id; Name sorting compares product names. Ties,
            // and any other option, fall back to createdOn, oldest first.
            DBKitchenDisplayDevice device = DBKitchenDisplayDevice.currentDisplayDevice();
            DBKitchenDisplayDevice.SortOption sortOption = device.getSortOption();
            int result = 0;
            if (sortOption == DBKitchenDisplayDevice.SortOption.Category) {
                result = info1.getCategoryDisplayOrder().compareTo(info2.getCategoryDisplayOrder());
                if (result == 0) {
                    result = info1.getCategoryId().compareTo(info2.getCategoryId());
                }
            } else if (sortOption == DBKitchenDisplayDevice.SortOption.Name) {
                result = info1.getProductName().compareTo(info2.getProductName());
            }

            if (result == 0) {
                result = info1.getCreatedOn().compareTo(info2.getCreatedOn());
            }
            return result;
        }
    };
}
