/*
 * Turns an order line into display-ready strings for the customer display. The description joins
 * up to three parts with newlines: the modifier or receipt-settings text, the visible discount
 * text, and the receipt-notes attribute. Price, quantity and total are formatted once, when the
 * object is built.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;

import java.io.Serializable;

public class ItemInfo implements Serializable {

    private String mProductName;
    private String mProductPrice;
    private String mQuantity;
    private String mTotal;
    private String mDescription;
    private String mCategoryId;

    public ItemInfo(DBOrderItem orderItem, ReceiptSettings receiptSettings) {
        // Restaurants show menu modifiers; other business types use the description chosen by the
        // receipt settings.
        String description = DBCompany.getCurrentBusinessType().isRestaurant()
                ? orderItem.getMenuModifiersDescription(receiptSettings)
                : orderItem.getOrderItemDescriptionForReceiptSettings(receiptSettings);

        String discountDescription = orderItem.getVisibleDiscountDescription();
        if (!TextUtils.isEmpty(discountDescription)) {
            // Empty parts are skipped, so the text never starts with a newline. An empty base plus
            // "10% off" gives "10% off", while "Large" plus it gives "Large", a newline, then "10%
            // off".
            description = (TextUtils.isEmpty(description) ? "" : description + "\n") + discountDescription;
        }

        String notes = orderItem.getCustomAttributes().receiptText;
        if (!TextUtils.isEmpty(notes)) {
            description = (TextUtils.isEmpty(description) ? "" : description + "\n") + notes;
        }

        DBProductService productService = orderItem.getProductService();

        this.mProductName = orderItem.name;
        this.mProductPrice = orderItem.getDisplayPrice();
        this.mQuantity = orderItem.getDisplayQuantity();
        this.mTotal = Money.formatCurrency(orderItem.getVisibleTotal());
        this.mDescription = description;
        // Set to an empty string, not null, when the product or its category is missing.
        this.mCategoryId = (productService != null && productService.categoryId != null) ? productService.categoryId.toString() : "";
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductPrice() {
        return mProductPrice;
    }

    public String getQuantity() {
        return mQuantity;
    }

    public String getTotal() {
        return mTotal;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCategoryId() {
        return mCategoryId;
    }
}
