/*
 * Maps a product or service row for an ActiveAndroid table and holds the catalog rules built on
 * it: sale pricing, kit price splitting, attribute and modifier checks, membership typing, and
 * lookups by SKU or id. Search queries return light SearchItem rows built by raw SQL, and the
 * createFrom helpers turn a chosen row back into a full entity with its matrix combination, menu
 * product or related product attached. Those attached objects then change what getPrice,
 * isActiveSale, hasAttributes and hasRequiredAttributes return. Two static caches keyed by product
 * id hold required attributes and required modifiers until the clear methods are called.
 */
package com.velmeren.DB.Models;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Rows live in the DBProductService table, and the primary key column is named _id rather than the
 * library default, which lets the search queries alias the product id as _id for cursor use.
 */
@Table(name = "DBProductService", id = "_id")
public class DBProductService extends SyncableEntity implements Serializable {
    /**
     * Flat search row read from the raw search queries, one per product or per matrix combination,
     * carrying only what lists and lookups need.
     */
    public static class SearchItem extends SearchResultItem {
        public Integer _id;
        public Integer id;
        public Integer matrixCombinationId;
        public String name;
        public String combinationName;
        public String sku;
        public String productCode;
        public Double price;
        public Double salePrice;
        public java.util.Date saleStartDate;
        public java.util.Date saleEndDate;
        public Boolean isService;
        public Boolean isMatrix;
        public Boolean isGiftCard;
        public Boolean isKit;
        public Integer rmptProductTypeId;
        public Integer categoryId;
        public Integer vendorId;
        public String tags;
        public String keywords;
        public Boolean isCustomerFavorite;
        public String imageUrl;
        public String combinationData;
        public Boolean trackInventory;
        public Double stockQuantity;
        /**
         * Starts at zero for each mapped row and is left for callers to change.
         */
        public Integer selectedQuantity;

        /**
         * Reads every column by alias, so the column names used here must match the aliases
         * produced by both search queries; a missing alias gives index -1 and the read fails.
         */
        public SearchItem mapFromCursor(Cursor cursor) {
            this._id = cursor.getInt(cursor.getColumnIndex("_id"));
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            // Rows with no combination carry null here, so the column is read as nullable.
            int matrixCombinationIdIdx = cursor.getColumnIndex("matrixCombinationId");
            this.matrixCombinationId = cursor.isNull(matrixCombinationIdIdx) ? null : cursor.getInt(matrixCombinationIdIdx);
            this.name = cursor.getString(cursor.getColumnIndex("name"));
            this.combinationName = cursor.getString(cursor.getColumnIndex("combinationName"));
            this.sku = cursor.getString(cursor.getColumnIndex("sku"));
            this.productCode = cursor.getString(cursor.getColumnIndex("productCode"));
            this.price = cursor.getDouble(cursor.getColumnIndex("price"));

            // The sale fields are also read as nullable, because a null sale price or
            // date changes the sale check.
            int salePriceIdx = cursor.getColumnIndex("salePrice");
            int saleStartDateIdx = cursor.getColumnIndex("saleStartDate");
            int saleEndDateIdx = cursor.getColumnIndex("saleEndDate");
            this.salePrice = cursor.isNull(salePriceIdx) ? null : cursor.getDouble(salePriceIdx);
            // Dates are stored as epoch milliseconds, so they are rebuilt from a long.
            this.saleStartDate = cursor.isNull(saleStartDateIdx) ? null : new java.util.Date(cursor.getLong(saleStartDateIdx));
            this.saleEndDate = cursor.isNull(saleEndDateIdx) ? null : new java.util.Date(cursor.getLong(saleEndDateIdx));

            // SQLite has no boolean type, so flags come back as integers and any non-zero value
            // counts as true.
            this.isService = cursor.getInt(cursor.getColumnIndex("isService")) != 0;
            this.isMatrix = cursor.getInt(cursor.getColumnIndex("isMatrix")) != 0;
            this.isGiftCard = cursor.getInt(cursor.getColumnIndex("isGiftCard")) != 0;
            this.isKit = cursor.getInt(cursor.getColumnIndex("isKit")) != 0;
            this.rmptProductTypeId = cursor.getInt(cursor.getColumnIndex("rmptProductTypeId"));
            this.categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));
            this.vendorId = cursor.getInt(cursor.getColumnIndex("vendorId"));
            this.tags = cursor.getString(cursor.getColumnIndex("tags"));
            this.keywords = cursor.getString(cursor.getColumnIndex("keywords"));
            this.isCustomerFavorite = cursor.getInt(cursor.getColumnIndex("isCustomerFavorite")) != 0;
            this.imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
            this.combinationData = cursor.getString(cursor.getColumnIndex("combinationData"));
            this.trackInventory = cursor.getInt(cursor.getColumnIndex("trackInventory")) != 0;
            this.stockQuantity = cursor.getDouble(cursor.getColumnIndex("stockQuantity"));
            this.selectedQuantity = 0;

