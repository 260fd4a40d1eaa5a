/*
 * Records the voiding of an order or an order item, with the reason, who started it and who
 * approved it. The constructor stamps the creation time, current company and current user, making
 * the approver the initiator until a voidedBy employee replaces it. Reports point at their entity
 * through entityType (0 for orders, 1 for items) plus its server and mobile ids.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.List;

@Table(name = "DBVoidReport", id = "_id")
public class DBVoidReport extends SyncableEntity {

    public static final String ENTITY_MOBILE_ID_FIELD_NAME = "entityMobileId";

    public static final int ORDER_ENTITY_TYPE = 0;
    public static final int ORDER_ITEM_ENTITY_TYPE = 1;

    public DBVoidReport() {
        this.createdDate = DateUtil.sqlNow();
        this.companyId = UserSession.getInstance().getCurrentCompanyId();
        this.initiatorId = UserSession.getInstance().getCurrentUserId();
        this.approvedById = this.initiatorId;
    }

    @Column public Date createdDate;
    @Column public Integer entityId;
    @Column(name = ENTITY_MOBILE_ID_FIELD_NAME) public Long entityMobileId;
    @Column public Integer entityType;
    @Column public Integer voidReasonId;
    @Column public Integer companyId;
    @Column public Integer initiatorId;
    @Column public Integer approvedById;

    /**
     * Does not call the superclass; when the received id equals entityId, every report with that
     * entityId gets its isInserted and isUpdated flags cleared in one update, and a mismatch is
     * only logged.
     */
    @Override
    protected void onPermanentIdAssigned(Integer id) {
        if (!id.equals(this.entityId)) {
            LogManager.log("DBVoidReport's entityId doesn't match received primary key: %s", id);
        } else {
            new Update(DBVoidReport.class)
                    .set("isInserted = 0, isUpdated = 0")
                    .where("entityId = ?", id)
                    .execute();
        }
    }

    public static DBVoidReport createForOrder(DBOrder order, DBVoidReason reason, DBEmployee voidedBy) {
        return createForEntity(order, reason, voidedBy, ORDER_ENTITY_TYPE);
    }

    public static DBVoidReport createForOrderItem(DBOrderItem orderItem, DBVoidReason reason, DBEmployee voidedBy) {
        return createForEntity(orderItem, reason, voidedBy, ORDER_ITEM_ENTITY_TYPE);
    }

    /**
     * Orders and items share the entityMobileId column, so entityType keeps a mobile id of one
     * kind from matching reports of the other.
     */
    public static List<DBVoidReport> getAllWithEntityMobileId(int entityType, long entityMobileId) {
        return new Select()
                .from(DBVoidReport.class)
                .where(ENTITY_MOBILE_ID_FIELD_NAME + " = ?", entityMobileId)
                .and("entityType = ?", entityType)
                .execute();
    }

    /**
     * The report is saved straight away without relations; the approver keeps the constructor's
     * current user when voidedBy is null.
     */
    private static DBVoidReport createForEntity(SyncableEntity entity, DBVoidReason reason, DBEmployee voidedBy, int entityType) {
        DBVoidReport report = new DBVoidReport();
        report.entityType = entityType;
        report.entityId = entity.id;
        report.entityMobileId = entity.mobileId;
        report.voidReasonId = reason.id;
        if (voidedBy != null) {
            report.approvedById = voidedBy.id;
        }

        report.saveWithoutRelations();

        return report;
    }
}
