/*
 * Records a tip amount for an employee. It is tied either to an order, with payment ids for
 * linking to a payment, or to a time-clock record as a declared cash tip. It keeps both server and
 * mobile ids so the link holds before server ids exist. The nested Level class describes a preset
 * tip choice whose value and type getters re-read Settings on each call. setValue and setType
 * change only memory until save writes both back. defaultTipLevels builds levels 1 to 4, which
 * default to 15, 18, 20 and 25 percent.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.DateUtil;

import java.lang.reflect.Array;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Locale;

@Table(name = "DBTip", id = "_id")
public class DBTip extends OrderChildObject {
    @Column
    public Date createdOn = DateUtil.sqlNow();

    @Column
    public Integer employeeId;

    @Column
    public double amount;

    @Column(index = true)
    public Integer paymentId;

    @Column(index = true)
    public Long paymentMobileId;

    @Column
    public Long timeClockMobileId;

    @Column
    public Integer timeClockId;

    @Column
    public Integer splitBillNumber;

    /**
     * Lazily loaded employee cache; it is kept even if employeeId changes afterwards.
     */
    private DBEmployee mEmployee;

    public DBTip() {
    }

    public DBTip(DBOrder order, Double amount) {
        this();
        this.orderId = order.id;
        this.orderMobileId = order.mobileId;
        this.amount = amount;
    }

    public DBTip(DBOrder order, DBEmployee employee, Double amount) {
        this(order, amount);
        this.employeeId = employee.id;
    }

    /**
     * If the time clock has no server id yet, only timeClockMobileId links the tip until
     * DBTimeClock.onPermanentIdAssigned fills timeClockId.
     */
    public DBTip(DBTimeClock timeClock, Double amount) {
        this();
        this.employeeId = timeClock.employeeId;
        this.amount = amount;
        this.timeClockMobileId = timeClock.mobileId;
        this.timeClockId = timeClock.id;
    }

    /**
     * Builds a refund tip on the refunding order with the negated amount and the same employee;
     * for example, 5.00 becomes -5.00.
     */
    public DBTip(DBOrder refundingOrder, DBTip orderTip) {
        this(refundingOrder, -orderTip.amount);
        this.employeeId = orderTip.employeeId;
    }

    /**
     * A null employeeId returns null without a query; a lookup that finds nothing is retried on
     * the next call, because the cache stays null.
     */
    public DBEmployee getEmployee() {
        if (mEmployee == null && this.employeeId != null) {
            mEmployee = findById(DBEmployee.class, this.employeeId);
        }
        return mEmployee;
    }

    public static class Level {
        private static final String TIP_LEVEL_KEY_FORMAT = "TIPS_LEVEL_%s_KEY";
        private static final int sDefaultValues[] = { 15, 18, 20, 25 };

        public enum Type {
            PERCENT,
            AMOUNT;

            @Override
            public String toString() {
                if (this == PERCENT) {
                    return "%";
                } else if (this == AMOUNT) {
                    DBCompany company = DBCompany.currentCompany();
                    if (company == null) {
                        return "?";
                    }

                    DBCurrency currency = company.getCurrency();
                    if (currency == null) {
                        return "?";
                    }

                    return currency.currencySign;
                } else {
                    return "?";
                }
            }
        }

        private int mLevel;
        private int mValue;
        private Type mType;

        public Level(int level) {
            mLevel = level;
            mType = Type.PERCENT;
            mValue = getDefaultValue(level);
        }

        /**
         * Levels outside 1 to 4 get 0; for example, level 2 gives 18 and level 5 gives 0.
         */
        public static int getDefaultValue(int level) {
            if (level <= 0 || level > Array.getLength(sDefaultValues)) {
                return 0;
            }
            return sDefaultValues[level - 1];
        }

        public int getLevel() {
            return mLevel;
        }

        /**
         * Overwrites any value set by setValue that was not yet saved, so save must run before the
         * next read.
         */
        public int getValue() {
            mValue = Settings.getInt(getValueKey(), getDefaultValue(getLevel()));
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }

        /**
         * Like getValue, this discards an unsaved setType. valueOf throws if the stored string is
         * not an enum name.
         */
        public Type getType() {
            mType = Type.valueOf(Settings.getString(getTypeKey(), Type.PERCENT.name()));
            return mType;
        }

        public void setType(Type type) {
            mType = type;
        }

        public void save() {
            Settings.putInt(getValueKey(), mValue);
            Settings.putString(getTypeKey(), mType.name());
        }

        /**
         * Level 3 gives "TIPS_LEVEL_3_KEY"; getTypeKey for the same level gives
         * "TIPS_LEVEL_TYPE3_KEY".
         */
        public String getValueKey() {
            return String.format(Locale.US, TIP_LEVEL_KEY_FORMAT, String.valueOf(getLevel()));
        }

        public String getTypeKey() {
            return String.format(Locale.US, TIP_LEVEL_KEY_FORMAT, "TYPE" + String.valueOf(getLevel()));
        }

        /**
         * A percent level takes a share of the order amount, so 18 on 42.50 gives 7.65. An amount
         * level returns its own value, so 5 gives 5.00 whatever the order amount is.
         */
        public Double getTipAmountFor(Double orderAmount) {
            int levelValue = getValue();
            if (getType() == Type.AMOUNT) {
                return Money.roundToCents(levelValue);
            }

            return Money.roundToCents(orderAmount * levelValue / 100.);
        }

        @Override
        public String toString() {
            Type type = getType();
            int value = getValue();

            if (type == Type.AMOUNT) {
                return Money.formatCurrency(value);
            }

            // Percent levels render as the number followed by a percent sign, for example "18%".
            return String.format(Locale.US, "%d%%", value);
        }
    }

    @Override
    public String toString() {
        DBEmployee employee = getEmployee();
        String employeeName = employee != null ? employee.getFirstNameWithLastInitial() : "Unknown";
        return String.format("%s:%s:%s", super.toString(), employeeName, amount);
    }

    public static ArrayList<Level> defaultTipLevels() {
        ArrayList<Level> levels = new ArrayList<>();
        levels.add(new Level(1));
        levels.add(new Level(2));
        levels.add(new Level(3));
        levels.add(new Level(4));
        return levels;
    }
}
