/*
 * Models a named group with a discount code, display order and default flag, scoped by company.
 * The static queries read groups for the company held in UserSession.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(id = "_id", name = "DBGroup")
public class DBGroup extends SyncableEntity {

    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public String discountCode;

    @Column
    public String by;

    @Column
    public Integer displayOrder;

    @Column
    public boolean isDefault;

    /**
     * Lists the current company's groups that are not deleted, ordered by displayOrder.
     */
    public static List<DBGroup> getCompanyGroups() {
        return new Select().from(DBGroup.class)
                .and("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .orderBy("displayOrder")
                .execute();
    }

    /**
     * False when companyId is null; otherwise it matches the session's current company.
     */
    public boolean isCurrentCompanyGroup() {
        return companyId != null && companyId.equals(UserSession.getInstance().getCurrentCompanyId());
    }

    @Override
    public String toString() {
        // Returns the group name, so views that render items through toString show it.
        return name;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static DBGroup getDefaultGroup() {
        // Returns one non-deleted default group of the current company, or null if there is none.
        return new Select()
                .from(DBGroup.class)
                .where("isDefault = 1")
                .and("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }
}
