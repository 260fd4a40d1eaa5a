/*
 * Stores one line of an order and holds that line's pricing, discount, tax, shipping, gift-card,
 * membership, menu-modifier and receipt-text logic. Related rows such as discounts, modifiers,
 * refund details, signed waivers, the product and the gift card are loaded lazily, matched by the
 * item's mobileId or server id, and cached in private fields; each cache is cleared by a reload
 * method or a setter. Edits raise the item-changed, discount-changed and discount-amount-changed
 * flags. recalculateTotal then rebuilds discount, total and tax from those flags and clears them,
 * so callers make their changes first and recalculate afterwards. Save, delete, mark-deleted and
 * permanent-id assignment cascade to the child rows, and toMapRepresentation nests the children
 * under fixed keys.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows use _id as the primary key column. Child rows point back to an item by orderItemMobileId
 * and, once the server id is known, by orderItemId, so every child query in this class matches
 * either column.
 */
@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable
{

    /**
     * Values for itemType. Only the int constructor sets itemType to anything other than ITEM.
     */
    public static final int ITEM = 0;
    public static final int DISCOUNT = 1;

    /**
     * Keys under which toMapRepresentation nests each kind of child record in the exported map.
     */
    public static final String MAP_REPRESENTATION_CUSTOM_ATTRIBUTES = "customAttributes";
    public static final String MAP_REPRESENTATION_DISCOUNTS = "orderDiscounts";
    public static final String MAP_REPRESENTATION_GIFTCARD = "giftCard";
    public static final String MAP_REPRESENTATION_MEMBERSHIP_ACTIVATION = "membershipActivation";
    public static final String MAP_REPRESENTATION_MENUMODIFIERS = "menuModifiers";
    public static final String MAP_REPRESENTATION_REFUND_DETAILS = "refundDetails";
    public static final String MAP_REPRESENTATION_SENT_TO_KITCHEN_INFO = "sentToKitchenInfo";
    public static final String MAP_REPRESENTATION_SIGNED_WAIVERS = "signedWaivers";
    public static final String MAP_REPRESENTATION_VOID_REPORTS = "voidReports";

    /**
     * Nullable. isDiscountApplicable rejects CostPlus discounts unless cost is above zero.
     * setProductService copies cost from the product, or from the matrix combination when there is
     * one.
     */
    @Column
    public Double cost;
    @Column
    public Double redemptionQuantity;
    /**
     * Unit price before attribute and modifier costs are added. applyMemberPrice can switch it to
     * memberPrice and back to originalPrice, and getPriceWithAttributes adds attribute and
     * modifier costs on top of it.
     */
    @Column
    public double price;
    /**
     * Bit mask of Shipping.Type bit values. setProductService ORs bits into it. A value of 0 means
     * getApplicableShippingTypes offers every company shipping type.
     */
    @Column
    public int availableShippingMethods;
    /**
     * Shipping.Type id. setShippingOption and setPrepaidPackage force it to None when the item
     * cannot be processed or is a prepaid package.
     */
    @Column
    public Integer shippingOptionId;
    @Column
    public Date shippingDate;
    @Column
    public Integer shippingStatusId;
    /**
     * Catalog or kit price captured by setProductService. applyMemberPrice restores it when member
     * pricing stops applying, and getTaxableAmount uses it for reward items.
     */
    @Column
    public Double originalPrice;
    @Column
    public Double memberPrice;
    @Column
    public String name;
    @Column
    public String categoryName = "";
    /**
     * A negative quantity marks the line as a refund (see isRefund). Measurable products start at
     * 0, and other products start at kit quantity or the previous quantity plus one.
     */
    @Column
    public double quantity = 0;
    /**
     * Discounted subtotal without tax, written by recalculateTotal. getTotal adds the tax amount
     * to it.
     */
    @Column
    public double total;
    /**
     * Tax value supplied from outside the local calculation. getTaxAmount returns it in place of
     * additionalTaxesValue when the company flag that skips local tax calculation is on.
     */
    @Column
    public double tax;
    @Column
    public Date createdOn;
    @Column
    public Integer rmpType;
    /**
     * Sum of the automatic and item-level discount amounts. discount is this value plus the
     * order-level share, so the order-level share equals discount minus individualDiscount.
     */
    @Column
    public double individualDiscount;
    @Column
    public Integer productId;
    @Column
    public Integer menuId;
    @Column
    public String menuName;
    @Column
    public Integer mealGroupNumber;
    /**
     * Compared with orderLastPutOnHoldDate by isPrintableToKitchen(boolean) to decide whether a
     * held item is printed again.
     */
    @Column
    public Date itemPutOnHoldDate;
    @Column
    public Date orderLastPutOnHoldDate;
    /**
     * Tri-state. null means not decided yet, and shouldBeSentToKitchen fills it from the product
     * the first time it is read.
     */
    @Column
    public Boolean sendToKitchen;
    @Column
    public Integer customerId;
    /**
     * A negative value marks a return line (isReturn). createRefundOrderItem sets it to the refund
     * line's negative quantity.
     */
    @Column
    public double maxReturnQuantity = 0;
    @Column
    public boolean isDiscountsAutomationDisabled = false;
    @Column
    public boolean isTaxesDisabled = false;
    @Column
    public boolean isMeal;
    /**
     * Stores an ItemSource value. getItemSource reads unknown values back as Register.
     */
    @Column
    public int itemSource = DBOrderItem.ItemSource.Register.getValue();
    @Column
    public Long customerMobileId;
    @Column
    public Integer customerGroupNumber;
    @Column
    public Integer adId;
    @Column
    @Deprecated
    public double measuredQuantity = 0;
    @Column
    public boolean isService;
    @Column
    public boolean returnToStock;
    @Column
    public boolean isMembership;
    @Column
    public String membershipId;
    /**
     * JSON object mapping each tax id, as a string, to that tax's amount, as a 4-decimal string.
     * getAmountByTaxMap parses it, and serializeTaxesToJSON writes it back from mAmountByTaxMap.
     */
    @Column
    public String additionalTaxes;
    /**
     * Sum of the per-tax amounts in additionalTaxes, rounded to 4 decimals. It is accumulated
     * inside calculateTaxValuesOfType, so it must be reset to 0 before a new calculation.
     */
    @Column
    public double additionalTaxesValue;
    @Column
    public String sku;
    /**
     * JSON array produced by serializeAttributesToJSON. getAttributes parses it lazily, in one of
     * two ways that depend on containsAttributeCombination.
     */
    @Column
    public String productAttributes;
    /**
     * JSON form of OrderItemCustomAttributes. Changes made through getCustomAttributes reach this
     * column only when saveWithoutRelations serializes the parsed object.
     */
    @Column
    public String customAttributes;
    @Column
    public Integer stylistId;
    @Column
    public Integer kitProductItemId;
    @Column
    public Integer kitGroupNumber;
    @Column
    @Deprecated
    public String discountCode;
    @Column
    public double discount;
    @Column
    public Integer splitBillNumber;
    /**
     * JSON whose WebPaymentTask.NODE_TRANSACTION_DATA node holds a second, nested JSON string.
     * getGiftCard and getExternalTransactionDataField parse both layers.
     */
    @Column
    public String externalTransactionData;
    @Column
    public Integer giftCardId;
    @Column
    public Long giftCardMobileId;
    /**
     * Links a refund line to the sold line it returns. When it is set, recalculateTotal restores a
     * prorated original discount instead of recomputing one, and recalculateTaxForAmount prorates
     * the original taxes.
     */
    @Column
    public Long returnItemMobileId;
    @Column
    public boolean actionsRequired;
    @Column
    public Integer taxCategoryId;
    @Column
    public Integer orderPackageItemId;
    /**
     * When non-null, getSubTotal returns this value unchanged instead of price times quantity.
     */
    @Column
    public Double predefinedSubtotal;
    /**
     * Parsed cache of additionalTaxes. The tax calculation methods rebuild it and then serialize
     * it back to the column.
     */
    private HashMap<String, String> mAmountByTaxMap;
    /**
     * Cached totals. setAttributes recomputes the attribute cost, and setMenuModifiers recomputes
     * the modifier cost; otherwise each is computed on first read.
     */
    private Double mAttributesCost;
    private Double mMenuModifiersCost;
    private Map<DBProductAttributes, List<DBProductAttributesMap>> mAttributes;
    /**
     * Tax lists keyed by tax category id, filled by getCategoryTaxes and dropped by resetTaxes.
     */
    private SparseArray<List<DBTax>> mCategoryTaxesCache;
    private DBProductService mProductService;
    private DBEmployee mSalesPerson;
    private OrderItemCustomAttributes mParsedCustomAttributes;
    private List<DBOrderDiscount> mOrderDiscounts;
    private DBMembershipActivation mMembershipActivation;
    private DBRefundDetails mRefundDetails;
    private HashMap<Integer, ArrayList<DBOrderItem>> mSelectedMealItemsCache;
    private DBGiftCard mGiftCard;
    public DBOrderItem mReturnItem;
    private List<DBOrderItemMenuModifier> mMenuModifiers;
    /**
     * Pending discounts. recalculateItemLevelDiscounts and applyOrderLevelDiscounts consume these
     * lists and clear them.
     */
    private List<DBOrderDiscount> mItemLevelDiscountsToApply = new ArrayList<>();
    private List<DBOrderDiscount> mOrderLevelDiscountsToApply = new ArrayList<>();
    private List<DBCartRestriction> mAppliedRestrictions = new ArrayList<>();
    private boolean mIsAutomatedDiscountApplied = false;
    private boolean mIsDiscountsCleared = false;
    private boolean mIsItemChanged = false;
    private boolean mIsDiscountChanged = false;
    private boolean mIsDiscountAmountChanged = false;
    private boolean mIsSentToKitchen = false;
    private boolean mIsTaxExempt = false;
    private DBProductAttributesMap mMatrixCombination;
    /**
     * null means not computed yet. setAutomatedDiscountApplied resets it so
     * isPartOfAutomatedDiscount evaluates again.
     */
    private Boolean mIsPartOfAutomatedDiscount;
    /**
     * Cached results of getTaxCategory. setAssignedTaxCategory and resetTaxes clear them.
     */
    private DBTaxCategory mCurrentTaxCategory;
    private DBTaxCategory mRebateTaxCategory;
    /**
     * Built once when refunding a line from an order of another company, so the original tax total
     * is mapped to a single local tax.
     */
    private HashMap<String, String> mMatchedTaxToRefundMap;
    private boolean isOrderPackageItemProcessed = false;

    public boolean isProcessing = false;
    public int itemType = ITEM;

    /**
     * Applied to lowercased kitchen text. It matches "no" at the start of a word, or "no:"
     * followed by a word boundary, and matching lines are wrapped in red in kitchen print.
     */
    private static final Pattern NO_PATTERN = Pattern.compile("\\bno|no:\\b");
    private static final String WARNING_SIGN = "⚠️";

    /**
     * Queries the non-deleted, POS-available taxes of a category once and keeps the result.
     * indexOfKey is used instead of a null check, so a category with an empty result is also
     * served from the cache.
     */
    private List<DBTax> getCategoryTaxes(int taxCategoryId) {
        if (mCategoryTaxesCache == null) {
            mCategoryTaxesCache = new SparseArray<>();
        }

        if (mCategoryTaxesCache.indexOfKey(taxCategoryId) < 0) {
            List<DBTax> list = new Select().from(DBTax.class)
                    .where("isDeleted = 0")
                    .and("availableOnPos = 1")
                    .and("taxCategoryId = ?", taxCategoryId)
                    .execute();

            mCategoryTaxesCache.put(taxCategoryId, list);
        }

        return mCategoryTaxesCache.get(taxCategoryId);
    }

    private static final String HTML_TEXT_BOLD_FORMAT = "<b>%s</b>";
    private static final String HTML_TEXT_RED_COLOR_FORMAT = "<font color='red'>%s</font>";
    private static final String HTML_TEXT_BOLD_INDENTED_FORMAT = "<b>&nbsp&nbsp%s%s</b>";

    private static final String PRODUCT_ATTRIBUTES_ID_KEY = "id";
    private static final String PRODUCT_ATTRIBUTES_NAME_KEY = "name";
    private static final String PRODUCT_ATTRIBUTES_ITEMS_KEY = "items";
    private static final String PRODUCT_ATTRIBUTES_PRICE_KEY = "price";

    private DBTaxCategory mAssignedTaxCategory;
    /**
     * Lazily loads the category for taxCategoryId and caches it. Writing taxCategoryId directly
     * does not refresh this cache; setAssignedTaxCategory does.
     */
    public DBTaxCategory getAssignedTaxCategory() {
        if (mAssignedTaxCategory == null && taxCategoryId != null) {
            mAssignedTaxCategory = SyncableEntity.findById(DBTaxCategory.class, taxCategoryId);
        }

        return mAssignedTaxCategory;
    }

    /**
     * Clears mCurrentTaxCategory so the next getTaxCategory call recomputes the effective category
     * with the new assignment.
     */
    public void setAssignedTaxCategory(DBTaxCategory taxCategory) {
        taxCategoryId = taxCategory != null ? taxCategory.id : null;
        mAssignedTaxCategory = taxCategory;
        mCurrentTaxCategory = null;
    }

    @Override
    public void setOrder(DBOrder order)
    {
        Long oldOrderMobileId = getOrderMobileId();
        super.setOrder(order);
        if (Objects.equals(oldOrderMobileId, getOrderMobileId())) {
            // Apply member price only if the order has been changed.
            return;
        }
        applyMemberPrice(order.isMemberPriceEligible());
    }

    /**
     * Result is cached in mIsPartOfAutomatedDiscount. Gift cards and services give false, as does
     * a company without the integration flag or an item that already has an automatically assigned
     * discount. Otherwise the result is true when getFirstAvailableAutomatedDiscount finds a
     * discount for the product.
     */
    public boolean isPartOfAutomatedDiscount() {
        if (mIsPartOfAutomatedDiscount != null) {
            return mIsPartOfAutomatedDiscount;
        }
        if (isGiftCard() || isService) {
            mIsPartOfAutomatedDiscount = false;
            return false;
        }
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableAstroIntegration) {
            mIsPartOfAutomatedDiscount = false;
            return false;
        }
        if (!getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically).isEmpty()) {
            // An automated discount has already been applied.
            mIsPartOfAutomatedDiscount = false;
            return false;
        }
        mIsPartOfAutomatedDiscount = getFirstAvailableAutomatedDiscount() != null;
        return mIsPartOfAutomatedDiscount;
    }

    /**
     * Joins automated-role discounts from the same discount source to
     * DBDiscountAppliedToProductService by discount id and filters on this product. It returns the
     * first match, or null when no productId is set.
     */
    public DBDiscount getFirstAvailableAutomatedDiscount() {
        if (productId == null) {
            return null;
        }
        return DBDiscount.getDiscountsQuery(DBDiscount.Role.AutomatedDiscount)
                .where("d.discountSourceId = ?", DBDiscount.DiscountSource.Astro.getId())
                .join(DBDiscountAppliedToProductService.class).as("dp").on("d.id = dp.discountId")
                .where("dp.productId = ?", productId)
                .executeSingle();
    }

    public ItemSource getItemSource() {
        return ItemSource.fromValue(this.itemSource);
    }

    public boolean isItemLevelDiscountsCleared() {
        return mIsDiscountsCleared;
    }

    public boolean anyItemLevelDiscountsToApply() {
        return mItemLevelDiscountsToApply.size() > 0;
    }

    public List<DBOrderDiscount> getItemLevelDiscountsToApply() {
        return mItemLevelDiscountsToApply;
    }

    public void applyRestriction(DBCartRestriction restriction) {
        mAppliedRestrictions.add(restriction);
    }

    public List<DBCartRestriction> getAppliedRestrictions() {
        return mAppliedRestrictions;
    }

    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
    }

    public boolean isAutomatedDiscountApplied() {
        return mIsAutomatedDiscountApplied;
    }

    private void setAutomatedDiscountApplied(boolean applied) {
        mIsAutomatedDiscountApplied = applied;
        mIsPartOfAutomatedDiscount = null;
    }

    /**
     * Items from any system source, such as delivery fee or booking deposit, are excluded from
     * automated discounts as well as items with the flag set.
     */
    public boolean isDisableAutomatedDiscounts() {
        return isDiscountsAutomationDisabled || getItemSource().isSystem();
    }

    /**
     * Returns early when the value is unchanged, so onItemChanged does not run its editability
     * assertion or mark the item dirty for nothing.
     */
    public void setDisableTaxes(boolean disableTaxes) {
        if (isTaxesDisabled == disableTaxes) {
            return;
        }
        isTaxesDisabled = disableTaxes;
        onItemChanged();
    }

    /**
     * isSystem(DeliveryFee) is false for the delivery-fee source and true for the other system
     * sources. Delivery-fee lines are therefore taxed unless the flag is set, while unpaid-balance
     * and booking-deposit lines never are.
     */
    public boolean isDisableTaxes() {
        return isTaxesDisabled || getItemSource().isSystem(ItemSource.DeliveryFee);
    }

    public void setDisableAutomatedDiscounts(boolean disableAutomatedDiscounts) {
        if (isDiscountsAutomationDisabled == disableAutomatedDiscounts) {
            return;
        }
        isDiscountsAutomationDisabled = disableAutomatedDiscounts;
        onItemChanged();
    }

    public void addOrderLevelDiscountToApply(DBOrderDiscount discount) {
        mOrderLevelDiscountsToApply.add(discount);
    }

    /**
     * Builds one pending DBOrderDiscount per discount and chains the base through them. With a
     * subtotal of 20.00 and an automatic discount of 2.00 the first discount sees 18.00; if it
     * yields 5.00, the second sees 13.00. The list is appended to, not replaced. With no order
     * nothing happens, and an empty or null list clears the active item-level discounts.
     */
    public void setItemLevelDiscountsToApply(List<DBDiscount> discounts) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        if (discounts == null || discounts.isEmpty()) {
            clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
            return;
        }
        int applyOrder = 0;
        // The base starts after the automatic discount, so item-level discounts are computed on
        // what the automatic discount leaves.
        double subTotal = Money.subtract(getSubTotal(),
                getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically));
        for (DBDiscount discount : discounts) {
            // Calculate max possible amount at the moment, actual amount will be calculated later
            DBDiscount.DiscountAmountDetails amountDetails = new DBDiscount.DiscountAmountDetails(discount);
            DBOrderDiscount orderDiscount = DBOrderDiscount.getForItem(
                    discount, amountDetails, this, order, subTotal, applyOrder);
            mItemLevelDiscountsToApply.add(orderDiscount);
            subTotal = Money.subtract(subTotal, orderDiscount.amount);
            applyOrder++;
        }
        onDiscountChanged();
    }

    /**
     * Raises the OrderEditingNotAllowed assertion when the order is finalized or locked against
     * changes, then marks the item dirty for the next recalculateTotal.
     */
    public void onItemChanged() {
        DBOrder order = getOrder();
        final boolean isOrderInvalid = order != null && (order.isFinalized() || !order.isChangesAllowed());
        DeviceManager.assertError(isOrderInvalid, DeviceManager.AssertionType.OrderEditingNotAllowed);
        mIsItemChanged = true;
    }

    public boolean isItemChanged() {
        return mIsItemChanged;
    }

    public void onDiscountChanged() {
        mIsDiscountChanged = true;
    }

    public boolean isDiscountChanged() {
        return mIsDiscountChanged;
    }

    public void onDiscountAmountChanged() {
        mIsDiscountAmountChanged = true;
    }

    public boolean isDiscountAmountChanged() {
        return mIsDiscountAmountChanged;
    }

    /**
     * The server-id clause is added only once id exists, so a row linked by either identifier is
     * found before and after sync.
     */
    public List<DBCustomerSale> getCustomerSales() {
        From query = new Select().from(DBCustomerSale.class).where("orderItemMobileId = ?", mobileId);
        if (id != null) {
            query = query.or("orderItemId = ?", id);
        }
        return query.execute();
    }

    public List<DBBooking> getBookings() {
        From query = new Select().from(DBBooking.class).where("orderItemMId = ?", mobileId);
        if (id != null) {
            query = query.or("orderItemId = ?", id);
        }
        return query.execute();
    }

    public List<DBBookingAddon> getAddons() {
        From query = new Select().from(DBBookingAddon.class).where("orderItemMId = ?", mobileId);
        if (id != null) {
            query = query.or("orderItemId = ?", id);
        }
        return query.execute();
    }

    /**
     * Waiver comes only from the product's waiverId; an item without a product or waiver id has
     * none.
     */
    public DBWaiver getWaiver() {
        Integer waiverId = null;
        DBProductService productService = getProductService();
        if (productService != null && productService.waiverId != null) {
            waiverId = productService.waiverId;
        }
        return waiverId != null ? DBWaiver.getWaiver(waiverId) : null;
    }

    private List<DBSignedWaiver> mSignedWaiversCache;

    public List<DBSignedWaiver> getSignedWaivers() {
        return getSignedWaivers(false);
    }

    /**
     * The first call fills the cache, and later calls return it whatever includeDeleted they pass.
     * reloadSignedWaivers or a save resets it.
     */
    public List<DBSignedWaiver> getSignedWaivers(boolean includeDeleted) {
        if (mSignedWaiversCache == null) {
            mSignedWaiversCache = DBSignedWaiver.getForOrderItem(this, includeDeleted);
        }
        return mSignedWaiversCache;
    }

    public void reloadSignedWaivers() {
        mSignedWaiversCache = null;
    }

    public boolean waiverExists() {
        return !isRefund() && getWaiver() != null;
    }

    /**
     * True only when a waiver with active terms is required and at least one signed waiver is
     * loaded.
     */
    public boolean waiverCompleted() {
        List<DBSignedWaiver> signedWaivers = getSignedWaivers();
        return waiverRequired() && !signedWaivers.isEmpty();
    }

    public boolean waiverRequired() {
        DBWaiver waiver = getWaiver();
        DBWaiverTerms terms = waiver == null ? null : waiver.getActiveTerms();
        return !isRefund() && terms != null;
    }

    /**
     * Takes the current list before clearing the cache. Saved waivers are marked deleted and
     * written without relations. Unsaved ones are only dropped with the cache, since they have no
     * row.
     */
    public void resetSignedWaivers() {
        List<DBSignedWaiver> signedWaivers = getSignedWaivers();
        reloadSignedWaivers();
        getCustomAttributes().waiverDeclined = false;
        for (DBSignedWaiver signedWaiver : signedWaivers) {
            if (!signedWaiver.isSaved()) {
                continue;
            }
            signedWaiver.markAsDeleted();
            signedWaiver.clearModifiedState();
            signedWaiver.saveWithoutRelations();
        }
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From query = new Select().from(DBWalkInCustomer.class).where("orderItemMId = ?", mobileId);
        if (id != null) {
            query = query.or("orderItemId = ?", id);
        }
        return query.execute();
    }

    /**
     * Parsed once from the customAttributes column. An empty column yields a default object, and
     * reloadCustomAttributes forces a fresh parse.
     */
    public OrderItemCustomAttributes getCustomAttributes() {
        if (mParsedCustomAttributes == null) {
            mParsedCustomAttributes = OrderItemCustomAttributes.fromJson(customAttributes);
        }
        return mParsedCustomAttributes;
    }

    public void reloadCustomAttributes() {
        mParsedCustomAttributes = null;
    }

    /**
     * Looks up the matrix row only when the item was flagged as holding an attribute combination.
     * The lookup uses productId, sku and !isReturn(), and the result is cached.
     */
    public DBProductAttributesMap getMatrixCombination() {
        if (getCustomAttributes().containsAttributeCombination) {
            if (mMatrixCombination == null) {
                mMatrixCombination = DBProductAttributesMap.getMatrixCombination(productId, sku, !isReturn());
            }
            return mMatrixCombination;
        }
        return null;
    }

    /**
     * Prefers the matrix combination's stock, then the product's stock, and returns 0 when neither
     * is known.
     */
    public Double getStock() {
        Double stock = null;
        if (getMatrixCombination() != null) {
            stock = getMatrixCombination().stockQuantity;
        }
        if (stock == null && getProductService() != null) {
            stock = getProductService().stock;
        }
        return stock != null ? stock : 0;
    }

    public HashMap<Integer, ArrayList<DBOrderItem>> getSelectedMealItemsCache() {
        return mSelectedMealItemsCache;
    }

    public void setSelectedMealItemsCache(HashMap<Integer, ArrayList<DBOrderItem>> mealItemsCache) {
        mSelectedMealItemsCache = mealItemsCache;
    }

    public void setOrderDiscounts(List<DBOrderDiscount> discounts) {
        mOrderDiscounts = discounts;
    }

    public void reloadOrderDiscounts() {
        mOrderDiscounts = null;
    }

    /**
     * Loads every discount of the item, deleted ones included, once into mOrderDiscounts. A
     * non-null type returns a filtered list. A null type sorts the cached list in place by
     * applyOrder and returns the cache itself, which clearOrderDiscounts and
     * recalculateItemLevelDiscounts then edit directly.
     */
    public List<DBOrderDiscount> getOrderDiscounts(final DBOrderDiscount.AssignmentType assignmentType) {
        if (mOrderDiscounts == null) {
            From orderDiscountQuery = new Select().from(DBOrderDiscount.class).where("orderItemMobileId = ?", this.mobileId);
            if (this.id != null) {
                orderDiscountQuery = orderDiscountQuery.or("orderItemId = ?", this.id);
            }
            mOrderDiscounts = orderDiscountQuery.execute();
        }
        if (assignmentType != null) {
            return ListHelper.filter(mOrderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBOrderDiscount orderDiscount) {
                    // assignmentType is stored as its Integer id, so it is compared through
                    // Integer.equals.
                    return Integer.valueOf(assignmentType.getId()).equals(orderDiscount.assignmentType);
                }
            });
        }

        ListHelper.orderBy(mOrderDiscounts, new ListHelper.ItemCompareDelegate<DBOrderDiscount>() {
            @Override
            public Integer compare(DBOrderDiscount leftItem, DBOrderDiscount rightItem) {
                // A null left applyOrder compares as equal, and a null right one is treated as 0.
                return leftItem != null && rightItem != null && leftItem.applyOrder != null
                        ? leftItem.applyOrder.compareTo(rightItem.applyOrder != null ? rightItem.applyOrder : 0)
                        : 0;
            }
        });

        return mOrderDiscounts;
    }

    /**
     * Active discounts of the type are marked deleted. Unsaved ones are removed from the cached
     * list, while saved ones stay so their deleted state is written on save. The cleared flag is
     * set even when nothing was active.
     */
    public void clearOrderDiscounts(final DBOrderDiscount.AssignmentType assignmentType) {
        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        List<DBOrderDiscount> activeDiscounts = getActiveOrderDiscounts(assignmentType);
        for (DBOrderDiscount orderDiscount : activeDiscounts) {
            orderDiscount.markAsDeleted();
            if (!orderDiscount.isSaved()) {
                discounts.remove(orderDiscount);
            }
        }
        if (activeDiscounts.size() > 0) {
            onDiscountChanged();
            onDiscountAmountChanged();
        }
        setOrderDiscounts(discounts);
        mIsDiscountsCleared = true;
    }

    /**
     * Maps the live item-level order discounts to their DBDiscount definitions.
     */
    public List<DBDiscount> getAppliedDiscounts() {
        return ListHelper.select(getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem),
                new ListHelper.ItemDelegate<DBOrderDiscount, DBDiscount>() {
                    @Override
                    public DBDiscount getItem(DBOrderDiscount orderDiscount) {
                        return orderDiscount.getDiscount();
                    }
                });
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts(final DBOrderDiscount.AssignmentType assignmentType) {
        return ListHelper.filter(getOrderDiscounts(assignmentType), new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                return !orderDiscount.isDeleted;
            }
        });
    }

    /**
     * Among the automatically assigned discounts, this matches one with no discountId and the
     * SYSTEM_CODE_CDP code. getAutomatedOrderDiscount uses the negated test, so each automatic
     * discount falls into exactly one of the two.
     */
    public DBOrderDiscount getServiceOrderDiscount() {
        return ListHelper.firstOrDefault(getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderDiscount orderDiscount) {
                        return orderDiscount.discountId == null && DBDiscount.SYSTEM_CODE_CDP.equals(orderDiscount.code);
                    }
                });
    }

    public DBOrderDiscount getAutomatedOrderDiscount() {
        return ListHelper.firstOrDefault(getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderDiscount orderDiscount) {
                        return orderDiscount.discountId != null || !DBDiscount.SYSTEM_CODE_CDP.equals(orderDiscount.code);
                    }
                });
    }

    /**
     * The local flag is true when the automated discount must change: an active one is being
     * removed, none or only a deleted one exists and a new one arrives, or the two differ in
     * amount type, discount id, amount or reserved amount. Any change raises the discount-amount
     * flag. Changes other than a pure amount difference also raise the discount-changed flag. A
     * deleted existing discount is revived and updated rather than a second one being added.
     */
    public void setAutomatedOrderDiscount(DBOrderDiscount newAutomatedDiscount) {
        List<DBOrderDiscount> allDiscounts = getOrderDiscounts(null);
        DBOrderDiscount automatedDiscount = getAutomatedOrderDiscount();
        boolean shouldPreserveDiscount = (automatedDiscount != null && !automatedDiscount.isDeleted) && newAutomatedDiscount == null;
        shouldPreserveDiscount |= (automatedDiscount == null || automatedDiscount.isDeleted) && newAutomatedDiscount != null;

        if (!shouldPreserveDiscount && automatedDiscount != null && newAutomatedDiscount != null) {
            shouldPreserveDiscount |= !automatedDiscount.amountType.equals(newAutomatedDiscount.amountType);
        }
        if (shouldPreserveDiscount) {
            onDiscountChanged();
        }
        if (!shouldPreserveDiscount && automatedDiscount != null && newAutomatedDiscount != null) {
            shouldPreserveDiscount |= !Objects.equals(automatedDiscount.discountId, newAutomatedDiscount.discountId);
        }
        if (shouldPreserveDiscount) {
            onDiscountChanged();
        }
        if (!shouldPreserveDiscount && automatedDiscount != null && newAutomatedDiscount != null) {
            shouldPreserveDiscount |= automatedDiscount.amount != newAutomatedDiscount.amount ||
                    automatedDiscount.reservedAmount != newAutomatedDiscount.reservedAmount;
        }
        if (shouldPreserveDiscount) {
            onDiscountAmountChanged();
        }
        // The existing row is updated in place so a saved discount keeps its identity, and the new
        // object is only added when there was nothing to update.
        if (shouldPreserveDiscount) {
            if (automatedDiscount != null) {
                if (newAutomatedDiscount != null) {
                    DBDiscount discount = newAutomatedDiscount.getDiscount();
                    if (discount != null) {
                        automatedDiscount.setDiscount(discount);
                    }
                    automatedDiscount.isDeleted = false;
                    automatedDiscount.amountType = newAutomatedDiscount.amountType;
                    automatedDiscount.rate = newAutomatedDiscount.rate;
                    automatedDiscount.amount = newAutomatedDiscount.amount;
                    automatedDiscount.reservedAmount = newAutomatedDiscount.reservedAmount;
                    automatedDiscount.quantity = newAutomatedDiscount.quantity;
                } else {
                    // An unsaved discount has no row to keep a deletion flag, so it is dropped
                    // from the list outright.
                    automatedDiscount.markAsDeleted();
                    if (!automatedDiscount.isSaved()) {
                        allDiscounts.remove(automatedDiscount);
                        setOrderDiscounts(allDiscounts);
                    }
                }
            } else {
                allDiscounts.add(newAutomatedDiscount);
                setOrderDiscounts(allDiscounts);
            }
        }

        // Runs in every case. It also resets the cached isPartOfAutomatedDiscount answer.
        setAutomatedDiscountApplied(true);
    }

    //region Gift Card

    public void setExternalTransactionData(String externalTransactionData) {
        this.externalTransactionData = externalTransactionData;
    }

    /**
     * A gift card is recognized from either stored gift-card id or from the product's flag, even
     * before a card object exists.
     */
    public boolean isGiftCard() {
        if (giftCardId != null || giftCardMobileId != null) {
            return true;
        }
        DBProductService productService = getProductService();
        return productService != null && productService.isGiftCard;
    }

    public boolean isPrepaidAccount() {
        return isGiftCard() && DBGiftCard.isPrepaidAccount(getGiftCard());
    }

    /**
     * Resolves the card in this order: by mobile id, then by server id, then by rebuilding it from
     * externalTransactionData. A rebuilt card is marked processed and validated. Parse failures
     * are logged and leave the result null.
     */
    public DBGiftCard getGiftCard() {
        if (giftCardId == null && giftCardMobileId == null) {
            return null;
        }

        if (mGiftCard == null && giftCardMobileId != null) {
            mGiftCard = SyncableEntity.findByMobileId(DBGiftCard.class, giftCardMobileId);
        }

        if (mGiftCard == null && giftCardId != null) {
            DBGiftCard existingCard = SyncableEntity.findById(DBGiftCard.class, giftCardId);
            if (existingCard != null) {
                setGiftCard(new DBGiftCard(existingCard));
            } else if (!TextUtils.isEmpty(externalTransactionData)) {
                try {
                    String transactionPayload = new JSONObject(externalTransactionData).getString(WebPaymentTask.NODE_TRANSACTION_DATA);
                    if (!TextUtils.isEmpty(transactionPayload)) {
                        JSONObject transactionData = new JSONObject(transactionPayload);
                        DBGiftCard giftCard = new DBGiftCard();
                        giftCard.mapPropertyValuesFromJSON(transactionData);
                        giftCard.isProcessed = true;
                        giftCard.isValidated = true;
                        setGiftCard(giftCard);
                    }
                } catch (Exception e) {
                    LogManager.log("Failed to extract Gift Card entity from externalTransactionData: %s", e.getMessage());
                    LogManager.log(e);
                }
            }
        }

        return mGiftCard;
    }

    /**
     * Mirrors both identifiers from the card. Passing null clears them, which makes getGiftCard
     * return null immediately.
     */
    public void setGiftCard(DBGiftCard giftCard) {
        giftCardId = giftCard != null ? giftCard.getServerId() : null;
        giftCardMobileId = giftCard != null ? giftCard.mobileId : null;
        mGiftCard = giftCard;
    }

    //endregion

    //region Membership

    public DBMembershipActivation getMembershipActivation() {
        if (mMembershipActivation == null) {
            mMembershipActivation = DBMembershipActivation.getForOrderItem(this);
        }
        return mMembershipActivation;
    }

    public void setMembershipActivation(DBMembershipActivation membershipActivation) {
        mMembershipActivation = membershipActivation;
    }

    //endregion

    //region Refund Details

    public void reloadRefundDetails() {
        mRefundDetails = null;
    }

    public DBRefundDetails getRefundDetails() {
        if (mRefundDetails == null) {
            mRefundDetails = DBRefundDetails.getForOrderItem(this);
        }
        return mRefundDetails;
    }

    /**
     * Stamps the order and item mobile ids onto the details. details must not be null.
     */
    public void setRefundDetails(DBRefundDetails details) {
        mRefundDetails = details;
        mRefundDetails.orderMobileId = orderMobileId;
        mRefundDetails.orderItemMobileId = mobileId;
    }

    /**
     * Only refund lines can require details. Services, gift cards and products whose
     * rmptProductTypeId is positive are excluded. The answer is true only in ReturnDisposition
     * mode when no live details exist.
     */
    public boolean refundDetailsRequired() {
        DBProductService product = getProductService();
        if (!isRefund() || isService || isGiftCard()
                || (product != null && product.rmptProductTypeId != null && product.rmptProductTypeId > 0)) {
            return false;
        }
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return false;
        }
        DBCompany.RefundOptionsType refundOptionsType = company.getRefundOptionsType();
        DBRefundDetails details = getRefundDetails();
        return refundOptionsType == DBCompany.RefundOptionsType.ReturnDisposition && (details == null || details.isDeleted);
    }

    //endregion

    public DBOrderItem()
    {
        // New items take returnToStock from the company. In restaurant mode they start in customer
        // group 0 with the guest customer.
        this.createdOn = DateUtil.sqlNow();
        DBCompany company = DBCompany.currentCompany();
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
        if (company != null) {
            this.returnToStock = company.addToStockOnRefund;
            if (businessType.isRestaurant()) {
                this.customerGroupNumber = 0;
                DBCustomer customer = DBCustomer.getGuestCustomer();
                if (customer != null) {
                    setCustomer(customer);
                }
            }
        }
    }

    public DBOrderItem(int type) {
        // Skips the default constructor, so createdOn, returnToStock and the restaurant guest
        // defaults are left unset.
        itemType = type;
    }

    public DBOrderItem(DBOrder dbOrder)
    {
        // this() runs first, so setOrder sees a null previous order id and applies member pricing
        // for the new order.
        this();
        this.setOrder(dbOrder);
    }

    public void setTaxExempt(boolean isTaxExempt) {
        mIsTaxExempt = isTaxExempt;
    }

    public boolean isTaxExempt() {
        return mIsTaxExempt;
    }

    public double getMaxReturnQuantity() {
        return maxReturnQuantity;
    }

    /**
     * Parses additionalTaxes into a string map once. Null or invalid JSON returns a fresh empty
     * map that is not cached, so writes into that map are not kept.
     */
    public HashMap<String, String> getAmountByTaxMap()
    {
        if (mAmountByTaxMap == null)
        {
            String json = this.additionalTaxes;

            if (json == null)
            {
                return new HashMap<>();
            }

            JSONObject jsonObject;

            try
            {
                jsonObject = new JSONObject(json);
            }
            catch (JSONException e)
            {
                return new HashMap<>();
            }

            mAmountByTaxMap = new HashMap<>();

            Iterator<?> keys = jsonObject.keys();

            while( keys.hasNext() ) {
                String key = (String)keys.next();
                String value = jsonObject.optString(key);
                mAmountByTaxMap.put(key, value);
            }
        }

        return mAmountByTaxMap;
    }

    /**
     * Writes mAmountByTaxMap, created empty if needed, as a JSON object string for the
     * additionalTaxes column.
     */
    private String serializeTaxesToJSON()
    {
        if (mAmountByTaxMap == null) {
            mAmountByTaxMap = new HashMap<>();
        }
        JSONObject data = new JSONObject(mAmountByTaxMap);
        return data.toString();
    }

    /**
     * Loaded by productId and cached. A later productId change does not reload it;
     * setProductService replaces it.
     */
    public DBProductService getProductService()
    {
        if (mProductService == null && productId != null) {
            mProductService = new Select().from(DBProductService.class).where("id=?", productId).executeSingle();
        }

        return mProductService;
    }

    /**
     * Compares values rounded to cents. For example, with price 10.00 and memberPrice 8.50, an
     * eligible order sets price to 8.50. If eligibility is lost and originalPrice is 10.00, price
     * goes back to 10.00. A zero member or original price is ignored, and gift cards are skipped.
     */
    void applyMemberPrice(boolean isMemberPriceEligible) {
        if (isGiftCard()) {
            // Member price should not be applied to gift card item.
            return;
        }
        if (isMemberPriceEligible) {
            double memberPriceVal = Money.roundToCents(memberPrice);
            if (memberPrice != null && memberPriceVal != 0
                && Money.roundToCents(price) != memberPriceVal) {
                this.price = memberPriceVal;
                onItemChanged();
            }
        } else {
            if (originalPrice != null) {
                double originalPriceVal = Money.roundToCents(originalPrice);
                if (originalPriceVal != 0 && Money.roundToCents(price) != originalPriceVal) {
                    // Price might be changed to the member price earlier,
                    // so if member price is no more applicable, restore original price.
                    price = originalPrice;
                    onItemChanged();
                }
            }
        }
    }

    /**
     * Copies name, units, category, prices, sku, flags and tax category from the product, then
     * applies member pricing and sets quantity. It consumes one-shot fields the product carries
     * (walk-in customer, menu product, matrix combination) and sets them to null. Gift-card and
     * membership records are created when absent. Shipping methods are filled last and only when
     * canBeProcessed passes.
     */
    public void setProductService(DBProductService productService)
    {
        mProductService = productService;
        mProductService.enableGrouping(true);
        mMatrixCombination = productService.matrixCombination;

        name = productService.name;
        setDisplayUnits(productService.priceUnit);
        setContainsAttributeCombination(mMatrixCombination != null);

        DBCategory category = productService.getCategory();
        if (category != null)
        {
            categoryName = category.name;
        }

        productId = productService.id;
        // A kit price, when present, replaces the catalog price for both originalPrice and price.
        originalPrice = productService.kitPrice == null ? productService.getPrice() : productService.kitPrice;
        price = originalPrice;
        memberPrice = productService.memberPrice;
        cost = productService.cost;
        sku = productService.sku;
        isService = productService.isService;
        isMeal = productService.isMeal;
        sendToKitchen = productService.shouldBeSentToKitchen();
        taxCategoryId = productService.taxCategoryId;
        DBOrder order = getOrder();
        if (order != null) {
            applyMemberPrice(order.isMemberPriceEligible());
        }

        if (productService.isMeasurable())
        {
            quantity = 0;
            setTareWeight(productService.tareWeight);
        }
        else
        {
            // Non-kit products add one to the current quantity, so calling this twice on one item
            // leaves a quantity of 2.
            quantity = productService.kitQuantity != null ? productService.kitQuantity : quantity + 1;
        }

        DBKitProductItem kitProductItem = productService.kitProductItem;

        if (kitProductItem != null)
        {
            kitProductItemId = kitProductItem.kitProductId;
            kitGroupNumber = kitProductItem.getKitGroupId();
        }

        if (productService.walkInCustomer != null)
        {
            // The walk-in customer is attached to this item and removed from the product so it is
            // linked only once.
            productService.walkInCustomer.setOrderItem(this);
            productService.walkInCustomer = null;
        }

        if (productService.isGiftCard && getGiftCard() == null) {
            setGiftCard(new DBGiftCard(price));
        }

        // The term defaults to 1 when missing or not positive. With rmptChargeInFull a term of 12
        // sets the quantity to 12, so the price is charged for every period. The term and
        // membership id are recorded in custom attributes, and automated discounts are turned off.
        if (productService.isMembership() && getMembershipActivation() == null) {
            isMembership = true;
            Integer term = productService.rmptDefaultTerm;
            if (term == null || term <= 0) {
                term = 1;
            }
            if (productService.rmptChargeInFull) {
                quantity = term;
            }
            DBMembershipActivation membershipActivation = new DBMembershipActivation(this);
            getCustomAttributes().membershipTerm = term;
            getCustomAttributes().membershipId = membershipActivation.membershipId;
            membershipActivation.term = term;
            // This goes through onItemChanged, so it raises the editability assertion if the order
            // is locked.
            setDisableAutomatedDiscounts(true);
            setMembershipActivation(membershipActivation);
        }

        if (productService.menuProduct != null)
        {
            menuId = productService.menuProduct.menuId;

            DBMenu menu = DBMenu.findById(DBMenu.class, productService.menuProduct.menuId);

            if (menu != null)
            {
                menuName = menu.menuName;
            }

            productService.menuProduct = null;
        }

        // A matrix combination overrides name, cost and sku. It builds one attribute entry per
        // selected matrix id that matches an entry of productService.matrixAttributes; ids with no
        // match are dropped.
        if (mMatrixCombination != null)
        {
            if (!TextUtils.isEmpty(mMatrixCombination.name))
            {
                name = mMatrixCombination.name;
            }
            cost = mMatrixCombination.cost;
            sku = mMatrixCombination.sku;

            Map<DBProductAttributes, List<DBProductAttributesMap>> attributes = new HashMap<>();

            Map<Integer, String> matrixList = mMatrixCombination.getSelectedMatrixList();
            for (final Integer matrixId : matrixList.keySet()) {
                DBProductAttributes attribute = ListHelper.firstOrDefault(productService.matrixAttributes,
                        new ListHelper.ItemDelegate<DBProductAttributes, Boolean>() {
                            @Override
                            public Boolean getItem(DBProductAttributes matrix) {
                                return matrix.id.equals(matrixId);
                            }
                        });
                final String matrixName = matrixList.get(matrixId);

                List<DBProductAttributesMap> attributeMaps = new ArrayList<>();
                DBProductAttributesMap attributesMap = new DBProductAttributesMap();
                attributesMap.id = matrixId;
                attributesMap.name = matrixName;
                attributeMaps.add(0, attributesMap);

                if (attribute != null) {
                    attributes.put(attribute, attributeMaps);
                }
            }

            // setAttributes also writes productAttributes and recomputes the attribute cost.
            setAttributes(attributes);
            productService.matrixCombination = null;
        }

        if (!canBeProcessed()) {
            return;
        }

        if (TextUtils.isEmpty(productService.availableShippingMethods)) {
            if (productService.isShipOnly) {
                // If no shipping options but the product is marked as 'Ship only',
                // set shipping and delivery methods as available.
                availableShippingMethods = Shipping.Type.Ship.getBitValue() | Shipping.Type.Deliver.getBitValue();
            }
            return;
        }

        // Parses a comma-separated list of Shipping.Type ids. Each id that parses adds its bit to
        // the existing mask, and a bad id is logged and skipped.
        String[] methods = productService.availableShippingMethods.split(",");
        for (String id : methods) {
            try {
                Shipping.Type value = Shipping.Type.withId(Integer.parseInt(id));
                availableShippingMethods |= value.getBitValue();
                if (value == Shipping.Type.StorePickup) {
                    // If "store pickup" option is supported, then operation "None"
                    // should be supported as well, to reset existing value.
                    availableShippingMethods |= Shipping.Type.None.getBitValue();
                }
            } catch (Exception e) {
                LogManager.log("Error on parse availableShippingMethods: %s", e.getMessage());
                LogManager.log(e);
            }
        }
    }

    /**
     * Parsed on first use from productAttributes and cached until setAttributes replaces it.
     */
    public Map<DBProductAttributes, List<DBProductAttributesMap>> getAttributes()
    {
        if (mAttributes == null) {
            mAttributes = deserializeAttributesFromJSON(productAttributes);
        }
        return mAttributes;
    }

    public boolean hasAttributes()
    {
        DBProductService productService = getProductService();
        return (productService != null && productService.hasAttributes());
    }

    /**
     * Keeps the map, its JSON form and the cached cost in step, which is why attributes must be
     * changed through this setter.
     */
    public void setAttributes(Map<DBProductAttributes, List<DBProductAttributesMap>> attribs)
    {
        this.mAttributes = attribs;
        this.productAttributes = serializeAttributesToJSON(this.mAttributes);
        mAttributesCost = calculateAttributesCost();
    }

    public double getIndividualDiscountAmount()
    {
        // Real discount amount that has been applied to an item
        return individualDiscount;
    }

    public double getDiscountAmount() { return discount; }

    /**
     * Sums amounts of non-deleted discounts of the given type. A null type sums every active
     * discount.
     */
    public double getDiscountAmount(final DBOrderDiscount.AssignmentType assignmentType) {
        return ListHelper.sumDouble(getActiveOrderDiscounts(assignmentType),
                new ListHelper.ItemDelegate<DBOrderDiscount, Double>() {
                    @Override
                    public Double getItem(DBOrderDiscount orderDiscount) {
                        return orderDiscount.amount;
                    }
                });
    }

    /**
     * Returns the current user only when the company auto-assigns salespeople and that user is a
     * salesperson; otherwise null.
     */
    public DBEmployee getDefaultSalesPerson() {
        DBEmployee currentUser = DBEmployee.getCurrentUser();
        DBCompany currentCompany = DBCompany.currentCompany();

        boolean useCurrentUserAsDefaultSalesPerson = currentCompany != null
                && currentCompany.shouldAutoAssignSalesPerson()
                && currentUser != null && currentUser.isSalesPerson();

        return !useCurrentUserAsDefaultSalesPerson ? null : currentUser;
    }

    /**
     * A stylistId of 0 is treated the same as none. The loaded employee is cached until
     * setSalesPerson.
     */
    public DBEmployee getSalesPerson() {
        if (mSalesPerson == null && stylistId != null && stylistId != 0) {
            mSalesPerson = new Select()
                    .from(DBEmployee.class)
                    .where("id == ?", stylistId)
                    .executeSingle();
        }
        return mSalesPerson;
    }

    public void setSalesPerson(DBEmployee employee) {
        mSalesPerson = employee;
        stylistId = mSalesPerson != null ? mSalesPerson.id : null;
    }

    /**
     * Both identifiers come from the same customer, so passing null clears both.
     */
    public void setCustomer(DBCustomer customer) {
        this.customerId = customer == null ? null : customer.id;
        this.customerMobileId = customer != null ? customer.mobileId : null;
    }

    public DBCustomer getCustomer() {
        return DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
    }

    public double getAttributesCost() {
        if (mAttributesCost == null) {
            mAttributesCost = calculateAttributesCost();
        }
        return mAttributesCost;
    }

    /**
     * Adds up the price of every selected value across all attributes. For example, a size at 1.50
     * plus an extra at 0.75 gives 2.25.
     */
    private double calculateAttributesCost() {
        Map<DBProductAttributes, List<DBProductAttributesMap>> attributes = getAttributes();
        if (attributes.isEmpty()) {
            return 0;
        }
        double totalPrice = 0;
        for (Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> entry : attributes.entrySet()) {
            List<DBProductAttributesMap> attrItems = entry.getValue();
            for (DBProductAttributesMap item : attrItems) {
                totalPrice += item.price;
            }
        }
        return totalPrice;
    }

    public double getMenuModifiersCost() {
        if (mMenuModifiersCost == null) {
            mMenuModifiersCost = calculateMenuModifiersCost();
        }
        return mMenuModifiersCost;
    }

    /**
     * Skips null, deleted and unpriced modifiers. A left or right pizza-side modifier counts at
     * half price, and each price is multiplied by its quantity. For example, 2.00 on the left side
     * with quantity 2 gives 2.00, and 0.75 whole with quantity 1 brings the result to 2.75,
     * rounded to cents.
     */
    public double calculateMenuModifiersCost() {
        List<DBOrderItemMenuModifier> modifiers = getMenuModifiers();
        if (modifiers.isEmpty()) {
            return 0;
        }
        double totalPrice = 0;
        for (DBOrderItemMenuModifier modifier : modifiers) {
            if (modifier == null || modifier.isDeleted || modifier.price == null) {
                continue;
            }
            double price = modifier.price;
            DBOrderItemMenuModifier.PizzaSide pizzaSide = modifier.getPizzaSide();
            if (pizzaSide == DBOrderItemMenuModifier.PizzaSide.Left
                    || pizzaSide == DBOrderItemMenuModifier.PizzaSide.Right
            ) {
                price = Money.divide(price, 2.0);
            }
            totalPrice = Money.add(totalPrice, Money.multiply(price, modifier.quantity));
        }
        return Money.roundToCents(totalPrice);
    }

    /**
     * True only for ordinary physical sales when the company has order processing enabled.
     * Refunds, services, memberships, prepaid packages and gift-card lines are excluded.
     */
    public boolean canBeProcessed() {
        DBCompany company = DBCompany.currentCompany();
        return company != null
                && company.isOrderProcessingEnabled()
                && !isRefund()
                && !isService
                && !isMembership
                && !isPrepaidPackage()
                && getGiftCard() == null;
    }

    public boolean hasConflictingShippingOption() {
        DBOrder currentOrder = getOrder();
        // Finalized orders are not checked.
        if (currentOrder == null || currentOrder.isFinalized() || !canBeProcessed()) {
            return false;
        }
        // Compares the item's own option with the order's option. The ids act as an order of
        // precedence, and the item's availableShippingMethods mask decides exclusions.
        Shipping.Type orderOption = getShippingOption();
        Shipping.Type newOption = currentOrder.getShippingOption();
        // 'RequireAtCheckout' is always considered a valid option.
        if (newOption == Shipping.Type.RequireAtCheckout) {
            return false;
        }
        // The item's option is excluded from its available shipping methods.
        if (orderOption.isExcludedFrom(this.availableShippingMethods)) {
            return true;
        }
        // The order's option precedes the item's option.
        if (newOption.id < orderOption.id) {
            return true;
        }
        if (!orderOption.isShippable()) {
            return false;
        }
        // Conflict if the order's option is excluded from the item's available shipping methods.
        return newOption.isExcludedFrom(this.availableShippingMethods);
    }

    /**
     * A zero mask means unrestricted, so all company types are returned. Otherwise only types
     * whose bit is present in the mask are returned.
     */
    public List<Shipping.Type> getApplicableShippingTypes() {
        if (this.availableShippingMethods == 0) {
            return Shipping.Type.getForCompany();
        }
        return ListHelper.filter(Shipping.Type.getForCompany(), new ListHelper.ItemDelegate<Shipping.Type, Boolean>() {
            @Override
            public Boolean getItem(Shipping.Type type) {
                return (type.getBitValue() & availableShippingMethods) != 0;
            }
        });
    }

    public Shipping.Type getShippingOption() {
        return Shipping.Type.withId(shippingOptionId);
    }

    /**
     * Items that cannot be processed are forced to None. Otherwise option must not be null.
     */
    public void setShippingOption(Shipping.Type option) {
        if (!canBeProcessed()) {
            shippingOptionId = Shipping.Type.None.id;
            return;
        }
        this.shippingOptionId = option.id;
    }

    /**
     * Status is forced to ShippingNotRequired when there is nothing to ship, whatever value is
     * passed.
     */
    public void setShippingStatus(Shipping.Status status) {
        if (getShippingOption() == Shipping.Type.None || !canBeProcessed()) {
            shippingStatusId = Shipping.Status.ShippingNotRequired.getId();
            return;
        }
        shippingStatusId = status.getId();
    }

    /**
     * The date is cleared instead of stored when there is nothing to ship.
     */
    public void setShippingDate(Date date) {
        if (getShippingOption() == Shipping.Type.None || !canBeProcessed()) {
            shippingDate = null;
            return;
        }
        shippingDate = date;
    }

    /**
     * When discounts are grouped, the discount is added back so the line shows its pre-discount
     * amount. For example, total 18.00 with discount 2.00 shows 20.00.
     */
    public double getVisibleTotal() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldGroupDiscounts()) {
            return total + getDiscountAmount();
        }
        return total;
    }

    /**
     * Refunds and gift cards never count as on sale. Otherwise the matrix combination's sale state
     * wins over the product's.
     */
    public boolean isActiveSale() {
        if (isRefund() || isGiftCard()) {
            return false;
        }
        DBProductAttributesMap matrixCombination = getMatrixCombination();
        if (matrixCombination != null) {
            return matrixCombination.isActiveSale();
        }

        DBProductService productService = getProductService();
        return productService != null && productService.isActiveSale();
    }

    /**
     * Returns an empty string for prepaid accounts and missing cards. Each field appears when
     * workflow mode or the receipt designer shows it. The card code is shown in full for a printed
     * merchant copy, for pure display, and for a built-in-provider gift-card slip; other outputs
     * use the FACTA-masked form.
     */
    public String getGiftCardDescription(ReceiptSettings settings) {
        DBGiftCard giftCard = getGiftCard();
        boolean giftCardExists = giftCard != null;
        boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);
        boolean isDisplayMode = ReceiptSettings.RenderMode.isPureDisplayMode(settings.getRenderMode());
        boolean isWorkflowMode = ReceiptSettings.RenderMode.isDisplayMode(settings.getRenderMode());
        boolean forMerchantCopy = settings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT
                && settings.getReceiptType() == ReceiptSettings.ReceiptType.MERCHANT_COPY;
        boolean forGiftCardSlip = settings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;

        ArrayList<String> descriptions = new ArrayList<>();

        if (giftCardExists && !isPrepaidAccount) {
            boolean shouldAddGiftCardCode = !TextUtils.isEmpty(giftCard.giftCardCode)
                    && (isWorkflowMode || forGiftCardSlip || settings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemGiftCardCode));
            boolean isBuiltInRefund = false;
            DBCompany company = DBCompany.currentCompany();
            if (company != null) {
                isBuiltInRefund = company.getGiftCardProvider() == DBCompany.GiftCardProvider.BuiltIn
                        && forGiftCardSlip;
            }
            if (shouldAddGiftCardCode) {
                String cardCode = giftCard.giftCardCode;
                if (!forMerchantCopy && !isDisplayMode && !isBuiltInRefund) {
                    cardCode = TransactionReceiptData.factaCompliantMaskedCardNumber(giftCard.giftCardCode);
                }
                descriptions.add(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_code), cardCode));
            }

            boolean shouldAddGiftCardName = !TextUtils.isEmpty(giftCard.name)
                    && (isWorkflowMode || settings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemGiftCardName));
            if (shouldAddGiftCardName) {
                descriptions.add(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_name), giftCard.name));
            }

            boolean shouldAddGiftCardEmail = !TextUtils.isEmpty(giftCard.email)
                    && (isWorkflowMode || settings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemGiftCardEmail));
            if (shouldAddGiftCardEmail) {
                descriptions.add(String.format("%s: %s", LocalizationManager.getString(R.string.gift_card_email), giftCard.email));
            }

            // The authorization code starts with a newline, so it is set apart by a blank line
            // after the join.
            Object transactionCode = getExternalTransactionDataField("AuthorizationCode");
            if (transactionCode != null) {
                descriptions.add(String.format("\n%s: %s",
                        LocalizationManager.getString(R.string.valutec_subpage_transaction_code),
                        transactionCode.toString()));
            }

            if (isWorkflowMode && !isDisplayMode && !giftCard.isProcessed()) {
                descriptions.add(LocalizationManager.getString(R.string.gift_card_not_processed));
            }
        }

        return ListHelper.join(descriptions, "\n");
    }

    /**
     * Adds the membership id when present and the term, and only for membership products.
     */
    public String getMembershipDescription(ReceiptSettings settings) {
        DBProductService productService = getProductService();

        ArrayList<String> descriptions = new ArrayList<>();

        if (productService != null && productService.isMembership()) {
            if (!TextUtils.isEmpty(getCustomAttributes().membershipId)) {
                descriptions.add(String.format("%s: %s",
                        LocalizationManager.getString(R.string.membership_id), getCustomAttributes().membershipId));
            }
            descriptions.add(String.format("%s: %s",
                    LocalizationManager.getString(R.string.membership_term),
                    String.valueOf(getCustomAttributes().membershipTerm)));
        }

        return ListHelper.join(descriptions, "\n");
    }

    /**
     * Shown only when the company does not group discounts; a missing company counts as grouping.
     * The service discount is excluded, so a discount of 5.00 with a service discount of 2.00
     * shows 3.00. A zero result gives an empty string.
     */
    public String getVisibleDiscountDescription() {
        DBCompany company = DBCompany.currentCompany();
        boolean shouldGroupDiscounts = company == null || company.shouldGroupDiscounts();
        if (shouldGroupDiscounts) {
            return "";
        }
        double discounts = getDiscountAmount() - getServiceDiscount();
        discounts = Money.roundToCents(discounts);
        if (discounts == 0) {
            return "";
        }
        String formattedAmount = Money.formatCurrency(discounts);
        return String.format("%s: %s", LocalizationManager.getString(R.string.receipt_discount), formattedAmount);
    }

    public void recalculateTotal() {
        recalculateTotal(false);
    }

    /**
     * Recalculates only when the item or its discount amount changed, or for a void. Deleted items
     * get zero discounts. Return lines get their original discount prorated. Then total becomes
     * subtotal minus discount and tax is recomputed. For example, subtotal 20.00 with automatic
     * 2.00, item 3.00 and order 1.00 gives individualDiscount 5.00, discount 6.00 and total 14.00.
     * All change flags are cleared whether or not work was done.
     */
    public void recalculateTotal(boolean recalculateForVoid) {
        DBOrder order = getOrder();
        // The editing assertion is skipped for a void whose total is already 0.
        DeviceManager.assertError(
                (total != 0 || !recalculateForVoid) &&
                        order != null && (order.isFinalized() || !order.isChangesAllowed()),
                DeviceManager.AssertionType.OrderEditingNotAllowed
        );
        if (isItemChanged() || isDiscountAmountChanged() || recalculateForVoid) {
            final DBOrderItem returnItem = getReturnItem();
            if (returnItem == null) {
                if (isDiscountAmountChanged() || recalculateForVoid) {
                    individualDiscount = isDeleted ? 0
                            : Money.add(getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                                    getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem));
                    discount = isDeleted ? 0
                            : Money.add(individualDiscount, getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToOrder));
                }
            } else {
                restoreOriginalDiscountAmount(returnItem);
            }
            total = getDiscountedSubtotal();
            recalculateTax();
        }

        mIsItemChanged = false;
        mIsDiscountChanged = false;
        mIsDiscountAmountChanged = false;
        setAutomatedDiscountApplied(false);
    }

    /**
     * Prorates the original line's discount to this quantity. For example, 6.00 over 3 sold and -1
     * returned gives -2.00. The first live item-level discount is reused; otherwise one named as
     * the original discount is created. Without an order it stops after zeroing the amounts.
     */
    private void restoreOriginalDiscountAmount(DBOrderItem returnItem) {
        individualDiscount = 0;
        discount = 0;
        double discountAmount = returnItem.getDiscountAmount();
        if (discountAmount == 0) {
            return;
        }
        if (returnItem.quantity != quantity) {
            discountAmount = Money.roundToCents((discountAmount / returnItem.quantity) * quantity);
        }
        DBOrderDiscount itemDiscount = null;
        List<DBOrderDiscount> orderDiscounts = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
        if (!orderDiscounts.isEmpty()) {
            itemDiscount = orderDiscounts.get(0);
        }
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        if (itemDiscount == null) {
            DBDiscount discount = new DBDiscount(discountAmount, DBDiscount.AmountType.Amount);
            discount.discountName = LocalizationManager.getString(R.string.original_discount);
            itemDiscount = new DBOrderDiscount(discount, this, order);
            itemDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedToItem);
            // The filtered list, with the new discount added, becomes the cached discount list.
            orderDiscounts.add(itemDiscount);
            setOrderDiscounts(orderDiscounts);
        }
        itemDiscount.amount = discountAmount;
        this.discount = discountAmount;
    }

    public Double getSalePrice() {
        DBProductAttributesMap matrixCombination = getMatrixCombination();
        if (matrixCombination != null) {
            return matrixCombination.salePrice;
        }
        DBProductService productService = getProductService();
        return productService != null ? productService.salePrice : null;
    }

    /**
     * Reward items are taxed on their full undiscounted price when the company taxes free items.
     * For example, a reward with originalPrice 4.00 and quantity 2 is taxed on 8.00 even though
     * its total is 0. originalPrice is used first, then the product price, else 0.
     */
    public double getTaxableAmount() {
        if (!isAstroReward()) {
            return getDiscountedSubtotal();
        }
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.calculateTaxForFreeItems) {
            return getDiscountedSubtotal();
        }
        if (originalPrice != null) {
            return getSubTotal(getFullPrice(originalPrice));
        }
        DBProductService productService = getProductService();
        if (productService != null && productService.price != null) {
            return getSubTotal(getFullPrice(productService.price));
        }
        return 0;
    }

    public void recalculateTax() {
        recalculateTaxForAmount(getTaxableAmount());
    }

    /**
     * Exempt, tax-disabled and deleted items have every tax value cleared. Return lines copy the
     * original line's per-tax amounts prorated by quantity. Other items compute taxes from their
     * tax category, unless the company flag that skips local calculation is on, in which case
     * nothing here changes.
     */
    public void recalculateTaxForAmount(double totalForTax) {
        if (isTaxExempt() || isDisableTaxes() || isDeleted) {
            tax = 0;
            additionalTaxesValue = 0;
            mAmountByTaxMap = null;
            additionalTaxes = null;

            return;
        }

        DBOrderItem returnItem = getReturnItem();

        if (returnItem != null)
        {
            Map<String, String> amountByTaxMap = returnItem.getAmountByTaxMap();
            DBOrder order = returnItem.getOrder();
            // An order from another company has tax ids that do not exist locally. One local tax
            // from this item's category is chosen, by name match with the order's taxes or else
            // the first, and the whole original tax total is assigned to it. The result is cached.
            if (order != null && !order.isFromCurrentCompany()) {
                if (mMatchedTaxToRefundMap == null) {
                    if (taxCategoryId == null) {
                        return;
                    }
                    final List<String> orderTaxNames = ListHelper.select(order.getOrderTaxes(),
                            new ListHelper.ItemDelegate<DBOrderTax, String>() {
                        @Override
                        public String getItem(DBOrderTax item) {
                            return item.name;
                        }
                    });
                    List<DBTax> taxes = DBTax.getTaxesByCategory(SyncableEntity.findById(DBTaxCategory.class, taxCategoryId));
                    if (taxes.size() < 1) {
                        return;
                    }
                    DBTax matchedTax = ListHelper.firstOrDefault(taxes, new ListHelper.ItemDelegate<DBTax, Boolean>() {
                        @Override
                        public Boolean getItem(DBTax tax) {
                            return orderTaxNames.contains(tax.name);
                        }
                    });
                    if (matchedTax == null) {
                        matchedTax = taxes.get(0);
                    }
                    mMatchedTaxToRefundMap = new HashMap<>();
                    mMatchedTaxToRefundMap.put(String.valueOf(matchedTax.id),
                            String.valueOf(returnItem.additionalTaxesValue));
                }
                amountByTaxMap = mMatchedTaxToRefundMap;
            }

            mAmountByTaxMap = new HashMap<>();
            additionalTaxesValue = 0;
            final int precision = 4;
            for (Map.Entry<String, String> entry : amountByTaxMap.entrySet()) {
                Double returnTax = Double.parseDouble(entry.getValue());
                // Prorates each original tax to this quantity at 4 decimals. For example, 0.80 for
                // 2 sold and -1 returned gives -0.40.
                double tax = Money.multiply(quantity, returnTax / returnItem.quantity, precision);
                additionalTaxesValue = Money.round(additionalTaxesValue + tax, precision);

                // The doubled percent signs produce the format string %.4f, so each amount is
                // stored with four decimals.
                String formatTax = String.format(Locale.US, "%%.%df", precision);
                mAmountByTaxMap.put(entry.getKey(), String.format(Locale.US, formatTax, tax));
            }
            additionalTaxes = serializeTaxesToJSON();
        } else {
            DBCompany company = DBCompany.currentCompany();
            if (company != null && !company.useAvalaraTax) {
                DBOrder order = getOrder();
                DBTaxCategory taxCategory = getTaxCategory(order != null ? order.orderTypeId : null);
                mAmountByTaxMap = new HashMap<>();
                additionalTaxesValue = 0;
                if (taxCategory != null && !taxCategory.isDeleted) {
                    List<DBTax> taxes = getCategoryTaxes(taxCategory.id);
                    if (taxes != null) {
                        // Fees are computed first, and percentage taxes then apply to price plus
                        // fees. For example, a 5% fee on 10.00 adds 0.50, and an 8% tax on 10.50
                        // adds 0.84, so additionalTaxesValue is 1.34.
                        calculateTaxValuesOfType(DBTax.Type.Fee, taxes, totalForTax);

                        double priceWithFee = Money.round(totalForTax + additionalTaxesValue, 4);
                        calculateTaxValuesOfType(DBTax.Type.Tax, taxes, priceWithFee);
                    }
                }
                additionalTaxesValue = Money.round(additionalTaxesValue, 4);
                additionalTaxes = serializeTaxesToJSON();
            }
        }
    }

    /**
     * Percentage taxes take rate times base over 100. Fixed taxes take rate times quantity, so
     * 0.25 with quantity 3 gives 0.75. Each result is added to additionalTaxesValue and recorded
     * in mAmountByTaxMap under the tax id.
     */
    private void calculateTaxValuesOfType(final DBTax.Type taxType, List<DBTax> taxes,
                                          double basePriceForTaxCalculation) {
        final int precision = 4;
        String formatTax = String.format(Locale.US, "%%.%df", precision);
        for (DBTax tax : ListHelper.filter(taxes, new ListHelper.ItemDelegate<DBTax, Boolean>() {
            @Override
            public Boolean getItem(DBTax tax) {
                return tax.getType() == taxType;
            }
        })) {
            double taxValue;
            if (tax.isTaxPercentage) {
                taxValue = Money.round(tax.rate * basePriceForTaxCalculation / 100, precision);
            } else {
                taxValue = Money.multiply(tax.rate, quantity, precision);
            }
            additionalTaxesValue = Money.round(additionalTaxesValue + taxValue, precision);
            mAmountByTaxMap.put(tax.id.toString(), String.format(Locale.US, formatTax, taxValue));
        }
    }

    /**
     * With the HST rebate on, the subtotals of every qualified item in the order are summed. At or
     * under the limit the rebate category applies. For example, with a limit of 4.00, items of
     * 2.50 and 1.25 qualify, and adding another 1.00 makes 4.75 and turns it off. On a change the
     * other qualified items recalculate; this item is skipped because its caller is already
     * recalculating it.
     */
    public DBTaxCategory getTaxCategory(Integer orderTypeId) {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBProductService productService = getProductService();
        if (company == null || order == null || productService == null) {
            return null;
        }

        if (company.isHstRebateEnabled() && productService.hstRebateQualified) {
            Double rebateLimit = company.hstRebateLimit;
            if (rebateLimit == null) {
                LogManager.log("HST is enabled, but rebate limit is not set.");
                return null;
            }
            Integer rebateTaxCategoryId = company.hstRebateTaxCategory;
            if (rebateTaxCategoryId == null) {
                LogManager.log("HST is enabled, but no rebate tax category is set.");
                return null;
            }
            double qualifiedSubTotal = 0;
            List<DBOrderItem> qualifiedItems = new ArrayList<>();
            for (DBOrderItem item : order.getItems()) {
                DBProductService itemProductService = item.getProductService();
                if (itemProductService != null && itemProductService.hstRebateQualified) {
                    qualifiedItems.add(item);
                    qualifiedSubTotal += item.getSubTotal();
                }
            }
            qualifiedSubTotal = Money.roundToCents(qualifiedSubTotal);
            final boolean isHstRebateEligible = qualifiedSubTotal <= rebateLimit;
            if (order.isHstRebateEligible() != isHstRebateEligible) {
                order.setHstRebateEligible(isHstRebateEligible);
                LogManager.log("HST eligibility has been changed to %s, qualified subtotal: %s in %s",
                        isHstRebateEligible, qualifiedSubTotal, order);

                for (DBOrderItem item : qualifiedItems) {
                    if (item != this) {
                        LogManager.log("Tax recalculating for item: %s.", item);
                        item.resetTaxes();
                        item.recalculateTax();
                        LogManager.log("Tax recalculated for item: %s.", item);
                    }
                }
            }
            if (isHstRebateEligible) {
                if (mRebateTaxCategory == null) {
                    mRebateTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, rebateTaxCategoryId);
                    DeviceManager.assertError(mRebateTaxCategory == null, "HST rebate tax category is absent in the db.");
                }
                return mRebateTaxCategory;
            }
        }

        // Outside the rebate path the result is cached. Restaurants use the order-type mapping,
        // and other businesses use the assigned category. A device tax category replaces it when
        // the original category exists and the business is a restaurant or the item still has the
        // product's category. A device category with id 0 yields null, meaning no tax.
        if (mCurrentTaxCategory != null) {
            return mCurrentTaxCategory;
        }

        boolean isRestaurant = company.getBusinessType().isRestaurant();
        DBTaxCategory deviceTaxCategory = DBTaxCategory.getDeviceTaxCategory();
        DBTaxCategory taxCategory = getOriginalTaxCategory(orderTypeId);
        DBTaxCategory itemTaxCategory = getAssignedTaxCategory();
        mCurrentTaxCategory = isRestaurant ? taxCategory : itemTaxCategory;

        if (deviceTaxCategory != null && taxCategory != null) {
            if (isRestaurant || Objects.equals(taxCategoryId, taxCategory.id)) {
                mCurrentTaxCategory = deviceTaxCategory.id == 0 ? null : deviceTaxCategory;
            } else {
                return mCurrentTaxCategory;
            }
        }

        return mCurrentTaxCategory;
    }

    /**
     * Non-restaurant businesses use the product's own category. Restaurants look up a live,
     * non-deleted category mapped to the product for the given order type, and have none without
     * an order type.
     */
    public DBTaxCategory getOriginalTaxCategory(Integer orderTypeId) {
        DBCompany company = DBCompany.currentCompany();
        DBProductService productService = getProductService();
        if (company == null || productService == null) {
            return null;
        }
        if (!company.getBusinessType().isRestaurant()) {
            return productService.taxCategoryId != null
                    ? DBTaxCategory.findById(DBTaxCategory.class, productService.taxCategoryId)
                    : null;
        }
        if (orderTypeId == null) {
            return null;
        }

        DBProductTaxCategoryMap productCategory = new Select()
                .from(DBProductTaxCategoryMap.class)
                .where("productId = ? AND orderTypeId = ? and isDeleted = 0", productService.id, orderTypeId)
                .executeSingle();

        if (productCategory != null && productCategory.taxCategoryId != null) {
            DBTaxCategory orderTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, productCategory.taxCategoryId);
            if (orderTaxCategory != null && !orderTaxCategory.isDeleted) {
                return orderTaxCategory;
            }
        }
        return null;
    }

    /**
     * Clears the category and tax caches and the tax values. An empty additionalTaxes string is
     * not valid JSON, so a later parse falls back to an empty map.
     */
    public void resetTaxes() {
        mCurrentTaxCategory = null;
        mRebateTaxCategory = null;
        additionalTaxesValue = 0;
        mAmountByTaxMap = new HashMap<>();
        mCategoryTaxesCache = null;
        additionalTaxes = "";
    }

    /**
     * When the company flag that skips local calculation is on, tax is copied into
     * additionalTaxesValue as a side effect before it is returned.
     */
    public double getTaxAmount() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.useAvalaraTax) {
            additionalTaxesValue = tax;
        }
        return Money.round(additionalTaxesValue, 4);
    }

    /**
     * Adds up the item's per-tax amounts whose matching non-deleted order tax has the requested
     * type. Taxes with no order-tax entry are skipped, and unparsable amounts are logged and
     * ignored.
     */
    public double getTaxAmount(final DBTax.Type taxType) {
        DBOrder order = getOrder();
        if (order == null) {
            return 0;
        }
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.useAvalaraTax && taxType == DBTax.Type.Tax) {
            return tax;
        }
        double taxAmount = 0;
        List<DBOrderTax> orderTaxes = ListHelper.filter(order.getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
            @Override
            public Boolean getItem(DBOrderTax orderTax) {
                return !orderTax.isDeleted;
            }
        });
        final int precision = 4;
        for (final Map.Entry<String, String> entry : getAmountByTaxMap().entrySet()) {
            DBOrderTax orderTax = ListHelper.firstOrDefault(orderTaxes, new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
                @Override
                public Boolean getItem(DBOrderTax data) {
                    return data.taxId.equals(Integer.parseInt(entry.getKey()));
                }
            });
            if (orderTax == null || orderTax.getType() != taxType) {
                continue;
            }
            try {
                taxAmount = Money.round(Double.valueOf(entry.getValue()) + taxAmount, precision);
            } catch (NumberFormatException e) {
                Log.e("OrderItem", e.getMessage());
            }
        }
        return Money.round(taxAmount, precision);
    }

    /**
     * Total plus tax. total is the value stored by the last recalculateTotal.
     */
    public double getTotal()
    {
        return Money.add(total, getTaxAmount());
    }

    public Double getTareWeight() {
        return getCustomAttributes().tare;
    }

    /**
     * Refund lines never keep a tare weight.
     */
    public void setTareWeight(Double value) {
        value = isRefund() ? null : value;
        getCustomAttributes().tare = value;
    }

    public DBProductService.UnitsOfMeasure getUnits() {
        Integer value = getCustomAttributes().units;
        return value != null ? DBProductService.UnitsOfMeasure.fromInteger(value) : DBProductService.UnitsOfMeasure.EA;
    }

    public String getDisplayUnits() {
        return getUnits().getDisplayValue();
    }

    /**
     * Also records the scale formatter's current precision alongside the units.
     */
    private void setDisplayUnits(Integer value) {
        getCustomAttributes().units = value;
        getCustomAttributes().weightPrecision = Settings.getScaleDecimalFormatter().getPrecision();
    }

    public String getNotes() {
        return getCustomAttributes().notes;
    }

    public void setNotes(String value) {
        getCustomAttributes().notes = value;
    }

    /**
     * Stored in custom attributes, so it is persisted only on save.
     */
    public boolean isPrepaidPackage() {
        return getCustomAttributes().isPrepaidPackage;
    }

    public void setPrepaidPackage(boolean value) {
        getCustomAttributes().isPrepaidPackage = value;

        // A prepaid package cannot be shipped, so a stored option is reset to None.
        if (value && shippingOptionId != null) {
            // Reset the shipping option for prepaid packages.
            shippingOptionId = Shipping.Type.None.id;
        }
    }

    public boolean isPrepaidPackageRedemption() {
        return isPrepaidPackage() && orderPackageItemId != null;
    }

    private DBOrderPackageItem mOrderPackageItem;
    /**
     * Loaded by orderPackageItemId only for redemptions; otherwise the cache is dropped and null
     * is returned.
     */
    public DBOrderPackageItem getOrderPackageItem() {
        if (isPrepaidPackageRedemption()) {
            if (mOrderPackageItem == null) {
                mOrderPackageItem = SyncableEntity.findById(DBOrderPackageItem.class, orderPackageItemId);
            }
        } else {
            mOrderPackageItem = null;
        }
        return mOrderPackageItem;
    }

    public boolean isOrderPackageItemProcessed() {
        return isOrderPackageItemProcessed;
    }

    public void setOrderPackageItemProcessed(boolean orderPackageItemProcessed) {
        isOrderPackageItemProcessed = orderPackageItemProcessed;
    }

    public boolean isAstroReward() {
        return !TextUtils.isEmpty(getAstroRewardId());
    }

    public String getAstroRewardId() {
        return getCustomAttributes().astroRewardId;
    }

    public void setAstroRewardId(String value) {
        getCustomAttributes().astroRewardId = value;
    }

    public String getAstroItemId() {
        return getCustomAttributes().astroItemId;
    }

    public void setAstroItemId(String value) {
        getCustomAttributes().astroItemId = value;
    }

    public void setIsStoredDiscount(boolean value) {
        getCustomAttributes().isStoredDiscount = value;
    }

    public String getSerialNumber() {
        return getCustomAttributes().serialNumber;
    }

    public void setSerialNumber(String value) {
        getCustomAttributes().serialNumber = value;
    }

    public Integer getAdId()
    {
        return this.adId;
    }

    public void setAdId(int value)
    {
        this.adId = value;
    }

    public Double getRefundedQuantity() {
        return getCustomAttributes().refundedQuantity;
    }

    public void setRefundedQuantity(Double quantity) {
        getCustomAttributes().refundedQuantity = quantity;
    }

    public Double getServiceDiscount() {
        return getCustomAttributes().serviceDiscount;
    }

    public void setServiceDiscount(Double discount) {
        getCustomAttributes().serviceDiscount = discount;
    }

    public Boolean getContainsAttributeCombination() {
        return getCustomAttributes().containsAttributeCombination;
    }

    public void setContainsAttributeCombination(boolean value) {
        getCustomAttributes().containsAttributeCombination = value;
    }

    /**
     * Loaded lazily by mobile id and cached. A refund line finds its original through this.
     */
    public DBOrderItem getReturnItem() {
        if (mReturnItem == null && returnItemMobileId != null) {
            mReturnItem = new Select()
                    .from(DBOrderItem.class)
                    .where("mobileId == ?", returnItemMobileId)
                    .executeSingle();
        }
        return mReturnItem;
    }

    public void setReturnItem(DBOrderItem item) {
        mReturnItem = item;
        returnItemMobileId = item != null ? item.mobileId : null;
    }

    /**
     * Return lines accept no new discounts; their discount comes from the original line instead.
     */
    public boolean isDiscountAllowed() {
        return getReturnItem() == null;
    }

    /**
     * Refunds and system-source items are never sent. The first read writes the product's setting
     * into the persisted column.
     */
    public boolean shouldBeSentToKitchen() {
        if (isRefund() || getItemSource().isSystem()) {
            return false;
        }
        if (this.sendToKitchen == null) {
            this.sendToKitchen = getProductService() != null && getProductService().shouldBeSentToKitchen();
        }
        return this.sendToKitchen;
    }

    public void setShouldBeSentToKitchen(boolean send) {
        this.sendToKitchen = send;
    }

    public List<DBAdvertisements> getAds() {
        if (getProductService() == null) {
            return null;
        }

        DBCategory category = getProductService().getCategory();

        if (category == null) {
            return null;
        }

        return category.getAds();
    }

    /**
     * Any failure, such as null data, bad JSON or a missing key, yields null.
     */
    public Object getExternalTransactionDataField(String key) {
        try {
            String transactionData = new JSONObject(externalTransactionData).getString(WebPaymentTask.NODE_TRANSACTION_DATA);
            return new JSONObject(transactionData).get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Groups live modifiers by modifier set and sorts the sets and their modifiers by display
     * order, then by name. Sets whose labels collide are merged into one line. Kitchen print uses
     * kitchen names and bold labels, omits prices, and colors lines matching NO_PATTERN red.
     */
    public String getMenuModifiersDescription(ReceiptSettings settings) {
        ReceiptSettings.RenderMode renderMode = settings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = settings.getReceiptType();
        boolean isForKitchenPrint = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems = getMenuModifiersItems();
        Map<String, String> descriptionMap = new LinkedHashMap<>();
        if (modifierItems.size() > 0) {
            Comparator<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>> comparator
                    = new Comparator<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>>() {
                @Override
                public int compare(
                        Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> lhs,
                        Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> rhs
                ) {
                    if (lhs == null || rhs == null) {
                        return 0;
                    }
                    DBMenuModifierSet.ModifierSetItem leftSetItem = lhs.getKey();
                    DBMenuModifierSet.ModifierSetItem rightSetItem = rhs.getKey();
                    int res = 0;
                    // Display order is compared only when both sides have one; ties fall through
                    // to the display names.
                    if (leftSetItem.displayOrder != null && rightSetItem.displayOrder != null) {
                        res = leftSetItem.displayOrder.compareTo(rightSetItem.displayOrder);
                    }
                    if (res == 0
                            && leftSetItem.getDisplayName(renderMode) != null
                            && rightSetItem.getDisplayName(renderMode) != null) {
                        res = leftSetItem.getDisplayName(renderMode).compareTo(rightSetItem.getDisplayName(renderMode));
                    }
                    return res;
                }
            };
            List<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>> entryList
                    = new ArrayList<>(modifierItems.entrySet());
            Collections.sort(entryList, comparator);
            for (final Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry : entryList) {
                List<String> modifierNames = new ArrayList<>();

                DBMenuModifierSet.ModifierSetItem setItem = entry.getKey();
                String name = isForKitchenPrint && !TextUtils.isEmpty(setItem.modifierSetKitchenName)
                        ? setItem.modifierSetKitchenName : setItem.getDisplayName(renderMode);
                name = name.trim();
                if (!TextUtils.isEmpty(name)) {
                    // An empty set name gives no label, and the modifiers follow directly.
                    name = isForKitchenPrint ? String.format(HTML_TEXT_BOLD_FORMAT, name + ": ") : name + ": ";
                }

                Comparator<DBMenuModifier.ModifierItem> modifiersComparator = new Comparator<DBMenuModifier.ModifierItem>() {
                    @Override
                    public int compare(DBMenuModifier.ModifierItem lhs, DBMenuModifier.ModifierItem rhs) {
                        if (lhs == null || rhs == null) {
                            return 0;
                        }

                        int res = 0;
                        if (lhs.displayOrder != null && rhs.displayOrder != null) {
                            res = lhs.displayOrder.compareTo(rhs.displayOrder);
                        }
                        if (res == 0
                                && lhs.getDisplayName(renderMode) != null
                                && rhs.getDisplayName(renderMode) != null) {
                            res = lhs.getDisplayName(renderMode).compareTo(rhs.getDisplayName(renderMode));
                        }
                        return res;
                    }
                };

                List<DBMenuModifier.ModifierItem> mItems = entry.getValue();
                // The list being sorted belongs to the map just built by getMenuModifiersItems, so
                // the sort has no effect outside this call.
                Collections.sort(mItems, modifiersComparator);

                for (DBMenuModifier.ModifierItem item : mItems) {
                    String itemName = isForKitchenPrint && !TextUtils.isEmpty(item.modifierKitchenName)
                            ? item.modifierKitchenName : item.getDisplayName(renderMode);
                    Double modifierPrice = item.calculatedPrice;
                    if (!isGiftReceipt
                            && !isForKitchenPrint
                            && modifierPrice != null
                            && modifierPrice != 0)
                    {
                        // Prices are omitted on gift receipts and kitchen print and for zero or
                        // missing prices. The text then reads like "Bacon @ " followed by the
                        // formatted price.
                        itemName += " @ " + Money.formatCurrency(modifierPrice);
                    }

                    // intValue truncates, so a quantity of 1.5 shows no multiplier.
                    if (item.quantity.intValue() > 1) {
                        itemName += " x " + item.quantity;
                    }

                    List<String> tagList = new ArrayList<>();
                    // Pizza side and option value become a tag such as "(Left-Light)" when
                    // present.
                    if (item.pizzaSide != null) {
                        DBOrderItemMenuModifier.PizzaSide pizzaSide = DBOrderItemMenuModifier.PizzaSide.fromId(item.pizzaSide);
                        if (pizzaSide != null) {
                            tagList.add(pizzaSide.toString());
                        }
                    }
                    if (!TextUtils.isEmpty(item.modifierOptionValue)) {
                        tagList.add(item.modifierOptionValue);
                    }
                    if (!tagList.isEmpty()) {
                        itemName += " (" + ListHelper.join(tagList, "-") + ")";
                    }

                    if (isForKitchenPrint) {
                        Matcher matcher = NO_PATTERN.matcher(itemName.toLowerCase());
                        if (matcher.find()) {
                            itemName = String.format(HTML_TEXT_RED_COLOR_FORMAT, itemName);
                        }
                    }

                    modifierNames.add(itemName);
                }

                // A second set with the same label is prepended to the existing text, so the two
                // sets share one line.
                String description = descriptionMap.get(name);

                boolean compactViewForKitchen = isForKitchenPrint && settings.isCompactModifiersModeEnabled();

                // In compact kitchen mode, a leading tab and a newline-plus-tab separator put each
                // modifier on its own indented line.
                if (compactViewForKitchen)
                {
                    modifierNames.add(0, "\t");
                }

                if (description != null) {
                    modifierNames.add(0, description);
                }
                descriptionMap.put(name, ListHelper.join(modifierNames, compactViewForKitchen ? "\n\t" : ", "));
            }
        }
        if (descriptionMap.size() > 0)
        {
            List<String> descriptionStrings = new ArrayList<>();
            for (Map.Entry<String, String> e : descriptionMap.entrySet()) {
                String description = String.format("%s%s", e.getKey(), e.getValue());

                if (isForKitchenPrint) {
                    Matcher nameMatcher = NO_PATTERN.matcher(e.getKey().toLowerCase());
                    if (nameMatcher.find()) {
                        description = String.format(HTML_TEXT_RED_COLOR_FORMAT, description);
                    }
                }

                descriptionStrings.add(description);
            }
            return ListHelper.join(descriptionStrings, isForKitchenPrint ? "<br/>" : "\n");
        }

        return "";
    }

    /**
     * Builds "Name: value, value" per attribute, with prices except on kitchen and gift receipts.
     * Values and lines are sorted alphabetically. Returns null instead of an empty string when
     * there are no attributes.
     */
    public String getAttributesDescription(ReceiptSettings settings) {
        ReceiptSettings.RenderMode renderMode = settings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = settings.getReceiptType();
        boolean isForKitchenPrint = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);
        Map<DBProductAttributes, List<DBProductAttributesMap>> attribs = getAttributes();
        List<String> descriptionStrings = new ArrayList<>();

        for (Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> entry : attribs.entrySet()) {
            String attrName = String.format("%s: ", entry.getKey().name);
            List<String> attrItems = new ArrayList<>();
            for (DBProductAttributesMap item : entry.getValue()) {
                String info = item.name;
                if (!isForKitchenPrint && !isGiftReceipt && item.price != 0)
                {
                    info += String.format(" @ %s", Money.formatCurrency(item.price));
                }
                attrItems.add(info);
            }
            Collections.sort(attrItems);

            String attrItemsString = ListHelper.join(attrItems, ", ");

            if (isForKitchenPrint) {
                attrItemsString = String.format(HTML_TEXT_BOLD_INDENTED_FORMAT, "+ ", attrItemsString);
            }

            descriptionStrings.add(attrName + attrItemsString);
        }

        if (descriptionStrings.size() > 0) {
            Collections.sort(descriptionStrings);
            return ListHelper.join(descriptionStrings, isForKitchenPrint ? "<br/>" : "\n");
        }

        return null;
    }

    /**
     * Assembles sections in a fixed order: gift card, membership, attributes, modifiers, customer,
     * players, salesperson, shipping warning, serial number, receipt text, notes. Each section has
     * its own visibility rule for the render mode and receipt type. The result is joined with line
     * breaks, or with HTML breaks for kitchen print.
     */
    public String getOrderItemDescriptionForReceiptSettings(ReceiptSettings settings) {
        ArrayList<String> descriptions = new ArrayList<>();

        DBEmployee salesPerson = getSalesPerson();
        DBCustomer customer = getCustomer();
        String notes = getNotes();
        String serialNumber = getSerialNumber();

        ReceiptSettings.RenderMode renderMode = settings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = settings.getReceiptType();

        boolean isDisplayMode = ReceiptSettings.RenderMode.isPureDisplayMode(renderMode);
        boolean isWorkflowMode = ReceiptSettings.RenderMode.isDisplayMode(renderMode);
        boolean isForKitchenPrint = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);

        // Gift Card
        String giftCardDescription = getGiftCardDescription(settings);
        if (!TextUtils.isEmpty(giftCardDescription)) {
            descriptions.add(giftCardDescription);
        }

        // Membership Enrollment
        String membershipDescription = getMembershipDescription(settings);
        if (!TextUtils.isEmpty(membershipDescription)) {
            descriptions.add(membershipDescription);
        }

        // Attributes
        String attributesDescription = getAttributesDescription(settings);
        if (!TextUtils.isEmpty(attributesDescription)
                && (isWorkflowMode || isForKitchenPrint
                    || settings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemAttribute)))
        {
            descriptions.add(attributesDescription);
        }

        // Menu Modifiers
        String menuAttrs = getMenuModifiersDescription(settings);
        if (!TextUtils.isEmpty(menuAttrs)) {
            descriptions.add(menuAttrs);
        }

        // Customer Details
        DBCompany company = DBCompany.currentCompany();
        boolean isRestaurantMode = DBCompany.getCurrentBusinessType().isRestaurant();
        // The customer is never shown on kitchen print. In restaurant mode it is shown only in
        // pure display mode.
        if (DBCustomer.isValidCustomer(customer) && !isForKitchenPrint && (!isRestaurantMode || isDisplayMode)) {
            String customerName = customer.getFirstNameWithLastInitial();
            descriptions.add(String.format("%s: %s", LocalizationManager.getString(R.string.customer), customerName));
        }

        // Golf companies list the tee-sheet players that have a first name, under a pluralized
        // label.
        if (company != null && company.isGolfEnabled() && !isForKitchenPrint) {
            List<TeeSheetCustomer> playerCustomers;
            List<TeeSheetCustomer> teeSheetCustomersInfo = getCustomAttributes().teeSheetCustomersInfo;
            if (teeSheetCustomersInfo != null && !teeSheetCustomersInfo.isEmpty()) {
                List<TeeSheetCustomer> filteredCustomers = ListHelper.filter(teeSheetCustomersInfo,
                        new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                    @Override
                    public Boolean getItem(TeeSheetCustomer item) {
                        return !TextUtils.isEmpty(item.firstName);
                    }
                });
                playerCustomers = filteredCustomers;
            } else {
                playerCustomers = null;
            }
            if (playerCustomers != null && playerCustomers.size() > 0) {
                String playersList = ListHelper.join(playerCustomers, ", ", new ListHelper.ItemDelegate<TeeSheetCustomer, Object>() {
                    @Override
                    public Object getItem(TeeSheetCustomer data) {
                        return data.getPlayerName();
                    }
                });
                descriptions.add(
                        String.format("%s: %s",
                                LocalizationManager.getQuantityString(R.plurals.players, playerCustomers.size()),
                                playersList)
                );
            }
        }

        // Sales Person
        boolean canAddSalesPerson = (salesPerson != null && !isForKitchenPrint
                && (!isRestaurantMode && settings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSalesPerson)
                    || isDisplayMode));

        // A required salesperson is also rendered when none is assigned. An empty formatted name
        // becomes the warning sign, so the gap is visible.
        boolean addBlankSalesPerson = isDisplayMode && company != null && company.isSalesPersonRequired;

        if (canAddSalesPerson || addBlankSalesPerson) {
            DBProductService productService = getProductService();
            boolean isService = productService != null && productService.isService;
            String salesPersonTitle = isService
                    ? LocalizationManager.getString(R.string.service_provider)
                    : LocalizationManager.getString(R.string.salesperson);
            DBReceiptDesignerSettings viewSettings = settings.getReceiptFieldSettings(DBReceiptDesignerSettings.ReceiptFieldType.ItemSalesPersonView);
            // The receipt-designer view setting selects the name format, defaulting to first name
            // with last initial.
            NameFormatter.Type nameFormatterType = NameFormatter.Type.fromId(viewSettings == null
                    ? NameFormatter.Type.FirstNameLastInitial.getId() : viewSettings.state);
            String salesPersonName = NameFormatter.formatName(nameFormatterType, salesPerson);
            if (TextUtils.isEmpty(salesPersonName)) {
                salesPersonName = WARNING_SIGN;
            }
            descriptions.add(String.format("%s: %s", salesPersonTitle, salesPersonName));
        }

        if (isDisplayMode && hasConflictingShippingOption()) {
            descriptions.add(String.format("%s %s", WARNING_SIGN, LocalizationManager.getString(R.string.shipping_option_conflict)));
        }

        // Serial Number
        if (!TextUtils.isEmpty(serialNumber)) {
            // The serial number is hidden in pure display mode and otherwise follows workflow mode
            // or the receipt field setting.
            if (!isDisplayMode && (isWorkflowMode || settings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSerialNumber))) {
                descriptions.add(LocalizationManager.getString(R.string.receipt_serial_number_format, serialNumber));
            }
        }

        if (!TextUtils.isEmpty(getCustomAttributes().receiptText) && !isGiftReceipt && !isForKitchenPrint) {
            descriptions.add(getCustomAttributes().receiptText);
        }

        // Notes
        boolean hasNotes = !TextUtils.isEmpty(notes);
        if (hasNotes) {
            // Golf companies show notes in every mode, including kitchen print and gift receipts.
            // Otherwise notes need a non-display, non-gift output with workflow mode, kitchen
            // print or the visible field.
            boolean shouldAddNotes = !isDisplayMode && !isGiftReceipt
                    && (isWorkflowMode || isForKitchenPrint || settings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemNotes))
                    || (company != null && company.isGolfEnabled());
            if (shouldAddNotes) {
                String formattedNotes = LocalizationManager.getString(R.string.receipt_notes_format, notes);
                descriptions.add(isForKitchenPrint ? String.format("<b>***%s</b>", formattedNotes) : formattedNotes);
            }
        }

        return ListHelper.join(descriptions, isForKitchenPrint ? "<br/>" : "\n");
    }

    public String getOrderItemDescription() {
        // Default receipt settings drive the on-screen description.
        return getOrderItemDescriptionForReceiptSettings(new ReceiptSettings());
    }

    /**
     * Restaurants print the product code and other businesses the short description, when set,
     * falling back to the item name. The result is upper-cased.
     */
    public String getKitchenName()
    {
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
        boolean isRestaurantMode = businessType.isRestaurant();
        DBProductService productService = getProductService();
        String name = this.name;

        if (productService != null) {
            if (isRestaurantMode && !TextUtils.isEmpty(productService.productCode)) {
                name = productService.productCode;
            }

            if (!isRestaurantMode && !TextUtils.isEmpty(productService.productShortDescription)) {
                name = productService.productShortDescription;
            }
        }

        name = name.toUpperCase();

        return name;
    }

    private String mDisplayName;
    /**
     * Cached on first success together with the self-ordering setting's value at that time. Items
     * without a product return name and do not cache it.
     */
    public String getDisplayName() {
        if (mDisplayName != null) {
            return mDisplayName;
        }
        DBProductService productService = getProductService();
        if (productService == null) {
            return name;
        }
        mDisplayName = !TextUtils.isEmpty(productService.onlineOrderName)
                && Settings.getBool(Settings.SELF_ORDERING_ACTIVE)
                ? productService.onlineOrderName
                : productService.name;

        return mDisplayName;
    }

    /**
     * Uses the stored discount column, so it reflects the last recalculateTotal.
     */
    double getDiscountedSubtotal() {
        return Money.subtract(getSubTotal(), getDiscountAmount());
    }

    public double getFullPrice() {
        return getFullPrice(null);
    }

    /**
     * On a finalized order without an explicit base, the stored price is returned as is, without
     * attribute or modifier costs.
     */
    private double getFullPrice(Double originalPrice) {
        DBOrder order = getOrder();
        if (order != null && order.isFinalized() && originalPrice == null) {
            return price;
        }
        return getPriceWithAttributes(originalPrice);
    }

    double getPriceWithAttributes() {
        return getPriceWithAttributes(null);
    }

    /**
     * Adds attribute and modifier costs to the base and clamps at zero. For example, 5.00 with
     * 1.50 attributes and -7.00 modifiers gives 0. Prepaid redemptions keep their base price.
     */
    private double getPriceWithAttributes(Double originalPrice) {
        if (originalPrice == null) {
            originalPrice = price;
        }
        if (isPrepaidPackageRedemption()) {
            // Redemption item may have a fixed price and shouldn't include attributes
            // or menu modifiers related costs.
            return originalPrice;
        }
        double result = Money.add(originalPrice, getAttributesCost());
        result = Money.add(result, getMenuModifiersCost());
        return result >= 0 ? result : 0;
    }

    /**
     * A predefined subtotal wins; otherwise the full price is multiplied by quantity.
     */
    public double getSubTotal() {
        if (predefinedSubtotal != null) {
            return predefinedSubtotal;
        }
        return getSubTotal(getFullPrice());
    }

    public double getSubTotal(double price) {
        return Money.multiply(price, quantity);
    }

    /**
     * Kit items, predefined subtotals and items without a product use the plain subtotal. For
     * example, with a catalog price of 12.00, a receipt price of 10.00 and quantity 2, tips are
     * based on 24.00 plus attribute and modifier costs.
     */
    double getTipEligibleSubTotal() {
        if (!isEligibleForTips()) {
            return 0;
        }
        DBProductService productService = getProductService();
        if (productService == null || predefinedSubtotal != null || kitProductItemId != null) {
            return getSubTotal();
        }
        // For non-kit item, consider either a receipt price or catalog price, whichever is greater.
        double tipEligiblePrice = Math.max(productService.getPrice(), this.price);
        return getSubTotal(getFullPrice(tipEligiblePrice));
    }

    /**
     * Checks in order: return lines and system items never qualify, and a null discount always
     * does. Payment-linked system discounts may need loyalty eligibility. Kit and meal members
     * need bundle support and a parent product open to that discount type. The system sale
     * discount needs an active sale. Category and SKU discounts must match, and CostPlus needs a
     * positive cost.
     */
    public boolean isDiscountApplicable(DBDiscount discount) {
        if (!isDiscountAllowed() || getItemSource().isSystem()) {
            return false;
        }
        if (discount == null) {
            // A null discount is always considered applicable.
            return true;
        }
        if (discount.isSystemDiscount() && discount.paymentMobileId != null) {
            if (discount.requireSpecialPermission) {
                // May require special permission for applying discounts of this type.
                return isPayableByLoyalty();
            }
            return true;
        }
        if (kitProductItemId != null || mealGroupNumber != null) {
            if (!discount.isApplicableToBundleItems) {
                return false;
            }
            DBProductService productService;
            if (kitProductItemId != null) {
                // A kit member is judged by its kit product, and a meal member by the product of
                // the meal's main item.
                productService = DBProductService.findById(DBProductService.class, kitProductItemId);
            } else {
                DBOrder order = getOrder();
                if (order != null) {
                    DBOrderItem mealMainItem = order.getMealMainItem(mealGroupNumber);
                    productService = mealMainItem != null ? mealMainItem.getProductService() : null;
                } else {
                    productService = null;
                }
            }
            if (productService != null) {
                boolean isAppropriateType = discount.isAutomationEnabled
                        ? productService.isAffectedByAutomatedDiscounts
                        : productService.isAffectedByManualDiscounts;
                if (!isAppropriateType) {
                    return false;
                }
            }
        }
        if (discount.isSystemDiscount()) {
            if (DBDiscount.SYSTEM_CODE_SALE.equals(discount.couponCode)) {
                return isActiveSale();
            }
            return true;
        }
        boolean available = true;
        if (discount.getType() == DBDiscount.Type.Category) {
            DBProductService productService = getProductService();
            DBCategory category = productService != null ? productService.getCategory() : null;
            available = discount.isCategoryApplicable(category);
        }
        if (discount.getType() == DBDiscount.Type.SKU) {
            available = discount.isProductApplicable(getProductService());
        }
        if (discount.getAmountType() == DBDiscount.AmountType.CostPlus) {
            available &= (cost != null && cost > 0);
        }
        return available;
    }

    /**
     * Applies the pending item-level discounts, or re-applies the live ones when nothing is
     * pending. Every existing item-level discount is first marked deleted, with unsaved ones
     * removed, and each chosen one is revived. Amounts are recomputed in turn on the remaining
     * base when the item changed. The flags are raised when the total or the presence of a
     * price-override discount changes.
     */
    public void recalculateItemLevelDiscounts() {
        if (!isDiscountAllowed()) {
            mItemLevelDiscountsToApply.clear();
            mIsDiscountsCleared = false;
            return;
        }
        boolean isRecalculateRequired = mItemLevelDiscountsToApply.size() == 0
                || isItemChanged() || isDiscountAmountChanged() || isDiscountChanged();

        List<DBOrderDiscount> orderDiscountsToApply = mItemLevelDiscountsToApply;
        if (orderDiscountsToApply.size() == 0) {
            // These live discounts are collected before the loop below marks them deleted; the
            // apply loop then clears their deleted flag again.
            orderDiscountsToApply = getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem);
        }

        double subTotal = Money.subtract(getSubTotal(),
                getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically));
        double oldItemLevelDiscountAmount = getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem);
        double discountAmount = 0;
        boolean hadPriceOverrideTypeAmount = false;
        boolean hasPriceOverrideTypeAmount = false;
        List<DBOrderDiscount> allDiscounts = getOrderDiscounts(null);
        for (DBOrderDiscount orderDiscount : getOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToItem)) {
            if (!orderDiscount.isDeleted && DBDiscount.AmountType.isPriceOverrideType(orderDiscount.amountType)) {
                hadPriceOverrideTypeAmount = true;
            }
            orderDiscount.markAsDeleted();
            if (!orderDiscount.isSaved()) {
                allDiscounts.remove(orderDiscount);
            }
        }

        double remainingSubTotal = subTotal;
        for (DBOrderDiscount orderDiscount : orderDiscountsToApply) {
            LogManager.log("Applying discount: %s to item %s", this.discount, this);
            double newDiscountAmount = orderDiscount.amount;
            if (DBDiscount.AmountType.isPriceOverrideType(orderDiscount.amountType)) {
                hasPriceOverrideTypeAmount = true;
            }
            if (isRecalculateRequired) {
                DBDiscount discount = orderDiscount.getDiscount();
                if (discount != null) {
                    DBDiscount.DiscountAmountDetails amountDetails = discount.calculateAmount(this, remainingSubTotal);
                    newDiscountAmount = amountDetails.amount;
                }
                orderDiscount.amount = newDiscountAmount;
            }
            // The running sum is capped at the subtotal by absolute value, which also covers
            // negative refund subtotals. For example, with a subtotal of 10.00, discounts of 8.00
            // and 5.00 become 8.00 and 2.00.
            if (Math.abs(discountAmount + newDiscountAmount) > Math.abs(subTotal)) {
                newDiscountAmount = Money.subtract(subTotal, discountAmount);
                orderDiscount.amount = newDiscountAmount;
            }
            orderDiscount.isDeleted = false;
            if (!orderDiscount.isSaved()) {
                LogManager.log("Adding discount %s to discounts list", orderDiscount);
                allDiscounts.add(orderDiscount);
            }
            remainingSubTotal = Money.subtract(remainingSubTotal, newDiscountAmount);
            discountAmount = Money.add(discountAmount, newDiscountAmount);
        }

        setOrderDiscounts(allDiscounts);

        if (oldItemLevelDiscountAmount != discountAmount) {
            onDiscountAmountChanged();
        }
        if (hadPriceOverrideTypeAmount != hasPriceOverrideTypeAmount) {
            onDiscountChanged();
        }

        mItemLevelDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }

    /**
     * Replaces every order-level discount with the pending ones, whose amounts the caller has
     * already computed. The new sum is compared with the previous order-level share, discount
     * minus individualDiscount, to decide the amount flag.
     */
    public void applyOrderLevelDiscounts() {
        if (!isDiscountAllowed()) {
            mOrderLevelDiscountsToApply.clear();
            return;
        }
        List<DBOrderDiscount> orderDiscountsToReplace = getOrderDiscounts(
                DBOrderDiscount.AssignmentType.AssignedToOrder);
        List<DBOrderDiscount> allDiscounts = getOrderDiscounts(null);
        for (DBOrderDiscount orderDiscount : orderDiscountsToReplace) {
            orderDiscount.markAsDeleted();
            if (!orderDiscount.isSaved()) {
                allDiscounts.remove(orderDiscount);
            }
        }
        double currentOrderLevelDiscountAmount = this.discount - this.individualDiscount;
        double discountAmount = 0;
        for (DBOrderDiscount orderDiscount : mOrderLevelDiscountsToApply) {
            LogManager.log("Applying discount: %s to item %s", orderDiscount, this);
            if (!orderDiscount.isSaved()) {
                LogManager.log("Adding discount %s to discounts list", orderDiscount);
                allDiscounts.add(orderDiscount);
            }
            discountAmount = Money.add(discountAmount, orderDiscount.amount);
        }
        setOrderDiscounts(allDiscounts);

        if (currentOrderLevelDiscountAmount != discountAmount) {
            onDiscountAmountChanged();
        }

        mOrderLevelDiscountsToApply.clear();
    }

    /**
     * Looks at deleted or zero-amount discounts. Non-deleted zero-amount order-level discounts
     * from the same source as the automated discount are kept aside as restorable, and the others
     * are deleted with relations. The check below decides which restorable ones survive.
     */
    public void removeReservedDiscounts() {
        List<DBOrderDiscount> restorableDiscounts = new ArrayList<>();
        for (DBOrderDiscount orderDiscount : getOrderDiscounts(null)) {
            if (orderDiscount.isDeleted || orderDiscount.amount == 0) {
                DBDiscount discount = orderDiscount.getDiscount();
                if (!orderDiscount.isDeleted && discount != null
                        && discount.getDiscountSource() == DBDiscount.DiscountSource.Astro
                        && orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder) {
                    restorableDiscounts.add(orderDiscount);
                } else {
                    orderDiscount.deleteWithRelations();
                }
            }
        }
        checkAstroReservedDiscounts(restorableDiscounts);
    }

    private void checkAstroReservedDiscounts(List<DBOrderDiscount> restorableDiscounts) {
        // With no automated discount on the item, none of the restorable discounts are kept.
        DBOrderDiscount orderDiscount = getAutomatedOrderDiscount();
        if (orderDiscount == null) {
            for (DBOrderDiscount rd : restorableDiscounts) {
                rd.deleteWithRelations();
            }
            return;
        }
        DBDiscount appliedDiscount = orderDiscount.getDiscount();
        if (appliedDiscount == null || appliedDiscount.getDiscountSource() != DBDiscount.DiscountSource.Astro) {
            // Remove all restorable discounts, because applied automated discount
            // is not an Astro discount.
            for (DBOrderDiscount discount : restorableDiscounts) {
                discount.deleteWithRelations();
            }
            return;
        }
        // For an Astro automated discount, the reserved amount determines how many zero-amount
        // order-level Astro discounts to keep. For example, 5.00 reserved at a rate of 2.00 gives
        // ceil(2.5) = 3. A stored discount holds its value in reservedAmount with an amount of 0.
        double reservedAmount = orderDiscount.reservedAmount != 0 ? orderDiscount.reservedAmount : orderDiscount.amount;
        double discountRate = orderDiscount.rate;
        if (reservedAmount == 0 || discountRate == 0) {
            // Remove all restorable discounts, because applied discount has no value.
            for (DBOrderDiscount discount : restorableDiscounts) {
                discount.deleteWithRelations();
            }
            return;
        }

        int restoreCount;
        boolean isPercentage = Objects.equals(
                DBDiscount.AmountType.Percentage.getValue(), appliedDiscount.amountType);
        if (isPercentage) {
            // Percentage discounts divide the reserved amount by the unit price instead of by the
            // rate. For example, 9.00 reserved at a price of 4.00 gives ceil(2.25) = 3.
            restoreCount = (int)Math.ceil(Money.divide(reservedAmount, price));
        } else {
            restoreCount = (int)Math.ceil(Money.divide(reservedAmount, discountRate));
        }

        // Up to restoreCount discounts whose externalId equals the applied discount's are kept.
        // Mismatched ones, and any beyond the count, are deleted with relations.
        for (DBOrderDiscount discount : restorableDiscounts) {
            if (restoreCount <= 0) {
                discount.deleteWithRelations();
                continue;
            }
            DBDiscount restoredDiscount = discount.getDiscount();
            if (restoredDiscount == null ||
                    TextUtils.isEmpty(restoredDiscount.externalId) ||
                    !restoredDiscount.externalId.equals(appliedDiscount.externalId)) {
                discount.deleteWithRelations();
                continue;
            }
            restoreCount--;
        }
    }

    public boolean isRefund()
    {
        return quantity < 0.0;
    }

    /**
     * Compares rounded quantities. For example, 3 sold with 1 refunded can still be refunded,
     * while 3 sold with 3 refunded cannot.
     */
    public boolean isRefundable()
    {
        return !isRefund()
            && Money.roundDecimalQuantity(quantity) > Money.roundDecimalQuantity(getRefundedQuantity());
    }

    /**
     * Unlike isRefund, this reads maxReturnQuantity, which createRefundOrderItem makes negative.
     */
    public boolean isReturn()
    {
        return getMaxReturnQuantity() < 0.0;
    }

    /**
     * Writes an array of {id, name, items:[{id, name, price}]}. putOpt leaves out null values, and
     * an empty map gives null instead of "[]".
     */
    private String serializeAttributesToJSON(Map<DBProductAttributes, List<DBProductAttributesMap>> attribs)
    {
        if (attribs.size() == 0) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> entry : attribs.entrySet()) {
            JSONArray itemsJSON = new JSONArray();
            for (DBProductAttributesMap item : entry.getValue()) {
                JSONObject jsonItem = new JSONObject();
                try {
                    jsonItem.putOpt(PRODUCT_ATTRIBUTES_ID_KEY, item.id);
                    jsonItem.putOpt(PRODUCT_ATTRIBUTES_NAME_KEY, item.name);
                    jsonItem.putOpt(PRODUCT_ATTRIBUTES_PRICE_KEY, item.price);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                itemsJSON.put(jsonItem);
            }
            JSONObject jsonEntry = new JSONObject();
            try {
                jsonEntry.putOpt(PRODUCT_ATTRIBUTES_ID_KEY, entry.getKey().id);
                jsonEntry.putOpt(PRODUCT_ATTRIBUTES_NAME_KEY, entry.getKey().name);
                jsonEntry.putOpt(PRODUCT_ATTRIBUTES_ITEMS_KEY, itemsJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json.put(jsonEntry);
        }
        return json.toString();
    }

    /**
     * Without an attribute combination, each attribute and value is looked up by id and dropped
     * when missing. With one, blank objects are used, because the stored values are not product
     * attribute rows. Ids, names and prices come from the JSON, prices are rounded to cents, and
     * entries without an items array are skipped.
     */
    private Map<DBProductAttributes, List<DBProductAttributesMap>> deserializeAttributesFromJSON(String json)
    {
        Boolean containsAttributes = getContainsAttributeCombination();
        Map<DBProductAttributes, List<DBProductAttributesMap>> attribs = new HashMap<>();
        if (TextUtils.isEmpty(json)) {
            return attribs;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return attribs;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonEntry = jsonArray.optJSONObject(i);
            if (jsonEntry == null) {
                continue;
            }
            Integer attrId = jsonEntry.optInt(PRODUCT_ATTRIBUTES_ID_KEY, 0);
            String attrName = jsonEntry.optString(PRODUCT_ATTRIBUTES_NAME_KEY, "");
            JSONArray attributeMaps = jsonEntry.optJSONArray(PRODUCT_ATTRIBUTES_ITEMS_KEY);
            DBProductAttributes productAttributes = !containsAttributes
                    ? DBProductAttributes.productAttributesWithId(attrId)
                    : new DBProductAttributes();
            if (productAttributes == null || attributeMaps == null) {
                continue;
            }
            DBProductAttributes attrClone = productAttributes.copy();
            attrClone.id = attrId;
            attrClone.name = attrName;
            List<DBProductAttributesMap> attrMaps = new ArrayList<>();
            for (int j = 0; j < attributeMaps.length(); j++) {
                JSONObject jsonMap = attributeMaps.optJSONObject(j);
                if (jsonMap == null) {
                    continue;
                }
                Integer attrMapId = jsonMap.optInt(PRODUCT_ATTRIBUTES_ID_KEY, 0);
                String attrMapName = jsonMap.optString(PRODUCT_ATTRIBUTES_NAME_KEY, "");
                Double attrMapPrice = jsonMap.optDouble(PRODUCT_ATTRIBUTES_PRICE_KEY, 0);
                DBProductAttributesMap attrMap = !containsAttributes
                        ? DBProductAttributesMap.productAttributesMapWithId(attrMapId)
                        : new DBProductAttributesMap();
                if (attrMap == null) {
                    continue;
                }
                DBProductAttributesMap attrMapClone = attrMap.copy();
                attrMapClone.id = attrMapId;
                attrMapClone.name = attrMapName;
                attrMapClone.price = Money.roundToCents(attrMapPrice);
                attrMaps.add(attrMapClone);
            }
            attribs.put(attrClone, attrMaps);
        }
        return attribs;
    }

    @Override
    public boolean saveWithoutRelations() {
        // Serialize parsed custom attributes to json so that their changes are saved into db,
        // then reload them from the saved value.
        if (mParsedCustomAttributes != null) {
            customAttributes = mParsedCustomAttributes.toJson();
        }
        // Dropping the signed waiver cache as well makes the next read reflect what was just
        // saved.
        reloadCustomAttributes();
        mSignedWaiversCache = null;
        return super.saveWithoutRelations();
    }

    /**
     * Map incoming json values into entity object properties
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        String customAttributesValue = this.customAttributes;
        super.mapPropertyValuesFromJSON(jsonObject);
        // The cache is dropped only when the column actually changed, so unsaved edits to the
        // parsed object survive an import that carries the same string.
        if (!Objects.equals(this.customAttributes, customAttributesValue)) {
            reloadCustomAttributes();
        }
    }

    @Override
    public boolean saveWithRelations()
    {
        // Saves the item first, then the gift card, membership activation, modifiers, every
        // discount including deleted ones so their deletion is stored, and refund details. Returns
        // true regardless of the base save result.
        super.saveWithRelations();

        DBGiftCard giftCard = getGiftCard();
        if (giftCard != null) {
            giftCard.saveWithRelations();
        }

        DBMembershipActivation membershipActivation = getMembershipActivation();
        if (membershipActivation != null) {
            membershipActivation.saveWithRelations();
        }

        List<DBOrderItemMenuModifier> modifiers = getMenuModifiers();
        for (DBOrderItemMenuModifier modifier : modifiers) {
            modifier.saveWithRelations();
        }

        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        for (DBOrderDiscount orderDiscount : discounts) {
            orderDiscount.saveWithRelations();
        }

        DBRefundDetails refundDetails = getRefundDetails();
        if (refundDetails != null) {
            refundDetails.saveWithRelations();
        }

        return true;
    }

    /**
     * Fills the activation from the item, falling back to the order's salesperson. When the item
     * has no customer mobile id, the customer is taken from the order.
     */
    void completeMembershipActivationIfNeeded() {
        DBMembershipActivation membershipActivation = getMembershipActivation();
        DBOrder order = getOrder();
        if (membershipActivation == null || order == null) {
            return;
        }
        membershipActivation.employeeId = this.stylistId;

        if (membershipActivation.employeeId == null) {
            membershipActivation.employeeId = order.salesPersonId;
        }

        membershipActivation.price = this.price;
        membershipActivation.creationDate = order.createdOn;
        membershipActivation.customerId = this.customerId;
        membershipActivation.customerMobileId = this.customerMobileId;
        if (membershipActivation.customerMobileId == null) {
            membershipActivation.customerId = order.customerId;
            membershipActivation.customerMobileId = order.customerMobileId;
        }
    }

    /**
     * For a refund the original's refunded quantity grows by the returned amount; for example, 1
     * refunded plus a -2 line gives 3. Stock is then adjusted unless the refund is not returned to
     * stock. The product's transient matrixCombination field decides between matrix and product
     * stock. setProductService clears that field, and createRefundOrderItem sets it again.
     */
    void reserveQuantityIfNeeded()
    {
        DBOrderItem returnItem = getReturnItem();

        if (returnItem != null && isRefund())
        {
            returnItem.setRefundedQuantity(Money.roundDecimalQuantity(returnItem.getRefundedQuantity() - this.quantity));
            returnItem.markAsUpdated();
            returnItem.saveWithoutRelations();
        }

        boolean shouldSkipReservation = isRefund() && !returnToStock;
        DBProductService productService = getProductService();
        if (shouldSkipReservation || productService == null) {
            return;
        }
        DBProductAttributesMap matrixCombination = productService.matrixCombination;
        if (matrixCombination != null) {
            matrixCombination.reserveQuantity(this.quantity);
            matrixCombination.saveWithRelations();
        } else {
            productService.reserveQuantity(this.quantity);
            productService.saveWithRelations();
        }
    }

    /**
     * Rebuilds the tax total from the stored per-tax amounts at 4 decimals, skipping unparsable
     * values.
     */
    private void restoreAdditionalTaxesAmount() {
        double summaryTax = 0;
        for (Map.Entry<String, String> entry : getAmountByTaxMap().entrySet()) {
            try {
                summaryTax = Money.add(summaryTax, Double.valueOf(entry.getValue()), 4);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        additionalTaxesValue = summaryTax;
    }

    /**
     * Used when a stored order is reopened. It restores the tax total and sale discount, then
     * marks the item dirty so the next recalculateTotal runs. onItemChanged still asserts that the
     * order is editable.
     */
    public void resume() {
        restoreAdditionalTaxesAmount();
        // Restore the sale discount.
        DBDiscount.createSaleDiscount(this);
        onItemChanged();
    }

    @Override
    public boolean deleteWithRelations()
    {
        // Membership activation, modifiers and discounts are deleted before the item. The gift
        // card and refund details are not deleted here.
        DBMembershipActivation membershipActivation = getMembershipActivation();
        if (membershipActivation != null) {
            membershipActivation.deleteWithRelations();
        }

        List<DBOrderItemMenuModifier> modifiers = getMenuModifiers();
        for (DBOrderItemMenuModifier modifier : modifiers) {
            modifier.deleteWithRelations();
        }

        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        for (DBOrderDiscount discount : discounts) {
            discount.deleteWithRelations();
        }

        return super.deleteWithRelations();
    }

    @Override
    public void removeFromCacheWithRelations() {
        // Evicts the gift card, discounts and modifiers from the cache along with the item.
        super.removeFromCacheWithRelations();

        DBGiftCard giftCard = getGiftCard();
        if (giftCard != null) {
            giftCard.removeFromCacheWithRelations();
        }

        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        for (DBOrderDiscount discount : discounts) {
            discount.removeFromCacheWithRelations();
        }

        List<DBOrderItemMenuModifier> modifiers = getMenuModifiers();
        for (DBOrderItemMenuModifier modifier : modifiers) {
            modifier.removeFromCacheWithRelations();
        }
    }

    /**
     * Does nothing for an item already deleted. Otherwise it marks the item and its children
     * deleted, drops reserved discounts and disables automation. recalculateTotal(true) then
     * zeroes discounts and tax because the item is deleted, and everything is saved.
     */
    public void voidItem() {
        if (isDeleted) {
            return;
        }
        markAsDeleted();
        removeReservedDiscounts();
        setDisableAutomatedDiscounts(true);
        recalculateTotal(true);
        saveWithRelations();
    }

    @Override
    public void markAsDeleted()
    {
        // Cascades the deleted flag to the membership activation, modifiers and discounts without
        // deleting rows, so the next save writes the flags.
        super.markAsDeleted();

        DBMembershipActivation membershipActivation = getMembershipActivation();
        if (membershipActivation != null) {
            membershipActivation.markAsDeleted();
        }

        List<DBOrderItemMenuModifier> modifiers = getMenuModifiers();
        for (DBOrderItemMenuModifier modifier : modifiers) {
            modifier.markAsDeleted();
        }

        List<DBOrderDiscount> discounts = getOrderDiscounts(null);
        for (DBOrderDiscount discount : discounts) {
            discount.markAsDeleted();
        }
    }

    /**
     * Returns null when nothing is left to refund, for membership products, and for gift cards
     * whose provider cannot refund unless they are prepaid accounts. The new line takes the
     * product, attributes, modifiers, people and identifiers from this line. Its quantity is minus
     * the unrefunded amount, so 3 sold with 1 refunded gives -2. It links back through
     * setReturnItem.
     */
    public DBOrderItem createRefundOrderItem(DBOrder currentOrder)
    {
        if (!isRefundable()) {
            return null;
        }

        DBCompany company = DBCompany.currentCompany();

        DBProductService productService = null;

        DBOrder refundedOrder = getOrder();

        // Lines from another company's order are matched to the local catalog by product id and
        // sku.
        if (refundedOrder != null && refundedOrder.isFromCurrentCompany()) {
            productService = getProductService();
        } else {
            // Match the product from the catalog
            productService = DBProductService.matchProductService(this.productId, this.sku);
        }

        boolean isMembreshipProduct = (productService != null && productService.isMembership());
        boolean isRefundSupportedByProvider = (company != null && company.getGiftCardProvider().isRefundSupported());

        if (isMembreshipProduct || (isGiftCard() && !isRefundSupportedByProvider && !isPrepaidAccount())) {
            return null;
        }

        // Use constructor that sets the order
        DBOrderItem refundOrderItem = new DBOrderItem(currentOrder);

        // The refund is tax-exempt when this line was, or when it carried no tax values at all.
        boolean isRefundTaxExempt = isTaxExempt() || (
                this.tax == 0 &&
                this.additionalTaxesValue == 0 &&
                this.mAmountByTaxMap == null &&
                this.additionalTaxes == null
        );

        if (productService != null)
        {
            DBGiftCard giftCard = getGiftCard();
            if (giftCard != null) {
                DBGiftCard refundGiftCard = DBGiftCard.createRefundGiftCard(giftCard);
                refundGiftCard.amount = this.price;
                refundOrderItem.setGiftCard(refundGiftCard);
            }

            // setProductService overwrites name, price and quantity, so the fields copied below
            // must follow it.
            refundOrderItem.setProductService(productService);
        }

        if (productService != null && getContainsAttributeCombination()) {
            productService.matrixCombination = DBProductAttributesMap.getMatrixCombination(productService.id, sku, false);
            productService.matrixAttributes = DBProductAttributes.getProductMatrix(productService.id);
            refundOrderItem.setContainsAttributeCombination(true);
        }
        refundOrderItem.setAttributes(this.getAttributes());
        refundOrderItem.setSalesPerson(this.getSalesPerson());
        String serialNumber = getSerialNumber();
        if (!TextUtils.isEmpty(serialNumber)) {
            refundOrderItem.setSerialNumber(serialNumber);
        }

        String astroRewardId = getAstroRewardId();
        if (!TextUtils.isEmpty(astroRewardId)) {
            refundOrderItem.setAstroRewardId(astroRewardId);
        }

        refundOrderItem.name = this.name;
        refundOrderItem.categoryName = this.categoryName;
        refundOrderItem.total = -this.total;
        refundOrderItem.quantity = Money.roundDecimalQuantity(this.getRefundedQuantity() - this.quantity);
        refundOrderItem.customerId = this.customerId;
        refundOrderItem.customerMobileId = this.customerMobileId;
        refundOrderItem.customerGroupNumber = this.customerGroupNumber;
        refundOrderItem.maxReturnQuantity = refundOrderItem.quantity;
        if (refundOrderItem.customerGroupNumber == null && DBCompany.getCurrentBusinessType().isRestaurant()) {
            refundOrderItem.customerGroupNumber = 0;
        }
        refundOrderItem.menuId = this.menuId;
        refundOrderItem.setMenuModifiersItems(this.getMenuModifiersItems());
        refundOrderItem.isMeal = this.isMeal;
        refundOrderItem.mealGroupNumber = this.mealGroupNumber;
        refundOrderItem.setTaxExempt(isRefundTaxExempt);
        refundOrderItem.setExternalTransactionData(this.externalTransactionData);
        refundOrderItem.setReturnItem(this);
        refundOrderItem.setTareWeight(null);
        if (getUnits().isWeight()) {
            refundOrderItem.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }

        if (this.cost != null) {
            refundOrderItem.cost = this.cost;
        }

        // Exclude attributes and menu modifiers cost from the base price
        refundOrderItem.price = Money.roundToCents(this.price - this.getAttributesCost() - this.getMenuModifiersCost());

        return refundOrderItem;
    }

    public DBCategory getTopLevelCategory()
    {
        DBProductService productService = getProductService();

        if (productService == null || productService.getCategory() == null)
        {
            return null;
        }

        return productService.getCategory().getTopLevelCategory();
    }

    /**
     * Compares the top-level category id as a string against the given list.
     */
    public boolean belongsToCategoryList(List<String> categories) {
        if (categories != null && getTopLevelCategory() != null) {
            return categories.contains(getTopLevelCategory().id.toString());
        } else {
            return false;
        }
    }

    public String formatQuantity() {
        return formatQuantity(this.quantity, this.getUnits());
    }

    /**
     * Each (EA) quantities are truncated to an integer, so 2.7 shows as 2. Weight units use the
     * scale formatter, and other units a rounded decimal, followed by the unit's display value.
     */
    public static String formatQuantity(double quantity, DBProductService.UnitsOfMeasure units) {
        if (units != null && units != DBProductService.UnitsOfMeasure.EA) {
            String quantityFormat = "%s %s";
            Object quantityData;
            if (units.isWeight()) {
                quantityData = Settings.getScaleDecimalFormatter().format(quantity);
            } else {
                quantityData = Money.roundDecimalQuantity(quantity);
            }
            return String.format(quantityFormat, quantityData, units.getDisplayValue());
        }

        return String.valueOf((int)quantity);
    }

    public String getDisplayQuantity() {
        return getDisplayQuantity(this.quantity);
    }

    public String getDisplayQuantity(double quantity) {
        // Three spaces after the x separate it from the quantity on screen.
        return String.format("x   %s", formatQuantity(quantity, this.getUnits()));
    }

    public String getDisplayPrice() {
        String units = getDisplayUnits();
        units = TextUtils.isEmpty(units) ? "" : "/" + units;
        return String.format("@%s%s", Money.formatCurrency(price), units);
    }

    public void setSentToKitchen(boolean value) {
        mIsSentToKitchen = value;
    }

    /**
     * Only a positive answer is cached. A false answer queries DBSentToKitchen again on every
     * call.
     */
    public boolean isSentToKitchen() {
        if (!mIsSentToKitchen) {
            mIsSentToKitchen = DBSentToKitchen.isItemSentToKitchen(this);
        }
        return mIsSentToKitchen;
    }

    /**
     * New unsaved items without a product are printed. An item not meant for the kitchen is
     * skipped unless the printer uses the order-barcode layout. Otherwise a printer without a
     * category filter prints everything, and one with a filter prints items whose top-level
     * category is listed.
     */
    public boolean isPrintableToKitchen(Printer printer) {
        if (!isSaved() && productId == null) {
            return true;
        }
        return printer.getKitchenReceiptLayoutOption() != Printer.KitchenReceiptLayoutOption.OrderBarcode
                && !shouldBeSentToKitchen() ? false
                : printer.getCategories() == null || belongsToCategoryList(printer.getCategories());
    }

    /**
     * Kitchen items print when forced, when never sent, when either hold date is missing, or when
     * the item was held at the order's latest hold.
     */
    public boolean isPrintableToKitchen(boolean forceRePrint) {
        if (!isSaved() && productId == null) {
            return true;
        }
        if (!shouldBeSentToKitchen()) {
            return false;
        }
        if (forceRePrint) {
            return true;
        } else if (!isSentToKitchen()) {
            return true;
        } else if (orderLastPutOnHoldDate == null) {
            return true;
        } else if (itemPutOnHoldDate == null) {
            return true;
        } else {
            return orderLastPutOnHoldDate.compareTo(itemPutOnHoldDate) == 0;
        }
    }

    /**
     * Only the default green-fee and cart-fee SKUs appear on the starter receipt.
     */
    public boolean isPrintableOnStarterReceipt() {
        DBProductService productService = getProductService();
        return productService != null
                && (productService.sku.equals(TeeSheetCheckIn.DEFAULT_GREEN_FEE_SKU) || productService.sku.equals(TeeSheetCheckIn.DEFAULT_CART_FEE_SKU));
    }

    //region Menu Modifiers

    public List<DBOrderItemMenuModifier> getMenuModifiers() {
        // Loads modifiers matched by server id or mobile id, including deleted ones, and caches
        // them. reloadModifiers drops the cache.
        if (mMenuModifiers == null) {
            String orderItemIdText = id != null ? ("orderItemId = " + id.toString() + " OR ") : "";
            mMenuModifiers = new Select().from(DBOrderItemMenuModifier.class)
                .where(orderItemIdText + "orderItemMobileId = ?", mobileId)
                .execute();
            if (mMenuModifiers == null) {
                mMenuModifiers = new ArrayList<>();
            }
        }

        return mMenuModifiers;
    }

    /**
     * Recomputes the cached modifier cost together with the list.
     */
    public void setMenuModifiers(List<DBOrderItemMenuModifier> menuModifiers) {
        mMenuModifiers = menuModifiers;
        mMenuModifiersCost = calculateMenuModifiersCost();
    }

    /**
     * Builds a fresh map of live modifiers. Modifiers whose ModifierSetItem keys are equal share
     * one list.
     */
    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getMenuModifiersItems() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems = new HashMap<>();

        List<DBOrderItemMenuModifier> modifiers = ListHelper.filter(getMenuModifiers(),
                new ListHelper.ItemDelegate<DBOrderItemMenuModifier, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItemMenuModifier item) {
                return !item.isDeleted;
            }
        });

        for (DBOrderItemMenuModifier modifier : modifiers) {
            DBMenuModifierSet.ModifierSetItem modifierSetItem = new DBMenuModifierSet.ModifierSetItem(modifier);

            List<DBMenuModifier.ModifierItem> items = modifierItems.get(modifierSetItem);
            if (items == null) {
                items = new ArrayList<>();
                modifierItems.put(modifierSetItem, items);
            }

            items.add(new DBMenuModifier.ModifierItem(modifier));
        }

        return modifierItems;
    }

    /**
     * Marks every current modifier deleted, then revives those matching by modifier id and set id
     * and creates the rest linked to this item and order. Prices come from this.price, so the
     * parent price must be final first. Every touched modifier is marked updated.
     */
    public void setMenuModifiersItems(Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems) {
        List<DBOrderItemMenuModifier> modifiers = getMenuModifiers();
        for (DBOrderItemMenuModifier m : modifiers) {
            m.markAsDeleted();
        }

        for (final Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry : modifierItems.entrySet()) {
            final DBMenuModifierSet.ModifierSetItem setItem = entry.getKey();

            for (final DBMenuModifier.ModifierItem modifierItem : entry.getValue()) {
                DBOrderItemMenuModifier orderItemModifier = ListHelper.firstOrDefault(modifiers,
                        new ListHelper.ItemDelegate<DBOrderItemMenuModifier, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItemMenuModifier data) {
                        return data.modifierId.equals(modifierItem.id) && data.modifierSetId.equals(setItem.id);
                    }
                });

                if (orderItemModifier == null) {
                    orderItemModifier = new DBOrderItemMenuModifier();
                    orderItemModifier.orderItemMobileId = this.mobileId;
                    orderItemModifier.orderItemId = this.id;
                    orderItemModifier.orderMobileId = this.orderMobileId;
                    orderItemModifier.orderId = this.orderId;
                    orderItemModifier.modifierSetId = modifierItem.modifierSetId;
                    orderItemModifier.modifierSetName = setItem.modifierSetName;
                    orderItemModifier.modifierSetOnlineOrderName = setItem.onlineOrderName;
                    orderItemModifier.modifierSetCode = setItem.modifierSetCode;
                    orderItemModifier.modifierId = modifierItem.id;
                    orderItemModifier.modifierName = modifierItem.modifierName;
                    orderItemModifier.modifierOnlineOrderName = modifierItem.onlineOrderName;
                    orderItemModifier.modifierCode = modifierItem.modifierCode;
                    orderItemModifier.priceType = modifierItem.priceType;
                    orderItemModifier.priceAmount = modifierItem.price;
                    orderItemModifier.modifierOptionId = setItem.modifierOptionId;
                    orderItemModifier.modifierOptionName = setItem.modifierOptionName;
                    modifiers.add(orderItemModifier);
                }

                orderItemModifier.quantity = modifierItem.quantity.doubleValue();
                orderItemModifier.price = modifierItem.getPrice(this.price);
                orderItemModifier.modifierOptionValue = modifierItem.modifierOptionValue;
                orderItemModifier.pizzaSide = modifierItem.pizzaSide;

                orderItemModifier.isDeleted = false; // If modifier was removed and re-added, we should clear delete flag
                orderItemModifier.markAsUpdated(); // Mark all modifiers as updated in case price of parent item has been changed
            }
        }

        setMenuModifiers(modifiers);
    }

    //endregion

    @Override
    protected void onPermanentIdAssigned(Integer permanentId) {
        // Once the server id exists it is copied to modifiers, discounts, sales, bookings,
        // check-ins, void reports, membership activations, booking add-ons, signed waivers and
        // refund details. Membership activations are selected by still having no server item id.
        super.onPermanentIdAssigned(permanentId);

        List<DBMembershipActivation> membershipActivations = new Select().from(DBMembershipActivation.class)
                .where("orderItemMobileId = ?", mobileId)
                .and("orderItemId IS NULL")
                .execute();

        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifier.orderItemId = permanentId;
            modifier.orderItemMobileId = mobileId;
            modifier.saveWithoutRelations();
        }

        for (DBOrderDiscount orderDiscount : getOrderDiscounts(null)) {
            orderDiscount.orderItemId = permanentId;
            orderDiscount.orderItemMobileId = mobileId;
            orderDiscount.saveWithoutRelations();
        }

        for (DBCustomerSale sale : getCustomerSales()) {
            sale.setOrderItem(this);
            sale.saveWithoutRelations();
        }

        for (DBBooking booking : getBookings()) {
            booking.setOrderItem(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer customer : getCheckIns()) {
            customer.setOrderItem(this);
            customer.saveWithoutRelations();
        }

        for (DBVoidReport report : DBVoidReport.getAllWithEntityMobileId(1, mobileId)) {
            report.entityId = permanentId;
            report.saveWithoutRelations();
        }

        for (DBMembershipActivation activation : membershipActivations) {
            activation.orderItemId = permanentId;
            activation.saveWithoutRelations();
        }

        for (DBBookingAddon orderAddon : getAddons()) {
            orderAddon.orderItemId = permanentId;
            orderAddon.saveWithoutRelations();
        }

        for (DBSignedWaiver signedWaiver : getSignedWaivers()) {
            signedWaiver.signedForEntityId = permanentId;
            signedWaiver.saveWithoutRelations();
        }

        DBRefundDetails refundDetails = getRefundDetails();
        if (refundDetails != null) {
            refundDetails.orderItemId = permanentId;
            refundDetails.saveWithoutRelations();
        }
    }

    public void reloadModifiers() {
        mMenuModifiers = null;
    }

    /**
     * Without a loyalty program nothing is payable. One provider excludes gift cards, and the rest
     * accept any item.
     */
    public boolean isPayableByLoyalty() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null) {
            return false;
        }
        if (loyaltyProgram.getProvider() == DBLoyaltyProgram.Provider.Synergy) {
            return !isGiftCard();
        }
        return true;
    }

    /**
     * Gift cards never earn points. Other providers accept any item. The built-in program needs a
     * product, a sale or a refund with point deduction, and a product or service type it counts.
     */
    public boolean isLoyaltyEligible() {
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null) {
            return false;
        }
        if (isGiftCard()) {
            return false;
        }
        if (loyaltyProgram.getProvider() != DBLoyaltyProgram.Provider.BuiltIn) {
            return true;
        }
        DBProductService productService = getProductService();
        if (productService == null) {
            return false;
        }
        boolean isProperQuantity = quantity > 0 || (quantity < 0 && loyaltyProgram.deductPointsOnRefund);

        boolean isProperType = productService.isService
                ? loyaltyProgram.includeServiceSaleForPoints
                : loyaltyProgram.includeProductSaleForPoint;

        return isProperQuantity && isProperType;
    }

    /**
     * The matrix cost wins when present. Otherwise the product cost is used, plus the ingredient
     * cost of live modifiers when the product uses ingredient costing.
     */
    public Double getCostWithIngredients() {
        DBProductAttributesMap matrixCombination = getMatrixCombination();
        if (matrixCombination != null) {
            return matrixCombination.cost;
        }
        DBProductService productService = getProductService();
        if (productService == null) {
            return 0.0;
        }
        double result = productService.cost != null ? productService.cost : 0.0;
        if (!productService.useIngredientCost) {
            return result;
        }
        List<DBOrderItemMenuModifier> modifiers = this.getMenuModifiers();
        for (DBOrderItemMenuModifier modifier : modifiers) {
            if (!modifier.isDeleted) {
                result = Money.add(result, modifier.getIngredientsCost());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s:%s:p:%s:q:%s:t:%s:taxOn:%s:tax:%s:autoDiscOn:%s:disc:%s",
                super.toString(), this.name,
                this.price, this.quantity, this.total, !this.isTaxesDisabled, this.additionalTaxes,
                !this.isDiscountsAutomationDisabled, this.discount);
    }

    /**
     * Room left for the name. For example, a line width of 32, a 6-character price, a 1-character
     * quantity and an offset of 4 give 21.
     */
    private int getCharLimit(int lineWidth, int offset) {
        String price = Money.formatCurrency(getVisibleTotal());
        return lineWidth - price.length() - formatQuantity().length() - offset;
    }

    /**
     * A width of 0 returns the plain form. Otherwise the name is cut to one less than the limit,
     * padded to the limit and capitalized. For example, width 20, a 5-character price, quantity
     * "1" and the name "Cappuccino grande" give a limit of 10, so "Cappuccin" is padded to 10
     * characters. A limit under 3 switches to compact layout with offset 2 and a single-space
     * separator.
     */
    public String toString(int lineWidth)
    {
        String price = Money.formatCurrency(getVisibleTotal());

        // Just return original description in the case if we don't know the length of the line
        if (lineWidth == 0) {
            return String.format("%s x %s %s ", formatQuantity(), this.name, this.total);
        }

        String name = this.name;
        int charLimit = getCharLimit(lineWidth, 4);
        boolean compact = false;
        if (charLimit < 3) {
            compact = true;
            charLimit = getCharLimit(lineWidth, 2);
        }

        if (!TextUtils.isEmpty(name) && name.length() > charLimit) {
            name = name.substring(0, charLimit > 1 ? charLimit - 1 : 1);
        }
        while (name.length() < charLimit) {
            name = name + " ";
        }
        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);

        return String.format(
                "%s%s%s %s ",
                formatQuantity(),
                compact ? " " : " x ",
                name,
                price
        );
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        // Adds the gift card, membership activation, every modifier and discount including deleted
        // ones, the latest kitchen send, void reports, refund details and signed waivers. The
        // signed waivers include deleted ones and are read fresh, not from the cache.
        Map<String, Object> values = super.toMapRepresentation();

        DBGiftCard giftCard = getGiftCard();
        if (giftCard != null) {
            values.put(MAP_REPRESENTATION_GIFTCARD, giftCard.toMapRepresentation());
        }

        DBMembershipActivation membershipActivation = getMembershipActivation();
        if (membershipActivation != null) {
            values.put(MAP_REPRESENTATION_MEMBERSHIP_ACTIVATION, membershipActivation.toMapRepresentation());
        }

        List<Map<String, Object>> modifiersRepresentation = new ArrayList<>();
        for (DBOrderItemMenuModifier modifier : getMenuModifiers()) {
            modifiersRepresentation.add(modifier.toMapRepresentation());
        }
        values.put(MAP_REPRESENTATION_MENUMODIFIERS, modifiersRepresentation);

        List<Map<String, Object>> orderDiscountsRepresentation = new ArrayList<>();
        for (DBOrderDiscount orderDiscount : getOrderDiscounts(null)) {
            orderDiscountsRepresentation.add(orderDiscount.toMapRepresentation());
        }
        values.put(MAP_REPRESENTATION_DISCOUNTS, orderDiscountsRepresentation);

        DBSentToKitchen sentToKitchen = DBSentToKitchen.findMostRecentForOrderItem(this);
        if (sentToKitchen != null) {
            values.put(MAP_REPRESENTATION_SENT_TO_KITCHEN_INFO, sentToKitchen.toMapRepresentation());
        }

        List<Map<String, Object>> voidReports = new ArrayList<>();
        for (DBVoidReport report : DBVoidReport.getAllWithEntityMobileId(1, mobileId)) {
            voidReports.add(report.toMapRepresentation());
        }
        values.put(MAP_REPRESENTATION_VOID_REPORTS, voidReports);

        List<Map<String, Object>> signedWaivers = new ArrayList<>();
        for (DBSignedWaiver signedWaiver : DBSignedWaiver.getForOrderItem(this, true)) {
            signedWaivers.add(signedWaiver.toMapRepresentation());
        }
        values.put(MAP_REPRESENTATION_SIGNED_WAIVERS, signedWaivers);

        DBRefundDetails refundDetails = getRefundDetails();
        if (refundDetails != null) {
            values.put(MAP_REPRESENTATION_REFUND_DETAILS, refundDetails.toMapRepresentation());
        }

        return values;
    }

    @Override
    public DBOrderItem clone() {
        try {
            // Object.clone copies fields shallowly. Only the parsed custom attributes and the
            // modifier list are copied again, so the clone shares other cached objects, such as
            // the discount list and gift card, with the original.
            DBOrderItem clone = (DBOrderItem)super.clone();
            if (mParsedCustomAttributes != null) {
                clone.mParsedCustomAttributes = mParsedCustomAttributes.clone();
            }
            if (mMenuModifiers != null) {
                clone.mMenuModifiers = new ArrayList<>();
                for (DBOrderItemMenuModifier modifier : mMenuModifiers) {
                    clone.mMenuModifiers.add(modifier.clone());
                }
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * With the flag set, the clone gets new identifiers, so it can be saved as a separate row.
     */
    public DBOrderItem clone(boolean isDuplicateIdentifiers) {
        DBOrderItem clone = clone();
        if (clone != null && isDuplicateIdentifiers) {
            clone.generateIdentifiers();
        }
        return clone;
    }

    /**
     * Gift cards and refunds never get tips. Per-product settings use the product flag; otherwise
     * services always qualify, and products qualify when tips are calculated on product sales.
     */
    public boolean isEligibleForTips() {
        if (isGiftCard() || isRefund()) {
            return false;
        }
        DBProductService productService = getProductService();
        if (productService == null) {
            return false;
        }
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        if (tipSettings.customizeTipsPerProduct) {
            return productService.isEligibleForTips;
        }
        return isService || tipSettings.calculateTipOnProductSales;
    }

    public boolean hasEztProCheckIns() {
        OrderItemCustomAttributes customAttributes = getCustomAttributes();
        return customAttributes != null && customAttributes.ezTeeProCheckIns != null;
    }

    /**
     * The int values are what the itemSource column stores, so they must stay fixed.
     */
    public enum ItemSource {
        Register(0),
        ImpulseBuy(1),
        Advertisement(2),
        DeliveryFee(3),
        UnpaidBalance(4),
        BookingDepositCharge(5),
        BookingDeposit(6);

        private int value;

        ItemSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown stored values fall back to Register.
         */
        public static ItemSource fromValue(int value) {
            for (ItemSource source : values()) {
                if (source.getValue() == value) {
                    return source;
                }
            }
            return Register;
        }

        public boolean isSystem() {
            return isSystem(null);
        }

        /**
         * The four system sources are DeliveryFee, UnpaidBalance, BookingDepositCharge and
         * BookingDeposit. Passing one of them as excludedSource makes that source report false.
         */
        public boolean isSystem(ItemSource excludedSource) {
            if (excludedSource == this) {
                return false;
            }
            return this == DeliveryFee || this == UnpaidBalance || this == BookingDepositCharge
                    || this == BookingDeposit;
        }

        public boolean shouldSkipOrderTypeValidation() {
            return this == UnpaidBalance || this == BookingDepositCharge || this == BookingDeposit;
        }

        public boolean allowToChangeItemDetails() {
            return this == Register || this == ImpulseBuy || this == Advertisement || this == BookingDeposit;
        }
    }

    public static class OrderItemCustomAttributes implements Cloneable {
        @SerializedName("tare") public Double tare;
        @SerializedName("notes") public String notes;
        @SerializedName("ipp") public boolean isPrepaidPackage;
        @SerializedName("units") public Integer units;
        @SerializedName("aiid") public String astroItemId;
        @SerializedName("arid") public String astroRewardId;
        @SerializedName("isd") public boolean isStoredDiscount;
        @SerializedName("weightPrecision") public Integer weightPrecision;
        @SerializedName("serialNumber") public String serialNumber;
        @SerializedName("rq") public double refundedQuantity;
        @SerializedName("adId") public String adId;
        @SerializedName("cb") public String categoryBreadcrumbs;
        @SerializedName("sd") public double serviceDiscount;
        @SerializedName("containsAttributeCombination") public boolean containsAttributeCombination;
        @SerializedName("soa") public boolean stockOperationApplied;
        @SerializedName("mId") public String membershipId;
        @SerializedName("mt") public Integer membershipTerm;
        @SerializedName("ecp") public boolean employeeCommissionProcessed;
        @SerializedName("sc") public HashMap<Integer, Integer> splitCommission;
        @SerializedName("eztci") public List<EZLinksSyncManager.EZTeeProCheckIn> ezTeeProCheckIns;
        @SerializedName("tscgi") public List<TeeSheetCustomer> teeSheetCustomersInfo;
        @SerializedName("vn") public String vendorName;
        @SerializedName("wade") public boolean waiverDeclined;
        @SerializedName("receiptText") public String receiptText;

        /**
         * An empty column yields an object with default values instead of null.
         */
        public static OrderItemCustomAttributes fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return new OrderItemCustomAttributes();
            }
            return JsonParser.fromJson(json, OrderItemCustomAttributes.class);
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }

        @Override
        public OrderItemCustomAttributes clone() {
            try {
                // The tee-sheet customer list is copied item by item. Other list and map fields
                // stay shared with the original.
                OrderItemCustomAttributes clone = (OrderItemCustomAttributes)super.clone();
                if (teeSheetCustomersInfo != null) {
                    clone.teeSheetCustomersInfo = new ArrayList<>();
                    for (TeeSheetCustomer item : teeSheetCustomersInfo) {
                        clone.teeSheetCustomersInfo.add(item.clone());
                    }
                }
                return clone;
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Row model for a restaurant order list. SECTION rows wrap a DBCustomer with a group number,
     * and ITEM rows wrap a DBOrderItem.
     */
    public static class RestaurantOrderItem {
        @Retention(RetentionPolicy.SOURCE)
        private @interface ItemType {}
        public static final int ITEM = 0;
        public static final int SECTION = 1;
        public static final int DISCOUNT = 2;
        public static final int SHARED_GROUP_NUMBER = 0;

        public int itemType;
        public int groupNumber;
        private String name;
        public Object item;

        /**
         * ItemType has SOURCE retention, so the annotation only marks intent for tools and does
         * nothing at run time.
         */
        public RestaurantOrderItem(Object item, @ItemType int itemType) {
            this.itemType = itemType;
            this.item = item;
        }

        public RestaurantOrderItem(int groupNumber, DBCustomer customer) {
            this.itemType = SECTION;
            this.groupNumber = groupNumber;
            this.item = customer;
        }

        public RestaurantOrderItem(int groupNumber, DBOrderItem orderItem) {
            this.itemType = ITEM;
            this.groupNumber = groupNumber;
            this.item = orderItem;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * An explicit name wins, and ITEM rows use the item's name. Any other row is read as a
         * customer. Full-service restaurants label a missing customer as shared for group 0 and as
         * guest with the number for other groups.
         */
        public String getName() {
            if (this.name != null) {
                return this.name;
            } else if (itemType == RestaurantOrderItem.ITEM) {
                return ((DBOrderItem)this.item).name;
            } else {
                DBCustomer customer = (DBCustomer)this.item;
                if (!DBCustomer.isValidCustomer(customer)) {
                    if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
                        return this.groupNumber == SHARED_GROUP_NUMBER
                                ? LocaleHelper.CUSTOMER_SHARED
                                : String.format(Locale.US, "%s #%d",
                                    LocaleHelper.CUSTOMER_GUEST, this.groupNumber);
                    } else {
                        return LocaleHelper.CUSTOMER_PLACEHOLDER;
                    }
                } else {
                    return customer.getFullName();
                }
            }
        }

        @Override
        public String toString()
        {
            return this.getName();
        }

        @Override
        public int hashCode()
        {
            // Sections hash by group number and other rows by the wrapped object. equals compares
            // only these hash codes.
            return itemType == SECTION ? groupNumber : item.hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof RestaurantOrderItem)){
                return false;
            }

            return this.hashCode() == o.hashCode();
        }
    }

    public interface ItemTaxProvider {
        Long getId();
        Double getTax();
    }
}
