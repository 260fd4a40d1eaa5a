/*
 * Collects the customer ids that local bookings, orders and conversations point to but that have
 * no local customer row, then fetches those customers from the server in pages of 50 ids. execute
 * builds the list and slices the first page. isLastPageProcessed and requestNextPage move a shared
 * offset through the same list. getRequestBody sends the current slice as a bare JSON array.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MissingCustomersTask extends SpecialGetTask {
    private static final int REQUEST_PAGE_SIZE = 50;

    /**
     * Ids given to the constructor are kept as they are; only a null or empty list makes execute
     * query the database.
     */
    private List<Integer> mCustomerIdsList;
    private List<Integer> mCurrentParamsToSend;
    /**
     * Start index of the next page to send; it can grow past the list size, which is what ends
     * paging.
     */
    private int mCustomerIdsListOffset;

    public MissingCustomersTask(List<Integer> customerIdsList) {
        super(1, "v1/customers/specific", new HashMap<>(), DBCustomer.class);

        mCustomerIdsList = customerIdsList;
    }

    @Override
    protected boolean isLastPageProcessed() {
        // With 120 ids the offset goes 50, 100, 150; at 150 it is no longer below 120, so paging
        // stops after three pages.
        return mCustomerIdsListOffset >= mCustomerIdsList.size();
    }

    @Override
    protected void requestNextPage() {
        // subList is a view of the list; for 120 ids the third page is indices 100 to 120, that is
        // 20 ids.
        mCurrentParamsToSend = mCustomerIdsList.subList(mCustomerIdsListOffset,
                Math.min(mCustomerIdsListOffset + REQUEST_PAGE_SIZE, mCustomerIdsList.size()));

        mCustomerIdsListOffset += REQUEST_PAGE_SIZE;

        super.requestNextPage();
    }

    @Override
    public void execute() {
        mCustomerIdsList = prepareCustomerIdsList();
        // With no ids, no request is made, but start and finish are still notified so listeners
        // see a complete run.
        if (mCustomerIdsList.size() == 0) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }

        mCurrentParamsToSend = mCustomerIdsList.subList(0, Math.min(REQUEST_PAGE_SIZE, mCustomerIdsList.size()));

        // The offset starts at one page size because the first page was sliced on the line above.
        mCustomerIdsListOffset = REQUEST_PAGE_SIZE;

        super.execute();
    }

    @Override
    protected String getRequestBody() {
        // Arrays.toString gives text such as "[4, 9, 12]", which is already a JSON array. The
        // anonymous JSONObject returns it from toString, so the body is that array rather than an
        // object.
        final String params = Arrays.toString(mCurrentParamsToSend.toArray());
        // this little trick is easiest way to write raw JSON
        return new JSONObject() {
            @Override
            public String toString() {
                return params;
            }
        }.toString();
    }

    public List<Integer> prepareCustomerIdsList() {
        if (mCustomerIdsList != null && mCustomerIdsList.size() > 0) {
            return mCustomerIdsList;
        }

        Set<Integer> customersSet = new HashSet<>();

        // A left join followed by DBCustomer.id IS NULL keeps only rows whose customer is missing
        // locally. Bookings must also be not inserted, not deleted, not cancelled and not blocked.
        List<DBBooking> bookingsWithoutCustomer = new Select().from(DBBooking.class)
                .leftJoin(DBCustomer.class).on("DBBooking.customerId = DBCustomer.id")
                .where("DBBooking.isInserted = 0")
                .and("DBBooking.isDeleted = 0")
                .and("DBBooking.cancelDates IS NULL")
                .and("DBBooking.statusId <> ?", DBBooking.BookingStatus.Blocked.getId())
                .and("DBCustomer.id IS NULL")
                .execute();

        LogManager.log("bookingsWithoutCustomer: %s", bookingsWithoutCustomer.size());

        List<DBOrder> ordersWithoutCustomer = new Select().from(DBOrder.class)
                .leftJoin(DBCustomer.class).on("DBOrder.customerId = DBCustomer.id")
                .where("DBOrder.isInserted = 0")
                .and("DBOrder.isDeleted = 0")
                .and("DBCustomer.id IS NULL")
                .execute();

        List<DBConversation> conversationsWithoutCustomer = new Select().from(DBConversation.class)
                .leftJoin(DBCustomer.class).on("DBConversation.customerId = DBCustomer.id")
                .where("DBConversation.isDeleted = 0")
                .and("DBCustomer.id IS NULL")
                .execute();

        // The set drops duplicates, so an id referenced by several records is requested once.
        for (DBBooking booking : bookingsWithoutCustomer) {
            customersSet.add(booking.customerId);
        }

        for (DBOrder order : ordersWithoutCustomer) {
            customersSet.add(order.customerId);
        }

        for (DBConversation conversation : conversationsWithoutCustomer) {
            customersSet.add(conversation.customerId);
        }

        // HashSet order is unspecified, so which ids share a page can differ between runs.
        return new ArrayList<>(customersSet);
    }
}
