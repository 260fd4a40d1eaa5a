/*
 * Holds customer types, which may belong to the current company or not, and lists the current
 * company's own non-deleted types sorted by name.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(id = "_id", name = "DBCustomerType")
public class DBCustomerType extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String name;
    @Column public boolean isDefaultType;
    @Column public boolean defaultPayLaterState;

    public static List<DBCustomerType> getCompanyCustomerTypes() {
        return new Select()
                .from(DBCustomerType.class)
                .and("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .orderBy("name")
                .execute();
    }

    /**
     * False when companyId is null, so rows without a company count as not the current company's.
     */
    public boolean isCurrentCompanyCustomerType() {
        return companyId != null && companyId.equals(UserSession.getInstance().getCurrentCompanyId());
    }

    /**
     * Types not owned by the current company get the LocaleHelper.CUSTOMER_SHARED text in
     * parentheses after the name, so the two kinds can be told apart.
     */
    @Override
    public String toString() {
        return isCurrentCompanyCustomerType() ? name : String.format("%s (%s)", name, LocaleHelper.CUSTOMER_SHARED);
    }
}
