/*
 * Stores one cash drawer session per device as an ActiveAndroid row and builds its closing (Z)
 * report from the local order, payment, drawer-entry and discount tables. A register counts as
 * active while it has no close time, is not deleted, belongs to this device and was opened within
 * the last thirty days; getCurrentState and shouldCloseOffline build on that lookup.
 * generateCloseDrawerReport runs one raw SQL query that fills the numeric total fields and the
 * tender JSON, then fills the sales and discount JSON with two more queries. The get...Breakdown
 * methods parse those JSON columns back into lists, and the derived getters combine the stored
 * totals. When the server assigns a permanent id, linked orders and drawer entries are repointed
 * to it, and server data stops being applied once the register has a close time.
 */
package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.MoneySerializer;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.reflect.Type;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored in the DBCashRegister table with _id as the local key column; the inherited id and
 * mobileId fields are what orders and drawer entries use to point at this register.
 */
@Table(id = "_id", name = "DBCashRegister")
public class DBCashRegister extends SyncableEntity implements Cloneable {
    /**
     * Both generateSalesBreakdown and generateDiscountsBreakdown use this limit: rows at a cursor
     * position above it fold into one localized "other" entry, so with 10 the positions 0 to 10
     * keep their own entries.
     */
    private static int SALES_BREAKDOWN_LIMIT = 10;

    /**
     * These initializers run each time an instance is constructed, so a new register takes the
     * current user, company, time and device from the session and device helpers.
     */
    @Column public Integer employeeId = UserSession.getInstance().getCurrentUserId();
    @Column public Date openDateTime = DateUtil.sqlNow();
    @Column public Date openDateTimeUtc = DateUtil.sqlNow();
    @Column public Integer companyId = UserSession.getInstance().getCurrentCompanyId();
    /**
     * Null while the register is open; isClosed, getActiveCashRegister and
     * mapPropertyValuesFromJSON all decide on this field.
     */
    @Column public Date closeDateTime;
    @Column public Integer closeEmployeeId;
    @Column public double startUpCash;
    @Column public double amountLeftInDrawer;
    @Column public double drawerCount;
    @Column public double amountToDeposit;
    /**
     * Within this class, expectedCashInDrawer and cashError are only read by toString.
     */
    @Column public double expectedCashInDrawer;
    @Column public double cashError;
    @Column public double expectedCheckTotal;
    /**
     * Denomination fields are plain text columns that this class neither writes nor parses.
     */
    @Column public String startUpCashDenominations;
    @Column public String drawerCountDenominations;
    /**
     * Every field from cashTotal through specialDiscountsAmount is overwritten by
     * generateCloseDrawerReport, money values rounded to cents and counts read as ints.
     */
    @Column public double cashTotal;
    @Column public double cashReturns;
    @Column public double checkTotal;
    @Column public double creditCardTotal;
    @Column public double giftCardTotal;
    @Column public double drawerEntries;
    @Column public double drawerEntryDrops;
    @Column public double drawerEntryPayouts;
    @Column public int ordersCount;
    @Column public double salesSubTotal;
    @Column public double returnsSubTotal;
    @Column public double ordersTax;
    @Column public double ordersDiscount;
    @Column public double ordersTips;
    @Column public int giftCardsCount;
    @Column public double giftCardsAmount;
    @Column public int voidsCount;
    @Column public double voidsAmount;
    @Column public int specialDiscountsCount;
    @Column public double specialDiscountsAmount;
    /**
     * JSON array text: tenders written by generateCloseDrawerReport, discounts and sales by their
     * own generators; the matching getters parse them back.
     */
    @Column public String creditCardPaymentsBreakdown;
    @Column public String discountsBreakdown;
    @Column public String salesBreakdown;
    /**
     * Captured at construction; getActiveCashRegister compares it with the current device id, so a
     * register is only found as active on the device that opened it.
     */
    @Column public String deviceId = ICDevice.getDeviceId();
    @Column public String deviceName = ICDevice.getUserDefinedName();

    @Override
    public DBCashRegister clone() {
        try {
            return (DBCashRegister) super.clone();
        } catch (CloneNotSupportedException e) {
            // Should never happen.
            return null;
        }
    }

