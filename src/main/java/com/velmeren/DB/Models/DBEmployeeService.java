/*
 * Stores one employee's offering of a product service, with that employee's own price, commission
 * and minute-based timings. The linked product service is loaded lazily from its id and cached on
 * the instance. The product service and the timing fields come together in a display string of
 * service name, formatted price and a readable duration. A static lookup finds the row for a given
 * product service and employee pair.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Table(name = "DBEmployeeService", id = "_id")
public class DBEmployeeService extends SyncableEntity {

    @Column
    public Integer companyId;

    @Column
    public Integer productId;

    @Column
    public Integer employeeId;

    @Column
    public double price;

    @Column
    public double commissionValue;

    @Column
    public boolean isCommissionPercentage;

    @Column
    public boolean isEnabled;

    @Column
    public Integer serviceTime;

    @Column
    public Integer processTime;

    @Column
    public Integer finishTime;

    @Column
    public Integer customerId;

    /**
     * Cached result of getProductService; it stays null while productId is null, and if no
     * matching row exists the query runs again on every call.
     */
    private DBProductService mProductService;

    public DBProductService getProductService() {
        if (mProductService == null && productId != null) {
            mProductService = new Select().from(DBProductService.class)
                    .where("id = ?", productId)
                    .executeSingle();
        }
        return mProductService;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Both process time and finish time must be positive. If either is missing or zero, the
     * duration counts service time alone.
     */
    public boolean hasExtendedTime() {
        boolean hasProcessTime = processTime != null && processTime > 0;
        boolean hasFinishTime = finishTime != null && finishTime > 0;
        return hasProcessTime && hasFinishTime;
    }

    public String getDuration() {
        // The time fields hold minutes and are converted to seconds here. For example, service 45,
        // process 30 and finish 15 give 90 minutes, which is 5400 seconds and becomes "1 h" plus
        // "30 min"; with finish 0 only the 45 minutes count.
        int timeInSeconds = 60 * (serviceTime != null ? serviceTime : 0);
        if (hasExtendedTime()) {
            timeInSeconds = 60 * ((serviceTime != null ? serviceTime : 0) +
                    (processTime != null ? processTime : 0) +
                    (finishTime != null ? finishTime : 0));
        }

        int hours = timeInSeconds / 3600;
        int minutes = timeInSeconds % 3600 / 60;

        List<String> parts = new ArrayList<>();

        if (hours > 0) {
            parts.add(String.format(Locale.US, "%d %s", hours, LocalizationManager.getString(R.string.booking_hours_abbr)));
        }

        if (minutes > 0) {
            parts.add(String.format(Locale.US, "%d %s", minutes, LocalizationManager.getString(R.string.booking_minutes_abbr)));
        }

        // A part is added only when it is positive, so a whole number of hours shows no minutes
        // and a zero total yields an empty string.
        return TextUtils.join(" ", parts);
    }

    /**
     * Returns null without querying when either argument is null. If several rows match the pair,
     * executeSingle returns just one of them.
     */
    public static DBEmployeeService findBy(DBProductService productService, DBEmployee employee) {
        if (productService != null && employee != null) {
            return new Select().from(DBEmployeeService.class)
                    .where("productId = ?", productService.id)
                    .and("employeeId = ?", employee.id)
                    .executeSingle();
        }
        return null;
    }

    @Override
    public String toString() {
        // Falls back to the base representation when no product service can be loaded, because its
        // name is needed for the formatted text.
        if (getProductService() == null) {
            return super.toString();
        } else {
            return String.format("%s, %s, %s", getProductService().name, Money.formatCurrency(getPrice()), getDuration());
        }
    }
}
