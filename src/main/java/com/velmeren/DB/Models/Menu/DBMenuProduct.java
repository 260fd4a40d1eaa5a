/*
 * Stores menu-to-product rows with a per-menu price and display order, and reads them joined with
 * product data into flat MenuProductItem and RelatedProductItem results through raw SQL on the
 * ActiveAndroid database. Each list method follows the same path: a private builder produces the
 * SQL text, a cursor method runs it through rawQuery, and ListHelper.processCursor fills one item
 * per row through its mapFromCursor. baseMenuProductItemsQuery is wrapped as the subquery MPI, and
 * the outer WHERE narrows it by menu and product. The search path selects three extra columns,
 * which MenuProductItem.mapFromCursor detects by column count.
 */
package com.velmeren.DB.Models.Menu;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@Table(name = "DBMenuProduct", id = "_id")
public class DBMenuProduct extends SyncableEntity {
    /**
     * Indexed because the menu queries filter on menuId and join the product table on productId.
     */
    @Column(name = "menuId", index = true)
    public Integer menuId;

    @Column(name = "productId", index = true)
    public Integer productId;

    /**
     * Price of the product on this menu; the queries return this value as the item price instead
     * of a product-level price.
     */
    @Column(name = "price")
    public Double price;

    /**
     * First sort key of the menu query; product name breaks ties between equal values.
     */
    @Column(name = "displayOrder")
    public Integer displayOrder;

    public static List<DBMenuProduct> getAll() {
        return new Select().from(DBMenuProduct.class).execute();
    }

    /**
     * Both ids are primitive ints, so both filters always apply; returns the first row in
     * displayOrder, then name order, or null when nothing matches.
     */
    public static MenuProductItem getMenuProductItem(int menuId, int productId) {
        List<MenuProductItem> menuProductItems = DBMenuProduct.getMenuProductItems(menuId, productId);
        return menuProductItems.size() > 0 ? menuProductItems.get(0) : null;
    }

    /**
     * Passes null search text, so no name or SKU filter is added.
     */
    public static List<MenuProductItem> getMenuProductItems(Integer menuId, Integer productId){
        return DBMenuProduct.getMenuProductItems(menuId, productId, null);
    }

    /**
     * processCursor is given the item class and a mapper, and each row is copied into an item by
     * MenuProductItem.mapFromCursor.
     */
    public static List<MenuProductItem> getMenuProductItems(Integer menuId, Integer productId, String searchText){
        return ListHelper.processCursor(MenuProductItem.class, getMenuProductItemsCursor(menuId, productId, searchText),
                new ListHelper.ICursorMapper<MenuProductItem>() {
                    @Override
                    public void mapEntity(MenuProductItem entity, Cursor cursor) {
                        entity.mapFromCursor(cursor);
                    }
                }
        );
    }

    public static Cursor getMenuProductItemsCursor(Integer menuId, Integer productId, String searchText){
        // Arguments are null because every value is already written into the SQL text.
        return ActiveAndroid.getDatabase().rawQuery(getMenuProductItemsQuery(menuId, productId, searchText), null);
    }

    /**
     * Builds the inner SELECT of sellable, non-deleted menu products with exactly ten columns, a
     * count that mapFromCursor depends on. Availability compares stored dates with the current
     * time in milliseconds: a product is kept when its start is null or not after now and its end
     * is null or later than now, so the end bound is exclusive.
     */
    public static String baseMenuProductItemsQuery(){
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // With self-ordering active, meal products are kept only when mealType is 1; otherwise
        // every meal product is dropped.
        String selfOrderingMealTypeFilter = Settings.getBool(Settings.SELF_ORDERING_ACTIVE) ?
                                            " AND (PS.isMeal = 0 OR mealType = 1)" :
                                            " AND (PS.isMeal = 0)";

        return  "SELECT MP.[id] _id, MP.[id] id, MP.[productId] productId, MP.[menuId] menuId, PS.[name] name, PS.[onlineOrderName] onlineOrderName, " +
                "PS.[imageUrl] imageUrl, PS.[ecommerceImageUrl] ecommerceImageUrl, MP.[price] price, MP.[displayOrder] displayOrder " +
                "FROM [DBMenuProduct] MP " +
                "INNER JOIN [DBProductService] PS ON PS.[id] = MP.[productId] AND PS.[isDeleted] = 0 AND PS.[isNotForSale] = 0 " +
                    DBProductService.getSelfOrderingFilter() + " " +
                    "AND (PS.[availableStartDate] IS NULL OR PS.[availableStartDate] <= " + timestamp + ")" +
                    " AND (PS.[availableEndDate] IS NULL OR PS.[availableEndDate] > " + timestamp + ")" +
                "WHERE MP.[isDeleted] = 0" +
                    selfOrderingMealTypeFilter;
    }