            return this;
        }

        @Override
        public Integer getId() {
            // A combination row reports its combination id, so a product and each of its
            // combinations appear as separate entries; a plain product row falls back to the
            // product id.
            return matrixCombinationId == null ? id : matrixCombinationId;
        }

        @Override
        public Integer getProductId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getCombinationName() {
            return combinationName;
        }

        @Override
        public String getSku() {
            return sku;
        }

        @Override
        public String getProductCode() {
            return productCode;
        }

        @Override
        public Double getPrice() {
            // Returns the sale price only while the sale is active. For example, price 10 and sale
            // price 8 with no dates gives 8, while a sale price of 10 or more gives 10.
            return DBProductService.isActiveSale(price, salePrice, saleStartDate, saleEndDate) ? salePrice : price;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public boolean equals(Object o) {
            // Two rows match when both the product id and the combination id agree, with two null
            // combination ids counting as equal.
            if (!(o instanceof SearchItem)) {
                return false;
            }

            SearchItem obj = (SearchItem) o;

            return Objects.equals(this.id, obj.id) && Objects.equals(this.matrixCombinationId, obj.matrixCombinationId);
        }

        @Override
        public String getCategoryName() {
            return null;
        }

        @Override
        public DBMenu getMenu() {
            return null;
        }
    }

    public static final String GIFT_CARD_SKU = "001";
    public static final String SERVICE_SKU = "002";
    public static final String MISCELLANEOUS_SKU = "000";

    public static final String PRODUCT_SYNC_SCENARIO_DID_FINISH = "PRODUCT_SYNC_SCENARIO_DID_FINISH";

    /**
     * Static and shared by every instance, keyed by product id; entries stay until
     * clearRequiredAttributes is called, so product data that changes after the first lookup is
     * not seen before then.
     */
    private static SparseBooleanArray mRequiredAttributesCache = new SparseBooleanArray();
    /**
     * Same lifetime rules as the attribute cache, holding the list of required modifier sets per
     * product id until clearRequiredModifiers runs.
     */
    private static SparseArray<List<DBMenuModifierSet.ModifierSetItem>> mRequiredModifiersCache = new SparseArray<>();

    @Column(index = true)
    public String name;

    @Column
    public Integer buttonColor;

    @Column(index = true)
    public String sku;

    @Column(index = true)
    public String productCode;

    @Column
    public String productShortDescription;

    @Column
    public String productDescription;

    @Column
    public Date availableStartDate;

    @Column
    public Date availableEndDate;

    @Column
    public Double price;

    @Column
    public Double salePrice;

    @Column
    public Date saleStartDate;

    @Column
    public Date saleEndDate;

    @Column
    public Double cost;

    @Column
    public boolean isGiftCard;

    @Column
    public boolean isService;

    @Column
    public Integer resourceId;

    @Column
    public boolean isKit;

    @Column
    public boolean isMeal;

    @Column
    public int mealType;

    @Column
    public Integer maximumSelection;

    @Column
    public boolean isMatrix;

    @Column
    public boolean isShipOnly;

    @Column
    public Integer priceUnit;

    @Column
    public Integer costUnit;

    @Column(index = true)
    public Integer categoryId;

    @Column(index = true)
    public String categoryPath;

    /** Product Vendor ID. */
    @Column
    public Integer manufacturerId;

    @Column
    public String imageUrl;

    @Column
    public String specialReceiptText;

    @Column
    public boolean priceCanBeFree;

    @Column
    public boolean useIngredientCost;

    @Column(index = true)
    public String tags;

    @Column
    public boolean isCustomerFavorite;

    @Column
    public boolean rmptIsRecurring;

    @Column
    public Integer rmptProductTypeId;

    @Column
    public String companionProductSku;

    @Column
    public Integer rmptDefaultTerm;

    @Column
    public Integer waiverId;

    @Column
    public boolean enableOnlineOrder;

    @Column
    public String onlineOrderName;

    @Column
    public Double memberPrice;

    @Column
    public Integer maximumItemAllowed;

    @Column
    public Double stock;

    /**
     * Rows with this flag set are excluded from both search queries.
     */
    @Column
    public boolean isNotForSale = false;

    @Column
    public boolean trackInventory;

    /**
     * Several flags default to true here, so a newly built entity that is not filled from data
     * starts with these behaviours switched on.
     */
    @Column
    public boolean isPreparationRequired = true;

    @Column
    public boolean qualifiedForInstallment;

    @Column
    public boolean rmptAutoRenew;

    @Column
    public boolean allowNegativeInventory = true;

    @Column
    public boolean quickCheckout = true;

    @Column
    public boolean sendToKitchen = true;

    @Column
    public boolean isAffectedByManualDiscounts = true;

    @Column
    public boolean isAffectedByAutomatedDiscounts = true;

    @Column
    public boolean isEligibleForTips = true;

    @Column
    public boolean enablePayingByMembership;

    @Column
    public Integer displayOrder;

    @Column
    public boolean rmptAllowBalanceAccumulation;

    @Column
    public boolean enableSerialNumber;

    @Column
    public Integer taxCategoryId;

    @Column
    public Integer ageRestriction;

    @Column
    public Integer rmptLateFeeWindow;

    @Column
    public Double rmptLateFee;

    @Column
    public boolean rmptChargeInFull;

    @Column
    public Integer rmptPayFrequencyId;

    @Column
    public Integer rmptCustomPayFrequencyValue;

    @Column
    public Double fixedFee;

    @Column
    public Double splitPercentage;

    @Column
    public Double tareWeight;

    @Column
    public boolean isImageChanged;

    @Column
    public boolean hstRebateQualified;

    @Column
    public Integer serviceTypeId;

    @Column
    public boolean sellOnline;

    @Column
    public Integer serviceTime;

    @Column(index = true)
    public String keywords;

    @Column
    public Integer companyId;

    @Column
    public boolean ebtQualified = false;

    @Column
    public String ecommerceImageUrl;

    @Column
    public String by;

    @Column
    public boolean isPrepaidPackage;

    @Column
    public String availableShippingMethods;

    @Column
    public boolean kitPricingMode;

    @Column
    public boolean kitMemberPricingMode;

    /**
     * The fields from here down are not columns; they carry per-use state such as the chosen
     * combination, menu context, kit pricing and ad source, and are set by the createFrom helpers
     * and getKitProducts.
     */
    public List<DBProductAttributes> matrixAttributes;
    public DBProductAttributesMap matrixCombination;
    public DBMenuProduct menuProduct;
    public DBMenuRelatedProduct relatedProduct;
    public DBKitProductItem kitProductItem;
    public Double kitQuantity;
    public Double kitPrice;
    public Double kitMemberPrice;
    public Integer itemSource;
    public Integer adId;
    private DBCategory mCategory;
    /**
     * Starts enabled, and only enableGrouping changes it.
     */
    private boolean mIsGroupingEnabled = true;

    /**
     * Per-instance memo for hasAttributes: null means not checked yet, and once set the query is
     * not run again for this object.
     */
    private Boolean mHasAttributes;
    private Boolean mHasModifiers;

    public DBWalkInCustomer walkInCustomer;
    public Double predefinedPrice;

    public boolean isGroupingEnabled() {
        return mIsGroupingEnabled;
    }

    public void enableGrouping(boolean value) {
        mIsGroupingEnabled = value;
    }

    public static void clearRequiredAttributes() {
        mRequiredAttributesCache.clear();
    }

    public static void clearRequiredModifiers() {
        mRequiredModifiersCache.clear();
    }

    /**
     * Only a service that is not a membership type and names a companion SKU has a companion. The
     * combination search runs first, since it also returns plain products, and the plain product
     * search is tried only when it finds nothing. Returns null when neither search matches.
     */
    public DBProductService getCompanionProduct() {
        if (isService && rmptProductTypeId == null && !TextUtils.isEmpty(companionProductSku)) {
            List<SearchItem> combinations = DBProductService.searchProductsWithCombinations("sku = ?", new String[]{companionProductSku});
            if (!combinations.isEmpty()) {
                return DBProductService.createFromSearchItem(combinations.get(0));
            } else {
                List<SearchItem> searchResults = DBProductService.searchProducts("sku = ?", companionProductSku);
                if (!searchResults.isEmpty()) {
                    return DBProductService.createFromSearchItem(searchResults.get(0));
                }
            }
        }

        return null;
    }

    private Double getKitPrice() {
        // The kit-specific unit price overrides the product price when the kit item sets one, and
        // the result is rounded to cents.
        return Money.roundToCents(kitProductItem != null && kitProductItem.priceAsKit != null ? kitProductItem.priceAsKit : price);
    }

    private Double getKitTotal() {
        // Multiplies the unit kit price by the item quantity, using one when the product is not
        // inside a kit; for example, 2.50 times quantity 3 gives 7.50.
        return Money.multiply(getKitPrice(), kitProductItem == null ? 1 : kitProductItem.quantity);
    }

    private Double getKitMemberPrice() {
        // Falls back from the kit member price to the product member price and then to zero, so
        // this never returns null.
        double price;

        if (kitProductItem != null && kitProductItem.memberPriceAsKit != null) {
            price = kitProductItem.memberPriceAsKit;
        } else {
            price = this.memberPrice == null ? 0 : this.memberPrice;
        }

        return Money.roundToCents(price);
    }

    private Double getKitMemberTotal() {
        return Money.multiply(getKitMemberPrice(), kitProductItem == null ? 1 : kitProductItem.quantity);
    }

    public boolean isActiveSale() {
        // A chosen combination carries its own sale fields, so its own check replaces the
        // product's sale check.
        if (matrixCombination != null) {
            return matrixCombination.isActiveSale();
        }
        return isActiveSale(price, salePrice, saleStartDate, saleEndDate);
    }

    /**
     * All three conditions must hold: the sale price is set, is at least zero, and is below the
     * current price. The window is widened to whole days, so a sale starting and ending on the
     * same date is active for that entire day. A null start or end date leaves that side open.
     */
    public static boolean isActiveSale(Double currentPrice, Double salePrice, java.util.Date saleStartDate, java.util.Date saleEndDate) {
        long now = DateUtil.timeInMillis();

        return salePrice != null && salePrice < currentPrice && salePrice >= 0 &&
                (saleStartDate == null || now >= DateUtil.beginningOfDay(saleStartDate).getTime()) &&
                (saleEndDate == null || now <= DateUtil.endOfDay(saleEndDate).getTime());
    }

    public Double getPrice() {
        // Price precedence is the combination price, then the menu product price, then the base
        // price; no sale price is applied here.
        if (matrixCombination != null) {
            return matrixCombination.price;
        } else if (menuProduct != null) {
            return menuProduct.price;
        } else {
            return price;
        }
    }

    /**
     * For a kit the strictest limit wins. For example, a kit limited to 18 that contains an item
     * limited to 21 returns 21, and a null limit counts as zero.
     */
    public int getAgeRestriction() {
        int restriction = ageRestriction == null ? 0 : ageRestriction;
        if (isKit) {
            for (DBProductService item : getKitProducts()) {
                if (item.ageRestriction != null && item.ageRestriction > restriction) {
                    restriction = item.ageRestriction;
                }
            }
        }

        return restriction;
    }

    public void clearItemSourceInfo() {
        adId = null;
        itemSource = null;
    }

    public DBProductService() {}

    /**
     * Returns up to the first three characters after trimming, so "  Coffee " gives "Cof" and "Ab"
     * gives "Ab"; null or empty gives an empty string.
     */
    public static String placeholderFromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        name = name.trim();

        int length = name.length();
        if (length > 3) {
            length = 3;
        }

        return name.substring(0, length);
    }

    public boolean isMiscellaneous() {
        // Matches only when the SKU equals MISCELLANEOUS_SKU exactly.
        return !TextUtils.isEmpty(sku) && sku.equals(MISCELLANEOUS_SKU);
    }

    public DBCategory getCategory() {
        // Reuses the cached category while its id still matches categoryId and queries again only
        // when it differs or nothing is cached. When categoryId is null the cached value is
        // returned unchanged.
        if (categoryId != null && (mCategory == null || !mCategory.id.equals(categoryId))) {
            mCategory = new Select()
                    .from(DBCategory.class)
                    .where("id == ?", categoryId)
                    .executeSingle();
        }

        return mCategory;
    }

    public DBBookingResources getResource() {
        // Returns null at once when no resource is linked; otherwise the lookup is limited to
        // non-deleted rows of the current company, so a resource from another company also gives
        // null.
        if (resourceId == null) return null;

        int companyId = UserSession.getInstance().getCurrentCompanyId();

        return new Select()
                .from(DBBookingResources.class)
                .where("id =?", resourceId)
                .and("isDeleted = 0")
                .and("companyId = ?", companyId)
                .executeSingle();
    }

    public static List<DBProductService> getCurrentServices() {
        return getCurrentServicesSelection().execute();
    }

    /**
     * Returns the selection without running it, so callers can add conditions or ordering before
     * executing; getCurrentServices runs it directly.
     */
    public static From getCurrentServicesSelection() {
        int companyId = UserSession.getInstance().getCurrentCompanyId();

        return new Select()
                .from(DBProductService.class)
                .and("isDeleted = 0")
                .and("isService = 1")
                .and("companyId = ?", companyId);
    }

    public boolean hasAttributes() {
        // A chosen combination has nothing left to pick, so both memo flags are forced false. They
        // stay false even if the combination is later removed from this object.
        if (matrixCombination != null) {
            mHasAttributes = false;
            mHasModifiers = false;
        }

        if (mHasAttributes == null) {
            // Counts choosable attribute links of type 0 that are not deleted and belong to the
            // current company in both the attribute and the mapping table.
            int count = new Select()
                    .from(DBProductAttributesMap.class)
                    .join(DBProductAttributes.class).on("DBProductAttributesMap.productAttributeId == DBProductAttributes.id")
                    .where("DBProductAttributesMap.productId == ?", this.id)
                    .and("DBProductAttributes.attributeType == 0")
                    .and("DBProductAttributesMap.attributeType == 0")
                    .and("DBProductAttributes.isDeleted == 0")
                    .and("DBProductAttributesMap.isDeleted == 0")
                    .and("DBProductAttributes.companyId == ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("DBProductAttributesMap.companyId == ?", UserSession.getInstance().getCurrentCompanyId())
                    .count();

            mHasAttributes = count > 0;
        }

        if (mHasModifiers == null) {
            mHasModifiers = DBMenuModifierSet.getModifierSetItems(this).size() > 0;
        }

        // True when either attributes or modifiers exist; each part is computed at most once per
        // instance.
        return mHasAttributes || mHasModifiers;
    }

    /**
     * A product with a chosen combination and a gift card both skip the attribute query, so for
     * them only requiresSpecialHandling decides.
     */
    public boolean hasRequiredAttributes() {
        boolean didFetchRequiredAttributes = false;

        if (matrixCombination == null && !isGiftCard) {
            // indexOfKey is below zero only when this id has never been cached, which separates
            // "not checked" from a cached false.
            if (mRequiredAttributesCache.indexOfKey(this.id) < 0) {
                int count = new Select()
                        .from(DBProductAttributes.class)
                        .join(DBProductAttributesMap.class).on("DBProductAttributes.id == DBProductAttributesMap.productAttributeId")
                        .where("DBProductAttributesMap.productId == ?", this.id)
                        .and("DBProductAttributesMap.isDeleted == 0")
                        .and("DBProductAttributes.attributeType == 0")
                        .and("DBProductAttributes.isRequired == 1")
                        .and("DBProductAttributes.isDeleted == 0")
                        .count();

                // Unlike hasAttributes, this count is not limited to the current company and also
                // requires isRequired on the attribute.
                mRequiredAttributesCache.append(this.id, count > 0);
            }
            didFetchRequiredAttributes = mRequiredAttributesCache.get(this.id);
        }

        return didFetchRequiredAttributes || this.requiresSpecialHandling();
    }

    public boolean requiresSpecialHandling() {
        // True for a measurable item with no predefinedPrice, a miscellaneous item, or a
        // membership.
        return (isMeasurable() && predefinedPrice == null) || isMiscellaneous() || isMembership();
    }

    public List<DBMenuModifierSet.ModifierSetItem> getRequiredModifiers() {
        // The full modifier set list is filtered to required sets once per product id; later calls
        // return the cached list even for a different instance with the same id.
        if (mRequiredModifiersCache.indexOfKey(this.id) < 0) {
            List<DBMenuModifierSet.ModifierSetItem> requiredModifiers = ListHelper.filter(DBMenuModifierSet.getModifierSetItems(this),
                    new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBMenuModifierSet.ModifierSetItem item) {
                            return item.isRequired();
                        }
                    });

            mRequiredModifiersCache.append(this.id, requiredModifiers);
        }

        return mRequiredModifiersCache.get(this.id);
    }

    public List<DBMenuModifierSet.ModifierSetItem> getRequiredModifiers(DBOrder order) {
        // A null order passes a null order type to isOptionalForOrderType, so that method decides
        // what happens when there is no order.
        DBOrderType orderType = order == null ? null : order.getOrderType();

        return ListHelper.filter(getRequiredModifiers(),
                new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBMenuModifierSet.ModifierSetItem item) {
                        return !item.isOptionalForOrderType(orderType);
                    }
                });
    }

    public boolean hasRequiredModifiers(DBOrder order) {
        // Modifiers count only for products that support them, while special handling makes the
        // result true for any product.
        return (this.supportsModifiers() && !this.getRequiredModifiers(order).isEmpty()) || this.requiresSpecialHandling();
    }

    public boolean needsMatrixCombinationSelection() {
        if (matrixCombination != null) {
            return false;
        } else {
            // Asks for the product's matrix and needs a selection when that list is not empty.
            return DBProductAttributes.getProductMatrix(id).size() > 0;
        }
    }

    /**
     * Builds the modifiers to select at the start, grouped by modifier set. Returns an empty map
     * when hasAttributes is false, which covers products with a chosen combination.
     */
    public Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getPreSelectedModifiers() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierMap = new HashMap<>();

        if (!this.hasAttributes()) {
            return modifierMap;
        } else {
            // Product-level defaults are loaded once and matched to each modifier inside the loop.
            List<DBMenuModifierItemMap> defaultSelectionItems = DBMenuModifierItemMap.getMenuModifierDefaults(this.id);

            for (DBMenuModifierSet.ModifierSetItem modifierSetItem : DBMenuModifierSet.getModifierSetItems(this)) {
                List<DBMenuModifier> menuModifiers = DBMenuModifier.getMenuModifiers(modifierSetItem.id);
                for (DBMenuModifier modifier : menuModifiers) {
                    DBMenuModifierItemMap defaultSelectionItem = ListHelper.firstOrDefault(defaultSelectionItems,
                            new ListHelper.ItemDelegate<DBMenuModifierItemMap, Boolean>() {
                                @Override
                                public Boolean getItem(DBMenuModifierItemMap defaultItem) {
                                    return defaultItem.modifierId.equals(modifier.id);
                                }
                            });

                    // A product-level default entry overrides the modifier's own flag: it is
                    // skipped when the entry exists and is unselected, or when no entry exists and
                    // the modifier itself is not selected by default.
                    if (defaultSelectionItem != null && !defaultSelectionItem.isSelectedByDefault ||
                            defaultSelectionItem == null && !modifier.selectedByDefault) {
                        continue;
                    }

                    DBMenuModifier.ModifierItem selectedModifierItem = new DBMenuModifier.ModifierItem(modifier);
                    // Option fields are cleared so the preselection carries only the modifier
                    // itself.
                    selectedModifierItem.modifierOptionId = null;
                    selectedModifierItem.modifierOptionValue = null;

                    // The quantity comes from the product-level entry when there is one, otherwise
                    // from the modifier, and is forced to one when quantity selection is off; for
                    // example, a default of 3 with selection disabled becomes 1.
                    int quantitySelected = defaultSelectionItem != null ?
                            defaultSelectionItem.defaultSelectedQuantity : modifier.defaultSelectedQuantity;
                    if (!selectedModifierItem.enableQuantitySelection) {
                        quantitySelected = 1;
                    }

                    selectedModifierItem.quantity = quantitySelected;

                    // The list is created on first use and put back into the map after each add,
                    // so each modifier set collects all of its preselected modifiers.
                    List<DBMenuModifier.ModifierItem> modifierItems = modifierMap.get(modifierSetItem);
                    if (modifierItems == null) {
                        modifierItems = new ArrayList<>();
                    }
                    modifierItems.add(selectedModifierItem);

                    modifierMap.put(modifierSetItem, modifierItems);
                }
            }

            return modifierMap;
        }
    }

    public boolean shouldBeSentToKitchen() {
        // For a business that is not a restaurant this is always true; only restaurants honour
        // sendToKitchen.
        return (sendToKitchen || !DBCompany.getCurrentBusinessType().isRestaurant());
    }

    public static boolean hasAgeRestrictedItems() {
        // Checks whether any non-deleted row has an age limit above zero.
        return new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0 AND ageRestriction > 0")
                .exists();
    }

    /**
     * additionalConditions is appended as raw SQL with no bound arguments and is skipped when
     * empty; executeSingle gives one matching row or null.
     */
    public static DBProductService findBySku(String sku, String additionalConditions) {
        From selection = new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0")
                .and("sku = ?", sku);

        if (!TextUtils.isEmpty(additionalConditions)) {
            selection.and(additionalConditions);
        }

        return selection.executeSingle();
    }

    public static List<DBProductService> findBySkuList(String[] skus, String additionalConditions) {
        // A null or empty array returns an empty list without running a query.
        if (skus == null || skus.length == 0) {
            return new ArrayList<>();
        }

        Object[] skuArgs = new Object[skus.length];

        final String skuQuery = "sku = ?";

        From selection = new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0");

        List<String> skuQueries = new ArrayList<>();
        // Builds one placeholder per SKU joined by OR and binds each SKU in the same order; two
        // SKUs give "(sku = ? OR sku = ?)" with two arguments.
        for (int i = 0; i < skus.length; i++) {
            skuQueries.add(skuQuery);
            skuArgs[i] = skus[i];
        }
        selection.and("(" + ListHelper.join(skuQueries, " OR ") + ")", skuArgs);

        if (!TextUtils.isEmpty(additionalConditions)) {
            selection.and(additionalConditions);
        }

        return selection.execute();
    }

    public static List<DBProductService> find(String additionalConditions) {
        From selection = new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0");

        if (!TextUtils.isEmpty(additionalConditions)) {
            selection.and(additionalConditions);
        }

        return selection.execute();
    }

    public static DBProductService getGiftCard() {
        // Returns the first non-deleted gift card row found, or null.
        return new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0 AND isGiftCard = 1")
                .executeSingle();
    }

    /**
     * Declaration order matters because fromInteger maps a stored integer to a constant by
     * position; reordering constants would change how existing values are read.
     */
    public enum UnitsOfMeasure {
        EA(""),
        OZ("oz"),
        LB("lb"),
        G("g"),
        KG("kg"),
        L("l"),
        GAL("gal");

        private String mDisplayValue;

        UnitsOfMeasure(String displayValue) {
            mDisplayValue = displayValue;
        }

        /**
         * Out-of-range values fall back to EA; for example, 2 gives LB and 9 gives EA.
         */
        public static UnitsOfMeasure fromInteger(int value) {
            UnitsOfMeasure[] units = UnitsOfMeasure.values();
            if (value < 0 || value >= units.length) {
                return EA;
            }

            return units[value];
        }

        /**
         * Matches the lower-cased input against the display values, so "KG" gives KG; empty or
         * unknown text falls back to EA.
         */
        public static UnitsOfMeasure fromString(String value) {
            if (TextUtils.isEmpty(value)) {
                return EA;
            }

            for (UnitsOfMeasure unit : UnitsOfMeasure.values()) {
                if (unit.mDisplayValue.equals(value.toLowerCase())) {
                    return unit;
                }
            }

            return EA;
        }

        public boolean isMeasurement() {
            return this != EA;
        }

        public boolean isWeight() {
            return this == OZ || this == LB || this == G || this == KG;
        }

        public boolean isVolume() {
            return this == L || this == GAL;
        }

        public String getDisplayValue() {
            return mDisplayValue;
        }
    }

    /**
     * Precedence runs from lowest to highest: service or product first, then gift card overrides
     * it, and a positive membership type id overrides both. This check does not look at the
     * business type, unlike isMembership.
     */
    public String getProductTypeDescription() {
        int productType = this.isService ? R.string.product_type_service : R.string.product_type_product;
        if (this.isGiftCard) {
            productType = R.string.product_type_gift_card;
        }

        if (this.rmptProductTypeId != null && this.rmptProductTypeId > 0) {
            // Memberships and recurring charges both carry this type.
            productType = R.string.product_type_membership;
        }

        return LocalizationManager.getString(productType);
    }

    /**
     * True for a zero price that may be free, for a gift card with a zero price or whose provider
     * is not terminal-based, or when serial numbers are enabled. The price comes from getPrice, so
     * a combination or menu price is used when present.
     */
    public boolean hasOptions() {
        double basePrice = this.getPrice();

        DBCompany company = DBCompany.currentCompany();
        boolean manualGiftCard = company != null && !company.getGiftCardProvider().isTerminalBased();

        return (basePrice == 0.0 && this.priceCanBeFree) ||
                (this.isGiftCard && (basePrice == 0 || manualGiftCard)) ||
                this.enableSerialNumber;
    }

    public boolean isMeasurable() {
        // A null or zero price unit counts as not measurable.
        return priceUnit != null && priceUnit > 0;
    }

    public boolean supportsModifiers() {
        // Services, gift cards and memberships take no modifiers.
        return !this.isService && !this.isGiftCard && !this.isMembership();
    }

    public enum MembershipType {
        None,
        Membership,
        RecurringCharge
    }

    /**
     * Each type pairs a stored frequency id with a string resource for its display name.
     */
    public enum MembershipFrequencyType {
        None(0, R.string.none),
        Daily(1, R.string.frequency_daily),
        Weekly(2, R.string.frequency_weekly),
        Monthly(3, R.string.frequency_monthly),
        Yearly(4, R.string.frequency_yearly),
        Custom(5, R.string.frequency_custom);

        private int mId;
        private int mResourceId;

        public int getId() {
            return mId;
        }

        public String getName() {
            // Looks up the localized name at each call, so it follows the current language.
            return LocalizationManager.getString(mResourceId);
        }

        MembershipFrequencyType(int id, int resourceId) {
            mId = id;
            mResourceId = resourceId;
        }

        /**
         * Null, zero or an id with no matching type all give None; for example, 3 gives Monthly.
         */
        public static MembershipFrequencyType fromId(Integer id) {
            if (id == null || id == 0) {
                return None;
            }

            for (MembershipFrequencyType type : MembershipFrequencyType.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }

            return None;
        }
    }

    public MembershipType getMembershipType() {
        // A product that is not a membership gives None; otherwise the recurring flag picks
        // RecurringCharge over Membership.
        return !this.isMembership() ? MembershipType.None : this.rmptIsRecurring ?
                MembershipType.RecurringCharge : MembershipType.Membership;
    }

    public MembershipFrequencyType getMembershipFrequencyType() {
        // Non-memberships always give None, whatever frequency id is stored.
        return !this.isMembership() ? MembershipFrequencyType.None :
                MembershipFrequencyType.fromId(this.rmptPayFrequencyId);
    }

    public boolean isMembership() {
        // Restaurants never treat products as memberships, even when a positive membership type id
        // is set.
        return !DBCompany.getCurrentBusinessType().isRestaurant() &&
                (this.rmptProductTypeId != null && this.rmptProductTypeId > 0);
    }

    /**
     * Subtracts from the in-memory stock only and does not save it; a null stock counts as zero,
     * so the result can go negative. For example, stock 5 with 2 reserved returns 3.
     */
    public Double reserveQuantity(Double quantity) {
        if (stock == null) {
            stock = 0.0;
        }

        stock -= quantity;

        return stock;
    }

    public void clearKitValues() {
        // Resets everything getKitProducts sets on a member so the product can be used outside the
        // kit.
        kitProductItem = null;
        kitQuantity = null;
        kitPrice = null;
        kitMemberPrice = null;
    }

    public List<DBProductService> getKitProducts() {
        return getKitProducts(null, null);
    }

    /**
     * Loads the kit's members and gives each a per-unit kitPrice and kitMemberPrice so the members
     * add up to the kit price. Fixed-price items keep their own kit price, and variable items
     * share what remains after the fixed ones. Override prices replace the kit's own price and
     * member price as the amount to split. A product that is not a kit returns an empty list.
     */
    public List<DBProductService> getKitProducts(Double overridePrice, Double overrideMemberPrice) {
        if (!isKit) {
            return new ArrayList<>();
        }

        // The join drops kit items whose product is deleted, so only live members take part in the
        // split.
        List<DBKitProductItem> kitProductItems = new Select()
                .from(DBKitProductItem.class)
                .innerJoin(DBProductService.class).on("DBKitProductItem.productId = DBProductService.id AND DBProductService.isDeleted = 0")
                .where("DBKitProductItem.kitProductId = ? AND DBKitProductItem.isDeleted = 0", this.id)
                .execute();

        // Product ids are joined into a comma list for the IN clause below.
        String productIds = ListHelper.join(kitProductItems, ",",
                new ListHelper.ItemDelegate<DBKitProductItem, Object>() {
                    @Override
                    public Object getItem(DBKitProductItem item) {
                        return item.productId;
                    }
                });

        // Each product comes back once even if two kit items name it, and it is then paired with
        // the first matching item.
        List<DBProductService> kitProducts = new Select()
                .from(DBProductService.class)
                .where("id IN (" + productIds + ") AND isDeleted = 0")
                .execute();

        // One random group id is shared by every member loaded in this call, which ties them
        // together as one kit.
        int kitGroupId = SyncableEntity.getRandomNumber().intValue();

        // Every product loaded here came from an id in kitProductItems, so each one finds a
        // matching item.
        for (final DBProductService kitProduct : kitProducts) {
            kitProduct.kitProductItem = ListHelper.firstOrDefault(kitProductItems,
                    new ListHelper.ItemDelegate<DBKitProductItem, Boolean>() {
                @Override
                public Boolean getItem(DBKitProductItem item) {
                    return item.productId.equals(kitProduct.id);
                }
            });
            if (kitProduct.kitProductItem != null) {
                kitProduct.kitProductItem.setKitGroupId(kitGroupId);
            }
        }

        List<DBProductService> fixedPriceProducts = ListHelper.filter(kitProducts,
                new ListHelper.ItemDelegate<DBProductService, Boolean>() {
            @Override
            public Boolean getItem(DBProductService item) {
                return item.kitProductItem != null && item.kitProductItem.isFixedPrice;
            }
        });

        List<DBProductService> variablePriceProducts = ListHelper.filter(kitProducts,
                new ListHelper.ItemDelegate<DBProductService, Boolean>() {
            @Override
            public Boolean getItem(DBProductService item) {
                return item.kitProductItem == null || !item.kitProductItem.isFixedPrice;
            }
        });

        // Summed unit count of variable items, used only when their prices total zero and the
        // remainder is shared per unit.
        int overallVariableQuantity = ListHelper.sumInt(variablePriceProducts,
                new ListHelper.ItemDelegate<DBProductService, Integer>() {
            @Override
            public Integer getItem(DBProductService item) {
                return item.kitProductItem.quantity;
            }
        });

        Double fixedPricesTotal = ListHelper.sumDouble(fixedPriceProducts,
                new ListHelper.ItemDelegate<DBProductService, Double>() {
                    @Override
                    public Double getItem(DBProductService item) {
                        return item.getKitTotal();
                    }
                });

        Double fixedMemberPricesTotal = ListHelper.sumDouble(fixedPriceProducts,
                new ListHelper.ItemDelegate<DBProductService, Double>() {
                    @Override
                    public Double getItem(DBProductService item) {
                        return item.getKitMemberTotal();
                    }
                });

        // Remainder is the kit price minus all fixed-price totals. For example, a kit price of 30
        // with a fixed item of 5 leaves 25 for the variable items.
        Double basePrice = overridePrice == null ? price : overridePrice;
        Double remainderPrice = Money.subtract(basePrice, fixedPricesTotal);

        // Without a member price the regular price is used
        Double baseMemberPrice = overrideMemberPrice != null ? overrideMemberPrice : memberPrice != null ? memberPrice : basePrice;
        Double remainderMemberPrice = Money.subtract(baseMemberPrice, fixedMemberPricesTotal);

        // Variable totals include quantity, so scaling each unit price by remainder over this
        // total makes the variable items sum to the remainder.
        Double overallVariableTotal = ListHelper.sumDouble(variablePriceProducts,
                new ListHelper.ItemDelegate<DBProductService, Double>() {
                    @Override
                    public Double getItem(DBProductService item) {
                        return item.getKitTotal();
                    }
                });

        Double overallVariableMemberTotal = ListHelper.sumDouble(variablePriceProducts,
                new ListHelper.ItemDelegate<DBProductService, Double>() {
                    @Override
                    public Double getItem(DBProductService item) {
                        return item.getKitMemberTotal();
                    }
                });

        for (DBProductService kitProduct : kitProducts) {
            // The kit quantity is copied from the kit item for each member.
            kitProduct.kitQuantity = kitProduct.kitProductItem.quantity.doubleValue();

            // Variable items are scaled unless kitPricingMode is set and there are no fixed items;
            // in that case every item keeps its own kit price. For example, variable items priced
            // 6 and 9 with a remainder of 25 get ratio 25 / 15, so they become 10 and 15.
            if ((!kitPricingMode || fixedPriceProducts.size() != 0) && !kitProduct.kitProductItem.isFixedPrice) {
                if (overallVariableTotal != 0) {
                    double ratio = remainderPrice / overallVariableTotal;
                    // Negative results are clamped to zero, which happens when the fixed totals
                    // exceed the kit price.
                    kitProduct.kitPrice = Math.max(Money.multiply(kitProduct.getKitPrice(), ratio), 0);
                } else {
                    // When every variable item prices to zero there is nothing to scale, so the
                    // remainder is shared equally per unit of summed variable quantity.
                    kitProduct.kitPrice = Math.max(Money.multiply(remainderPrice, 1.0 / overallVariableQuantity), 0);
                }
            } else {
                kitProduct.kitPrice = kitProduct.getKitPrice();
            }

            // Member prices follow the same rule using kitMemberPricingMode, the member remainder
            // and the member totals.
            if ((!kitMemberPricingMode || fixedPriceProducts.size() != 0) && !kitProduct.kitProductItem.isFixedPrice) {
                if (overallVariableMemberTotal != 0) {
                    double ratio = remainderMemberPrice / overallVariableMemberTotal;
                    kitProduct.kitMemberPrice = Math.max(Money.multiply(kitProduct.getKitMemberPrice(), ratio), 0);
                } else {
                    kitProduct.kitMemberPrice = Math.max(Money.multiply(remainderMemberPrice, 1.0 / overallVariableQuantity), 0);
                }
            } else {
                kitProduct.kitMemberPrice = kitProduct.getKitMemberPrice();
            }
        }

        return kitProducts;
    }

    /**
     * Yields a localized SKU line, plus a category line on a new line only when a category is
     * found.
     */
    public String getDetailedDescription() {
        DBCategory category = this.getCategory();

        String result = String.format("%s: %s", LocalizationManager.getString(R.string.sku), this.sku);

        String strCategory = null;
        if (category != null) {
            strCategory = String.format("%s: %s", LocalizationManager.getString(R.string.category), category.name);
        }

        if (!TextUtils.isEmpty(strCategory)) {
            result += String.format("\n%s", strCategory);
        }

        return result;
    }

    /**
     * Finds the product by id or SKU. Rows are ordered so an exact id match comes first, then a
     * non-deleted SKU match, and the top row is taken. When neither matches, the SKU is looked up
     * through the combination search and its product id is loaded. Returns null when productId is
     * null.
     */
    public static DBProductService matchProductService(Integer productId, String sku) {
        if (productId == null) {
            return null;
        }

        // The SKU is escaped as an SQL literal because ORDER BY cannot take bound arguments, while
        // the id is a number formatted into the text.
        String orderBy = String.format("id = %s desc, sku = %s and isDeleted = 0 desc",
                productId, DatabaseUtils.sqlEscapeString(sku));

        DBProductService result = new Select()
                .from(DBProductService.class)
                .where("id=?", productId)
                .or("(sku=?)", sku)
                .orderBy(orderBy)
                .executeSingle();

        if (result == null) {
            List<DBProductService.SearchItem> searchItems = searchProductsWithCombinations("sku = ?", new String[]{sku});
            if (!searchItems.isEmpty() && searchItems.get(0).id != null) {
                result = DBProductService.findById(DBProductService.class, searchItems.get(0).id);
            }
        }

        return result;
    }

    /**
     * The where clause is applied to the outer query, so it must use output aliases such as sku,
     * name or vendorId, and args bind its placeholders in order; results are ordered by favorites
     * first, then name.
     */
    public static List<SearchItem> searchProducts(String whereClause, String... args) {
        return ListHelper.processCursor(SearchItem.class,
                DBProductService.getSearchProductsCursor(whereClause, "name", args), new ListHelper.ICursorMapper<SearchItem>() {
            @Override
            public void mapEntity(SearchItem item, Cursor cursor) {
                item.mapFromCursor(cursor);
            }
        });
    }

    /**
     * Returns an open cursor that the caller owns and must close.
     */
    public static Cursor getSearchProductsCursor(String whereClause, String orderByColumn, String... args) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        return db.rawQuery(getSearchProductsQuery(whereClause, orderByColumn), args);
    }

    /**
     * Returns one row for each live combination of type 1 and one row for each product with no
     * such combination; a product that has combinations gets no separate row of its own.
     */
    public static List<SearchItem> searchProductsWithCombinations(String whereClause, String[] args) {
        return ListHelper.processCursor(SearchItem.class,
                DBProductService.getSearchProductsWithCombinationsCursor(whereClause, args), new ListHelper.ICursorMapper<SearchItem>() {
                    @Override
                    public void mapEntity(SearchItem item, Cursor cursor) {
                        item.mapFromCursor(cursor);
                    }
                });
    }

    public static Cursor getSearchProductsWithCombinationsCursor(String whereClause, String[] args) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        return db.rawQuery(getSearchProductsWithCombinationsQuery(whereClause), args);
    }

    private static String getSearchProductsWithCombinationsQuery(String whereClause) {
        // Combination values override product values through COALESCE for name, price, sale
        // fields, image and stock. The SKU instead takes the combination's SKU whenever a
        // combination row joined, even when that SKU is null. manufacturerId is exposed as
        // vendorId.
        String query = "SELECT P.* FROM (" +
                "SELECT PS.[id] _id, " +
                "PS.[id] id, " +
                "PAM.[id] matrixCombinationId, " +
                "COALESCE(PAM.[name], PS.[name]) name, " +
                "PAM.[name] combinationName, " +
                "CASE WHEN PAM.[productId] IS NULL THEN PS.[sku] ELSE PAM.[sku] END sku, " +
                "PS.[productCode] productCode, " +
                "COALESCE(PAM.[price], PS.[price]) price, " +
                "COALESCE(PAM.[salePrice], PS.[salePrice]) salePrice, " +
                "COALESCE(PAM.[saleStartDate], PS.[saleStartDate]) saleStartDate, " +
                "COALESCE(PAM.[saleEndDate], PS.[saleEndDate]) saleEndDate, " +
                "PS.[isService] isService, " +
                "PS.[isMatrix] isMatrix, " +
                "PS.[isGiftCard] isGiftCard, " +
                "PS.[isKit] isKit, " +
                "PS.[rmptProductTypeId] rmptProductTypeId, " +
                "PS.[categoryId] categoryId, " +
                "PS.[categoryPath] categoryPath, " +
                "PS.[manufacturerId] vendorId, " +
                "PS.[tags] tags, " +
                "PS.[keywords] keywords, " +
                "PS.[isCustomerFavorite] isCustomerFavorite, " +
                "COALESCE(PAM.[imageUrl], PS.[imageUrl]) imageUrl, " +
                "PS.[quickCheckout] quickCheckout, " +
                "PAM.[selectedMatrix] combinationData, " +
                "PS.[trackInventory] trackInventory, " +
                "COALESCE(PAM.[stockQuantity], PS.[stock]) stockQuantity " +
                "FROM [DBProductService] PS " +
                "LEFT JOIN [DBProductAttributesMap] PAM ON PAM.[productId] = PS.[id] AND PAM.[attributeType] = 1 AND PAM.[isDeleted] = 0 " +
                "WHERE PS.[isDeleted] = 0 " +
                "AND PS.[isNotForSale] = 0 " + getSelfOrderingFilter() + ") P ";

        // The caller's clause filters the derived table P, so it refers to the aliases above.
        if (!TextUtils.isEmpty(whereClause)) {
            query += String.format("WHERE %s ", whereClause);
        }

        query += "ORDER BY P.[name]";

        return query;
    }

    private static String getSearchProductsQuery(String whereClause, String orderByColumn) {
        // Plain product search with null combination columns, so SearchItem can map its rows the
        // same way as combination rows.
        String query = "SELECT P.* FROM (" +
                "SELECT PS.[id] _id, " +
                "PS.[id] id, " +
                "NULL matrixCombinationId, " +
                "PS.[name] name, " +
                "NULL combinationName, " +
                "PS.[buttonColor] buttonColor, " +
                "PS.[saleStartDate] saleStartDate, " +
                "PS.[saleEndDate] saleEndDate, " +
                "PS.[salePrice] salePrice, " +
                "PS.[price] price, " +
                "PS.[sku] sku, " +
                "PS.[productCode] productCode, " +
                "PS.[isService] isService, " +
                "PS.[isMatrix] isMatrix, " +
                "PS.[isGiftCard] isGiftCard, " +
                "PS.[isKit] isKit, " +
                "PS.[rmptProductTypeId] rmptProductTypeId, " +
                "PS.[categoryId] categoryId, " +
                "PS.[categoryPath] categoryPath, " +
                "PS.[manufacturerId] vendorId, " +
                "PS.[tags] tags, " +
                "PS.[keywords] keywords, " +
                "PS.[isCustomerFavorite] isCustomerFavorite, " +
                "PS.[imageUrl] imageUrl, " +
                "PS.[quickCheckout] quickCheckout, " +
                "NULL combinationData, " +
                "PS.[trackInventory] trackInventory, " +
                "PS.[stock] stockQuantity, " +
                "PS.serviceTypeId, " +
                "PS.displayOrder " +
                "FROM [DBProductService] PS " +
                "WHERE PS.[isDeleted] = 0 " +
                "AND PS.[isNotForSale] = 0 " + getSelfOrderingFilter() + ") P ";

        if (!TextUtils.isEmpty(whereClause)) {
            query += String.format("WHERE %s ", whereClause);
        }

        // orderByColumn is appended as text after P., so it must be a column alias of the derived
        // table.
        query += "ORDER BY P.isCustomerFavorite DESC, P." + orderByColumn;

        // The result is wrapped to add the category's button colour as categoryButtonColor; the
        // LEFT JOIN keeps products with no category.
        return String.format("SELECT P.*, C.buttonColor categoryButtonColor FROM (%s) P LEFT JOIN DBCategory C ON P.categoryId = C.id", query);
    }

    public static String getSelfOrderingFilter() {
        // When the self-ordering setting is on, both search queries keep only products enabled for
        // online orders; the surrounding spaces let the fragment be inserted directly into the
        // WHERE text.
        boolean selfOrderingOnly = Settings.getBool(Settings.SELF_ORDERING_ACTIVE);
        return selfOrderingOnly ? " AND PS.[enableOnlineOrder] = 1 " : "";
    }

    /**
     * Loads the full row by product id, and for a combination row also attaches the combination
     * and the product's matrix attributes, which then drive getPrice, isActiveSale and
     * hasAttributes.
     */
    public static DBProductService createFromSearchItem(SearchItem searchItem) {
        DBProductService relatedProduct = DBProductService.findById(DBProductService.class, searchItem.id);
        if (searchItem.matrixCombinationId != null) {
            relatedProduct.matrixCombination = DBProductAttributesMap.productAttributesMapWithId(searchItem.matrixCombinationId);
            relatedProduct.matrixAttributes = DBProductAttributes.getProductMatrix(searchItem.id);
        }

        return relatedProduct;
    }

    public static DBProductService createFromMenuProductItem(DBMenuProduct.MenuProductItem item) {
        DBProductService relatedProduct = DBProductService.findById(DBProductService.class, item.productId);
        // Attaching the menu product makes getPrice return the menu price instead of the base
        // price.
        relatedProduct.menuProduct = DBMenuProduct.findById(DBMenuProduct.class, item.id);

        return relatedProduct;
    }

    public static DBProductService createFromRelatedProductItem(DBMenuProduct.RelatedProductItem item) {
        DBProductService relatedProduct = DBProductService.findById(DBProductService.class, item.productId);
        // Attaches the related product row for the entry that was chosen.
        relatedProduct.relatedProduct = DBMenuRelatedProduct.findById(DBMenuRelatedProduct.class, item.id);

        return relatedProduct;
    }

    public static int getEmployeeServicesCount(Integer employeeId) {
        // Counts non-deleted services that the employee has enabled and not deleted in the
        // employee service link table.
        return new Select()
                .from(DBProductService.class)
                .where("isDeleted = 0 AND isService = 1")
                .and("id IN (SELECT productId FROM DBEmployeeService WHERE employeeId = ? AND isDeleted = 0 AND isEnabled = 1)", employeeId)
                .count();
    }

    // region Self-Ordering

    public static int getSellOnlineServiceMaxTime() {
        // Stays zero when no online service exists, because MAX over no rows returns one row
        // holding NULL.
        int maxTime = 0;
        int companyId = UserSession.getInstance().getCurrentCompanyId();

        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String subQuery = String.format("SELECT MAX(serviceTime) maxServiceTime FROM (%s)",
                "SELECT * FROM DBProductService WHERE isDeleted = 0 AND isService = 1 AND companyId = ? AND sellOnline = 1");
        // The company id is bound as a string argument, as rawQuery requires.
        Cursor cursor = db.rawQuery(subQuery, new String[]{String.valueOf(companyId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int index = 0;
                    if (!cursor.isNull(index)) {
                        maxTime = cursor.getInt(0);
                    }
                }
            } finally {
                // The cursor is closed in finally so it is released even if a read throws.
                cursor.close();
            }
        }

        return maxTime;
    }

    // endregion

    @Override
    public boolean saveWithoutRelations() {
        // The category path is rebuilt from the current category before each save, keeping
        // categoryPath in step with categoryId; with no category found the old path is kept.
        DBCategory category = this.getCategory();
        if (category != null) {
            categoryPath = category.getPathToRootCategory();
        }

        return super.saveWithoutRelations();
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        // A discount link counts as equal when its productId matches this id; every other object
        // uses the parent equality.
        if (obj instanceof DBDiscountAppliedToProductService) {
            DBDiscountAppliedToProductService discountAppliedToItem = (DBDiscountAppliedToProductService) obj;
            return discountAppliedToItem.productId.equals(this.id);
        }

        return super.equals(obj);
    }
}
