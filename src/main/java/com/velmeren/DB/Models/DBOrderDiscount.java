/*
 * Records one discount applied to an order or an order item. It keeps a snapshot of the source
 * DBDiscount's name, code, type and rate, plus the computed amount. getForItem and getForOrder
 * build the rows for the two assignment kinds. getDiscount resolves the source discount by server
 * id or by mobile id, or rebuilds one from the snapshot. assignmentType is stored as an int and
 * read through AssignmentType. mDiscount and isOrderPackageItemProcessed carry no @Column, so they
 * live only on the in-memory instance.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;

@Table(id="_id", name="DBOrderDiscount")
public class DBOrderDiscount extends OrderAndOrderItemChildObject {
    public enum AssignmentType {
        AssignedToOrder(1),
        AssignedToItem(2),
        AssignedAutomatically(3);

        AssignmentType(int id) {
            this.mId = id;
        }

        public int getId() {
            return mId;
        }

        private int mId;

        /**
         * A null or unknown id falls back to AssignedToOrder, so fromId(null) and fromId(5) both
         * return it.
         */
        public static AssignmentType fromId(Integer id) {
            for (AssignmentType value : values()) {
                if (id != null && id.equals(value.getId())) {
                    return value;
                }
            }
            return AssignedToOrder;
        }
    }

    @Column
    public Integer discountId;

    @Column
    public Long discountMobileId;

    @Column
    public String code;

    @Column
    public String name;

    @Column
    public Boolean usePercentage;

    @Column
    public Integer amountType;

    @Column
    public double rate;

    @Column
    public double amount;

    @Column
    public double reservedAmount;

    @Column
    public Integer quantity;

    @Column
    public Long paymentMobileId;

    @Column
    public Integer paymentId;

    @Column
    public Integer managerEmployeeId;

    @Column
    public Integer assignmentType;

    @Column
    public Integer orderGroup;

    @Column
    public Integer applyOrder;

    private DBDiscount mDiscount;

    /**
     * This flag is not a column, so each instance loaded from the database starts at false.
     */
    private boolean isOrderPackageItemProcessed = false;

    public boolean isOrderPackageItemProcessed() {
        return isOrderPackageItemProcessed;
    }

    public void setOrderPackageItemProcessed(boolean orderPackageItemProcessed) {
        isOrderPackageItemProcessed = orderPackageItemProcessed;
    }

    public DBOrderDiscount() { }

    public AssignmentType getAssignmentType() {
        return AssignmentType.fromId(assignmentType);
    }

    public void setAssignmentType(AssignmentType assignmentType) {
        // The argument must be non-null, because only its int id is stored.
        this.assignmentType = assignmentType.getId();
    }

    /**
     * setDiscount reads fields from discount straight away, so discount must be non-null.
     */
    public DBOrderDiscount(DBDiscount discount, DBOrderItem orderItem, DBOrder order) {
        this();
        setDiscount(discount);
        setOrderItem(orderItem);
        setOrder(order);
    }

    /**
     * Returns the cached instance if there is one. Without a discountId, it looks up by mobile id
     * and, failing that, rebuilds a DBDiscount from the stored rate, amountType, name and code.
     */
    public DBDiscount getDiscount() {
        if (mDiscount != null) {
            return mDiscount;
        }

        if (discountId == null) {
            if (discountMobileId != null) {
                mDiscount = findByMobileId(DBDiscount.class, discountMobileId);
            }

            if (mDiscount == null) {
                mDiscount = new DBDiscount(
                        rate,
                        DBDiscount.AmountType.fromValue(amountType),
                        name,
                        code);
            }

            // Keeps the row and the resolved discount on one mobile id. A row with no mobile id
            // adopts the discount's, and otherwise the row's value is stamped onto the discount.
            if (discountMobileId == null) {
                discountMobileId = mDiscount.mobileId;
            } else {
                mDiscount.mobileId = discountMobileId;
            }
        } else {
            // A failed lookup leaves mDiscount null, so the next call queries again instead of
            // using a cached miss.
            mDiscount = findById(DBDiscount.class, discountId);
        }

        return mDiscount;
    }
    
    /**
     * Copies the discount's fields into this row so getDiscount can rebuild an equivalent discount
     * later when discountId is null. Note that rate takes discount.amount.
     */
    public void setDiscount(DBDiscount discount) {
        discountId = discount.id;
        discountMobileId = discount.mobileId;
        name = discount.getFormattedName();
        code = discount.couponCode;
        usePercentage = discount.getAmountType() == DBDiscount.AmountType.Percentage;
        amountType = discount.amountType;
        rate = discount.amount;
        paymentMobileId = discount.paymentMobileId;
        managerEmployeeId = discount.getManagerEmployeeId();
        mDiscount = discount;
    }

    /**
     * Overwrites the amountType and rate that setDiscount copied from the discount.
     */
    public void setAmountDetails(DBDiscount.DiscountAmountDetails amountDetails) {
        amountType = amountDetails.amountType.getValue();
        rate = amountDetails.rate;
    }

    /**
     * Computes the item's own amount details with discount.calculateAmount(orderItem,
     * discountBaseAmount). Their type, rate and amount replace the snapshot values, and the row is
     * marked AssignedToItem with quantity 1.
     */
    public static DBOrderDiscount getForItem(DBDiscount discount,
                                             DBDiscount.DiscountAmountDetails amountDetails,
                                             DBOrderItem orderItem,
                                             DBOrder order,
                                             double discountBaseAmount,
                                             int applyOrder) {
        DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, order);
        DBDiscount.DiscountAmountDetails itemAmountDetails = discount.calculateAmount(orderItem, discountBaseAmount);
        orderDiscount.setAmountDetails(itemAmountDetails);
        orderDiscount.amount = itemAmountDetails.amount;
        orderDiscount.setAssignmentType(AssignmentType.AssignedToItem);
        orderDiscount.applyOrder = applyOrder;
        orderDiscount.quantity = 1;

        return orderDiscount;
    }

    /**
     * Uses the caller's amount details and amount as given, marks the row AssignedToOrder, and is
     * the only factory that sets orderGroup.
     */
    public static DBOrderDiscount getForOrder(DBDiscount discount,
                                              DBDiscount.DiscountAmountDetails amountDetails,
                                              double amount,
                                              DBOrderItem orderItem,
                                              DBOrder order,
                                              int applyOrder,
                                              int orderGroup) {
        DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, order);
        orderDiscount.setAmountDetails(amountDetails);
        orderDiscount.amount = amount;
        orderDiscount.setAssignmentType(AssignmentType.AssignedToOrder);
        orderDiscount.applyOrder = applyOrder;
        orderDiscount.orderGroup = orderGroup;
        orderDiscount.quantity = 1;

        return orderDiscount;
    }

    @Override
    public String toString() {
        // Gives super:name:type:amountType:rate:rate:amount:amount, then appends ":order:id" and
        // ":item:id" only for the mobile ids that are set.
        return String.format("%s:%s:type:%s:rate:%s:amount:%s",
                super.toString(), name,
                amountType, rate, amount) +
                ((orderMobileId != null) ? ":order:" + orderMobileId : "") +
                ((orderItemMobileId != null) ? ":item:" + orderItemMobileId : "");
    }
}
