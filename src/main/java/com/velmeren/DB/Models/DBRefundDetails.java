/*
 * Stores the return details captured for a refunded order item, keeping both the ids and the
 * display names of the reason and disposition. It also provides the health-risk choices and
 * lookups by order and by order item.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;

/**
 * Why and how a refunded item came back: reason, disposition, health risk, best-by date and lot.
 */
@Table(name = "DBRefundDetails", id = "_id")
public class DBRefundDetails extends OrderAndOrderItemChildObject {

    public enum HealthyRisk {
        Low(1),
        Medium(2),
        High(3);

        private final int mId;

        HealthyRisk(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Linear search over the three constants. Null or an unknown id gives null, so callers
         * must handle a missing risk.
         */
        public static HealthyRisk fromId(Integer id) {
            for (HealthyRisk risk : values()) {
                if (id != null && risk.mId == id) {
                    return risk;
                }
            }
            return null;
        }
    }

    @Column
    public Integer reasonId;

    @Column
    public String reasonName;

    @Column
    public Integer dispositionId;

    @Column
    public String dispositionName;

    /**
     * Holds a HealthyRisk id from 1 to 3, turned back into the enum with HealthyRisk.fromId.
     */
    @Column
    public Integer healthRiskId;

    @Column
    public Date bestByDate;

    @Column
    public String lotCode;

    public static List<HealthyRisk> getHealthyRisks() {
        return Arrays.asList(HealthyRisk.values());
    }

    public static List<DBRefundDetails> getForOrder(DBOrder order) {
        return getOrderChildrenQuery(DBRefundDetails.class, order).execute();
    }

    public static DBRefundDetails getForOrderItem(DBOrderItem orderItem) {
        // Matches by the item's mobile id, not its server id, and returns one row or null. Unlike
        // the list queries in this package, it does not filter on isDeleted.
        return new Select().from(DBRefundDetails.class)
                .where("orderItemMobileId = ?", orderItem.mobileId)
                .executeSingle();
    }
}
