/*
 * Maps one option row of a product attribute: either a simple attribute value, or a matrix
 * combination with its own sku, stock, pricing and sale window. Rows link to DBProductAttributes
 * through productAttributeId, and the static queries join or filter on productId and isDeleted. An
 * instance can parse its selectedMatrix JSON into an id-to-name map and lower its stock in memory
 * through reserveQuantity. Sale checks are handed to DBProductService.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBProductAttributesMap", id = "_id")
public class DBProductAttributesMap extends SyncableEntity {
    @Column
    public Integer productAttributeId;
    @Column
    public Integer companyId;
    @Column
    public Integer productId;
    @Column
    public Integer attributeType;       // Product Attribute Type: 0 - Simple, 1 - Matrix
    @Column
    public String name;                 // Attribute name or Matrix Combination Name (eg. Red/M)
    @Column
    public String sku;
    @Column
    public Double stockQuantity;
    @Column
    public double price;
    @Column
    public Double cost;
    @Column
    public Double salePrice;
    @Column
    public Date saleStartDate;
    @Column
    public Date saleEndDate;
    @Column
    public String selectedMatrix;       // JSON Array of SelectedMatrixItem items: [{id: 123, name: 'Red'}, {id:456, name: 'M'}]
    @Column
    public Integer displayOrder;
    @Column
    public Double minQuantity;
    @Column
    public Double maxQuantity;
    @Column
    public String imageUrl;
    @Column
    public String combinationName;
    @Column
    public boolean isSelected;

    public static DBProductAttributesMap productAttributesMapWithId(Integer id) {
        // Looks a row up by the synced id column rather than the local _id key.
        return new Select().from(DBProductAttributesMap.class).where("id == ?", id).executeSingle();
    }

    public static DBProductAttributesMap getMatrixCombination(Integer productId, String combination, boolean checkIsDeleted) {
        // The combination string is matched against sku. When checkIsDeleted is false,
        // soft-deleted rows can match too, and executeSingle returns the first hit.
        From query =  new Select().from(DBProductAttributesMap.class).where("productId == ? AND sku = ?", productId, combination);
        if (checkIsDeleted) {
            query.and("isDeleted = 0");
        }
        return query.executeSingle();
    }

    public static List<DBProductAttributesMap> getProductAttributesForProduct(DBProductService product) {
        // Returns option rows of simple attributes only. Sorting on the parent's displayOrder and
        // id first, and the option's own displayOrder last, keeps the options of one attribute
        // together in order.
        return new Select().from(DBProductAttributesMap.class).join(DBProductAttributes.class)
                .on("DBProductAttributes.id == DBProductAttributesMap.productAttributeId")
                .where("DBProductAttributesMap.productId == ?", product.id)
                .and("DBProductAttributes.attributeType == 0").and("DBProductAttributesMap.attributeType == 0")
                .and("DBProductAttributesMap.isDeleted == 0").and("DBProductAttributes.isDeleted == 0")
                .orderBy("DBProductAttributes.displayOrder, DBProductAttributes.id, DBProductAttributesMap.displayOrder").execute();
    }

    public Map<Integer, String> getSelectedMatrixList() {
        Map<Integer, String> matrixItemsList = new HashMap<>();
        // Null or empty JSON yields an empty map.
        if (TextUtils.isEmpty(this.selectedMatrix)){
            return matrixItemsList;
        }
        try {
            JSONArray parsedArray = new JSONArray(this.selectedMatrix);
            for (int i = 0; i < parsedArray.length(); i++) {
                // Array entries that are not JSON objects are skipped.
                JSONObject currentObject = parsedArray.optJSONObject(i);
                if (currentObject != null) {
                    // A missing id reads as 0 and a missing name as an empty string, and a
                    // repeated id keeps the later name. For example,
                    // [{id:123,name:'Red'},{id:456,name:'M'}] gives {123=Red, 456=M}.
                    Integer currentId = currentObject.optInt("id", 0);
                    String currentName = currentObject.optString("name");

                    if (currentId != null && currentName != null) {
                        matrixItemsList.put(currentId, currentName);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged. Whatever entries were added before the error are
            // still returned.
            e.printStackTrace();
        }

        return matrixItemsList;
    }

    /**
     * Lowers the in-memory stock and returns the new value, treating null stock as 0. Stock 5 with
     * quantity 2 gives 3; null stock with quantity 2 gives -2. Nothing here saves the row.
     */
    public Double reserveQuantity(Double quantity) {
        if (this.stockQuantity == null) {
            this.stockQuantity = 0.0;
        }
        this.stockQuantity -= quantity;
        return this.stockQuantity;
    }

    /**
     * The copy keeps the same id, so equals matches it to the original. Fields not assigned here
     * keep their defaults.
     */
    public DBProductAttributesMap copy() {
        DBProductAttributesMap newInstance = new DBProductAttributesMap();
        newInstance.id = this.id;
        newInstance.productAttributeId = this.productAttributeId;
        newInstance.companyId = this.companyId;
        newInstance.productId = this.productId;
        newInstance.name = this.name;
        newInstance.sku = this.sku;
        newInstance.stockQuantity = this.stockQuantity;
        newInstance.price = this.price;
        newInstance.cost = this.cost;
        newInstance.salePrice = this.salePrice;
        newInstance.saleStartDate = this.saleStartDate;
        newInstance.saleEndDate = this.saleEndDate;
        newInstance.selectedMatrix = this.selectedMatrix;
        newInstance.displayOrder = this.displayOrder;
        return newInstance;
    }

    @Override
    public boolean equals(Object object) {
        // Equality rests on id alone.
        if (object instanceof DBProductAttributesMap) {
            return ((DBProductAttributesMap)object).id.equals(this.id);
        }
        return super.equals(object);
    }

    public boolean isActiveSale() {
        // Passes this row's price, sale price and sale window to the shared check in
        // DBProductService.
        return DBProductService.isActiveSale(price, salePrice, saleStartDate, saleEndDate);
    }

    /**
     * Shape of one entry in the selectedMatrix JSON array.
     */
    public static class SelectedMatrixItem {
        public Integer id;
        public String name;
    }
}
