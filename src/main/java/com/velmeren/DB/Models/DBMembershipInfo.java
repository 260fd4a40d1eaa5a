/*
 * Stores membership-style product records per customer and answers whether a customer has active
 * ones. getCustomerMembershipsClause builds a WHERE fragment for the customer, or for its parent
 * customer when one is set, and leaves out rows whose productTypeId is Subscription.
 * activeMembershipsForCustomerQuery adds isActive = 1 and an optional product type filter to that
 * fragment. existsActiveForCustomer and getActiveForCustomer run the shared query. When no
 * fragment can be built, they return false or an empty list without touching the database.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Table(id="_id", name="DBMembershipInfo")
public class DBMembershipInfo extends SyncableEntity {

    @Column
    public Integer companyId;
    @Column
    public Integer employeeId;
    @Column
    public Integer orderId;
    @Column
    public Integer orderItemId;
    @Column
    public Integer customerId;
    @Column
    public Integer productId;
    @Column
    public String name;
    @Column
    public String type;
    @Column
    public String status;
    @Column
    public double balance;
    @Column
    public double price;
    @Column
    public Integer term;
    @Column
    public String termFull;
    @Column
    public Date startDate;
    @Column
    public Date finishDate;
    @Column
    public Date nextChargeDate;
    @Column
    public String membershipId;
    @Column
    public boolean isMembership;
    @Column
    public boolean isActive;
    @Column
    public boolean isFullPaid;
    @Column
    public boolean autoRenew;
    @Column
    public String frequencyType;
    @Column
    public Integer frequencyTypeId;
    @Column
    public Date createdDate;
    @Column
    public String stopReason;
    @Column
    public boolean isFinished;
    @Column
    public Integer productTypeId;
    @Column
    public Integer creditCardTokenId;
    @Column
    public String productDiscountCode;
    @Column
    public String serviceDiscountCode;

    public enum ProductType {
        Recurring(1),
        Membership(2),
        Subscription(3);

        private final int id;
        ProductType(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Unknown ids fall back to Membership rather than null, so getById(7) returns Membership.
         */
        public static ProductType getById(int id) {
            for (ProductType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return ProductType.Membership;
        }
    };

    /**
     * Returns null when the customer yields no clause, and both callers check for that null before
     * running anything. Passing Subscription gives no rows, because the customer clause already
     * excludes productTypeId 3.
     */
    private static From activeMembershipsForCustomerQuery(DBCustomer customer, ProductType productType) {
        String customerScope = getCustomerMembershipsClause(customer);
        if(TextUtils.isEmpty(customerScope)) {
            return null;
        }

        From query = new Select()
                .from(DBMembershipInfo.class)
                .where(customerScope)
                .and("isActive = 1");

        if(productType != null) {
            // The product type id is bound as a query argument and joined to the active-row filter
            // with AND.
            query = query.and("productTypeId = ?", productType.getId());
        }

        return query;
    }

    public static boolean existsActiveForCustomer(DBCustomer customer, ProductType productType) {
        From query = activeMembershipsForCustomerQuery(customer, productType);
        if(query == null) {
            return false;
        }

        return query.exists();
    }

    public static List<DBMembershipInfo> getActiveForCustomer(DBCustomer customer, ProductType productType) {
        From query = activeMembershipsForCustomerQuery(customer, productType);
        if(query == null) {
            return new ArrayList<>();
        }

        return query.execute();
    }

    public static String getCustomerMembershipsClause(DBCustomer customer) {
        if(!DBCustomer.isValidCustomer(customer)) {
            return null;
        }

        // The parent id wins over the customer's own id, so a customer with id 12 and
        // parentCustomerId 5 is matched on customerId = 5.
        Integer customerId = (customer.parentCustomerId == null) ? customer.id : customer.parentCustomerId;
        if(customerId == null) {
            return null;
        }

        // Locale.US keeps %d as plain ASCII digits, giving for example "productTypeId != 3 AND
        // customerId = 5".
        return String.format(Locale.US, "productTypeId != %d AND customerId = %d",
                ProductType.Subscription.getId(), customerId);
    }
}