    /**
     * The search filter is placed right after the base query's WHERE conditions, so it narrows the
     * inner rows before the outer menu and product filter runs.
     */
    private static String getMenuProductItemsQuery(Integer menuId, Integer productId, String searchText){

        // Quotes are doubled so the text stays inside the SQL literal
        String searchFilter = TextUtils.isEmpty(searchText)
                ? ""
                : String.format(Locale.US, "AND (PS.[name] LIKE '%1$s%%' OR PS.[sku] LIKE '%1$s%%')", searchText.replace("'", "''"));

        String query = "SELECT MPI.* FROM (" +
                        baseMenuProductItemsQuery() + searchFilter +
                       ") MPI ";

        // With neither id given, only rows that belong to no menu are returned.
        if(menuId == null && productId == null){
            query += "WHERE MPI.[menuId] IS NULL ";
        } else {
            query += "WHERE ";
            // For example, menuId 5 and productId null give WHERE MPI.[menuId] = 5.
            if(menuId != null){
                query += String.format(Locale.US, "MPI.[menuId] = %d ", menuId);
            }
            if(productId != null){
                // AND is written only when the menu condition was written first, which keeps the
                // clause valid for any single id.
                if(menuId != null){
                    query += "AND ";
                }
                query += String.format(Locale.US, "MPI.[productId] = %d ", productId);
            }
        }

        query += "ORDER BY MPI.[displayOrder], MPI.[name]";
        return query;
    }

    /**
     * Lists the products related to productId through DBMenuRelatedProduct rows whose productId1
     * matches; each item carries productId2's product data and the relation's price.
     */
    public static List<RelatedProductItem> getRelatedProducts(int productId){
        return ListHelper.processCursor(RelatedProductItem.class, getRelatedProductItemsCursor(productId),
                new ListHelper.ICursorMapper<RelatedProductItem>() {
                    @Override
                    public void mapEntity(RelatedProductItem entity, Cursor cursor) {
                        entity.mapFromCursor(cursor);
                    }
                }
        );
    }

    public static Cursor getRelatedProductItemsCursor(Integer productId){
        return ActiveAndroid.getDatabase().rawQuery(getRelatedProductItemsQuery(productId), null);
    }

    /**
     * Unlike the menu query, this one has no availability-date or meal-type filter. COALESCE gives
     * an empty categoryName when the product has no matching category.
     */
    private static String getRelatedProductItemsQuery(Integer productId){

        String query = "SELECT MPI.* FROM (" +
                        "SELECT MRP.[id] _id, MRP.[id] id, MRP.[productId2] productId, PS.[name] name, PS.[onlineOrderName] onlineOrderName, " +
                        "COALESCE(C.[name], '') categoryName, MRP.[price] price " +
                        "FROM [DBMenuRelatedProduct] MRP " +
                        "INNER JOIN [DBProductService] PS ON PS.[id] = MRP.[productId2] AND PS.[isDeleted] = 0 AND PS.[isNotForSale] = 0 " +
                            DBProductService.getSelfOrderingFilter() +
                        "LEFT JOIN [DBCategory] C ON C.[id] = PS.[categoryId] " +
                        "WHERE MRP.[isDeleted] = 0 AND MRP.[productId1] = " + productId +
                    ") MPI ";

        return query;
    }

    /**
     * One flat result row from either the menu query or the search query, exposed through the
     * SearchResultItem getters; category and combination names are always null here.
     */
    public static class MenuProductItem extends SearchResultItem {
        public Integer _id;
        public Integer id;
        public Integer productId;
        public Integer menuId;
        public String name;
        public String onlineOrderName;
        public String imageUrl;
        public String ecommerceImageUrl;
        public Double price;
        public Integer displayOrder;
        public String sku;
        public String productCode;
        public String menuName;

        /**
         * Columns are read by name, so the aliases in the queries must match these names.
         */
        public MenuProductItem mapFromCursor(Cursor cursor) {
            _id = cursor.getInt(cursor.getColumnIndex("_id"));
            id = cursor.getInt(cursor.getColumnIndex("id"));
            productId = cursor.getInt(cursor.getColumnIndex("productId"));
            menuId = cursor.getInt(cursor.getColumnIndex("menuId"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            onlineOrderName = cursor.getString(cursor.getColumnIndex("onlineOrderName"));
            imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
            ecommerceImageUrl = cursor.getString(cursor.getColumnIndex("ecommerceImageUrl"));
            price = cursor.getDouble(cursor.getColumnIndex("price"));
            displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));

            // Only the search query selects the extra columns
            int columnCount = cursor.getColumnCount();
            // The base query yields 10 columns and the search query 13, so any count above 10
            // means a search row; otherwise sku, productCode and menuName stay null.
            if(columnCount > 10){
                sku = cursor.getString(cursor.getColumnIndex("sku"));
                productCode = cursor.getString(cursor.getColumnIndex("productCode"));
                menuName = cursor.getString(cursor.getColumnIndex("menuName"));
            }

            return this;
        }