    /**
     * Disabled takes priority when there is no current company or its register flag is off;
     * otherwise the state depends only on whether getActiveCashRegister finds a row, so a register
     * opened more than thirty days ago reports Closed even with no close time.
     */
    public static State getCurrentState() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.registerEnabled) {
            return State.Disabled;
        }

        return getActiveCashRegister() == null ? State.Closed : State.Open;
    }

    public boolean isClosed() {
        return this.closeDateTime != null;
    }

    /**
     * Looks up the opening employee by server id on every call, with no caching; a null id skips
     * the query.
     */
    public DBEmployee getEmployee() {
        if (this.employeeId == null) {
            return null;
        }

        return new Select()
                .from(DBEmployee.class).where("id == ?", this.employeeId)
                .executeSingle();
    }

    /**
     * Same lookup for the employee who closed the register, keyed by closeEmployeeId.
     */
    public DBEmployee getCloseEmployee() {
        if (this.closeEmployeeId == null) {
            return null;
        }

        return new Select()
                .from(DBEmployee.class).where("id == ?", this.closeEmployeeId)
                .executeSingle();
    }

    public String getFormattedOpenDate() {
        return getFormattedDate(this.openDateTime);
    }

    public String getFormattedCloseDate() {
        return getFormattedDate(this.closeDateTime);
    }

    /**
     * Shared by both date getters: shows date and time with the year, the date in numeric form,
     * through LocalizationManager.
     */
    public static String getFormattedDate(java.util.Date date) {
        return LocalizationManager.formatDate(date,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Parses the tender JSON written by generateCloseDrawerReport; a null or empty column returns
     * a new empty list without calling Gson.
     */
    public List<TendersBreakdownItem> getTendersBreakdown() {
        ArrayList<TendersBreakdownItem> result = new ArrayList<>();

        if (TextUtils.isEmpty(this.creditCardPaymentsBreakdown)) {
            return result;
        }

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, which List.class alone
        // would lose at runtime.
        Type type = new TypeToken<List<TendersBreakdownItem>>(){}.getType();
        return gson.fromJson(creditCardPaymentsBreakdown, type);
    }

    /**
     * Same parsing as getTendersBreakdown for the discounts JSON written by
     * generateDiscountsBreakdown.
     */
    public List<DiscountsBreakdownItem> getDiscountsBreakdown() {
        ArrayList<DiscountsBreakdownItem> result = new ArrayList<>();

        if (TextUtils.isEmpty(this.discountsBreakdown)) {
            return result;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<List<DiscountsBreakdownItem>>(){}.getType();
        return gson.fromJson(this.discountsBreakdown, type);
    }

    /**
     * Same parsing for the category JSON written by generateSalesBreakdown.
     */
    public List<SalesBreakdownItem> getSalesBreakdown() {
        ArrayList<SalesBreakdownItem> result = new ArrayList<>();

        if (TextUtils.isEmpty(this.salesBreakdown)) {
            return result;
        }

        Gson gson = new Gson();
        Type type = new TypeToken<List<SalesBreakdownItem>>(){}.getType();
        return gson.fromJson(this.salesBreakdown, type);
    }

    /**
     * Checks, stopping at the first hit, whether any sales data still waits to be sent: registers
     * inserted or updated locally, then drawer entries, then each order child table in turn.
     */
    public static boolean isSalesDataSyncRequired() {
        boolean hasUnsyncedCashRegisters = new Select()
                .from(DBCashRegister.class).where("isInserted = 1 OR isUpdated = 1").exists();
        if (hasUnsyncedCashRegisters) {
            return true;
        }

        // Drawer entries are checked for inserts only; an entry that is merely updated does not
        // make this return true.
        boolean hasUnsyncedDrawerEntries = new Select()
                .from(DBDrawerEntry.class).where("isInserted = 1").exists();
        if (hasUnsyncedDrawerEntries) {
            return true;
        }

        // Child rows count only through an order that is not on hold, and they are pending if
        // either the order or the child row is still marked inserted.
        for (Class childClass : DBOrder.getChildClasses()) {
            boolean hasUnsyncedChildRecords = new Select()
                    .from(childClass).as("OC")
                    .innerJoin(DBOrder.class).as("O").on("OC.orderMobileId = O.mobileId")
                    .where("O.isOnHold = 0")
                    .and("O.isInserted = 1 OR OC.isInserted = 1")
                    .exists();
            if (hasUnsyncedChildRecords) {
                return true;
            }
        }

        return false;
    }

    /**
     * Offline closing is refused once the active register has been open for more days than
     * maxDaysOfflineMode; otherwise, including when there is no active register or no open date,
     * the company setting decides.
     */
    public static boolean shouldCloseOffline() {
        final int maxDaysOfflineMode = 7;
        DBCashRegister activeRegister = getActiveCashRegister();
        if (activeRegister != null && activeRegister.openDateTime != null) {
            long daysSinceOpened = DateUtil.dateDifference(activeRegister.openDateTime, TimeUnit.DAYS);
            // Example: when DateUtil.dateDifference reports 8 days, 8 > 7 returns false; at 7 days
            // the check passes and the company setting is returned.
            if (daysSinceOpened > maxDaysOfflineMode) {
                return false;
            }
        }

        return DBCompany.enableOfflineDrawerClosing();
    }

    /**
     * Returns the newest register on this device with no close time, not deleted and opened within
     * the last thirty days; executeSingle gives null when none matches, which getCurrentState
     * reads as Closed.
     */
    public static DBCashRegister getActiveCashRegister() {
        // The cutoff is bound as epoch milliseconds via getTime(); a register opened 31 days ago
        // falls outside it and is ignored even though it was never closed.
        java.util.Date dayThirtyDaysAgo = DateUtil.addDaysToDate(DateUtil.now(), -30);
        return new Select()
                .from(DBCashRegister.class)
                .where("closeDateTime IS NULL").and("isDeleted = 0")
                .and("deviceId = ?", ICDevice.getDeviceId())
                .and("openDateTime > ?", dayThirtyDaysAgo.getTime())
                .orderBy("openDateTime DESC")
                .executeSingle();
    }

    /**
     * Fills the report fields from one raw query, then the sales and discount breakdowns; only
     * failures of the main query reach the caller. The same where clause text is spliced into each
     * subquery so every part of the report sees the same set of orders.
     */
    public void generateCloseDrawerReport() throws Exception {
        // An order counts when it is not deleted and has either a finalized date or a server id,
        // and it belongs to this register by server id or by mobile id. When id is null the text
        // reads cashRegisterId = null, which SQL never treats as true, so only the mobileId test
        // can match.
        String ordersWhereClause = String.format(
                "O.isDeleted = 0 AND IFNULL(O.finalizedDate,  O.id) IS NOT NULL AND " +
                        "(O.cashRegisterId = %s OR O.cashRegisterMobileId = %s) ",
                this.id,
                this.mobileId);

        // The subqueries O, P, DE, V and SD each aggregate to one row and are joined with no ON
        // condition, so their totals repeat on every result row. CCP adds one row per matching
        // payment, so the result has one row per payment, or a single row with null CCP columns
        // when there are none. COALESCE turns sums over no rows into 0.
        String query =
                "SELECT " +
                        "COALESCE(O.OrdersCount, 0) OrdersCount, " +
                        "COALESCE(O.SalesSubTotal, 0) SalesSubTotal, " +
                        "COALESCE(O.ReturnsSubTotal, 0) ReturnsSubTotal, " +
                        "COALESCE(O.OrdersTax, 0) OrdersTax, " +
                        "COALESCE(O.OrdersDiscount, 0) OrdersDiscount, " +
                        "COALESCE(O.OrdersTips, 0) OrdersTips, " +
                        "COALESCE(O.GiftCardsCount, 0) GiftCardsCount, " +
                        "COALESCE(O.GiftCardsAmount, 0) GiftCardsAmount, " +
                        "COALESCE(P.CashTotal, 0) CashTotal, " +
                        "COALESCE(P.CashReturns, 0) CashReturns, " +
                        "COALESCE(P.CheckTotal, 0) CheckTotal, " +
                        "COALESCE(P.GiftCardTotal, 0) GiftCardTotal, " +
                        "COALESCE(P.CreditCardTotal, 0) CreditCardTotal, " +
                        "COALESCE(DE.DrawerEntryDrops - DrawerEntryPayouts, 0) DrawerEntries, " +
                        "COALESCE(DE.DrawerEntryDrops, 0) DrawerEntryDrops, " +
                        "COALESCE(DE.DrawerEntryPayouts, 0) DrawerEntryPayouts, " +
                        "COALESCE(V.VoidsAmount, 0) VoidsAmount, " +
                        "COALESCE(V.VoidsCount, 0) VoidsCount, " +
                        "COALESCE(SD.SpecialDiscountsAmount, 0) SpecialDiscountsAmount, " +
                        "COALESCE(SD.SpecialDiscountsCount, 0) SpecialDiscountsCount, " +
                        "CCP.* " +
                        "FROM ( " +
                            "SELECT COUNT(*) OrdersCount, " +
                            "SUM(O.SalesSubTotal) SalesSubTotal, " +
                            "SUM(O.ReturnsSubTotal) ReturnsSubTotal, " +
                            "SUM(O.OrdersTax) OrdersTax, " +
                            "SUM(O.OrdersDiscount) OrdersDiscount, " +
                            "SUM(O.OrdersTips) OrdersTips, " +
                            "SUM(O.GiftCardsCount) GiftCardsCount, " +
                            "SUM(O.GiftCardsAmount) GiftCardsAmount " +
                            "FROM ( " +
                                "SELECT SUM(CASE WHEN OI.quantity >= 0 THEN OI.price * OI.quantity ELSE 0 END) SalesSubTotal, " +
                                "ABS(SUM(CASE WHEN OI.quantity < 0 THEN OI.price * OI.quantity ELSE 0 END)) ReturnsSubTotal, " +
                                "O.tax + O.taxes OrdersTax, " +
                                "O.discount OrdersDiscount, " +
                                "O.tips OrdersTips, " +
                                "SUM(CASE WHEN IFNULL(OI.giftCardId, OI.giftCardMobileId) IS NULL THEN 0 ELSE 1 END) GiftCardsCount, " +
                                "SUM(CASE WHEN IFNULL(OI.giftCardId, OI.giftCardMobileId) IS NULL THEN 0 ELSE OI.total END) GiftCardsAmount " +
                                "FROM DBOrder O " +
                                "LEFT JOIN DBOrderItem OI ON OI.isDeleted = 0 AND (OI.orderId = O.id OR OI.orderMobileId = O.mobileId) " +
                                "WHERE " + ordersWhereClause +
                                "GROUP BY O.mobileId " +
                            ") O " +
                        ") O " +
                        "LEFT JOIN ( " +
                            "SELECT SUM(CASE WHEN P.paymentMethodId = 1 THEN P.paymentAmount ELSE 0 END) CashTotal, " +
                            "ABS(SUM(CASE WHEN P.paymentMethodId = 1 AND P.paymentStatusId = 20 THEN P.paymentAmount ELSE 0 END)) CashReturns, " +
                            "SUM(CASE WHEN P.paymentMethodId = 2 THEN P.paymentAmount ELSE 0 END) CheckTotal, " +
                            "SUM(CASE WHEN P.paymentMethodId = 8 THEN P.paymentAmount ELSE 0 END) GiftCardTotal, " +
                            "SUM(CASE WHEN P.paymentMethodId = 4 OR P.paymentMethodId = 5 THEN P.paymentAmount ELSE 0 END) CreditCardTotal " +
                            "FROM ( " +
                                "SELECT CASE WHEN P.paymentStatusId = 20 THEN -ABS(P.paymentAmount) ELSE P.paymentAmount END paymentAmount, " +
                                "P.paymentStatusId, " +
                                "P.paymentMethodId " +
                                "FROM DBPayment P " +
                                "INNER JOIN DBOrder O ON (P.orderId = O.id OR P.orderMobileId = O.mobileId) " +
                                "WHERE P.isDeleted = 0 AND " +
                                ordersWhereClause +
                            ") P " +
                        ") P " +
                        "LEFT JOIN ( " +
                            "SELECT SUM(CASE WHEN DE.amount >= 0 THEN DE.amount ELSE 0 END) DrawerEntryDrops, " +
                            "ABS(SUM(CASE WHEN DE.amount < 0 THEN DE.amount ELSE 0 END)) DrawerEntryPayouts " +
                            "FROM DBDrawerEntry DE " +
                            "WHERE " +
                            String.format("DE.isDeleted = 0 AND (DE.cashRegisterId = %s OR DE.cashRegisterMobileId = %s) ",
                                    this.id,
                                    this.mobileId) +
                        ") DE " +
                        "LEFT JOIN (" +
                                "SELECT SUM(ItemTotalBeforeTax) VoidsAmount, COUNT(DISTINCT ItemMobileId) VoidsCount FROM (" +
                                    "SELECT OI.total ItemTotalBeforeTax, OI.mobileId ItemMobileId " +
                                    "FROM DBOrderItem OI " +
                                    "INNER JOIN DBOrder O ON (OI.orderId = O.id OR OI.orderMobileId = O.mobileId) " +
                                    "WHERE (OI.isDeleted = 1 OR O.isDeleted = 1) AND " +
                                    String.format("(O.cashRegisterId = %s OR O.cashRegisterMobileId = %s) ",
                                            this.id,
                                            this.mobileId) +
                                    "GROUP BY OI.mobileId " +
                                ") " +
                        ") V " +
                        "LEFT JOIN ( " +
                            "SELECT SUM(CountOfOrderItems > 0) AS SpecialDiscountsCount, " +
                            "SUM(DiscountsAmount) AS SpecialDiscountsAmount " +
                            "FROM (" +
                                "SELECT OD.OrderId, COUNT(OD.orderItemMobileId) CountOfOrderItems, SUM(OD.amount) DiscountsAmount FROM DBOrderDiscount OD " +
                                "INNER JOIN DBOrder O ON (OD.orderId = O.id OR OD.orderMobileId = O.mobileId) " +
                                "INNER JOIN DBDiscount D ON (OD.discountId = D.id) " +
                                "WHERE OD.isDeleted = 0 AND D.requireSpecialPermission = 1 AND " +
                                ordersWhereClause +
                                "GROUP BY orderMobileId " +
                            ") " +
                        ") SD " +
                        "LEFT JOIN ( " +
                            "SELECT P.paymentMethodId paymentMethodId, " +
                            "P.externalTransactionData externalTransactionData, " +
                            "P.customPaymentMethodId customPaymentMethodId, " +
                            "CPM.name customPaymentMethodName, " +
                            "CASE WHEN P.paymentStatusId = 10 THEN P.paymentAmount ELSE -ABS(P.paymentAmount) END paymentAmount " +
                            "FROM DBPayment P " +
                            "LEFT JOIN DBCustomPaymentMethod CPM ON (P.customPaymentMethodId = CPM.id) " +
                            "INNER JOIN DBOrder O ON (P.orderId = O.id OR P.orderMobileId = O.mobileId) " +
                            "WHERE P.isDeleted = 0 AND " +
                            ordersWhereClause +
                        ") CCP";

        // The full query text is logged before it runs, so the log shows exactly what was
        // executed.
        LogManager.log("Generating Z report with query: %s", query);
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, null);
        // A null or closed cursor and a cursor with no row both abort the report with a localized
        // message before any field is changed.
        if (cursor == null || cursor.isClosed()) {
            throw new Exception(LocalizationManager.getString(R.string.error_z_report_invalid_cursor));
        }

        try {
            if (!cursor.moveToFirst()) {
                throw new Exception(LocalizationManager.getString(R.string.error_z_report_empty_cursor));
            }

            // Totals are read from the first row only, since every row repeats them. O first sums
            // each order's item lines by quantity sign: price 10 × 2 and price 5 × -1 give
            // SalesSubTotal 20 and ReturnsSubTotal 5; tax is tax plus taxes, and OrdersCount is
            // the number of orders grouped.
            this.ordersCount = cursor.getInt(cursor.getColumnIndex("OrdersCount"));
            this.salesSubTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("SalesSubTotal")));
            this.returnsSubTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("ReturnsSubTotal")));
            this.ordersTax = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("OrdersTax")));
            this.ordersDiscount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("OrdersDiscount")));
            this.ordersTips = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("OrdersTips")));
            // A gift card line is any item with a gift card id or gift card mobile id; each such
            // line adds 1 to the count and its total to the amount.
            this.giftCardsCount = cursor.getInt(cursor.getColumnIndex("GiftCardsCount"));
            this.giftCardsAmount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("GiftCardsAmount")));
            // In P, rows with paymentStatusId 20 are made negative before summing, so a 50.00 row
            // and a 10.00 status-20 row, both with paymentMethodId 1, give CashTotal 40.00 and
            // CashReturns 10.00. CreditCardTotal adds methods 4 and 5 together.
            this.cashTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CashTotal")));
            this.cashReturns = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CashReturns")));
            this.checkTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CheckTotal")));
            this.giftCardTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("GiftCardTotal")));
            this.creditCardTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CreditCardTotal")));
            // DE splits drawer entries by sign: entries of +100 and -30 give DrawerEntryDrops 100,
            // DrawerEntryPayouts 30 and DrawerEntries 70.
            this.drawerEntries = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("DrawerEntries")));
            this.drawerEntryDrops = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("DrawerEntryDrops")));
            this.drawerEntryPayouts = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("DrawerEntryPayouts")));
            // SD groups special-permission discounts by order and counts an order only when one of
            // its discount rows has an orderItemMobileId, since COUNT skips nulls; order-level
            // discount amounts still add to the amount.
            this.specialDiscountsCount = cursor.getInt(cursor.getColumnIndex("SpecialDiscountsCount"));
            this.specialDiscountsAmount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("SpecialDiscountsAmount")));
            // V filters by register only, without the shared deleted and finalized test, so it
            // finds items that are deleted or whose order is deleted; grouping by item mobileId
            // counts each item once and adds its total once.
            this.voidsCount = cursor.getInt(cursor.getColumnIndex("VoidsCount"));
            this.voidsAmount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("VoidsAmount")));

            // The do-while starts on the row moveToFirst already selected, so the first payment is
            // included. Each row's CCP amount is positive for paymentStatusId 10 and negative
            // otherwise.
            ArrayList<TendersBreakdownItem> tendersBreakdown = new ArrayList<>();
            do  {
                addTenderToBreakdown(cursor, tendersBreakdown);
            } while (cursor.moveToNext());
            // Stored as a JSON array string so getTendersBreakdown can read it back with the same
            // element type.
            this.creditCardPaymentsBreakdown = new Gson().toJsonTree(tendersBreakdown, new TypeToken<List<TendersBreakdownItem>>() {}.getType()).toString();

            LogManager.log("Generated Z report: %s", new JSONObject(toMapRepresentation()).toString());
        } catch (Exception e) {
            LogManager.log("Generating Z report failed: %s", new JSONObject(toMapRepresentation()).toString());
            throw e;
        } finally {
            // Runs on success and failure alike, so the cursor is released before the breakdown
            // queries open their own.
            cursor.close();
        }

        // The breakdowns run only after the main report succeeded; their errors are logged and
        // swallowed, leaving the previous salesBreakdown or discountsBreakdown value in place.
        try {
            generateSalesBreakdown(ordersWhereClause);
        } catch (Exception e) {
            LogManager.log(e, "Generating sales breakdown for Z report failed");
        }

        try {
            generateDiscountsBreakdown(ordersWhereClause);
        } catch (Exception e) {
            LogManager.log(e, "Generating discounts breakdown for Z report failed");
        }
    }

    /**
     * Adds one CCP row to the tender list, grouped by paymentMethodId and, for custom payment
     * methods, by customPaymentMethodId. Rows are skipped when
     * the method id is null, when the method is unknown, or when the amount is exactly 0. A refund
     * arrives as a negative amount and reduces its group. For example, 20.00 followed by -5.00 for
     * the same method gives 15.00.
     */
    private void addTenderToBreakdown(Cursor cursor, List<TendersBreakdownItem> breakdownItems) {
        final int paymentMethodId;
        int paymentMethodIdIndex = cursor.getColumnIndex("paymentMethodId");
        // The LEFT JOIN yields a row with a null method id when the register has no payments; such
        // a row adds nothing.
        if (cursor.isNull(paymentMethodIdIndex)) {
            return;
        } else {
            paymentMethodId = cursor.getInt(paymentMethodIdIndex);
        }

        // Ids with no PaymentMethod.Type are left out of the tender list entirely.
        PaymentMethod.Type paymentMethodType = PaymentMethod.Type.getById(paymentMethodId);
        if (paymentMethodType == null) {
            return;
        }

        double paymentAmount = cursor.getDouble(cursor.getColumnIndex("paymentAmount"));
        // Exactly zero is skipped so no empty group is created; a negative amount still opens a
        // group holding that negative value.
        if (paymentAmount == 0) {
            return;
        }

        int rowCustomPaymentMethodIdIndex = cursor.getColumnIndex("customPaymentMethodId");
        final Integer rowCustomPaymentMethodId = cursor.isNull(rowCustomPaymentMethodIdIndex)
                ? null : Integer.valueOf(cursor.getInt(rowCustomPaymentMethodIdIndex));
        TendersBreakdownItem briefPayment = ListHelper.firstOrDefault(breakdownItems, new ListHelper.ItemDelegate<TendersBreakdownItem, Boolean>() {
            @Override
            public Boolean getItem(TendersBreakdownItem briefPayment) {
                // A null customPaymentMethodId on either side acts as a wildcard, so only
                // paymentMethodId must match; a group built without a custom id absorbs every
                // later row of the same method.
                return briefPayment.paymentMethodId == paymentMethodId
                        && (briefPayment.customPaymentMethodId == null || rowCustomPaymentMethodId == null
                        || briefPayment.customPaymentMethodId.equals(rowCustomPaymentMethodId));
            }
        });

        // A second row for a method that already has a group is merged into it. Groups of custom
        // methods take no row of another customPaymentMethodId, so different custom methods that
        // share one paymentMethodId keep separate groups.
        if (briefPayment != null) {
            briefPayment.amount += paymentAmount;
        } else {
            String paymentMethodName = null;
            Integer customPaymentMethodId = null;
            String customPaymentMethodName = null;
            // A type with no configured PaymentMethod is handled as custom: the row needs both a
            // custom id and a name from the CPM join, or it is dropped.
            PaymentMethod paymentMethod = PaymentMethod.getPaymentMethodWithType(paymentMethodType);
            if (paymentMethod == null) {
                int customPaymentMethodIdIndex = cursor.getColumnIndex("customPaymentMethodId");
                int customPaymentMethodNameIndex = cursor.getColumnIndex("customPaymentMethodName");
                if (cursor.isNull(customPaymentMethodIdIndex) || cursor.isNull(customPaymentMethodNameIndex)) {
                    return;
                }

                customPaymentMethodId = cursor.getInt(customPaymentMethodIdIndex);
                customPaymentMethodName = cursor.getString(customPaymentMethodNameIndex);
            } else {
                paymentMethodName = paymentMethod.getName();
            }

            // cardType is passed as null; tender groups are keyed by method and custom method, not
            // by card.
            briefPayment = new TendersBreakdownItem(
                    null,
                    paymentAmount,
                    paymentMethodId,
                    paymentMethodName,
                    customPaymentMethodId,
                    customPaymentMethodName);

            breakdownItems.add(briefPayment);
        }
    }

    /**
     * Sums non-deleted discounts of the report's orders per discount; a discount with no
     * discountId groups under its name instead, and groups come ordered by amount, largest first.
     */
    private void generateDiscountsBreakdown(String ordersWhereClause) throws Exception {
        String query =
                "SELECT discountGroupId AS discountId, discountName, " +
                "SUM(discountAmount) AS discountAmount FROM (" +
                    "SELECT CASE WHEN OD.discountId IS NULL THEN OD.name ELSE OD.discountId END AS discountGroupId, " +
                        "OD.name AS discountName, OD.amount AS discountAmount " +
                        "FROM DBOrderDiscount OD " +
                        "INNER JOIN DBOrder O ON (OD.orderId = O.id OR OD.orderMobileId = O.mobileId) " +
                        "WHERE OD.isDeleted = 0 AND " + ordersWhereClause +
                    ") " +
                "GROUP BY discountId " +
                "ORDER BY discountAmount DESC, discountName ASC";

        LogManager.log("Generating discounts breakdown for Z report with query: %s", query);
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, null);
        if (cursor == null || cursor.isClosed()) {
            throw new Exception(LocalizationManager.getString(R.string.error_z_report_invalid_cursor));
        }

        try {
            final List<DiscountsBreakdownItem> discountsBreakdownItems = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    String discountId = cursor.getString(cursor.getColumnIndex("discountId"));
                    String discountName = cursor.getString(cursor.getColumnIndex("discountName"));
                    final double discountAmount = cursor.getDouble(cursor.getColumnIndex("discountAmount"));
                    // Position is zero-based, so with a limit of 10 the first eleven groups keep
                    // their names and the rest, together with any empty id, merge into one entry
                    // named by the localized "other" string with its lower-case form as id. For
                    // example, 14 groups give 11 named entries plus one holding the last three.
                    if (TextUtils.isEmpty(discountId) || (cursor.getPosition() > SALES_BREAKDOWN_LIMIT)) {
                        discountName = LocalizationManager.getString(R.string.outside_payment_other);
                        discountId = discountName.toLowerCase();
                    }

                    final String discountGroupId = discountId;
                    // Rows mapped to the same id add into one entry; after the SQL grouping, this
                    // is how the folded rows combine into the single "other" entry.
                    DiscountsBreakdownItem discountsBreakdownItem =
                            ListHelper.firstOrDefault(discountsBreakdownItems, new ListHelper.ItemDelegate<DiscountsBreakdownItem, Boolean>() {
                                @Override
                                public Boolean getItem(DiscountsBreakdownItem briefDiscount) {
                                    return discountGroupId.equals(briefDiscount.discountId);
                                }
                            });

                    if (discountsBreakdownItem != null) {
                        discountsBreakdownItem.amount += discountAmount;
                    } else {
                        discountsBreakdownItems.add(new DiscountsBreakdownItem(discountId, discountName, discountAmount));
                    }
                } while (cursor.moveToNext());
            }

            // An empty result still stores "[]", so each run replaces the column.
            this.discountsBreakdown = new Gson().toJsonTree(discountsBreakdownItems, new TypeToken<List<DiscountsBreakdownItem>>() {}.getType()).toString();
            LogManager.log("Generated discounts breakdown for Z report: %s", discountsBreakdown);
        } finally {
            cursor.close();
        }
    }

    /**
     * Groups the report's non-deleted order items by the category of their product: gross is price
     * × quantity and net is total plus tax plus additionalTaxesValue, so price 10, quantity 2,
     * total 18, tax 1.44 and no extra taxes give gross 20 and net 19.44.
     */
    private void generateSalesBreakdown(String ordersWhereClause) throws Exception {
        String query =
                "SELECT categoryId, " +
                        "MAX(categoryName) AS categoryName, " +
                        "SUM(itemSubtotal) AS grossSalesAmount, " +
                        "SUM(itemTotal) AS netSalesAmount FROM (" +
                            "SELECT P.categoryId, OI.categoryName, " +
                            "(OI.price * OI.quantity) AS itemSubtotal, " +
                            "(OI.total + OI.tax + additionalTaxesValue) AS itemTotal " +
                            "FROM DBOrderItem OI " +
                            "INNER JOIN DBOrder O ON (OI.orderId = O.id OR OI.orderMobileId = O.mobileId) " +
                            "LEFT JOIN DBProductService P ON (OI.productId = P.id) " +
                            "WHERE OI.isDeleted = 0 AND " + ordersWhereClause +
                        ") " +
                        "GROUP BY categoryId " +
                        "ORDER BY netSalesAmount DESC, categoryName ASC";

        // MAX picks one name when items of a category carry different stored names; items whose
        // product has no DBProductService row get a null categoryId and group together.
        LogManager.log("Generating sales breakdown for Z report with query: %s", query);
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(query, null);
        if (cursor == null || cursor.isClosed()) {
            throw new Exception(LocalizationManager.getString(R.string.error_z_report_invalid_cursor));
        }

        try {
            final List<SalesBreakdownItem> salesBreakdownItems = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    String categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
                    String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
                    final double grossSalesAmount = cursor.getDouble(cursor.getColumnIndex("grossSalesAmount"));
                    final double netSalesAmount = cursor.getDouble(cursor.getColumnIndex("netSalesAmount"));
                    // Same folding as the discounts: empty category ids and positions above
                    // SALES_BREAKDOWN_LIMIT merge into the "other" entry, which sums both gross
                    // and net amounts.
                    if (TextUtils.isEmpty(categoryId) || (cursor.getPosition() > SALES_BREAKDOWN_LIMIT)) {
                        categoryName = LocalizationManager.getString(R.string.outside_payment_other);
                        categoryId = categoryName.toLowerCase();
                    }

                    final String categoryGroupId = categoryId;
                    SalesBreakdownItem salesBreakdownItem =
                            ListHelper.firstOrDefault(salesBreakdownItems, new ListHelper.ItemDelegate<SalesBreakdownItem, Boolean>() {
                                @Override
                                public Boolean getItem(SalesBreakdownItem briefCategory) {
                                    return categoryGroupId.equals(briefCategory.categoryId);
                                }
                            });

                    if (salesBreakdownItem != null) {
                        salesBreakdownItem.grossAmount += grossSalesAmount;
                        salesBreakdownItem.netAmount += netSalesAmount;
                    } else {
                        salesBreakdownItems.add(new SalesBreakdownItem(categoryId, categoryName, grossSalesAmount, netSalesAmount));
                    }
                } while (cursor.moveToNext());
            }

            this.salesBreakdown = new Gson().toJsonTree(salesBreakdownItems, new TypeToken<List<SalesBreakdownItem>>() {}.getType()).toString();
            LogManager.log("Generated sales breakdown for Z report: %s", salesBreakdown);
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the card type from the payment's externalTransactionData JSON: outside payments store
     * a numeric CardType mapped through fromId, credit card payments store text. The text is
     * upper-cased and stripped of spaces before fromString, so "ab c" is looked up as "ABC". Other
     * payment types, or no data, give null; a missing CardType key makes getInt or getString throw
     * JSONException.
     */
    private String getCardType(PaymentMethod.Type paymentMethodType, Cursor cursor) throws JSONException {
        String cardType = null;

        int externalTransactionDataIndex = cursor.getColumnIndex("externalTransactionData");
        if (!cursor.isNull(externalTransactionDataIndex)) {
            String externalTransactionData = cursor.getString(externalTransactionDataIndex);
            JSONObject jsonData = new JSONObject(externalTransactionData);
            if (paymentMethodType == PaymentMethod.Type.OutsidePayment) {
                DBPayment.CreditCardType type = DBPayment.CreditCardType.fromId(jsonData.getInt("CardType"));
                // An unknown numeric card type returns null before the normalizing step.
                if (type == null) {
                    return null;
                }

                cardType = type.toString();
            } else if (paymentMethodType == PaymentMethod.Type.CreditCard) {
                cardType = jsonData.getString("CardType");
            }
        }

        if (cardType != null) {
            cardType = DBPayment.CreditCardType.fromString(cardType.toUpperCase().replace(" ", "")).toString();
        }

        return cardType;
    }

    /**
     * Returns are subtracted as an absolute value, so their stored sign does not matter: 100
     * sales, 5 discount and 10 returns give 85.
     */
    public Double getNetSales() {
        return this.getSalesSubTotal() - this.getOrdersDiscount() - Math.abs(this.getReturnsSubTotal());
    }

    /**
     * Adds tips and tax to net sales: 85 + 3 + 7 = 95.
     */
    public Double getTotalTendered() {
        return this.getNetSales() + this.getOrdersTips() + this.getOrdersTax();
    }

    /**
     * cashTotal already has returns taken out, so adding them back gives cash taken in before
     * returns: 40 + 10 = 50.
     */
    public Double getCashTendered() {
        return this.getTotalCashSales() + Math.abs(this.getCashReturns());
    }

    /**
     * These getters box the stored double fields, which hold report values once
     * generateCloseDrawerReport has run or a stored row was loaded.
     */
    public Double getTotalCashSales() {
        return this.cashTotal;
    }

    public Double getCashReturns() {
        return this.cashReturns;
    }

    public Double getTotalCreditCardSales() {
        return this.creditCardTotal;
    }

    public double getTotalDrawerEntries() {
        return this.drawerEntries;
    }

    public int getOrdersCount() {
        return this.ordersCount;
    }

    public Double getTotalCheckSales() {
        return this.checkTotal;
    }

    /**
     * Cash sales plus net drawer entries from the report, for example 40 + 70 = 110.
     */
    public Double getExpectedCash() {
        return this.getTotalCashSales() + this.getTotalDrawerEntries();
    }

    public Double getGiftCardsTotal() {
        return this.giftCardTotal;
    }

    public Double getSalesSubTotal() {
        return this.salesSubTotal;
    }

    public Double getOrdersDiscount() {
        return this.ordersDiscount;
    }

    public int getSpecialDiscountsCount() {
        return this.specialDiscountsCount;
    }

    public double getSpecialDiscountsAmount() {
        return this.specialDiscountsAmount;
    }

    public Double getReturnsSubTotal() {
        return this.returnsSubTotal;
    }

    public Double getOrdersTips() {
        return this.ordersTips;
    }

    public Double getOrdersTax() {
        return this.ordersTax;
    }

    public Double getDrops() {
        return this.drawerEntryDrops;
    }

    public Double getPayouts() {
        return this.drawerEntryPayouts;
    }

    public int getGiftCardsCount() {
        return this.giftCardsCount;
    }

    public double getGiftCardsAmount() {
        return this.giftCardsAmount;
    }

    public int getVoidsCount() {
        return this.voidsCount;
    }

    public double getVoidsAmount() {
        return this.voidsAmount;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Get all orders related to this cash register.
     * @return Orders
     */
    private List<DBOrder> getOrders() {
        // Selects orders not on hold that are linked by mobileId, adding an OR on the server id
        // only when this register has one.
        From from = new Select()
                .from(DBOrder.class)
                .where("isOnHold = 0").and("cashRegisterMobileId == ?", this.mobileId);

        if (this.id != null) {
            from.or("cashRegisterId == ?", this.id);
        }

        return from.execute();
    }

    /**
     * Get drawer entries related to this register.
     * @return List of drawer entries.
     */
    private List<DBDrawerEntry> getDrawerEntries() {
        // Same linking rule as getOrders, without the on-hold filter.
        From from = new Select()
                .from(DBDrawerEntry.class)
                .where("cashRegisterMobileId == ?", this.mobileId);

        if (this.id != null) {
            from.or("cashRegisterId == ?", this.id);
        }

        return from.execute();
    }

    /**
     * Assign a permanent (remote) ID to this cash register.
     * @param newId Permanent ID of the register
     */
    @Override
    protected void onPermanentIdAssigned(Integer newId) {
        // Runs the parent's handling first; each linked order and drawer entry is then saved with
        // both the new server id and this mobileId, so later lookups match by either key.
        super.onPermanentIdAssigned(newId);

        // Update all related orders and drawer entries with the new register id.
        for (DBOrder order : getOrders()) {
            order.cashRegisterId = newId;
            order.cashRegisterMobileId = this.mobileId;
            order.saveWithoutRelations();
        }

        for (DBDrawerEntry drawerEntry: getDrawerEntries()) {
            drawerEntry.cashRegisterId = newId;
            drawerEntry.cashRegisterMobileId = this.mobileId;
            drawerEntry.saveWithoutRelations();
        }
    }

    /**
     * Map changes from the response JSON object to this cash register.
     * @param data Response data
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject data) throws ParseException, IllegalAccessException {
        /**
         * Once a register has been closed we should no longer accept any changes from the server.
         */
        if (this.closeDateTime != null) {
            return;
        }

        super.mapPropertyValuesFromJSON(data);
    }

    @Override
    public String toString() {
        // Both employee lookups query the database, so each toString call costs two selects.
        DBEmployee employee = getEmployee();
        DBEmployee closeEmployee = getCloseEmployee();

        // The close employee is shown only when the register has a close time; missing parts print
        // as "null" through %s.
        return String.format("%s:opened:%s:by:%s:closed:%s:by:%s:cash:%s:error:%s",
                super.toString(),
                this.openDateTime != null ? sSendDateFormatter.format(this.openDateTime) : null,
                employee != null ? employee.fullName : null,
                this.closeDateTime != null ? sSendDateFormatter.format(this.closeDateTime) : null,
                (this.closeDateTime != null && closeEmployee != null) ? closeEmployee.fullName : null,
                Money.formatCurrency(this.expectedCashInDrawer),
                Money.formatCurrency(this.cashError)
        );
    }

    /**
     * getCurrentState returns only Disabled, Closed or Open.
     */
    public enum State {
        Disabled,
        Open,
        Closed,
        Expired
    }

    /**
     * The breakdown items are non-static inner classes serialized by Gson into the text columns;
     * the SerializedName values are the stored JSON keys, so renaming one leaves earlier stored
     * rows reading back without that field.
     */
    public class TendersBreakdownItem {
        @SerializedName("cardType") public String cardType;
        @SerializedName("paymentMethodId") public int paymentMethodId;
        @SerializedName("paymentMethod") public String paymentMethod;
        @SerializedName("customPaymentMethodId") public Integer customPaymentMethodId;
        @SerializedName("customPaymentMethodName") public String customPaymentMethodName;
        /**
         * amount is written and read through MoneySerializer instead of Gson's default number
         * handling.
         */
        @JsonAdapter(MoneySerializer.class)
        @SerializedName("amount") public double amount;

        TendersBreakdownItem(String cardType, double amount, int paymentMethodId,
                             String paymentMethod,
                             Integer customPaymentMethodId,
                             String customPaymentMethodName) {
            this.cardType = cardType;
            this.amount = amount;
            this.paymentMethodId = paymentMethodId;
            this.paymentMethod = paymentMethod;
            this.customPaymentMethodId = customPaymentMethodId;
            this.customPaymentMethodName = customPaymentMethodName;
        }
    }

    /**
     * One discount group; discountId holds a discount id, a discount name or the lower-case
     * "other" text.
     */
    public class DiscountsBreakdownItem {
        @SerializedName("discountId") public String discountId;
        @SerializedName("discountName") public String discountName;
        @JsonAdapter(MoneySerializer.class)
        @SerializedName("amount") public double amount;

        DiscountsBreakdownItem(String discountId, String discountName, double amount) {
            this.discountId = discountId;
            this.discountName = discountName;
            this.amount = amount;
        }
    }

    /**
     * One category group; both amounts are summed when rows fold into the "other" entry.
     */
    public class SalesBreakdownItem {
        @SerializedName("categoryId") public String categoryId;
        @SerializedName("categoryName") public String categoryName;
        @JsonAdapter(MoneySerializer.class)
        @SerializedName("grossAmount") public double grossAmount;
        @JsonAdapter(MoneySerializer.class)
        @SerializedName("netAmount") public double netAmount;

        SalesBreakdownItem(String categoryId, String categoryName, double grossAmount, double netAmount) {
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.grossAmount = grossAmount;
            this.netAmount = netAmount;
        }
    }
}
