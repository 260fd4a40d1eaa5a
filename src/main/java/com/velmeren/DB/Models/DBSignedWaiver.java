/*
 * Turns a WaiverInfo into rows, one per waiver terms, each carrying the same customer ids,
 * signature and target entity, and queries them back by order item or by customer. Both the server
 * id and the mobile id of the customer and the entity are stored, so rows made before syncing can
 * still be found by mobile id. getForCustomer returns only the rows not yet linked to a customer
 * server id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

/**
 * A customer's signature under the terms of a waiver, for an order item or a booking.
 */
@Table(name = "DBSignedWaiver", id = "_id")
public class DBSignedWaiver extends SyncableEntity {

    @Column(index = true)
    public Integer customerId;

    @Column(index = true)
    public Long customerMobileId;

    @Column
    public Integer waiverTermsId;

    @Column
    public String signature;

    @Column
    public Integer signedForEntityId;

    @Column(index = true)
    public Long signedForEntityMId;

    @Column
    public Integer signedForEntityType;

    /**
     * Stores one signed waiver per terms of the info, for the entity the info was made for.
     */
    private static void createFor(WaiverInfo waiverInfo) {
        // Example: info with three terms saves three rows that differ only in waiverTermsId. An
        // empty list saves nothing.
        for (WaiverInfo.WaiversData data : waiverInfo.getWaiversData()) {
            DBSignedWaiver signedWaiver = new DBSignedWaiver();
            signedWaiver.customerId = waiverInfo.getCustomerId();
            signedWaiver.customerMobileId = waiverInfo.getCustomerMobileId();
            signedWaiver.waiverTermsId = data.getTermsId();
            signedWaiver.signature = waiverInfo.getSignature();
            signedWaiver.signedForEntityId = waiverInfo.getEntityId();
            signedWaiver.signedForEntityMId = waiverInfo.getEntityMId();
            // Stores the numeric id of the entity type, which getForOrderItem compares against
            // FranposEntityType.OrderItems.id.
            signedWaiver.signedForEntityType = waiverInfo.getEntityType().id;
            signedWaiver.saveWithoutRelations();
        }
    }

    /**
     * Same body as createForBooking. The entity type stored comes from the WaiverInfo, not from
     * which of the two methods is called.
     */
    public static void createForOrderItem(WaiverInfo waiverInfo) {
        createFor(waiverInfo);
    }

    public static void createForBooking(WaiverInfo waiverInfo) {
        createFor(waiverInfo);
    }

    public static List<DBSignedWaiver> getForOrderItem(DBOrderItem orderItem, boolean includeDeleted) {
        // Matches on mobile id and entity type. The From builder is then extended in place with
        // the deleted filter only when includeDeleted is false.
        From query = new Select().from(DBSignedWaiver.class)
                .where("signedForEntityMId = ?", orderItem.mobileId)
                .and("signedForEntityType = ?", FranposEntityType.OrderItems.id);
        if (!includeDeleted) {
            query.and("isDeleted = 0");
        }
        return query.execute();
    }

    /**
     * The customer's waivers that still point to it by mobile id only.
     */
    public static List<DBSignedWaiver> getForCustomer(DBCustomer customer) {
        return new Select().from(DBSignedWaiver.class)
                .where("customerMobileId = ?", customer.mobileId)
                .and("customerId IS NULL")
                .execute();
    }
}
