/*
 * Links one discount to one product as a synced ActiveAndroid row. The discount is referenced by
 * both its server id and its mobile id. The row keeps the product's name and SKU, and the amount,
 * amount type, quantity and item role used for it. Its equality can also match a DBProductService
 * directly.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id = "_id", name = "DBDiscountAppliedToProductService")
public class DBDiscountAppliedToProductService extends SyncableEntity {

    @Column(index = true)
    public Integer discountId;

    @Column(index = true)
    public Long discountMobileId;

    @Column(index = true)
    public Integer productId;

    @Column
    public String productName;

    @Column
    public String productSku;

    @Column
    public Double amount;
    @Column
    public Integer amountType;
    @Column
    public Double quantity;

    @Column
    public Integer itemRoleId;

    @Column
    public String externalId;

    public DBDiscount.ItemRole getItemRole() {
        return DBDiscount.ItemRole.fromId(itemRoleId);
    }

    @Override
    public boolean equals (Object object) {
        // Against a DBProductService, the match is on that product's id equalling this row's
        // productId, so a product can be looked up in a list of these rows. Any other object falls
        // back to SyncableEntity's equality.
        if (object instanceof DBProductService) {
            DBProductService otherProduct = (DBProductService)object;
            // A compared product with a null id never matches.
            return otherProduct.id != null && otherProduct.id.equals(this.productId);
        } else
            return super.equals(object);
    }
}
