/*
 * ItemInfo holds one kitchen-display line item, built from a live order item, from a stored
 * kitchen order item, or copied from another ItemInfo. The two equals overloads decide whether two
 * entries are the same line. Normally they compare the item id; when grouping by SKU, they compare
 * SKU and description, and both sides must allow grouping. Getters return zero for a missing
 * quantity, category id or display order. A missing creation time becomes the current time on
 * first read and is then kept.
 */
package com.velmeren.UI.Modules.KitchenDisplay.Order;

import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.isskit.Helpers.DateUtil;

import java.io.Serializable;

public class ItemInfo implements Serializable {
    private String mProductName;
    private Double mQuantity;
    private String mDescription;
    private String mItemId;
    private boolean mIsDeleted;
    private Long mCreatedOn;
    private String mSku;
    private boolean mCanBeGrouped;
    private Integer mProductColor;
    private Integer mCategoryColor;
    private Integer mCategoryId;
    private Integer mCategoryDisplayOrder;

    /**
     * Colors, category id and display order stay null here, so the category getters report 0 for
     * items built this way. The description is rendered with the kitchen print settings.
     */
    public ItemInfo(DBOrderItem orderItem) {
        DBProductService productService = orderItem.getProductService();
        mProductName = orderItem.getKitchenName();
        mQuantity = orderItem.quantity;
        mDescription = orderItem.getOrderItemDescriptionForReceiptSettings(ReceiptSettings.kitchenPrintSettings());
        mItemId = orderItem.mobileId.toString();
        mIsDeleted = orderItem.isDeleted;
        mCreatedOn = orderItem.createdOn.getTime();
        mSku = orderItem.sku;
        // Grouping needs a linked product that is not miscellaneous, not measurable and has no kit
        // product item.
        mCanBeGrouped = productService != null
                && !productService.isMiscellaneous()
                && !productService.isMeasurable()
                && productService.kitProductItem == null;
    }

    public ItemInfo(DBKitchenOrderItem kitchenOrderItem) {
        mProductName = kitchenOrderItem.itemName;
        mQuantity = kitchenOrderItem.getQuantity();
        mDescription = kitchenOrderItem.itemDescription;
        mItemId = kitchenOrderItem.orderItemMobileId.toString();
        mIsDeleted = kitchenOrderItem.isDeleted;
        mCreatedOn = kitchenOrderItem.getCreatedOn();
        mSku = kitchenOrderItem.itemSku;
        mCanBeGrouped = kitchenOrderItem.canBeGrouped;
        mProductColor = kitchenOrderItem.productColor;
        mCategoryColor = kitchenOrderItem.categoryColor;
        mCategoryId = kitchenOrderItem.categoryId;
        mCategoryDisplayOrder = kitchenOrderItem.categoryDisplayOrder;
    }

    /**
     * Values are read through the getters. A null quantity, category id or display order therefore
     * becomes 0 in the copy. A null creation time is set to now on both the original and the copy.
     */
    public ItemInfo(ItemInfo originalItem) {
        mProductName = originalItem.getProductName();
        mQuantity = originalItem.getQuantity();
        mDescription = originalItem.getDescription();
        mItemId = originalItem.getItemId();
        mIsDeleted = originalItem.isDeleted();
        mCreatedOn = originalItem.getCreatedOn();
        mSku = originalItem.getSKU();
        mCanBeGrouped = originalItem.canBeGrouped();
        mProductColor = originalItem.getProductColor();
        mCategoryColor = originalItem.getCategoryColor();
        mCategoryId = originalItem.getCategoryId();
        mCategoryDisplayOrder = originalItem.getCategoryDisplayOrder();
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean mIsDeleted) {
        this.mIsDeleted = mIsDeleted;
    }

    public String getProductName() {
        return mProductName;
    }

    public Double getQuantity() {
        // The int 0 is promoted, so a missing quantity comes back as 0.0.
        return mQuantity == null ? 0 : mQuantity;
    }

    public void setQuantity(double quantity) {
        this.mQuantity = quantity;
    }

    public void setSku(String sku) {
        this.mSku = sku;
    }

    public String getSKU() {
        return mSku;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getItemId() {
        return mItemId;
    }

    public Long getCreatedOn() {
        // The first read fixes the timestamp, so later reads and copies all see the same value.
        if (mCreatedOn == null) {
            mCreatedOn = DateUtil.sqlNow().getTime();
        }
        return mCreatedOn;
    }

    public void setCreatedOn(Long createdOn) {
        mCreatedOn = createdOn;
    }

    public boolean canBeGrouped() {
        return mCanBeGrouped;
    }

    public Integer getProductColor() {
        return mProductColor;
    }

    public Integer getCategoryColor() {
        return mCategoryColor;
    }

    public Integer getCategoryId() {
        return mCategoryId == null ? 0 : mCategoryId;
    }

    public Integer getCategoryDisplayOrder() {
        return mCategoryDisplayOrder == null ? 0 : mCategoryDisplayOrder;
    }

    /**
     * This overloads rather than overrides equals(Object), so collections never call it. Types
     * other than ItemInfo and DBKitchenOrderItem fall back to reference identity.
     */
    public boolean equals(Object other, boolean groupItemsBySKU) {
        if (other == null) {
            return false;
        }
        if (other instanceof ItemInfo) {
            ItemInfo itemInfo = (ItemInfo) other;
            return equals(groupItemsBySKU, itemInfo.getItemId(), itemInfo.getSKU(), itemInfo.getDescription(), itemInfo.canBeGrouped());
        }
        if (other instanceof DBKitchenOrderItem) {
            DBKitchenOrderItem kitchenOrderItem = (DBKitchenOrderItem) other;
            return equals(groupItemsBySKU, kitchenOrderItem.orderItemMobileId.toString(), kitchenOrderItem.itemSku, kitchenOrderItem.itemDescription, kitchenOrderItem.canBeGrouped);
        }
        return super.equals(other);
    }

    // Without grouping items match by id; with grouping they match by SKU and description when both can be grouped
    public boolean equals(boolean groupItemsBySKU, String otherItemId, String otherSku, String otherDescription, boolean otherCanBeGrouped) {
        // Example: with grouping on, two items with SKU "A", equal descriptions and both groupable
        // match even with different ids. If either side is not groupable, they never match by SKU.
        // A null SKU on this item also blocks a match. A null description here throws when the
        // check reaches it.
        return (!groupItemsBySKU && getItemId().equals(otherItemId))
                || (groupItemsBySKU && getSKU() != null && getSKU().equals(otherSku) && getDescription().equals(otherDescription) && canBeGrouped() && otherCanBeGrouped);
    }
}
