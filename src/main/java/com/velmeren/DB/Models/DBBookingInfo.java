/*
 * Holds a booking record: its time range, price, status and links to an order, header, customer,
 * employee, product service, resource, color type and note. Most links keep a server id and
 * sometimes a mobile id. The getters resolve linked rows by querying and cache the result in a
 * private field, so later calls reuse the same object. getStatusColor maps the booking status to a
 * fixed ARGB color.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(name = "DBBookingInfo", id = "_id")
public class DBBookingInfo extends SyncableEntity {
    @Column
    public Integer orderId;

    @Column
    public Long orderMId;

    @Column
    public Integer headerId;

    @Column
    public Long headerMId;

    @Column
    public String oneServiceUId;

    @Column
    public Integer customerId;

    @Column
    public Long customerMId;

    @Column
    public Integer companyId;

    @Column
    public Integer employeeId;

    @Column
    public Integer productServiceId;

    @Column
    public Integer salesPersonId;

    @Column
    public Integer bookingColorId;

    @Column
    public Integer bookingResourceId;

    @Column
    public Integer customerNoteId;

    @Column
    public Long customerNoteMId;

    @Column
    public Double price;

    @Column
    public Integer statusId;

    @Column
    public Date startDate;

    @Column
    public Date endDate;

    @Column
    public Date cancelDates;

    /**
     * Filled lazily by getHeader and not cleared if headerId or headerMId changes later.
     */
    private DBBookingHeader mHeader;
    public DBBookingHeader getHeader() {
        // The server id is preferred over the mobile id. A lookup that finds nothing leaves the
        // cache null, so the query runs again on the next call.
        if (mHeader == null && (headerMId != null || headerId != null)) {
            From bookingHeaderQuery = new Select().from(DBBookingHeader.class);
            if (headerId != null) {
                bookingHeaderQuery.and("id = ?", headerId);
            } else if (headerMId != null) {
                bookingHeaderQuery.and("mobileId = ?", headerMId);
            }

            mHeader = bookingHeaderQuery.executeSingle();
        }
        return mHeader;
    }

    private DBProductService mProductService;
    public DBProductService getProductService() {
        // Same lazy caching as getHeader, keyed only by the server id.
        if (mProductService == null && productServiceId != null) {
            mProductService = new Select().from(DBProductService.class)
                    .where("id = ?", productServiceId)
                    .executeSingle();
        }
        return mProductService;
    }

    /**
     * Matched on the employee and product pair. The result is not cached, so each call queries
     * again, and null is returned when either id is missing.
     */
    public DBEmployeeService getEmployeeService() {
        if (employeeId != null && productServiceId != null) {
            return new Select().from(DBEmployeeService.class)
                    .where("employeeId = ?", employeeId)
                    .and("productId = ?", productServiceId)
                    .executeSingle();
        }
        return null;
    }

    private DBEmployee mEmployee;
    public DBEmployee getEmployee() {
        if (mEmployee == null && employeeId != null) {
            mEmployee = new Select().from(DBEmployee.class)
                    .where("id = ?", employeeId)
                    .executeSingle();
        }
        return mEmployee;
    }

    private DBCustomer mCustomer;
    public DBCustomer getCustomer() {
        if (mCustomer == null && (customerMId != null || customerId != null)) {
            From bookingHeaderQuery = new Select().from(DBCustomer.class);
            if (customerId != null) {
                bookingHeaderQuery.and("id = ?", customerId);
            } else if (customerMId != null) {
                bookingHeaderQuery.and("mobileId = ?", customerMId);
            }

            mCustomer = bookingHeaderQuery.executeSingle();
        }
        return mCustomer;
    }

    private DBBookingRetentionType mRetentionType;
    public DBBookingRetentionType getRetentionType() {
        // The retention type is looked up by bookingColorId, since that column identifies the
        // color type.
        if (mRetentionType == null && bookingColorId != null) {
            mRetentionType = new Select().from(DBBookingRetentionType.class)
                    .where("id = ?", bookingColorId)
                    .executeSingle();
        }
        return mRetentionType;
    }

    public DBBooking.BookingStatus getStatus() {
        return DBBooking.BookingStatus.getBookingStatusWithId(statusId);
    }

    /**
     * Returns ARGB ints. For example, NotCheckedIn gives 0xff888888, an opaque gray. Any status
     * without a case falls through to transparent.
     */
    public int getStatusColor() {
        switch (getStatus()) {
            case NotCheckedIn:
                return 0xff888888;//Gray;
            case CheckedIn:
                return 0xffffff00;//Yellow;
            case Confirmed:
                return 0xff0000ff;//Blue;
            case NotConfirmed:
                return Color.parseColor("#A52A2A");//Brown;
            case LeftMessage:
                return Color.parseColor("#a020f0");//Purple;
            case CheckedOut:
                return 0xff00ff00;//Green;
            // NoShow and Blocked share opaque red.
            case NoShow:
            case Blocked:
                return 0xffff0000;
        }

        return Color.TRANSPARENT;
    }
}
