/*
 * Stores per-customer package item balances with sku, product, quantity, date and discount
 * columns. getCustomerPackagesQuery builds a WHERE clause over the customer's synced family member
 * ids, keeping non-deleted rows with positive quantity. isCustomerHasPackages runs that clause as
 * an exists check, or returns false when no clause can be built.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.sql.Date;
import java.util.List;

@Table(id="_id", name="DBOrderPackageItem")
public class DBOrderPackageItem extends SyncableEntity {

    @Column
    public String sku;

    @Column(index = true)
    public Integer customerId;

    @Column
    public Integer productId;

    @Column
    public Date date;

    @Column
    public double quantity;

    @Column
    public String productName;

    @Column
    public String discountCode;

    @Column
    public Integer discountId;

    public static boolean isCustomerHasPackages(DBCustomer customer) {
        String customerPackagesQuery = DBOrderPackageItem.getCustomerPackagesQuery(customer);
        if (TextUtils.isEmpty(customerPackagesQuery)) {
            return false;
        }

        return new Select()
                .from(DBOrderPackageItem.class)
                .where(customerPackagesQuery)
                .exists();
    }

    public static String getCustomerPackagesQuery(DBCustomer customer) {
        // Needs a valid customer that has its own id or a parent id. Otherwise it returns null,
        // and callers treat that as no packages.
        if (!DBCustomer.isValidCustomer(customer) || (customer.id == null && customer.parentCustomerId == null)) {
            return null;
        }
        List<Integer> familyMembersIds = customer.getSyncedFamilyMembersIds(true);
        // The family member ids are joined straight into the IN list, and rows with quantity 0 or
        // below are excluded.
        return String.format("isDeleted = 0 AND quantity > 0 AND customerId in (%s)", ListHelper.join(familyMembersIds));
    }

}
