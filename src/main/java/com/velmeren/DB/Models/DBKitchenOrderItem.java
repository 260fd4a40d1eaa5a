/*
 * Builds a kitchen-display copy of an order line from a DBOrderItem: display name, sku,
 * description, quantity, colors, category data, and the production items its product and its
 * non-deleted modifiers need. Each production item's quantity is scaled by the order or modifier
 * quantity. Entries that share a production item id are merged into one. The production item list
 * lives only in memory, beside the persisted columns.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBKitchenOrderItem", id = "_id")
public class DBKitchenOrderItem extends SyncableEntity {

    @Column
    public Long orderMobileId;

    @Column
    public Long orderItemMobileId;

    @Column
    public String itemName;

    @Column
    public String itemSku;

    @Column
    public String itemDescription;

    @Column
    public Double quantity = 0.0;

    /**
     * Defaults to now, but the DBOrderItem constructor overwrites it with the order item's
     * creation time.
     */
    @Column
    public Date createdOn = DateUtil.sqlNow();

    @Column
    public boolean isCompleted;

    @Column
    public Integer companyId;

    @Column
    public Integer productColor;

    @Column
    public Integer categoryId;

    @Column
    public Integer categoryDisplayOrder;

    @Column
    public Integer categoryColor;

    /**
     * Set by the DBOrderItem constructor. It is true only when there is a product that is not
     * miscellaneous, not measurable and has no kitProductItem.
     */
    @Column
    public boolean canBeGrouped;

    /**
     * Not a column, so it is not saved with the row. It is filled by the DBOrderItem constructor,
     * or created empty by getProductionItems.
     */
    private List<DBKitchenProductionItem> mProductionItems;

    public DBKitchenOrderItem() {
        super();
    }

    /**
     * Creates the list on first use and returns the same instance afterwards, so callers can add
     * to it.
     */
    public List<DBKitchenProductionItem> getProductionItems() {
        if (this.mProductionItems == null) {
            this.mProductionItems = new ArrayList<>();
        }

        return this.mProductionItems;
    }

    /**
     * Maps a null quantity to 0.0 so callers can do arithmetic without a null check.
     */
    public Double getQuantity() {
        return this.quantity == null ? 0.0 : this.quantity;
    }

    /**
     * Returns epoch milliseconds. When createdOn is null it stores the current time first, so
     * later calls return the same value.
     */
    public Long getCreatedOn() {
        if (this.createdOn == null) {
            this.createdOn = DateUtil.sqlNow();
        }

        return this.createdOn.getTime();
    }

    /** For restaurants, the product code is used as the item name when the product has one. */
    public DBKitchenOrderItem(DBOrderItem orderItem) {
        this();

        // Read once here, so the name chosen at construction stays fixed even if the business type
        // changes later.
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        DBProductService product = orderItem.getProductService();
        String itemName = orderItem.name;
        if (isRestaurant && product != null && !TextUtils.isEmpty(product.productCode)) {
            itemName = product.productCode;
        }

        // A deleted order item, or one with no product, gets no colors, category data or
        // production items, and mProductionItems stays null until getProductionItems is called.
        if (product != null && !orderItem.isDeleted) {
            // A color of -1 means none is set. Otherwise only the RGB bits are kept and alpha B3
            // (179 of 255) is prefixed. For example, 0xFF336699 gives "#336699", then "#B3336699".
            if (product.buttonColor != null && product.buttonColor != -1) {
                int base = product.buttonColor & 0xFFFFFF;
                String color = String.format("#%06X", base);
                color = color.replace("#", "#B3");
                int colorInt = Color.parseColor(color);
                this.productColor = colorInt;
            }

            DBCategory category = product.getCategory();
            if (category != null) {
                this.categoryId = category.id;
                this.categoryDisplayOrder = category.displayOrder;

                // Same rule as the product color: -1 means none is set, otherwise the RGB is kept
                // with alpha B3.
                if (category.buttonColor != null && category.buttonColor != -1) {
                    int base = category.buttonColor & 0xFFFFFF;
                    String color = String.format("#%06X", base);
                    color = color.replace("#", "#B3");
                    int colorInt = Color.parseColor(color);
                    this.categoryColor = colorInt;
                }
            }

            // Starts from a fresh list, so every entry is created in this constructor and gets its
            // ids at that point. A merged entry, returned as null, therefore already carries them.
            this.mProductionItems = new ArrayList<>();
            List<DBProductionItem> productItems = DBProductionItemProductMap.getProductionItemsForProduct(orderItem.productId);
            for(final DBProductionItem productionItem : productItems) {
                // Per-product quantity times the ordered quantity, for example 2 units per item
                // for 3 items gives 6.
                Double quantity = productionItem.totalQuantity * orderItem.quantity;
                DBKitchenProductionItem kitchenProductionItem = this.addOrUpdateProductionItem(this.mProductionItems, productionItem, quantity);
                if(kitchenProductionItem != null) {
                    kitchenProductionItem.orderMobileId = orderItem.orderMobileId;
                    kitchenProductionItem.orderItemMobileId = orderItem.mobileId;
                }
            }

            List<DBOrderItemMenuModifier> menuModifiers = orderItem.getMenuModifiers();
            for (DBOrderItemMenuModifier menuModifier : menuModifiers) {
                // Deleted modifiers add no production items.
                if (menuModifier.isDeleted) {
                    continue;
                }

                List<DBProductionItem> modifierProductionItems = DBProductionItemModifierMap.getProductionItemsForModifierId(menuModifier.modifierId);
                for (final DBProductionItem productionItem : modifierProductionItems) {
                    // Scaled by the modifier's own quantity rather than the order item's, for
                    // example 0.5 per modifier with modifier quantity 2 gives 1.0.
                    Double quantity = productionItem.totalQuantity * menuModifier.quantity;
                    DBKitchenProductionItem kitchenProductionItem = this.addOrUpdateProductionItem(this.mProductionItems, productionItem, quantity);
                    if (kitchenProductionItem != null) {
                        kitchenProductionItem.orderMobileId = orderItem.orderMobileId;
                        kitchenProductionItem.orderItemMobileId = orderItem.mobileId;
                    }
                }
            }
        }

        this.orderMobileId = orderItem.orderMobileId;
        this.orderItemMobileId = orderItem.mobileId;
        this.itemName = itemName;
        this.itemSku = orderItem.sku;
        // The description is rendered with the kitchen print settings, not the customer receipt
        // ones.
        this.itemDescription = orderItem.getOrderItemDescriptionForReceiptSettings(ReceiptSettings.kitchenPrintSettings());
        this.quantity = orderItem.quantity;
        // Replaces the default of now. If the order item's value is null, getCreatedOn fills in
        // the current time later.
        this.createdOn = orderItem.createdOn;
        this.isDeleted = orderItem.isDeleted;
        // Without a product the item can never be grouped.
        this.canBeGrouped = product != null && !product.isMiscellaneous() && !product.isMeasurable() && product.kitProductItem == null;
    }

    /**
     * Add combined item to list if not exists, or increase quantity of existing item
     * return the added item, null if existing production item was modified
     */
    private DBKitchenProductionItem addOrUpdateProductionItem(List<DBKitchenProductionItem> productionItems, final DBProductionItem productionItem, Double quantity) {
        // Looks for an existing entry with the same production item id, so repeated items merge.
        // For example, id 7 added with 2 and then with 1 leaves one entry with 3.
        DBKitchenProductionItem kitchenProductionItem = ListHelper.firstOrDefault(productionItems, new ListHelper.ItemDelegate<DBKitchenProductionItem, Boolean>() {
            @Override
            public Boolean getItem(DBKitchenProductionItem item) {
                return item.productionItemId.equals(productionItem.id);
            }
        });
        if (kitchenProductionItem != null) {
            // The quantity is added to the existing entry and null is returned below, telling the
            // caller there is nothing new to stamp.
            kitchenProductionItem.totalQuantity += quantity;
        } else {
            kitchenProductionItem = new DBKitchenProductionItem(productionItem);
            kitchenProductionItem.totalQuantity = quantity;
            productionItems.add(kitchenProductionItem);
            return kitchenProductionItem;
        }

        return null;
    }

    @Override
    public String toString() {
        // Joins the base entity text with name, sku, quantity, order ids and completion flag,
        // separated by colons, for logging.
        return String.format("%s:%s(%s):qty:%s:order:%s:item:%s:c:%s", super.toString(), itemName, itemSku, quantity, orderMobileId, orderItemMobileId, isCompleted);
    }
}
