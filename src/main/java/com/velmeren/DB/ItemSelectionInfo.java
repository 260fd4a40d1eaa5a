/*
 * Mutable holder for one item choice: the product service, the add-on picker item, a price and a
 * quantity. Each constructor fills a leading subset of these values in order. Any field left unset
 * stays null, because price and quantity are boxed Doubles.
 */
package com.velmeren.DB;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.UI.Shared.Forms.Specific.AddOnPickerItem;

public class ItemSelectionInfo {

    public AddOnPickerItem getAddOnPickerItem() {
        return mAddOnPickerItem;
    }

    public void setAddOnPickerItem(AddOnPickerItem mAddOnPickerItem) {
        this.mAddOnPickerItem = mAddOnPickerItem;
    }

    private AddOnPickerItem mAddOnPickerItem;

    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(DBProductService mProductService) {
        this.mProductService = mProductService;
    }

    private DBProductService mProductService;

    /**
     * Null unless it was set through the three-argument constructor or the setter, so callers must
     * handle null before unboxing.
     */
    public Double getQuantity() {
        return mQuantity;
    }

    public void setQuantity(Double mQuantity) {
        this.mQuantity = mQuantity;
    }

    private Double mQuantity;

    /**
     * Null after the no-argument and single-argument constructors.
     */
    public Double getPrice() {
        return mPrice;
    }

    public void setPrice(Double mPrice) {
        this.mPrice = mPrice;
    }

    private Double mPrice;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public ItemSelectionInfo() {
    }

    public ItemSelectionInfo(DBProductService service) {
        mProductService = service;
    }

    public ItemSelectionInfo(DBProductService service, Double price) {
        mProductService = service;
        mPrice = price;
    }

    public ItemSelectionInfo(DBProductService service, Double price, Double quantity) {
        mProductService = service;
        mPrice = price;
        mQuantity = quantity;
    }
}
