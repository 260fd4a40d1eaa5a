/*
 * Links a product to the menus offered with it, with per-link minimum and maximum item counts and
 * an ordering. The one query returns the live links for a product, sorted first by the link's own
 * order and then by the menu's.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBMealMenu", id = "_id")
public class DBMealMenu extends SyncableEntity {
    @Column(index = true)
    public Integer menuId;

    @Column
    public Integer companyId;

    @Column
    public Integer minItems;

    @Column
    public Integer maxItems;

    @Column
    public Integer displayOrder;

    @Column(index = true)
    public Integer productId;

    /**
     * The inner join on the menu drops links whose menu is soft-deleted, as well as links that are
     * deleted themselves.
     */
    public static List<DBMealMenu> getMealMenuesForProduct(DBProductService product) {
        From query = new Select()
                .from(DBMealMenu.class)
                .join(DBMenu.class)
                .on("DBMealMenu.menuId == DBMenu.id")
                .where("DBMealMenu.productId == ?", product.id)
                .and("DBMealMenu.isDeleted == 0")
                .and("DBMenu.isDeleted == 0")
                .orderBy("DBMealMenu.displayOrder, DBMenu.displayOrder");

        return query.execute();
    }
}