        @Override
        public Integer getId() {
            return this.id;
        }

        @Override
        public Integer getProductId() {
            return this.productId;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getCategoryName() {
            return null;
        }

        @Override
        public String getSku() {
            return this.sku;
        }

        @Override
        public String getProductCode() {
            return this.productCode;
        }

        @Override
        public Double getPrice() {
            return this.price;
        }

        @Override
        public String getImageUrl() {
            return this.imageUrl;
        }

        @Override
        public String getCombinationName() {
            return null;
        }

        /**
         * Loads the menu from the database on each call, using the stored menuId.
         */
        @Override
        public DBMenu getMenu(){
            return DBMenu.findById(DBMenu.class, menuId);
        }

        public DBProductService getProductService(){
            return DBProductService.findById(DBProductService.class, productId);
        }
    }

    /**
     * A product offered together with another product, with a quantity that starts at 1 on each
     * mapping.
     */
    public static class RelatedProductItem {
        public Integer _id;
        public Integer id;
        public Integer productId;
        public String name;
        public String onlineOrderName;
        public String categoryName;
        public Double price;
        public Integer quantity;

        public RelatedProductItem mapFromCursor(Cursor cursor) {
            _id = cursor.getInt(cursor.getColumnIndex("_id"));
            id = cursor.getInt(cursor.getColumnIndex("id"));
            productId = cursor.getInt(cursor.getColumnIndex("productId"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            onlineOrderName = cursor.getString(cursor.getColumnIndex("onlineOrderName"));
            categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
            price = cursor.getDouble(cursor.getColumnIndex("price"));
            quantity = 1;
            return this;
        }

        /**
         * Identity is the relation row id, and equals compares hash codes, so two items mapped
         * from the same relation row count as equal.
         */
        @Override
        public int hashCode() {
            return _id;
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && hashCode() == obj.hashCode();
        }
    }

    /**
     * The caller supplies a WHERE condition on the MPI columns, such as name, sku or menuName,
     * with ? placeholders that are bound from selectionArgs.
     */
    public static List<MenuProductItem> searchMenuProductItems(String searchCondition, String[] selectionArgs) {
        return ListHelper.processCursor(MenuProductItem.class, getSearchItemsCursor(searchCondition, selectionArgs),
                new ListHelper.ICursorMapper<MenuProductItem>() {
                    @Override
                    public void mapEntity(MenuProductItem entity, Cursor cursor) {
                        entity.mapFromCursor(cursor);
                    }
                }
        );
    }

    public static Cursor getSearchItemsCursor(String searchCondition, String[] selectionArgs){
        return ActiveAndroid.getDatabase().rawQuery(getSearchItemsQuery(searchCondition), selectionArgs);
    }

    /**
     * Joins DBMenu for menuName and drops deleted menus, but has no availability-date or meal-type
     * filter and no ORDER BY. Its 13 columns trigger the extra mapping in mapFromCursor.
     */
    private static String getSearchItemsQuery(String searchCondition){

        String query = "SELECT MPI.* FROM (" +
                "SELECT MP.[id] _id, MP.[id] id, MP.[productId] productId, MP.[menuId] menuId, PS.[name] name, PS.[onlineOrderName] onlineOrderName, " +
                    "PS.[imageUrl] imageUrl, PS.[ecommerceImageUrl] ecommerceImageUrl, MP.[price] price, MP.[displayOrder] displayOrder, " +
                    "PS.[sku] sku, PS.[productCode] productCode, M.[menuName] menuName " +
                "FROM [DBMenuProduct] MP " +
                "INNER JOIN [DBProductService] PS ON PS.[id] = MP.[productId] " +
                "INNER JOIN [DBMenu] M ON M.[id] = MP.[menuId] " +
                "WHERE M.[isDeleted] = 0 AND MP.[isDeleted] = 0 AND PS.[isDeleted] = 0 AND PS.[isNotForSale] = 0 " +
                DBProductService.getSelfOrderingFilter() +
            ") MPI ";

        if(!TextUtils.isEmpty(searchCondition)){
            query += String.format("WHERE %s ", searchCondition);
        }

        return query;
    }
}
