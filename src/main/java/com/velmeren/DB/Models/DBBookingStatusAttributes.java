/*
 * Holds, for each booking status, a display color and an optional notification template.
 * getStatusAttributes loads the row for a status. getNotificationText fills the template's %Token%
 * placeholders with values taken from the booking, its service, employee and customer, and the
 * current company. Each value comes from a Callable that runs only when its token appears in the
 * template, so unused lookups never hit the database.
 */
package com.velmeren.DB.Models;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.ArrayMap;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Map;
import java.util.concurrent.Callable;

@Table(name = "DBBookingStatusAttributes", id = "_id")
public class DBBookingStatusAttributes extends SyncableEntity {
    @Column
    public Integer statusId;

    @Column
    public String color;

    @Column
    public String notificationText;

    public static DBBookingStatusAttributes getStatusAttributes(DBBooking.BookingStatus status) {
        // Returns null when no row exists for the status. status must be non-null, because its id
        // is read directly.
        DBBookingStatusAttributes attributes = new Select().from(DBBookingStatusAttributes.class)
                .where("statusId = ?", status.getId())
                .executeSingle();
        return attributes;
    }

    /**
     * A null or malformed color string falls back to transparent instead of throwing.
     */
    public int getColor() {
        try {
            return Color.parseColor(this.color);
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
    }

    public boolean hasNotificationTemplate() {
        return !TextUtils.isEmpty(this.notificationText);
    }

    public String getNotificationText(final DBBooking booking) {
        final DBCompany currentCompany = DBCompany.currentCompany();

        // Returns an empty string when there is no current company, no booking or no template, so
        // callers get no text.
        if (currentCompany == null || booking == null || !hasNotificationTemplate()) {
            return "";
        }

        final DBProductService service = booking.getProductService();

        // Every key includes its % delimiters and none is a substring of another, so the
        // ArrayMap's iteration order does not change which text gets replaced.
        Map<String, Callable<String>> placeholders = new ArrayMap<>();

        placeholders.put("%ServiceName%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return (service == null) ? "" : service.name;
            }
        });

        placeholders.put("%ServiceProvider%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                DBEmployee employee = booking.getEmployee();
                return employee == null ? "" : employee.fullName;
            }
        });

        placeholders.put("%CustomerName%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                DBCustomer customer = booking.getCustomer();
                return customer == null ? "" : customer.fullName;
            }
        });

        placeholders.put("%CustomerFirstName%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                DBCustomer customer = booking.getCustomer();
                return customer == null ? "" : customer.firstName;
            }
        });

        placeholders.put("%CustomerLastName%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                DBCustomer customer = booking.getCustomer();
                return customer == null ? "" : customer.lastName;
            }
        });

        placeholders.put("%ParentName%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The localized main-contact label is used whenever the customer, the parent or
                // the parent's full name is missing.
                String defaultParentName = LocalizationManager.getString(R.string.booking_main_contact_name);

                DBCustomer customer = booking.getCustomer();

                if (customer == null) {
                    return defaultParentName;
                }

                DBCustomer parent = customer.getParentCustomer();

                if (parent == null) {
                    return defaultParentName;
                }

                if (!TextUtils.isEmpty(parent.fullName)) {
                    return parent.fullName;
                }

                return defaultParentName;
            }
        });

        placeholders.put("%ServiceDateTime%", new Callable<String>() {
            @Override
            public String call() {
                return LocalizationManager.formatDate(booking.getStartDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            }
        });

        placeholders.put("%CompanyName%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // currentCompany was checked for null above and captured as final, so the company
                // callables can read it directly.
                return currentCompany.name;
            }
        });

        placeholders.put("%CompanyAddress%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return currentCompany.address;
            }
        });

        placeholders.put("%CompanyPhone%", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return currentCompany.phone;
            }
        });

        String result = notificationText;

        for (String key : placeholders.keySet()) {
            // Tokens absent from the template are skipped, so their callables, and any queries
            // they make, never run.
            if (!result.contains(key)) {
                continue;
            }

            Callable<String> action = placeholders.get(key);
            if (action == null) {
                continue;
            }

            // A failing callable is logged and its token is left in the text. A null value also
            // fails here, because String.replace throws on a null replacement, so for example a
            // null company phone leaves "%CompanyPhone%" in place.
            try {
                String value = action.call();
                result = result.replace(key, value);
            } catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        return result;
    }
}
