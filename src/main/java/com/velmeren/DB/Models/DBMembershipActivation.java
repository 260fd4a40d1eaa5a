/*
 * Records a membership activation for an order item and links it to that item and its order
 * through the parent class's setters. The DBOrderItem constructor reads the item's product to set
 * the membership flag, pay frequency and price. getForOrderItem finds the stored row again by the
 * item's mobile id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(name = "DBMembershipActivation", id = "_id")
public class DBMembershipActivation extends OrderAndOrderItemChildObject {

    /**
     * Defaults to the session's current company whenever an instance is constructed.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

    @Column
    public boolean isMembership;

    @Column
    public Integer customerId;

    @Column
    public Integer employeeId;

    @Column
    public Long customerMobileId;

    @Column
    public Integer creditCardTokenId;

    @Column
    public Long creditCardTokenMobileId;

    @Column
    public int payFrequencyId;

    @Column
    public int term;

    @Column
    public String membershipId;

    @Column
    public double price;

    @Column
    public Date creationDate;

    public DBMembershipActivation() {}

    public DBMembershipActivation(DBOrderItem orderItem) {
        this();

        DBProductService productService = orderItem.getProductService();
        // Without a product, the activation keeps its default values and is not linked to the
        // order item or its order.
        if(productService == null) {
            return;
        }

        this.isMembership = productService.getMembershipType() == DBProductService.MembershipType.Membership;
        // Frequency is read for every product, whether or not it is a membership.
        this.payFrequencyId = productService.getMembershipFrequencyType().getId();
        if (this.isMembership) {
            // Only true memberships get a membershipId, a random number stored as text. Other
            // types leave it null.
            this.membershipId = String.valueOf(SyncableEntity.getRandomNumber());
        }
        this.price = orderItem.price;

        this.setOrderItem(orderItem);
        // The order link is set only when the item has an order.
        if (orderItem.getOrder() != null) {
            this.setOrder(orderItem.getOrder());
        }
    }

    /**
     * Maps the stored int id back to the product's frequency enum.
     */
    public DBProductService.MembershipFrequencyType getFrequencyType() {
        return DBProductService.MembershipFrequencyType.fromId(this.payFrequencyId);
    }

    // returns the membership activation for the given order item
    public static DBMembershipActivation getForOrderItem(DBOrderItem orderItem) {
        // Matches on orderItemMobileId. executeSingle returns one row, or null when none matches.
        return new Select().from(DBMembershipActivation.class)
                .where("orderItemMobileId = ?", orderItem.mobileId)
                .executeSingle();
    }

}
