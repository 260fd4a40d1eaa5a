/*
 * Stores per-product default selections: for a modifier within a set, whether it starts selected
 * and with what quantity.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBMenuModifierItemMap", id = "_id")
public class DBMenuModifierItemMap extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column(index = true)
    public Integer productId;

    @Column(index = true)
    public Integer modifierId;

    @Column(index = true)
    public Integer modifierSetId;

    @Column
    public Integer defaultSelectedQuantity;

    @Column
    public boolean isSelectedByDefault;

    /**
     * Scopes to the company of the current user session, so other companies' rows are never
     * returned; only non-deleted rows come back, sorted by modifierId.
     */
    public static List<DBMenuModifierItemMap> getMenuModifierDefaults(int productId) {
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        From query = new Select()
                .from(DBMenuModifierItemMap.class)
                .where("companyId == ? and isDeleted == 0 and productId == ?", companyId, productId)
                .orderBy("modifierId");

        return query.execute();
    }
}
