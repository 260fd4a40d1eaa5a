/*
 * Category tree rows, each pointing to its parent through parentCategoryId. Queries walk the tree
 * upward one database lookup at a time and list live children, top-level categories, and ads
 * linked by category code. The child and top-level queries keep only rows with isDeleted = 0 and
 * isActive = 1, while parent lookups take any row. Saving a category that already has an id also
 * rewrites categoryPath on the product/service rows in its subtree, using the '/id/' segment
 * string from getPathToRootCategory.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBCategory", id = "_id")
public class DBCategory extends SyncableEntity {

    /**
     * Separates the parent name from the category's own name in toString, as in "Drinks >> Juice".
     */
    public static final String BREADCRUMB_DELIMITER = " >> ";

    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public String breadCrumb;

    @Column
    public Integer displayOrder;

    @Column
    public String categoryCode;

    @Column(index = true)
    public Integer parentCategoryId;

    @Column
    public Integer buttonColor;

    @Column
    public boolean isActive;

    @Column
    public Date createdDate;

    @Column
    public String by;

    @Column
    public boolean availableOnline;

    @Column
    public String imageUrl;

    @Column
    public boolean isImageChanged;

    public String getPathToRootCategory() {
        // Starts at this category and appends each ancestor, so the root comes last. Category 7
        // under 3 under 1 gives "/7//3//1/". Each id keeps its own pair of slashes, which the LIKE
        // and instr matching in saveWithoutRelations rely on.
        StringBuilder path = new StringBuilder(String.format("/%s/", this.id));
        DBCategory category = this.getParentCategory();
        while (category != null) {
            path.append(String.format("/%s/", category.id));
            category = category.getParentCategory();
        }
        return path.toString();
    }

    /**
     * Looks the parent up by id without checking the deleted or active flags. Returns null for a
     * null parent id or when no row matches.
     */
    private DBCategory getParentCategory() {
        if (this.parentCategoryId == null) {
            return null;
        }
        return new Select().from(DBCategory.class).where("id == ?", this.parentCategoryId).executeSingle();
    }

    /**
     * Counts only live children. An unsaved category with a null id has none, and no query is run.
     */
    public int getChildCategoriesCount() {
        if (this.id == null) {
            return 0;
        }
        return new Select().from(DBCategory.class)
                .where("parentCategoryId == ?", this.id)
                .and("isDeleted = 0 AND isActive = 1")
                .count();
    }

    public List<DBCategory> getChildCategories() {
        if (this.id == null) {
            return new ArrayList<DBCategory>();
        }
        return new Select().from(DBCategory.class)
                .where("parentCategoryId == ?", this.id)
                .and("isDeleted = 0 AND isActive = 1")
                .execute();
    }

    /**
     * Climbs until it reaches a category whose parent id is null or 0, treating 0 like null as
     * getTopLevelCategories does. If a parent row is missing partway up, the loop ends with
     * category null, so null is returned rather than the last category reached.
     */
    public DBCategory getTopLevelCategory() {
        Integer parentCategoryId  = this.parentCategoryId;
        DBCategory category = this;

        while (parentCategoryId != null && parentCategoryId != 0) {
            category = category.getParentCategory();
            parentCategoryId = category != null ? category.parentCategoryId : null;
        }

        return category;
    }

    /**
     * Top-level means a parent id that is null or 0; the results are sorted by displayOrder.
     */
    public static List<DBCategory> getTopLevelCategories() {
        return new Select().from(DBCategory.class)
                .where("(parentCategoryId IS NULL OR parentCategoryId == 0)")
                .and("isDeleted = 0 AND isActive = 1")
                .orderBy("displayOrder")
                .execute();
    }

    /**
     * Left join keeps ads with no live category map row; deleted map rows are left out of the join,
     * and an ad counts as uncategorized when its map row is missing or has an empty category code.
     */
    public static List<DBAdvertisements> getUncategorizedAds() {
        return new Select().from(DBAdvertisements.class)
                .leftJoin(DBAdvertisementCategoryMap.class)
                .on("DBAdvertisements.id == DBAdvertisementCategoryMap.advertisementId AND DBAdvertisementCategoryMap.isDeleted = 0")
                .where("DBAdvertisements.isDeleted = 0 AND DBAdvertisements.isActive = 1 AND DBAdvertisements.advertisementType = 1")
                .and("(DBAdvertisementCategoryMap.isDeleted IS NULL OR DBAdvertisementCategoryMap.isDeleted = 0)")
                .and("(DBAdvertisementCategoryMap.categoryCode IS NULL OR length(DBAdvertisementCategoryMap.categoryCode) = 0)")
                .orderBy("DBAdvertisements.createdDate DESC")
                .execute();
    }

    /**
     * Returns null, not an empty list, when this category has no code. Ads are matched by code
     * through map rows that are not deleted, and the inner join yields one result row per matching
     * map row.
     */
    public List<DBAdvertisements> getAds() {
        if (TextUtils.isEmpty(this.categoryCode)) {
            return null;
        }

        return new Select().from(DBAdvertisements.class)
                .innerJoin(DBAdvertisementCategoryMap.class)
                .on("DBAdvertisements.id == DBAdvertisementCategoryMap.advertisementId")
                .where("DBAdvertisementCategoryMap.categoryCode = ?", this.categoryCode)
                .and("DBAdvertisementCategoryMap.isDeleted = 0")
                .and("DBAdvertisements.isDeleted = 0 AND DBAdvertisements.isActive = 1 AND DBAdvertisements.advertisementType = 1")
                .orderBy("DBAdvertisementCategoryMap.categoryCode DESC, DBAdvertisements.createdDate DESC")
                .execute();
    }

    /**
     * Runs only for a category that already has an id. Rows whose categoryId is this category get
     * the full new path. Rows whose path contains this category's segment keep the part before
     * that segment and get the new path appended: "/9//7//3/" with category 7's new path "/7//1/"
     * becomes "/9/" + "/7//1/" = "/9//7//1/". The update runs before this row is saved, but the
     * path is built from the in-memory parentCategoryId, so a changed parent is already included.
     */
    @Override
    public boolean saveWithoutRelations() {
        if (getId() != null) {
            String idString = String.valueOf(this.id);
            String path = getPathToRootCategory();
            String idPiece = String.format("/%s/", idString);
            new Update(DBProductService.class).set("categoryPath = CASE WHEN categoryId = ? THEN ? ELSE substr(categoryPath, 1, instr(categoryPath, ?) - 1) || ? END", this.id, path, idPiece, path).where(String.format("categoryId = %s OR categoryPath LIKE '%%/%s/%%'", idString, idString)).execute();
        }
        return super.saveWithoutRelations();
    }

    @Override
    public String toString() {
        // Shows only the immediate parent's name, not the whole chain, and costs one database read
        // per call.
        DBCategory parentCategory = this.getParentCategory();

        String prefix = "";
        if (parentCategory != null) {
            prefix = parentCategory.name + BREADCRUMB_DELIMITER;
        }

        return prefix + this.name;
    }
}
