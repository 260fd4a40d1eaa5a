/*
 * Named modifier options whose choices are kept together in the options string.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBMenuModifierOption", id = "_id")
public class DBMenuModifierOption extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public String options;

    /**
     * Returns every non-deleted option sorted by name, with no company filter applied.
     */
    public static List<DBMenuModifierOption> getAll() {
        From query = new Select()
                .from(DBMenuModifierOption.class)
                .where("isDeleted == 0")
                .orderBy("name");
        return query.execute();
    }
}
