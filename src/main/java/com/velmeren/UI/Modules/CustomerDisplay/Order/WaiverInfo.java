/*
 * Gathers the waiver terms a customer must sign, together with the customer and the entity the
 * signature belongs to. One constructor takes an order item and the other a booking. Each builds a
 * list of titled terms and records the customer ids and the entity type. The signature and the
 * signed flag start empty and are filled in later through their setters.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.Helpers.FranposEntityType;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WaiverInfo implements Serializable {

    public static final String CUSTOMER_DISPLAY_WAIVER_INFO_KEY = "CUSTOMER_DISPLAY_WAIVER_INFO_KEY";
    public static final String CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE = "CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE";
    public List<WaiversData> getWaiversData() {
        return mWaiversData;
    }

    /**
     * One waiver to show: a display title, the terms text, and the id of the terms record.
     */
    public static class WaiversData implements Serializable {
        public WaiversData(String title, String terms, Integer termsId) {
            mTitle = title;
            mTerms = terms;
            mTermsId = termsId;
        }

        public String getTitle() {
            return mTitle;
        }
        public String getTerms() {
            return mTerms;
        }
        public Integer getTermsId() {return mTermsId;}

        private final String mTitle;
        private final String mTerms;
        private final Integer mTermsId;
    }

    public Integer getEntityId() {
        return mEntityId;
    }

    public FranposEntityType getEntityType() {
        return mEntityType;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean signed) {
        isSigned = signed;
    }

    public Integer getCustomerId() {
        return mCustomerId;
    }

    /**
     * The stored field is a boxed Long, so this getter unboxes it and throws if the field was
     * never set.
     */
    public long getCustomerMobileId() {
        return mCustomerMobileId;
    }

    public Long getEntityMId() {
        return mEntityMId;
    }

    private List<WaiversData> mWaiversData;
    private Integer mEntityId;
    private FranposEntityType mEntityType;
    private String mSignature;
    private boolean isSigned;
    private Integer mCustomerId;
    private Long mCustomerMobileId;
    private Long mEntityMId;

    /**
     * The waiver's active terms are required, and a missing waiver or missing terms throws
     * IllegalArgumentException. A missing customer only shows an error dialog and leaves every
     * field null.
     */
    public WaiverInfo(DBOrderItem orderItem) {
        DBWaiver waiver = orderItem.getWaiver();
        DBWaiverTerms terms = waiver == null ? null : waiver.getActiveTerms();
        if (terms == null) {
            throw new IllegalArgumentException("Waiver Terms cannot be null");
        }

        DBOrder order = orderItem.getOrder();
        DBCustomer customer = orderItem.getCustomer();
        // Uses the item's own customer first and falls back to the order's customer, for example
        // when the item has no customer of its own.
        if (customer == null && order != null) {
            customer = order.getCustomer();
        }

        if (customer == null) {
            ICAlertDialog.error("Invalid customer.");
            return;
        }

        mWaiversData = new ArrayList<>();

        // The title joins the waiver statement and the item name with " for ".
        String title = String.format("%s for %s", waiver.statement, orderItem.name);
        mWaiversData.add(new WaiversData(title, terms.terms, terms.id));

        mCustomerId = customer.id;
        mCustomerMobileId = customer.mobileId;
        // Only the item's mobile id is stored; mEntityId stays null for order items.
        mEntityMId = orderItem.mobileId;
        mEntityType = FranposEntityType.OrderItems;
    }

    /**
     * Builds one entry per terms record. A terms record whose waiver is not found is skipped, so
     * the list can be empty.
     */
    public WaiverInfo(DBBooking booking, List<DBWaiverTerms> waiversTerms) {
        DBCustomer customer = booking.getCustomer();
        if (customer == null) {
            ICAlertDialog.error("Invalid customer.");
            return;
        }
        mWaiversData = new ArrayList<>();
        for (DBWaiverTerms terms : waiversTerms) {
            DBWaiver waiver = SyncableEntity.findById(DBWaiver.class, terms.waiverId);
            if (waiver == null) {
                continue;
            }
            // Booking titles use the customer's full name instead of an item name.
            String title = String.format("%s for %s", waiver.statement, customer.getFullName());
            mWaiversData.add(new WaiversData(title, terms.terms, terms.id));
        }
        mCustomerId = customer.id;
        mCustomerMobileId = customer.mobileId;
        // Bookings record both the server id and the mobile id of the entity.
        mEntityMId = booking.mobileId;
        mEntityId = booking.id;
        mEntityType = FranposEntityType.Bookings;
    }
}
