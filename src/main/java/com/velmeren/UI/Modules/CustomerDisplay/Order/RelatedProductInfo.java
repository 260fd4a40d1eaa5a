/*
 * Holds the display data for one related product: the product id, image URL and formatted price
 * taken from a DBRelatedProduct row, plus a title set afterwards. Its equality by product id is
 * what OrderInfo uses to avoid listing a product twice.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.Helpers.Money;

import java.io.Serializable;

public class RelatedProductInfo implements Serializable {
    private String mProductTitle;
    private String mProductPrice;
    private int mProductId;
    private String mImageUrl;

    public RelatedProductInfo(DBRelatedProduct productService) {
        mProductId = productService.productId2;
        mImageUrl = productService.imageUrl;
        mProductPrice = Money.formatCurrency(productService.price);
    }

    public void setProductTitle(String title) {
        mProductTitle = title;
    }

    public int getProductId() {
        return mProductId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getProductTitle() {
        return mProductTitle;
    }

    public String getProductPrice() {
        return mProductPrice;
    }

    /**
     * Two instances are equal when their product ids match, whatever their title, price or image;
     * List.contains relies on this.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof RelatedProductInfo &&
                getProductId() == ((RelatedProductInfo) o).getProductId();
    }
}
